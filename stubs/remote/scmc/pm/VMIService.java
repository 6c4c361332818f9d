// Replaces the remote VMIService (cloud scmc, app pm): checks, generates, settles and deletes the VMI transfer bills
// of source bills, kept in the store as entity vmi_transferbill.
package remote.scmc.pm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class VMIService {
    public static final String TRANSFER_BILL = "vmi_transferbill";
    private static final DynamicObjectType TYPE = new DynamicObjectType(TRANSFER_BILL, "srcbillid", "srcformid", "settled");

    /** Refuses a source that is not a stored bill of the form or that has a transfer bill already. */
    public Map<String, Object> checkGenerateTransferBill(String formId, List<Long> ids) {
        for (Long id : ids) {
            if (!QueryServiceHelper.exists(formId, new QFilter[]{new QFilter("id", "=", id)})) {
                return answer(false, "Bill " + id + " is not a bill of " + formId + ".");
            }
            if (QueryServiceHelper.exists(TRANSFER_BILL, ofSources(formId, Collections.singletonList(id)))) {
                return answer(false, "Bill " + id + " has a transfer bill already.");
            }
        }
        Map<String, Object> result = answer(true, null);
        Map<String, Object> checkParam = new HashMap<>();
        checkParam.put("formid", formId);
        checkParam.put("ids", ids);
        result.put("checkparam", checkParam);
        return result;
    }

    /** Creates an unsettled transfer bill for each source in order; stops at a source without entry lines. */
    public Map<String, Object> generateTransferBill(String formId, List<Long> ids, Map<String, Object> checkParam) {
        List<Object> successList = new ArrayList<>();
        for (Long id : ids) {
            DynamicObject source = BusinessDataServiceHelper.loadSingle(id, formId, null);
            boolean hasLines = false;
            for (DynamicProperty property : source.getDataEntityType().getProperties()) {
                hasLines = hasLines || property.getItemType() != null && !source.getDynamicObjectCollection(property.getName()).isEmpty();
            }
            if (!hasLines) {
                return answer(false, "Bill " + id + " has no entry lines to transfer.");
            }
            DynamicObject transferBill = new DynamicObject(TYPE);
            transferBill.set("srcbillid", id);
            transferBill.set("srcformid", formId);
            transferBill.set("settled", false);
            SaveServiceHelper.save(new DynamicObject[]{transferBill});
            successList.add(transferBill.getPkValue());
        }
        Map<String, Object> result = answer(true, null);
        result.put("successlist", successList);
        return result;
    }

    public void AsyncExecuteVMISettle(List<Object> transferBillIds) {
        List<DynamicObject> transferBills = ORM.query(TRANSFER_BILL, new QFilter[]{new QFilter("id", "in", transferBillIds)});
        transferBills.forEach(transferBill -> transferBill.set("settled", true));
        SaveServiceHelper.save(transferBills.toArray(new DynamicObject[0]));
    }

    public Map<String, Object> deleteTransferBill(String formId, List<Long> ids, Object option) {
        ORM.delete(TRANSFER_BILL, ofSources(formId, ids));
        return answer(true, null);
    }

    private static QFilter[] ofSources(String formId, List<Long> ids) {
        return new QFilter[]{new QFilter("srcformid", "=", formId), new QFilter("srcbillid", "in", ids)};
    }

    private static Map<String, Object> answer(boolean success, String message) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", success);
        result.put("message", message);
        return result;
    }
}
