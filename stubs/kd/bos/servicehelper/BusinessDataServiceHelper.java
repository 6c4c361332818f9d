// Stand-in of the kd.bos platform: loads bills from the store, as copies.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static Map<Object, DynamicObject> loadFromCache(String entityId, QFilter[] filters) {
        Map<Object, DynamicObject> bills = new LinkedHashMap<>();
        ORM.query(entityId, filters).forEach(bill -> bills.put(bill.getPkValue(), bill));
        return bills;
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityId) {
        return ORM.load(entityId, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityId, String selectProperties) {
        // Ignores selectProperties and returns the whole bill; the platform loads only those
        // fields.
        return ORM.load(entityId, pk);
    }
}
