// Stand-in of the kd.bos platform: logs that print to standard error.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> owner) {
        return new Log() {
            public void info(String message) {
                System.err.println("INFO  " + owner.getSimpleName() + ": " + message);
            }

            public void error(String message) {
                System.err.println("ERROR " + owner.getSimpleName() + ": " + message);
            }

            public void error(Throwable error) {
                error(String.valueOf(error));
            }
        };
    }
}
