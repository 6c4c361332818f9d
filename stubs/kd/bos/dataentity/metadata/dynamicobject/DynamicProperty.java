// Stand-in of the kd.bos platform: a property of a DynamicObjectType.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final IDataEntityType parent;
    private final DynamicObjectType itemType;

    public DynamicProperty(String name, IDataEntityType parent, DynamicObjectType itemType) {
        this.name = name;
        this.parent = parent;
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    /** The row type of an entry property; null for a field. */
    public DynamicObjectType getItemType() {
        return itemType;
    }
}
