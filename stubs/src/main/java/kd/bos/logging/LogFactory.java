/* Stand-in for the platform's log factory: loggers over java.util.logging. */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new JulLog(Logger.getLogger(type.getName()));
    }

    private static final class JulLog implements Log {

        private final Logger logger;

        JulLog(Logger logger) {
            this.logger = logger;
        }

        private void log(Level level, String msg, Object... args) {
            if (!logger.isLoggable(level)) {
                return;
            }
            Throwable thrown = null;
            StringBuilder sb = new StringBuilder();
            String text = String.valueOf(msg);
            int argIdx = 0;
            int from = 0;
            int at;
            while ((at = text.indexOf("{}", from)) >= 0 && args != null && argIdx < args.length) {
                sb.append(text, from, at).append(args[argIdx++]);
                from = at + 2;
            }
            sb.append(text.substring(from));
            if (args != null && args.length > argIdx && args[args.length - 1] instanceof Throwable) {
                thrown = (Throwable) args[args.length - 1];
            }
            logger.log(level, sb.toString(), thrown);
        }

        public void debug(String msg, Object... args) {
            log(Level.FINE, msg, args);
        }

        public void info(String msg, Object... args) {
            log(Level.INFO, msg, args);
        }

        public void warn(String msg, Object... args) {
            log(Level.WARNING, msg, args);
        }

        public void error(String msg, Object... args) {
            log(Level.SEVERE, msg, args);
        }

        public void error(Throwable t) {
            logger.log(Level.SEVERE, String.valueOf(t), t);
        }
    }
}
