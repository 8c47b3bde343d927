package com.melterio.basic;

/**
 * Static logging front end. Levels are android.util.Log's (2 VERBOSE ... 6 ERROR). Nothing is
 * logged before init, and a null message is logged as "null".
 */
public class Logger {

    public interface LogWriter {
        void log(int level, String tag, String msg);
    }

    public static void init(LogWriter writer) {
        sWriter = writer;
    }

    public static void log(int level, String tag, String msg) {
        LogWriter writer = sWriter;
        if (writer != null) {
            writer.log(level, tag, String.valueOf(msg));
        }
    }

    private static volatile LogWriter sWriter;
}
