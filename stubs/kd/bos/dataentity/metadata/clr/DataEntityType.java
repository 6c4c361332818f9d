// Stand-in of the kd.bos platform: the entity type of a Java class, for the serializer.
package kd.bos.dataentity.metadata.clr;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityType implements IDataEntityType {
    private final Class<?> objectClass;

    private DataEntityType(Class<?> objectClass) {
        this.objectClass = objectClass;
    }

    public static DataEntityType getDataEntityType(Class<?> objectClass) {
        return new DataEntityType(objectClass);
    }

    public Class<?> getObjectClass() {
        return objectClass;
    }

    @Override
    public String getName() {
        return objectClass.getSimpleName();
    }
}
