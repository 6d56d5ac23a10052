/*
 * Stand-in for the platform's SQL-backed DataSet source: runs SQL over the store and gives its
 * result as a DataSet (columns named by the SQL's labels).
 */
package kd.bos.algo.impl;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.Store;

public final class SqlDataSets {

    private SqlDataSets() {
    }

    public static DataSet query(String algoKey, String sql, Object... params) {
        try (PreparedStatement ps = Store.connection().prepareStatement(sql)) {
            DB.bind(ps, params);
            return Sql.read(ps, true);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }
}
