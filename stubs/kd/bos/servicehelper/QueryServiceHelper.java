// Stand-in of the kd.bos platform: queries on the store; "entry.field alias" reads one row per entry line.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static boolean exists(String entityId, QFilter[] filters) {
        return !ORM.query(entityId, filters).isEmpty();
    }

    public static List<Object> queryPrimaryKeys(String entityId, QFilter[] filters, String orderBy, int top) {
        // orderBy is ignored here, so keys come in first-saved order; the platform sorts by it.
        return ORM.query(entityId, filters).stream().map(DynamicObject::getPkValue).limit(top).collect(Collectors.toList());
    }

    public static DataSet queryDataSet(String algoKey, String entityId, String selectFields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entityId, selectFields, filters, orderBy, Integer.MAX_VALUE);
    }

    public static DataSet queryDataSet(String algoKey, String entityId, String selectFields, QFilter[] filters,
                                       String orderBy, int top) {
        String[] fields = selectFields.trim().split("\\s*,\\s*");
        String entry = null;
        for (String field : fields) {
            if (field.contains(".")) {
                entry = field.substring(0, field.indexOf('.'));
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject bill : ORM.query(entityId, filters)) {
            for (DynamicObject line : entry == null ? Collections.singletonList(bill) : bill.getDynamicObjectCollection(entry)) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (String field : fields) {
                    String[] pathAndAlias = field.split("\\s+");
                    String path = pathAndAlias[0];
                    Object value = path.contains(".") ? line.get(path.substring(path.indexOf('.') + 1)) : bill.get(path);
                    row.put(pathAndAlias[pathAndAlias.length - 1], value);
                }
                rows.add(row);
            }
        }
        if (orderBy != null) {
            // Only the first orderBy field is sorted on, though the platform accepts several
            // separated by commas.
            String[] fieldAndOrder = orderBy.trim().split("\\s+");
            Comparator<Map<String, Object>> order = (a, b) -> QFilter.compare(a.get(fieldAndOrder[0]), b.get(fieldAndOrder[0]));
            rows.sort(fieldAndOrder.length > 1 && "desc".equalsIgnoreCase(fieldAndOrder[1]) ? order.reversed() : order);
        }
        return new DataSet(rows.stream().limit(top).map(Row::new).collect(Collectors.toList()));
    }
}
