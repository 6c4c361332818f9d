// Stand-in of the kd.bos platform: the in-memory store behind the service helpers; it keeps copies.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

public class ORM {
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new HashMap<>();
    /** New ids are long values beyond the int range, as the platform hands out. */
    private static final AtomicLong IDS = new AtomicLong(1L << 32);

    /** Empties the store. */
    public static void clear() {
        TABLES.clear();
    }

    /** Gives new bills and entry rows their ids and keeps a copy of each bill. */
    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            assignId(dataEntity);
            TABLES.computeIfAbsent(dataEntity.getDataEntityType().getName(), k -> new LinkedHashMap<>())
                    .put(dataEntity.getPkValue(), dataEntity.copy());
        }
        return dataEntities;
    }

    private static void assignId(DynamicObject dataEntity) {
        if (dataEntity.getPkValue() == null || dataEntity.getLong("id") == 0L) {
            dataEntity.set("id", IDS.incrementAndGet());
        }
        for (DynamicProperty property : dataEntity.getDataEntityType().getProperties()) {
            if (property.getItemType() != null) {
                dataEntity.getDynamicObjectCollection(property.getName()).forEach(ORM::assignId);
            }
        }
    }

    /** The stored bills of an entity that pass all filters, as copies, in the order they were first saved. */
    public static List<DynamicObject> query(String entityId, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject stored : TABLES.getOrDefault(entityId, new HashMap<>()).values()) {
            boolean match = true;
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                match = match && filter.match(stored);
            }
            if (match) {
                found.add(stored.copy());
            }
        }
        return found;
    }

    public static DynamicObject load(String entityId, Object pk) {
        DynamicObject stored = TABLES.getOrDefault(entityId, new HashMap<>()).get(pk);
        return stored == null ? null : stored.copy();
    }

    public static void delete(String entityId, QFilter[] filters) {
        for (DynamicObject found : query(entityId, filters)) {
            TABLES.get(entityId).remove(found.getPkValue());
        }
    }
}
