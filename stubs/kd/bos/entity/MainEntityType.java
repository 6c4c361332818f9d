// Stand-in of the kd.bos platform: the type of a main entity; findProperty also finds entry fields.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name, String... fields) {
        super(name, fields);
    }

    public IDataEntityProperty findProperty(String name) {
        DynamicProperty property = getProperty(name);
        for (DynamicProperty entry : getProperties()) {
            if (property == null && entry.getItemType() != null) {
                property = entry.getItemType().getProperty(name);
            }
        }
        return property;
    }
}
