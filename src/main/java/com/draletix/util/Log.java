package com.draletix.util;

/**
 * Log
 */
public class Log {

    /**
     * Every line is written under this single tag, whatever the level.
     */
    public static final String TAG = "Smart Toy";
    
    /**
     * Static utility only; throwing here also stops reflective instantiation.
     */
    private Log() {
        throw new UnsupportedOperationException();
    }

    
    /**
     * Master switch read by every public method; when false, nothing is formatted or printed.
     */
    private static boolean DEBUG = true;

    public static boolean isEnabled() {
        return DEBUG;
    }
    
    /**
     * Print a VERBOSE log output with message string and exception throwable instance.
     * @param message
     * @param throwable
     */
    public static void v(String message, Throwable throwable) {
        if (isEnabled()) {
            // The exact (String, Throwable) overload wins over the varargs format one, so the
            // throwable is printed as a stack trace, not used as a format argument.
            print(Level.VERBOSE, throwable, message);
        }
    }

    /**
     * Print a DEBUG log output with message string and exception throwable instance.
     * @param message
     * @param throwable
     */
    public static void d(String message, Throwable throwable) {
        if (isEnabled()) {
            print(Level.DEBUG, throwable, message);
        }
    }

    /**
     * Print a INFO log output with message string and exception throwable instance.
     * @param message
     * @param throwable
     */
    public static void i(String message, Throwable throwable) {
        if (isEnabled()) {
            print(Level.INFO, throwable, message);
        }
    }

    /**
     * Print a WARN log output with message string and exception throwable instance.
     * @param message
     * @param throwable
     */
    public static void w(String message, Throwable throwable) {
        if (isEnabled()) {
            print(Level.WARN, throwable, message);
        }
    }

    /**
     * Print a ERROR log output with message string and exception throwable instance.
     * @param message
     * @param throwable
     */
    public static void e(String message, Throwable throwable) {
        if (isEnabled()) {
            print(Level.ERROR, throwable, message);
        }
    }

    /**
     * Print a ASSERT log output with message string and exception throwable instance.
     * @param message
     * @param throwable
     */
    public static void a(String message, Throwable throwable) {
        if (isEnabled()) {
            print(Level.ASSERT, throwable, message);
        }
    }

    /**
     * Print a VERBOSE log output with exception throwable instance.
     * @param throwable
     */
    public static void v(Throwable throwable) {
        if (isEnabled()) {
            print(Level.VERBOSE, throwable, null);
        }
    }

    /**
     * Print a DEBUG log output with exception throwable instance.
     * @param throwable
     */
    public static void d(Throwable throwable) {
        if (isEnabled()) {
            print(Level.DEBUG, throwable, null);
        }
    }

    /**
     * Print a INFO log output with exception throwable instance.
     * @param throwable
     */
    public static void i(Throwable throwable) {
        if (isEnabled()) {
            print(Level.INFO, throwable, null);
        }
    }

    /**
     * Print a WARN log output with exception throwable instance.
     * @param throwable
     */
    public static void w(Throwable throwable) {
        if (isEnabled()) {
            print(Level.WARN, throwable, null);
        }
    }

    /**
     * Print a ERROR log output with exception throwable instance.
     * @param throwable
     */
    public static void e(Throwable throwable) {
        if (isEnabled()) {
            print(Level.ERROR, throwable, null);
        }
    }

    /**
     * Print a ASSERT log output with exception throwable instance.
     * @param throwable
     */
    public static void a(Throwable throwable) {
        if (isEnabled()) {
            print(Level.ASSERT, throwable, null);
        }
    }

    /**
     * Print a VERBOSE log output with formatted message arguments array(use string format method)
     * and exception throwable instance.
     * @param throwable
     * @param messageFormat
     * @param args
     */
    public static void v(Throwable throwable, String messageFormat, Object... args) {
        if (isEnabled()) {
            print(Level.VERBOSE, throwable, messageFormat, args);
        }
    }

    /**
     * Print a DEBUG log output with formatted message arguments array(use string format method)
     * and exception throwable instance.
     * @param throwable
     * @param messageFormat
     * @param args
     */
    public static void d(Throwable throwable, String messageFormat, Object... args) {
        if (isEnabled()) {
            print(Level.DEBUG, throwable, messageFormat, args);
        }
    }

    /**
     * Print a INFO log output with formatted message arguments array(use string format method)
     * and exception throwable instance.
     * @param throwable
     * @param messageFormat
     * @param args
     */
    public static void i(Throwable throwable, String messageFormat, Object... args) {
        if (isEnabled()) {
            print(Level.INFO, throwable, messageFormat, args);
        }
    }

    /**
     * Print a WARN log output with formatted message arguments array(use string format method)
     * and exception throwable instance.
     * @param throwable
     * @param messageFormat
     * @param args
     */
    public static void w(Throwable throwable, String messageFormat, Object... args) {
        if (isEnabled()) {
            print(Level.WARN, throwable, messageFormat, args);
        }
    }

    /**
     * Print a ERROR log output with formatted message arguments array(use string format method)
     * and exception throwable instance.
     * @param throwable
     * @param messageFormat
     * @param args
     */
    public static void e(Throwable throwable, String messageFormat, Object... args) {
        if (isEnabled()) {
            print(Level.ERROR, throwable, messageFormat, args);
        }
    }

    /**
     * Print a ASSERT log output with formatted message arguments array(use string format method)
     * and exception throwable instance.
     * @param throwable
     * @param messageFormat
     * @param args
     */
    public static void a(Throwable throwable, String messageFormat, Object... args) {
        if (isEnabled()) {
            print(Level.ASSERT, throwable, messageFormat, args);
        }
    }

    /**
     * Print a VERBOSE log output with formatted message arguments array(use string format method).
     * @param messageFormat
     * @param args
     */
    public static void v(String messageFormat, Object... args) {
        if (isEnabled()) {
            // Formatting happens only after the isEnabled check, so disabled logging costs no
            // String.format.
            print(Level.VERBOSE, null, messageFormat, args);
        }
    }

    /**
     * Print a DEBUG log output with formatted message arguments array(use string format method).
     * @param messageFormat
     * @param args
     */
    public static void d(String messageFormat, Object... args) {
        if (isEnabled()) {
            print(Level.DEBUG, null, messageFormat, args);
        }
    }

    /**
     * Print a INFO log output with formatted message arguments array(use string format method).
     * @param messageFormat
     * @param args
     */
    public static void i(String messageFormat, Object... args) {
        if (isEnabled()) {
            print(Level.INFO, null, messageFormat, args);
        }
    }

    /**
     * Print a WARN log output with formatted message arguments array(use string format method).
     * @param messageFormat
     * @param args
     */
    public static void w(String messageFormat, Object... args) {
        if (isEnabled()) {
            print(Level.WARN, null, messageFormat, args);
        }
    }

    /**
     * Print a ERROR log output with formatted message arguments array(use string format method).
     * @param messageFormat
     * @param args
     */
    public static void e(String messageFormat, Object... args) {
        if (isEnabled()) {
            print(Level.ERROR, null, messageFormat, args);
        }
    }

    /**
     * Print a ASSERT log output with formatted message arguments array(use string format method).
     * @param messageFormat
     * @param args
     */
    public static void a(String messageFormat, Object... args) {
        if (isEnabled()) {
            print(Level.ASSERT, null, messageFormat, args);
        }
    }
    /**
     * Print a VERBOSE log output with simple message string.
     * @param message
     */
    public static void v(String message) {
        if (isEnabled()) {
            // Passed straight through without String.format, so a '%' in the message is printed as
            // is.
            print(Level.VERBOSE, null, message);
        }
    }

    /**
     * Print a DEBUG log output with simple message string.
     * @param message
     */
    public static void d(String message) {
        if (isEnabled()) {
            print(Level.DEBUG, null, message);
        }
    }

    /**
     * Print a INFO log output with simple message string.
     * @param message
     */
    public static void i(String message) {
        if (isEnabled()) {
            print(Level.INFO, null, message);
        }
    }

    /**
     * Print a WARN log output with simple message string.
     * @param message
     */
    public static void w(String message) {
        if (isEnabled()) {
            print(Level.WARN, null, message);
        }
    }

    /**
     * Print a ERROR log output with simple message string.
     * @param message
     */
    public static void e(String message) {
        if (isEnabled()) {
            print(Level.ERROR, null, message);
        }
    }

    /**
     * Print a ASSERT log output with simple message string.
     * @param message
     */
    public static void a(String message) {
        if (isEnabled()) {
            print(Level.ASSERT, null, message);
        }
    }
    
    /**
     *
     * @param level of log
     * @param throwable exception instance
     * @param message log string object
     */
    private static void print(Level level, Throwable throwable, String message) {

        // Body rules: message only, stack trace only, both joined by a newline, or empty when both
        // are null.
        String messageBody;

        if (message == null) {
            if (throwable == null) {
                messageBody = "";
            }
            else {
                messageBody = android.util.Log.getStackTraceString(throwable);
            }
        }
        else {
            if (throwable == null) {
                messageBody = message;
            }
            else {
                messageBody = message + '\n' + android.util.Log.getStackTraceString(throwable);
            }
        }

        StackTraceElement caller = Utils.getCaller();

        StringBuilder builder = new StringBuilder();
        // A negative line number (unknown or native frame) drops the thread name and prints only
        // the file name.
        if (caller.getLineNumber() >= 0) {
            builder.append('[').append(Thread.currentThread().getName()).append("] ");
            // Example head: "[main] [(Foo.java:42)]".
            builder.append(String.format("[(%s:%d)]", caller.getFileName(), caller.getLineNumber()));
        }
        else {
            builder.append(String.format("[(%s)]", caller.getFileName()));
        }

        String messageHead = builder.toString();

        // The head built above always starts with '[', so one space is always added, giving e.g.
        // "[main] [(Foo.java:42)] hello".
        if ((messageHead.length() > 0) && (!Character.isWhitespace(messageHead.charAt(0)))) {
            messageHead += ' ';
        }

        // Level.intValue() is the android.util.Log priority, passed straight through.
        android.util.Log.println(level.intValue(), TAG, messageHead + messageBody);
    }

    private static void print(Level level, Throwable throwable, String messageFormat,
                              Object... args) throws IllegalArgumentException {

        // Arguments without a format are rejected; a null format with no arguments becomes a
        // message-less print. String.format itself throws on a format that does not fit its
        // arguments.
        if ((messageFormat == null) && (args != null) && (args.length > 0)) {
            throw new IllegalArgumentException("message format is not set but arguments are " +
                    "presented");
        }

        print(level, throwable, messageFormat == null ? null : String.format(messageFormat, args));
    }

    public enum Level {
        VERBOSE(android.util.Log.VERBOSE),
        DEBUG(android.util.Log.DEBUG),
        INFO(android.util.Log.INFO),
        WARN(android.util.Log.WARN),
        ERROR(android.util.Log.ERROR),
        ASSERT(android.util.Log.ASSERT);

        private final int intValue;

        Level(int intValue) {
            this.intValue = intValue;
        }

        public int intValue() {
            return intValue;
        }

        /**
         * True when the given level is at least as severe as this one; null is never included.
         * WARN.includes(ERROR) is true, ERROR.includes(WARN) is false.
         */
        public boolean includes(Level level) {
            return (level != null) && (this.intValue() <=level.intValue());
        }
    }
}
