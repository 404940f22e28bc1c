// Stand-in for the host platform (kd.bos API): loggers writing to standard error, with {} placeholders;
// a Throwable as the last argument is printed with its message.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            public void info(String message, Object... args) {
                write("INFO", message, args);
            }

            public void error(String message, Object... args) {
                write("ERROR", message, args);
            }

            public void error(Throwable e) {
                write("ERROR", String.valueOf(e));
            }

            private void write(String level, String message, Object... args) {
                StringBuilder text = new StringBuilder(String.valueOf(message));
                for (Object arg : args) {
                    int at = text.indexOf("{}");
                    if (at >= 0) {
                        text.replace(at, at + 2, String.valueOf(arg));
                    } else if (arg instanceof Throwable) {
                        text.append(' ').append(arg);
                    }
                }
                System.err.println("[" + level + "] " + name + " - " + text);
            }
        };
    }
}
