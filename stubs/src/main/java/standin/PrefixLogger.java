// Stand-in for the server's plugin loggers (Bukkit/Paper server), written from the plug-in's calls.
package standin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** Loggers that print "[Name] message" to the current standard output (warnings with their level). */
public final class PrefixLogger {
    private PrefixLogger() {
    }

    public static Logger create(String name) {
        Logger logger = Logger.getLogger("standin." + name);
        logger.setUseParentHandlers(false);
        for (Handler h : logger.getHandlers()) logger.removeHandler(h);
        logger.setLevel(Level.ALL);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getLevel().intValue() < Level.INFO.intValue()) return;
                String message = record.getMessage();
                if (record.getParameters() != null && message != null && message.contains("{")) {
                    message = java.text.MessageFormat.format(message, record.getParameters());
                }
                String level = record.getLevel().intValue() >= Level.SEVERE.intValue() ? "ERROR "
                        : record.getLevel().intValue() >= Level.WARNING.intValue() ? "WARN " : "";
                StringBuilder line = new StringBuilder("[").append(name).append("] ").append(level).append(message);
                if (record.getThrown() != null) {
                    StringWriter sw = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(sw));
                    line.append(System.lineSeparator()).append(sw.toString().stripTrailing());
                }
                // Lines go only to standard output, whereas the server's logging also writes them
                // to its log file.
                System.out.println(line);
            }

            @Override
            public void flush() {
                System.out.flush();
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }
}
