// Stand-in of the kd.bos platform: an entity type with its properties; an entry is a property with an item type.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name, String... fields) {
        this.name = name;
        addProperty("id", null);
        for (String field : fields) {
            addProperty(field, null);
        }
    }

    /** Adds an entry: a collection property whose rows are of the item type. */
    public DynamicObjectType addEntry(DynamicObjectType itemType) {
        addProperty(itemType.getName(), itemType);
        return this;
    }

    private void addProperty(String field, DynamicObjectType itemType) {
        properties.put(field, new DynamicProperty(field, this, itemType));
    }

    @Override
    public String getName() {
        return name;
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public Collection<DynamicProperty> getProperties() {
        return properties.values();
    }
}
