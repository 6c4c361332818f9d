// Stand-in of the kd.bos platform: a lock request for one bill.
package kd.bos.mutex.impl;

public class MutexLockInfo {
    private final String id;
    private final String number;
    private final String entityKey;
    private final String operationKey;

    /**
     * The platform's lock info keeps groupId, isStrict and client, but this stub drops them.
     */
    public MutexLockInfo(String id, String number, String groupId, String entityKey, String operationKey,
                         boolean isStrict, String client) {
        this.id = id;
        this.number = number;
        this.entityKey = entityKey;
        this.operationKey = operationKey;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
