/* Stand-in for the platform's transaction handle: closing it commits, or rolls back when marked. */
package kd.bos.db.tx;

import kd.bos.db.Store;

public class TXHandle implements AutoCloseable {
    static final int NEW = 0;
    static final int JOIN = 1;
    static final int SUSPEND = 2;

    private final int kind;
    private final TX tx;
    private final TX previous;
    private boolean closed;

    TXHandle(int kind, TX tx, TX previous) {
        this.kind = kind;
        this.tx = tx;
        this.previous = previous;
    }

    public void markRollback() {
        if (tx != null) {
            tx.rollbackOnly = true;
        }
    }

    public void setRollback(boolean rollback) {
        if (rollback) {
            markRollback();
        }
    }

    @Override
    public void close() {
        if (closed || kind == JOIN) {
            return;
        }
        closed = true;
        boolean rolledBack = false;
        if (kind == NEW) {
            rolledBack = tx.rollbackOnly;
            try {
                if (rolledBack) {
                    tx.connection.rollback();
                } else {
                    tx.connection.commit();
                }
                tx.connection.close();
            } catch (java.sql.SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        if (previous == null) {
            TX.CURRENT.remove();
            Store.bind(null);
        } else {
            TX.CURRENT.set(previous);
            Store.bind(previous.connection);
        }
        if (kind == NEW) {
            for (CommitListener l : tx.listeners) {
                l.onEnded(rolledBack);
            }
        }
    }
}
