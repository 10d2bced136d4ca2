// Stands in for the platform class kd.bos.logging.LogFactory.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands out loggers that write to the JDK's java.util.logging.
 */
public class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return new JdkLog(Logger.getLogger(clazz.getName()));
    }

    private static final class JdkLog implements Log {

        private final Logger logger;

        JdkLog(Logger logger) {
            this.logger = logger;
        }

        @Override
        public void info(String message) {
            write(Level.INFO, message, null);
        }

        @Override
        public void info(String format, Object... args) {
            log(Level.INFO, format, args);
        }

        @Override
        public void warn(String message) {
            write(Level.WARNING, message, null);
        }

        @Override
        public void warn(String message, Throwable t) {
            write(Level.WARNING, message, t);
        }

        @Override
        public void warn(String format, Object... args) {
            log(Level.WARNING, format, args);
        }

        @Override
        public void warn(Throwable t) {
            write(Level.WARNING, String.valueOf(t), t);
        }

        @Override
        public void error(String message) {
            write(Level.SEVERE, message, null);
        }

        @Override
        public void error(String message, Throwable t) {
            write(Level.SEVERE, message, t);
        }

        @Override
        public void error(String format, Object... args) {
            log(Level.SEVERE, format, args);
        }

        @Override
        public void error(Throwable t) {
            write(Level.SEVERE, String.valueOf(t), t);
        }

        private void log(Level level, String format, Object... args) {
            if (!logger.isLoggable(level)) {
                return;
            }
            Object[] values = args == null ? new Object[0] : args;
            StringBuilder text = new StringBuilder();
            int used = 0;
            int from = 0;
            String pattern = String.valueOf(format);
            int at = pattern.indexOf("{}");
            while (at >= 0 && used < values.length) {
                text.append(pattern, from, at).append(values[used++]);
                from = at + 2;
                at = pattern.indexOf("{}", from);
            }
            text.append(pattern.substring(from));
            Throwable thrown = null;
            if (used < values.length && values[values.length - 1] instanceof Throwable) {
                thrown = (Throwable) values[values.length - 1];
            }
            write(level, text.toString(), thrown);
        }

        /** Logs under the logger's name as source class. */
        private void write(Level level, String message, Throwable thrown) {
            logger.logp(level, logger.getName(), null, message, thrown);
        }
    }
}
