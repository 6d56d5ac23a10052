/*
 * Part of the stand-in platform (not a platform class): plain JDBC on the one store for the
 * stand-in's own bookkeeping tables (app parameters, operation records, messages, number
 * counters), each created on first use.
 */
package kd.bos.servicehelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.Store;

public final class StubTables {

    private StubTables() {
    }

    /** Runs the table's "CREATE TABLE IF NOT EXISTS ..." when the table is missing (the store may have been reset), on a
     * connection of its own: H2 commits the open transaction on any DDL, which would commit a caller's work early. */
    public static void ensure(String name, String ddl) {
        if (!query("SELECT 1 FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = UPPER(?)", name).isEmpty()) {
            return;
        }
        try (Connection c = Store.open(); Statement st = c.createStatement()) {
            st.execute(ddl);
        } catch (SQLException e) {
            throw new IllegalStateException(name + ": " + e.getMessage(), e);
        }
    }

    public static int update(String sql, Object... params) {
        Connection c = Store.connection();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    /** Rows as maps keyed by lower-case column label. */
    public static List<Map<String, Object>> query(String sql, Object... params) {
        Connection c = Store.connection();
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        Object v = rs.getObject(i);
                        row.put(md.getColumnLabel(i).toLowerCase(), v instanceof java.sql.Clob ? rs.getString(i) : v);
                    }
                    rows.add(row);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
        return rows;
    }
}
