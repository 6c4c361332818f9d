// Stand-in of the kd.bos platform: the lock table of bills; a bill has one lock at a time, held under an operation key.
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.mutex.impl.MutexLockInfo;

public class MutexHelper {
    private static final Map<String, MutexLockInfo> LOCKS = new HashMap<>();

    public static boolean require(IFormView view, MutexLockInfo info, StringBuilder errorMsg) {
        String bill = info.getEntityKey() + "|" + info.getId();
        MutexLockInfo held = LOCKS.get(bill);
        if (held != null) {
            errorMsg.append("Bill ").append(info.getNumber()).append(" is locked by ").append(held.getOperationKey()).append('.');
            return false;
        }
        LOCKS.put(bill, info);
        return true;
    }

    /** Frees the bill's lock if it is held under that operation key. */
    public static boolean release(String entityKey, String operationKey, String id) {
        MutexLockInfo held = LOCKS.get(entityKey + "|" + id);
        return held != null && held.getOperationKey().equals(operationKey) && LOCKS.remove(entityKey + "|" + id) != null;
    }
}
