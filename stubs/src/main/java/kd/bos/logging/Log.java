// Stand-in for the platform's logger: writes through java.util.logging, filling {} placeholders and logging a trailing Throwable.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

    private final Logger logger;

    Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    public void debug(String msg) {
        log(Level.FINE, msg, null);
    }

    public void debug(String msg, Throwable t) {
        log(Level.FINE, msg, t);
    }

    public void debug(String format, Object... args) {
        logFormat(Level.FINE, format, args);
    }

    public void info(String msg) {
        log(Level.INFO, msg, null);
    }

    public void info(String msg, Throwable t) {
        log(Level.INFO, msg, t);
    }

    public void info(String format, Object... args) {
        logFormat(Level.INFO, format, args);
    }

    public void warn(String msg) {
        log(Level.WARNING, msg, null);
    }

    public void warn(String msg, Throwable t) {
        log(Level.WARNING, msg, t);
    }

    public void warn(String format, Object... args) {
        logFormat(Level.WARNING, format, args);
    }

    public void error(String msg) {
        log(Level.SEVERE, msg, null);
    }

    public void error(String msg, Throwable t) {
        log(Level.SEVERE, msg, t);
    }

    public void error(String format, Object... args) {
        logFormat(Level.SEVERE, format, args);
    }

    private void logFormat(Level level, String format, Object[] args) {
        if (!logger.isLoggable(level)) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        int used = 0;
        int from = 0;
        String text = format == null ? "null" : format;
        int at;
        while (args != null && used < args.length && (at = text.indexOf("{}", from)) >= 0) {
            sb.append(text, from, at).append(args[used++]);
            from = at + 2;
        }
        sb.append(text.substring(from));
        Throwable t = null;
        if (args != null && used < args.length && args[args.length - 1] instanceof Throwable) {
            t = (Throwable) args[args.length - 1];
        }
        log(level, sb.toString(), t);
    }

    private void log(Level level, String msg, Throwable t) {
        if (t == null) {
            logger.logp(level, logger.getName(), null, msg);
        } else {
            logger.logp(level, logger.getName(), null, msg, t);
        }
    }
}
