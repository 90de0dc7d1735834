// Stand-in for the softphone SDK's logger: printf-style messages written to android.util.Log.
package cz.dorvezo.ali;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * Logger tagged with a class's simple name. Messages are format strings (String.format, root
 * locale) that are formatted only when arguments are given, so a plain message may hold '%'.
 * A trailing Throwable argument also has its stack trace logged.
 */
public class Log {
    /** Tag of every message: the simple name of the class given to the constructor. */
    public final String tag;

    public Log(@NonNull Class<?> cls) {
        tag = cls.getSimpleName();
    }

    public void debug(@Nullable String format, Object... args) {
        log(android.util.Log.DEBUG, "", format, args);
    }

    public void info(@Nullable String format, Object... args) {
        log(android.util.Log.INFO, "", format, args);
    }

    public void warning(@Nullable String format, Object... args) {
        log(android.util.Log.WARN, "", format, args);
    }

    public void error(@Nullable String format, Object... args) {
        log(android.util.Log.ERROR, "", format, args);
    }

    /** Logs a failure: a state the code handles but should not reach. */
    public void fail(@Nullable String format, Object... args) {
        log(android.util.Log.ERROR, "FAIL: ", format, args);
    }

    /** Logs a programming error in the caller. */
    public void bug(@Nullable String format, Object... args) {
        log(android.util.Log.ERROR, "BUG: ", format, args);
    }

    private void log(int priority, String marker, @Nullable String format, Object[] args) {
        String message = String.valueOf(format);
        if (args.length > 0) {
            try {
                message = String.format(Locale.ROOT, message, args);
            } catch (IllegalFormatException e) {
                // A message built from outside text may not be a valid format; keep its words.
                StringBuilder text = new StringBuilder(message);
                for (Object arg : args)
                    text.append(' ').append(arg);
                message = text.toString();
            }
            Object last = args[args.length - 1];
            if (last instanceof Throwable)
                message += '\n' + android.util.Log.getStackTraceString((Throwable) last);
        }
        android.util.Log.println(priority, tag, marker + message);
    }
}
