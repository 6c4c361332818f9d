// Stand-in of the kd.bos platform: told when the current transaction ends.
package kd.bos.db.tx;

public interface CommitListener {
    default void onCommitted() {
    }

    default void onRollbacked() {
    }
}
