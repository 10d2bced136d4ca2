// Stands in for the platform class kd.bos.logging.Log.
package kd.bos.logging;

/**
 * A logger; messages may hold "{}" placeholders filled from the arguments,
 * and a last Throwable argument is logged with its stack trace.
 */
public interface Log {

    void info(String message);

    void info(String format, Object... args);

    void warn(String message);

    void warn(String message, Throwable t);

    void warn(String format, Object... args);

    void warn(Throwable t);

    void error(String message);

    void error(String message, Throwable t);

    void error(String format, Object... args);

    void error(Throwable t);
}
