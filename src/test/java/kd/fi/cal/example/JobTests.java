/*
 * Gives the job tests one harness around a named in-memory H2 store: open loads a data file into
 * it, run turns key=value strings into the parameter map a job takes, and sql and exec read and
 * write the same store directly, so open must come first.
 */
package kd.fi.cal.example;

import java.io.File;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import kd.bos.db.Store;

/** What the job tests share: a store of their own, the start's call of a job, the store's rows. */
final class JobTests {

    private JobTests() {
    }

    /** Opens the in-memory store NAME and runs the data file (under src/test/resources) into it. */
    static void open(String name, String data) throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, so a
        // second open with the same name reaches the same rows; MODE=MSSQLServer makes H2 accept
        // SQL Server syntax.
        CalStart.open("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1;MODE=MSSQLServer", new File("src/test/resources/" + data));
    }

    /** Runs the job with its key=value arguments. */
    static Object run(String job, String... args) {
        Map<String, String> params = new HashMap<>();
        for (String kv : args) {
            // Splits at the first '=' only, so "a=b=c" gives key a and value b=c; an argument
            // without '=' makes indexOf return -1 and substring throw, and a repeated key keeps
            // its last value.
            params.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        }
        return CalStart.run(job, params);
    }

    /** The rows of a query, columns split by blanks, rows ended by ';'. */
    static String sql(String query) throws Exception {
        StringBuilder out = new StringBuilder();
        try (Statement st = Store.connection().createStatement(); ResultSet rs = st.executeQuery(query)) {
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    // A SQL null is appended as the text null, which expected strings such as "...
                    // null 0;" rely on; a query with no rows gives the empty string.
                    out.append(i > 1 ? " " : "").append(rs.getString(i));
                }
                out.append(';');
            }
        }
        return out.toString();
    }

    /**
     * Runs the statements in the given order for setup a test adds after open; a failing statement
     * throws and the rest are not run.
     */
    static void exec(String... statements) throws Exception {
        try (Statement st = Store.connection().createStatement()) {
            for (String s : statements) {
                st.execute(s);
            }
        }
    }
}
