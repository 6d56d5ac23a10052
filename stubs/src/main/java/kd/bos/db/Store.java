/*
 * Stand-in for the platform's data store: one H2 database in this JVM that every part of the
 * stand-in (DB, ORM, DataSet, services) reads and writes. Not a platform class.
 * URL from the system property "kd.store.url" (in-memory by default).
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public final class Store {

    private static final String DEFAULT_URL = "jdbc:h2:mem:kdstore;DB_CLOSE_DELAY=-1;MODE=MSSQLServer";

    private static final ThreadLocal<Connection> TX_CONNECTION = new ThreadLocal<>();

    private static Connection shared;

    private static String sharedUrl;

    private static String tablesMadeFor;

    private Store() {
    }

    public static String url() {
        return System.getProperty("kd.store.url", DEFAULT_URL);
    }

    /** A new connection to the store (for a transaction of its own). */
    public static Connection open() {
        try {
            Connection c = DriverManager.getConnection(url(), "sa", "");
            makeTables(c);
            return c;
        } catch (SQLException e) {
            throw new IllegalStateException("store: " + e.getMessage(), e);
        }
    }

    /** At the first connection: the tables of every entity in the metadata files. */
    private static synchronized void makeTables(Connection c) {
        if (!url().equals(tablesMadeFor)) {
            tablesMadeFor = url();
            kd.bos.orm.impl.Metadata.createTables(c);
        }
    }

    /** The connection that the current thread works on: its transaction's, else the shared auto-commit one. */
    public static synchronized Connection connection() {
        Connection tx = TX_CONNECTION.get();
        if (tx != null) {
            return tx;
        }
        try {
            if (shared == null || shared.isClosed() || !url().equals(sharedUrl)) {
                shared = open();
                sharedUrl = url();
                shared.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("store: " + e.getMessage(), e);
        }
        return shared;
    }

    /** Binds the current thread to a transaction's connection (null unbinds). */
    public static void bind(Connection connection) {
        if (connection == null) {
            TX_CONNECTION.remove();
        } else {
            TX_CONNECTION.set(connection);
        }
    }

    public static Connection bound() {
        return TX_CONNECTION.get();
    }
}
