/*
 * Stand-in for the platform's transaction API, over JDBC connections of the store: a new
 * transaction has a connection of its own, bound to the thread (Store.bind) until its handle closes.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.Store;

public final class TX {
    static final ThreadLocal<TX> CURRENT = new ThreadLocal<>();

    final Connection connection;
    boolean rollbackOnly;
    final List<CommitListener> listeners = new ArrayList<>();

    private TX(Connection connection) {
        this.connection = connection;
    }

    /** Joins the thread's transaction, or starts one. */
    public static TXHandle required() {
        TX tx = CURRENT.get();
        return tx != null ? new TXHandle(TXHandle.JOIN, tx, tx) : requiresNew();
    }

    /** Starts a transaction of its own; the thread's one waits until this closes. */
    public static TXHandle requiresNew() {
        try {
            Connection c = Store.open();
            c.setAutoCommit(false);
            TX tx = new TX(c);
            TXHandle h = new TXHandle(TXHandle.NEW, tx, CURRENT.get());
            CURRENT.set(tx);
            Store.bind(c);
            return h;
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Runs outside any transaction until the handle closes. */
    public static TXHandle notSupported() {
        TXHandle h = new TXHandle(TXHandle.SUSPEND, null, CURRENT.get());
        CURRENT.remove();
        Store.bind(null);
        return h;
    }

    /** Called when the thread's transaction ends (at once when there is none). */
    public static void addCommitListener(CommitListener listener) {
        TX tx = CURRENT.get();
        if (tx == null) {
            listener.onEnded(false);
        } else {
            tx.listeners.add(listener);
        }
    }
}
