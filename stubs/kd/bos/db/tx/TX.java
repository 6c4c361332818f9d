// Stand-in of the kd.bos platform: the current transaction, holding its commit listeners.
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;

public class TX {
    private static final ThreadLocal<List<CommitListener>> LISTENERS = new ThreadLocal<>();

    public static void addCommitListener(CommitListener listener) {
        if (LISTENERS.get() == null) {
            throw new IllegalStateException("no transaction is open");
        }
        LISTENERS.get().add(listener);
    }

    public static void begin() {
        LISTENERS.set(new ArrayList<>());
    }

    /** Ends the transaction and tells its listeners, after the commit or the rollback. */
    public static void end(boolean committed) {
        List<CommitListener> listeners = LISTENERS.get();
        LISTENERS.remove();
        for (CommitListener listener : listeners) {
            if (committed) {
                listener.onCommitted();
            } else {
                listener.onRollbacked();
            }
        }
    }
}
