/*
 * Routes every logging call, whatever its alias, through print, which drops lines below MIN_LEVEL
 * and hands the rest to the one current printer. The overloads differ only in level and in whether
 * they take a throwable, or a format with arguments. log, logf and logFormat log at DEBUG, and
 * logError logs at ERROR. A printer can be swapped at any time, and printers can be stacked with
 * ComposedPrinter, for instance logcat together with a BufferPrinter kept for a dump.
 */
package ashy.earl.retry

import android.util.Log
import java.util.Locale

/**
 * The app's log. Every line goes to the printer set by [setPrinter] (logcat until then). Levels are
 * android.util.Log's; lines below [MIN_LEVEL] are not loggable.
 */
object Logger {
    /**
     * With DEBUG as the floor, every v and verbose call is dropped, since Log.VERBOSE is below it.
     */
    const val MIN_LEVEL = Log.DEBUG

    fun interface Printer {
        /**
         * Gets only lines that have already passed the level check; msg may be null.
         */
        fun print(level: Int, tag: String, t: Throwable?, msg: String?)
    }

    /**
     * Volatile, so a printer set on one thread is used from then on by calls on any thread.
     */
    @Volatile
    private var printer: Printer = LogcatPrinter()

    @JvmStatic
    fun setPrinter(p: Printer) {
        printer = p
    }

    /**
     * The tag is not consulted; the level alone decides, the same way for every tag.
     */
    @JvmStatic
    fun isLoggable(tag: String, level: Int) = level >= MIN_LEVEL

    @JvmStatic
    fun isEnabled(tag: String, level: Int) = isLoggable(tag, level)

    @JvmStatic fun v(tag: String, msg: String?) = print(Log.VERBOSE, tag, null, msg)
    @JvmStatic fun v(tag: String, t: Throwable?, msg: String?) = print(Log.VERBOSE, tag, t, msg)
    /**
     * The format overloads build the message before print checks the level, so String.format runs
     * even for a line that is then dropped.
     */
    @JvmStatic fun v(tag: String, fmt: String, vararg args: Any?) = print(Log.VERBOSE, tag, null, format(fmt, args))
    @JvmStatic fun v(tag: String, t: Throwable?, fmt: String, vararg args: Any?) = print(Log.VERBOSE, tag, t, format(fmt, args))

    @JvmStatic fun verbose(tag: String, msg: String?) = print(Log.VERBOSE, tag, null, msg)
    @JvmStatic fun verbose(tag: String, t: Throwable?, msg: String?) = print(Log.VERBOSE, tag, t, msg)
    @JvmStatic fun verbose(tag: String, fmt: String, vararg args: Any?) = print(Log.VERBOSE, tag, null, format(fmt, args))
    @JvmStatic fun verbose(tag: String, t: Throwable?, fmt: String, vararg args: Any?) = print(Log.VERBOSE, tag, t, format(fmt, args))

    @JvmStatic fun d(tag: String, msg: String?) = print(Log.DEBUG, tag, null, msg)
    @JvmStatic fun d(tag: String, t: Throwable?, msg: String?) = print(Log.DEBUG, tag, t, msg)
    @JvmStatic fun d(tag: String, fmt: String, vararg args: Any?) = print(Log.DEBUG, tag, null, format(fmt, args))
    @JvmStatic fun d(tag: String, t: Throwable?, fmt: String, vararg args: Any?) = print(Log.DEBUG, tag, t, format(fmt, args))

    @JvmStatic fun debug(tag: String, msg: String?) = print(Log.DEBUG, tag, null, msg)
    @JvmStatic fun debug(tag: String, t: Throwable?, msg: String?) = print(Log.DEBUG, tag, t, msg)
    @JvmStatic fun debug(tag: String, fmt: String, vararg args: Any?) = print(Log.DEBUG, tag, null, format(fmt, args))
    @JvmStatic fun debug(tag: String, t: Throwable?, fmt: String, vararg args: Any?) = print(Log.DEBUG, tag, t, format(fmt, args))

    @JvmStatic fun i(tag: String, msg: String?) = print(Log.INFO, tag, null, msg)
    @JvmStatic fun i(tag: String, t: Throwable?, msg: String?) = print(Log.INFO, tag, t, msg)
    @JvmStatic fun i(tag: String, fmt: String, vararg args: Any?) = print(Log.INFO, tag, null, format(fmt, args))
    @JvmStatic fun i(tag: String, t: Throwable?, fmt: String, vararg args: Any?) = print(Log.INFO, tag, t, format(fmt, args))

    @JvmStatic fun info(tag: String, msg: String?) = print(Log.INFO, tag, null, msg)
    @JvmStatic fun info(tag: String, t: Throwable?, msg: String?) = print(Log.INFO, tag, t, msg)
    @JvmStatic fun info(tag: String, fmt: String, vararg args: Any?) = print(Log.INFO, tag, null, format(fmt, args))
    @JvmStatic fun info(tag: String, t: Throwable?, fmt: String, vararg args: Any?) = print(Log.INFO, tag, t, format(fmt, args))

    @JvmStatic fun w(tag: String, msg: String?) = print(Log.WARN, tag, null, msg)
    @JvmStatic fun w(tag: String, t: Throwable?, msg: String?) = print(Log.WARN, tag, t, msg)
    @JvmStatic fun w(tag: String, fmt: String, vararg args: Any?) = print(Log.WARN, tag, null, format(fmt, args))
    @JvmStatic fun w(tag: String, t: Throwable?, fmt: String, vararg args: Any?) = print(Log.WARN, tag, t, format(fmt, args))

    @JvmStatic fun warn(tag: String, msg: String?) = print(Log.WARN, tag, null, msg)
    @JvmStatic fun warn(tag: String, t: Throwable?, msg: String?) = print(Log.WARN, tag, t, msg)
    @JvmStatic fun warn(tag: String, fmt: String, vararg args: Any?) = print(Log.WARN, tag, null, format(fmt, args))
    @JvmStatic fun warn(tag: String, t: Throwable?, fmt: String, vararg args: Any?) = print(Log.WARN, tag, t, format(fmt, args))

    @JvmStatic fun e(tag: String, msg: String?) = print(Log.ERROR, tag, null, msg)
    @JvmStatic fun e(tag: String, t: Throwable?, msg: String?) = print(Log.ERROR, tag, t, msg)
    @JvmStatic fun e(tag: String, fmt: String, vararg args: Any?) = print(Log.ERROR, tag, null, format(fmt, args))
    @JvmStatic fun e(tag: String, t: Throwable?, fmt: String, vararg args: Any?) = print(Log.ERROR, tag, t, format(fmt, args))

    @JvmStatic fun error(tag: String, msg: String?) = print(Log.ERROR, tag, null, msg)
    @JvmStatic fun error(tag: String, t: Throwable?, msg: String?) = print(Log.ERROR, tag, t, msg)
    @JvmStatic fun error(tag: String, fmt: String, vararg args: Any?) = print(Log.ERROR, tag, null, format(fmt, args))
    @JvmStatic fun error(tag: String, t: Throwable?, fmt: String, vararg args: Any?) = print(Log.ERROR, tag, t, format(fmt, args))

    @JvmStatic fun log(tag: String, msg: String?) = print(Log.DEBUG, tag, null, msg)
    @JvmStatic fun log(tag: String, t: Throwable?, msg: String?) = print(Log.DEBUG, tag, t, msg)
    @JvmStatic fun log(tag: String, fmt: String, vararg args: Any?) = print(Log.DEBUG, tag, null, format(fmt, args))
    @JvmStatic fun log(tag: String, t: Throwable?, fmt: String, vararg args: Any?) = print(Log.DEBUG, tag, t, format(fmt, args))

    @JvmStatic fun logf(tag: String, fmt: String, vararg args: Any?) = print(Log.DEBUG, tag, null, format(fmt, args))
    @JvmStatic fun logFormat(tag: String, fmt: String, vararg args: Any?) = print(Log.DEBUG, tag, null, format(fmt, args))
    @JvmStatic fun logError(tag: String, t: Throwable?, msg: String?) = print(Log.ERROR, tag, t, msg)

    private fun format(fmt: String, args: Array<out Any?>): String = when {
        // With no arguments, the text is returned as written, so a % in a plain message is not
        // read as a format specifier.
        args.isEmpty() -> fmt
        else -> try {
            // Locale.US keeps digits and decimal separators the same whatever the device locale.
            String.format(Locale.US, fmt, *args)
        } catch (e: RuntimeException) {
            // A pattern that doesn't fit its arguments is logged, not thrown. For example, "%d
            // items" with "abc" fails with an IllegalFormatConversionException and logs "%d items
            // [abc]".
            fmt + " " + args.contentToString()
        }
    }

    private fun print(level: Int, tag: String, t: Throwable?, msg: String?) {
        if (isLoggable(tag, level)) printer.print(level, tag, t, msg)
    }

    class LogcatPrinter : Printer {
        override fun print(level: Int, tag: String, t: Throwable?, msg: String?) {
            // The string template turns a null msg into the text null; the throwable's stack trace
            // follows on the next line.
            Log.println(level, tag, if (t == null) "$msg" else "$msg\n" + Log.getStackTraceString(t))
        }
    }

    /**
     * Keeps the newest lines, up to capacity characters, for a dump of the recent log.
     */
    class BufferPrinter(private val capacity: Int) : Printer {
        /**
         * Guarded by the object's lock, which print and toString both take.
         */
        private val buffer = StringBuilder()

        @Synchronized
        override fun print(level: Int, tag: String, t: Throwable?, msg: String?) {
            // The level is not recorded, so a buffered line holds only the tag and the message.
            buffer.append(tag).append(": ").append(msg).append('\n')
            if (t != null) buffer.append(Log.getStackTraceString(t)).append('\n')
            // Trims the oldest characters so that at most capacity remain, possibly cutting
            // mid-line. With capacity 10, "a: x\n" followed by "tag: hello\n" makes 16 characters;
            // the first 6 are deleted, leaving "ag: hello\n".
            if (buffer.length > capacity) buffer.delete(0, buffer.length - capacity)
        }

        @Synchronized
        override fun toString() = buffer.toString()
    }

    class ComposedPrinter(private vararg val printers: Printer) : Printer {
        override fun print(level: Int, tag: String, t: Throwable?, msg: String?) {
            // Calls the printers in the order given. An exception from one propagates and skips
            // the printers after it.
            for (p in printers) p.print(level, tag, t, msg)
        }
    }
}
