// Replaces the remote BillChangeService (cloud mpscmm, app msbd): writes a bill's change log into the log entity of
// its change model (plat_xbilllog unless the model names another).
package remote.mpscmm.msbd;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.scmc.operation.changemodel.helper.ChangeHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BillChangeService {
    /**
     * Appends a log record of the bill: one version above its latest, the revised bill's change status (in the field
     * the change model maps it to), and a line for each logged field whose value differs between the two bills (entry
     * rows matched by their pk). Returns the revised bill.
     */
    public DynamicObject recReviseLog(DynamicObject originalBill, DynamicObject reviseBill, String opType) {
        Object pk = reviseBill.getPkValue();
        String entityId = reviseBill.getDataEntityType().getName();
        DynamicObject changeModel = ChangeHelper.getChangeModel4Revise(entityId);
        String logEntity = changeModel != null && changeModel.getDynamicObject("xbilllog") != null
                ? (String) changeModel.getDynamicObject("xbilllog").getPkValue() : "plat_xbilllog";
        Set<String> logFields = ChangeHelper.getCanLogFields(entityId);
        int version = 0;
        try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), logEntity, "srcbillversion",
                new QFilter[]{new QFilter("srcbillid", "=", pk)}, "srcbillversion desc", 1)) {
            if (ds.hasNext()) {
                version = ds.next().getInteger("srcbillversion");
            }
        }
        DynamicObject log = new DynamicObject(EntityMetadataCache.getDataEntityType(logEntity));
        log.set("srcbillid", pk);
        log.set("srcbillversion", version + 1);
        log.set("changestatus", reviseBill.get(ChangeHelper.getCusParaMapping(entityId).get("changestatus")));
        DynamicObjectCollection lines = log.getDynamicObjectCollection("entryentity");
        logChanges(lines, logFields, originalBill, reviseBill, "", "");
        for (DynamicProperty property : reviseBill.getDataEntityType().getProperties()) {
            if (property.getItemType() == null) {
                continue;
            }
            Map<Object, DynamicObject> originalRows = new HashMap<>();
            originalBill.getDynamicObjectCollection(property.getName()).forEach(row -> originalRows.put(row.getPkValue(), row));
            for (DynamicObject row : reviseBill.getDynamicObjectCollection(property.getName())) {
                logChanges(lines, logFields, originalRows.get(row.getPkValue()), row, String.valueOf(row.getPkValue()), property.getName());
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{log});
        return reviseBill;
    }

    private static void logChanges(DynamicObjectCollection lines, Set<String> logFields, DynamicObject original, DynamicObject revised,
                                   String rowId, String entryKey) {
        for (DynamicProperty field : revised.getDataEntityType().getProperties()) {
            String name = field.getName();
            if (field.getItemType() != null || !logFields.contains(name)) {
                continue;
            }
            if (original == null || !Objects.equals(text(original.get(name)), text(revised.get(name)))) {
                DynamicObject line = lines.addNew();
                line.set("rowid", rowId);
                line.set("entrykey", entryKey);
                line.set("fieldkey", name);
            }
        }
    }

    private static String text(Object value) {
        return Objects.toString(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value, "");
    }
}
