/*
 * Runs one named job against an H2 store from the command line. main checks the job name and
 * parses the arguments, then calls open, which points the store at the file and loads the SQL
 * data. Only after that does it call run, which sets the request user and applies the job's
 * function. JOBS is filled once by the job classes' register calls before main starts.
 */
package kd.fi.cal.example;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import kd.bos.context.RequestContext;
import kd.bos.db.Store;

/**
 * The start. In production the platform loads this module; here this class does the platform's
 * part: it opens the store (an H2 file named on the command line), runs a SQL data file into it,
 * runs one named job the way the platform would and prints what came back.
 *
 * Usage: CalStart STORE_FILE DATA_FILE JOB [key=value ...]
 */
public class CalStart {

    /** The jobs, by name: each takes the key=value arguments and returns what the job gave back. */
    static final Map<String, Function<Map<String, String>, Object>> JOBS = new TreeMap<>();

    static {
        SubmitAuditJobs.register(JOBS);
        WriteOffJobs.register(JOBS);
        CalcJobs.register(JOBS);
        PriceJobs.register(JOBS);
        CheckJobs.register(JOBS);
        PeriodEndJobs.register(JOBS);
        TaskJobs.register(JOBS);
        GroupJobs.register(JOBS);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3 || !JOBS.containsKey(args[2])) {
            System.err.println("usage: CalStart STORE_FILE DATA_FILE JOB [key=value ...]; jobs: " + JOBS.keySet());
            System.exit(2);
        }
        Map<String, String> params = new LinkedHashMap<>();
        // Each argument from the fourth on is split at its first '=', so "f=a=b" gives key f and
        // value a=b. A repeated key keeps its last value.
        for (int i = 3; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        open("jdbc:h2:file:" + new File(args[0]).getAbsolutePath() + ";MODE=MSSQLServer", new File(args[1]));
        System.out.println(run(args[2], params));
    }

    /** Points the store at the URL and runs the data file's statements into it. */
    public static void open(String url, File data) throws Exception {
        System.setProperty("kd.store.url", url);
        Connection c = Store.connection();
        String script = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
        try (Statement st = c.createStatement()) {
            // Whole-line comments starting with -- are blanked first. The script is then cut at
            // each ';' that ends a line or the file, so a ';' in the middle of a line stays inside
            // its statement; blank pieces are skipped.
            for (String sql : script.replaceAll("(?m)^\\s*--.*$", "").split(";\\s*(\\r?\\n|$)")) {
                if (!sql.isBlank()) {
                    st.execute(sql);
                }
            }
        }
    }

    /** Runs one job as the platform would, under a request context of user 1. */
    public static Object run(String job, Map<String, String> params) {
        // job must be a registered name, which main checks before calling.
        RequestContext.get().setUserId("1");
        return JOBS.get(job).apply(params);
    }
}
