// Stand-in of the kd.bos platform: the row type of an entry.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends DynamicObjectType {
    public EntryType(String name, String... fields) {
        super(name, fields);
    }
}
