/* Stand-in for the platform's ORM entry point. */
package kd.bos.orm;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.bos.db.Store;
import kd.bos.orm.impl.ObjectStore;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** Field names and types of an entity query's result, without reading rows. */
    public RowMeta createRowMeta(String entity, String fields) {
        List<Object> params = new ArrayList<>();
        String sql = ObjectStore.selectSql(entity, fields, new QFilter[] {QFilter.of("1 = 0")}, null, -1, params);
        try (PreparedStatement ps = Store.connection().prepareStatement(sql)) {
            DB.bind(ps, params.toArray());
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                Field[] out = new Field[md.getColumnCount()];
                for (int i = 1; i <= out.length; i++) {
                    Class<?> c = ObjectStore.javaType(md, i);
                    DataType t = c == Long.class ? DataType.LongType : c == Integer.class ? DataType.IntegerType
                            : c == java.math.BigDecimal.class ? DataType.BigDecimalType : c == Boolean.class ? DataType.BooleanType
                            : c == java.util.Date.class ? DataType.DateType : DataType.StringType;
                    out[i - 1] = new Field(md.getColumnLabel(i), t);
                }
                return new RowMeta(out);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }
}
