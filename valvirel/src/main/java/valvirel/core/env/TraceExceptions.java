/*
 * Traces exceptions reported through traceThrow and traceCatch, driven by a comma-separated system
 * property that the static initializer reads once. configure turns each command into trace levels,
 * prefix or keyword rules and stats options; if any applies, ENABLED becomes true, a daemon
 * offload thread starts and report tasks are registered. Each reported throwable and each of its
 * causes first passes isDisabledCatch, then goes to the first of the keyword, custom-class, guest
 * and host rules that yields a level, and otherwise is only counted. logCatch logs each exception
 * object once, through a weak cache, unless its caller matches an inclass rule; it updates
 * per-class counts and prints at the chosen level to logFile. Report snapshots and resets those
 * counts and prints a table ranked by catch count, at shutdown, periodically or on showNow.
 */
package valvirel.core.env;

import drlvm.unsafe.Inaccessible;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import static valvirel.core.env.TraceExceptions.TraceLevel.*;

@Inaccessible
public final class TraceExceptions {
    /**
     * Raw property value; null leaves all tracing off. It is also echoed in the startup warning
     * and in every report header.
     */
    private static final String COMMAND = System.getProperty("com.obnonex.TraceExceptions");

    /**
     * Assigned once from configure's result; when false, no offload thread, cache or stats map is
     * created, so stats stays null.
     */
    public static final boolean ENABLED;

    /**
     * Cleared by the "-verbose" command; when false, logCatchImpl prints nothing, though counts
     * still grow.
     */
    public static boolean verboseTrace = true;
    /**
     * Set by "printStackTrace"; makes the STACK_TRACE level use the platform's printStackTrace
     * instead of writeStackTrace.
     */
    private static boolean usePrintStackTrace = false;
    /**
     * Cleared by "!throws"; "!catches" clears traceCatches and "*null" sets traceNullNameClasses
     * in the same way.
     */
    static boolean traceThrows = true;
    static boolean traceCatches = true;
    static boolean traceNullNameClasses = false;

    /**
     * Caps how many links of a cause chain matchKeyword inspects, so a chain whose causes loop
     * back still ends after 100 steps.
     */
    private static final int MAX_MATCH_KEYWORD_DEPTH = 100;

    /**
     * These fixed words are compared case-insensitively; "*" sets both host and guest levels to
     * CLASS_NAME_AND_MESSAGE.
     */
    private static final String MINUS_VERBOSE_COMMAND = "-verbose";
    private static final String STAR_COMMAND = "*";
    private static final String STAR_HOST_COMMAND = "*host";
    private static final String STAR_GUEST_COMMAND = "*guest";
    private static final String IN_CLASS_COMMAND = "inclass=";
    private static final String PRINT_STACK_TRACE_COMMAND = "printStackTrace";
    private static final String DISABLE_TRACE_THROWS_COMMAND = "!throws";
    private static final String DISABLE_TRACE_CATCHES_COMMAND = "!catches";
    private static final String STAR_NULL_CLASS_NAMES_COMMAND = "*null";

    /**
     * Levels applied to every exception whose class loader is, for guest, or is not, for host, the
     * application loader; null turns that rule off.
     */
    private static TraceLevel hostTraces;
    private static TraceLevel guestTraces;
    /**
     * Prefix rules on the exception class name, built from bare, "-" and "+" commands; each new
     * rule is pushed on the front, so the last command given is checked first.
     */
    private static TraceRule customTraces;
    /**
     * Substring rules from "?" commands, matched against exception message text, always at
     * STACK_TRACE level.
     */
    private static TraceRule keywordTraces;
    /**
     * Prefix rules from "inclass=" commands, matched against the calling class name; while any
     * exist, exceptions from callers that match none are dropped.
     */
    private static TraceRule traceCallers;
    /**
     * Set by every rule or stats command; makes exceptions that no rule handles still be counted.
     */
    private static boolean traceStats;

    // exceptions already logged, held weakly
    private static WeakHashMap<Throwable, TraceLevel> traceCache;

    /**
     * Single worker, started only when enabled and used only for StackOverflowError.
     */
    private static OffloadTraceThread offloadTraceThread;

    /**
     * Target of all output: the "file=" path opened for appending, or else a buffered stream on
     * standard error.
     */
    private static PrintStream logFile;

    /**
     * Serializes insertion of new Stats entries in addToStats with the snapshot-and-replace done
     * in the Report constructor.
     */
    private static final Object STATS_LOCK = new Object();
    /**
     * Counters keyed by the exception's runtime class; every report swaps in zeroed entries, so
     * each report covers only the interval since the previous one.
     */
    private static ConcurrentHashMap<Class, Stats> stats;
    /**
     * Comparator used to sort each report; configure always installs CatchOrdering.
     */
    private static Ordering ordering;
    private static int reportPeriodInMS;
    /**
     * Row limit for scheduled reports, from "*N" and 100 by default.
     */
    private static int reportSize;

    /**
     * Taken at class load; reports show seconds elapsed since this moment, and the default log
     * name inside a directory includes it.
     */
    private static final long PROFILING_EPOCH = System.currentTimeMillis();
    /**
     * Created only when enabled, so both formats are null otherwise.
     */
    private static SimpleDateFormat HOUR_MIN_SECOND_FORMAT;
    public static SimpleDateFormat MONTH_HOUR_MIN_SEC_FORMAT;

    static {
        // configure runs before ENABLED is assigned, so the final field is set exactly once, and
        // the worker is a daemon so it never keeps the process alive.
        boolean enabled = false;
        if (COMMAND != null) {
            enabled = configure(COMMAND.split(","));
            if (enabled) {
                offloadTraceThread = new OffloadTraceThread();
                Thread offloadTraceThreadHost = new Thread(offloadTraceThread);
                offloadTraceThreadHost.setDaemon(true);
                offloadTraceThreadHost.start();
            }
        }
        ENABLED = enabled;
        if (ENABLED) {
            // ensure TraceExceptions' inner classes are already loaded
            TraceExceptions.class.getDeclaredClasses();
        }
    }

    /**
     * Counters for one exception class; they are plain longs bumped without a lock.
     */
    final static class Stats {
        final Class type;
        long throwCount;
        long catchCount;

        Stats(Class type) {
            this.type = type;
        }

        /**
         * Returns a new zeroed instance for the same class and leaves this one unchanged.
         */
        Stats reset() {
            return new Stats(type);
        }

        String getDescription() {
            return type.getName();
        }

        /**
         * Percentage of all events; 3 throws and 1 catch with all = 200 gives (4 / 200) * 100 =
         * 2.0.
         */
        double allFrequency(double all) {
            return ((throwCount + catchCount) / all) * 100;
        }
    }

    /**
     * Declared over Object so it can sort the Stats[] in Report; implementations cast both
     * arguments to Stats.
     */
    static abstract class Ordering implements Comparator<Object> {
        public abstract int compare(Object o1, Object o2);
    }

    final static class CatchOrdering extends Ordering {
        public int compare(Object object1, Object object2) {
            Stats o1 = (Stats) object1;
            Stats o2 = (Stats) object2;
            // Descending by catch count: o1 with 5 catches and o2 with 9 gives 4, so o2 sorts
            // first.
            return (int) (o2.catchCount - o1.catchCount);
        }
    }

    /**
     * Takes its snapshot on construction; print then sorts it and writes it once.
     */
    final static class Report {
        private final long reportTime = System.currentTimeMillis();
        private final Stats[] lastStats;
        private double printedThrow;
        private double printedCatch;
        private int totalStats;
        private long totalThrow;
        private long totalCatch;

        Report() {
            // Each entry is moved into the array and replaced by a fresh Stats under STATS_LOCK;
            // new keys are added only under the same lock, so the size taken first matches the
            // loop.
            synchronized (STATS_LOCK) {
                lastStats = new Stats[stats.size()];
                int i = 0;
                for (final Class type : stats.keySet()) {
                    final Stats current = stats.get(type);
                    stats.put(type, new Stats(type));
                    lastStats[i++] = current;
                }
            }
        }

        private void printRowHeader(String rank, String throwText, String catchText, String freqText, String typeText) {
            // Fixed-width columns: "%4.4s" pads or truncates the rank to four characters, the
            // counts to nine and the frequency to six.
            logFile.printf("  %4.4s %9.9s %9.9s %6.6s %s%n", rank, throwText, catchText, freqText, typeText);
        }

        private void printRowData(final int rank, final long throwCount, final long catchCount, final double freq, final String name) {
            logFile.printf("  %4.4s %9.9s %9.9s %5.2f%% %s%n", rank, throwCount, catchCount, freq, name);
        }

        private void printRowBreak() {
            // The header format truncates each dash string to its column width, so the break lines
            // up with the header.
            printRowHeader("---------", "---------", "---------", "---------", "------");
        }

        void print(final int rows) {
            // Sorts most-caught first before ranks are given.
            Arrays.sort(lastStats, 0, lastStats.length, ordering);
            // The first pass totals every entry with events, while printedThrow and printedCatch
            // only add entries whose index is below rows, the share the table will show.
            for (int i = 0; i < lastStats.length; i++) {
                final Stats stats = lastStats[i];
                if (stats.catchCount > 0 || stats.throwCount > 0) {
                    ++totalStats;
                    totalThrow += stats.throwCount;
                    totalCatch += stats.catchCount;
                    if (i < rows) {
                        printedThrow += stats.throwCount;
                        printedCatch += stats.catchCount;
                    }
                }
            }

            // Shows the entry count, including entries with no events, and seconds since
            // PROFILING_EPOCH; a report taken 2500 ms after it shows 2.50.
            logFile.printf("[TraceExceptions=%s for %s exceptions @%.2f seconds (%s)]%n", COMMAND, lastStats.length, (reportTime - PROFILING_EPOCH) / 1000.0,
                    HOUR_MIN_SECOND_FORMAT.format(new Date(reportTime)));

            printRowHeader("RANK", "THROW", "CATCH", "FREQ", "TYPE");
            // At most rows entries; entries with no events are skipped but still use up a rank
            // number.
            for (int rank = 0; rank < rows && rank < lastStats.length; ++rank) {
                final Stats current = lastStats[rank];
                if (current.catchCount > 0 || current.throwCount > 0) {
                    printRowData(rank + 1, current.throwCount, current.catchCount, current.allFrequency(totalThrow + totalCatch), current.getDescription());
                }
            }
            printRowBreak();
            // Totals row: number of types with events, then the share of throws, catches and both
            // that the printed rows cover; printedThrow 30 of totalThrow 40 shows 75.0%.
            printRowHeader(String.valueOf(totalStats), String.format("%.1f%%", (printedThrow / totalThrow) * 100), String.format("%.1f%%", (printedCatch / totalCatch) * 100),
                    String.format("%.1f%%", ((printedThrow + printedCatch) / (totalThrow + totalCatch)) * 100), "TOTALS");
            printRowBreak();

            // The default standard-error stream is built without autoflush, so the table is pushed
            // out here.
            logFile.flush();
        }
    }

    /**
     * Holds a LIFO stack of tasks: add pushes on the front and run pops from the front, so the
     * newest pending task runs first.
     */
    final static class OffloadTraceThread implements Runnable {
        private OffloadTraceTask next;

        synchronized void add(final OffloadTraceTask task) {
            task.next = next;
            next = task;
            // Wakes the worker waiting on this monitor in run.
            notifyAll();
        }

        public void run() {
            while (true) {
                OffloadTraceTask current = null;
                try {
                    // wait for work on the task list
                    synchronized (this) {
                        while (next == null) {
                            // Timed wait, with next checked again on every wakeup.
                            wait(100);
                        }
                        current = next;
                        next = current.next;
                    }

                    // Tracing runs outside the monitor so add is not blocked meanwhile; any
                    // failure is swallowed so the loop keeps going.
                    traceExceptionImpl(current.athrowInsn, current.exception, current.callerClassDotName);
                } catch (final Throwable ignored) {
                }
                // signal completion and get more work
                current.complete();
            }
        }
    }

    // unsynchronized linked list node
    final static class OffloadTraceTask {
        /**
         * Arguments kept for traceExceptionImpl; next links the worker's stack and completed is
         * set by the worker.
         */
        final boolean athrowInsn;
        final Throwable exception;
        final String callerClassDotName;
        OffloadTraceTask next;
        boolean completed;

        OffloadTraceTask(final boolean athrowInsn, Throwable exception, String callerClassDotName) {
            this.athrowInsn = athrowInsn;
            this.exception = exception;
            this.callerClassDotName = callerClassDotName;
        }

        // wait for offload to complete (runs on calling thread)
        synchronized void run() {
            // The task's own lock is held while it is added; wait releases it, so the worker's
            // complete can enter and notify, and completed is checked again in case it was already
            // set.
            offloadTraceThread.add(this);
            try {
                while (!completed) {
                    wait();
                }
            } catch (Throwable ignored) {
            }
        }

        /**
         * Called by the worker after each task, even one whose tracing threw, so the waiting
         * caller is always released.
         */
        synchronized void complete() {
            completed = true;
            notifyAll();
        }
    }

    /**
     * DISABLED drops the exception, CLASS_NAME_AND_MESSAGE prints name and message in brackets,
     * TO_STRING prints class name and message, STACK_TRACE prints the full trace, and STATS only
     * counts.
     */
    enum TraceLevel {
        DISABLED, CLASS_NAME_AND_MESSAGE, TO_STRING, STACK_TRACE, STATS
    }

    /**
     * Immutable linked list of rules whose head is the last one added; matching returns the level
     * of the first node in that order that matches.
     */
    final static class TraceRule {
        final TraceRule nextRule;
        final String pattern;
        final TraceLevel level;

        TraceRule(TraceLevel level, String pattern, TraceRule nextRule) {
            this.level = level;
            this.pattern = pattern;
            this.nextRule = nextRule;
        }

        /**
         * Prefix match: with commands "java.,+java.io", "java.io.IOException" gets STACK_TRACE
         * from the head rule and "java.lang.Error" falls through to TO_STRING; a null name matches
         * nothing.
         */
        public TraceLevel matchClass(String name) {
            if (name == null) {
                return null;
            }
            TraceRule rule = this;
            while (rule != null && !name.startsWith(rule.pattern)) {
                rule = rule.nextRule;
            }
            return rule != null ? rule.level : null;
        }

        /**
         * For each throwable in the cause chain it tries the message, the localized message and
         * toString in turn, and the first hit wins; if one of them throws, the rest of that link
         * is skipped and the search moves on to its cause.
         */
        public TraceLevel matchKeyword(Throwable t) {
            int depth = 0;
            while (t != null && depth < MAX_MATCH_KEYWORD_DEPTH) {
                ++depth;
                try {
                    TraceLevel level = matchKeyword(t.getMessage());
                    if (level != null) {
                        return level;
                    }
                    level = matchKeyword(t.getLocalizedMessage());
                    if (level != null) {
                        return level;
                    }
                    level = matchKeyword(t.toString());
                    if (level != null) {
                        return level;
                    }
                } catch (Throwable ignored) {
                }
                t = t.getCause();
            }
            return null;
        }

        /**
         * Substring match on the text, unlike the prefix match in matchClass.
         */
        private TraceLevel matchKeyword(String text) {
            if (text == null) {
                return null;
            }
            TraceRule rule = this;
            while (rule != null && !text.contains(rule.pattern)) {
                rule = rule.nextRule;
            }
            return rule != null ? rule.level : null;
        }
    }

    /**
     * Clears the rule fields and then applies the commands in order, so later flags override
     * earlier ones while rule commands accumulate; returns true when any rule or stats option was
     * given.
     */
    private static boolean configure(String[] commands) {
        // With no commands, tracing stays off and no fields are cleared.
        if (commands.length == 0) {
            return false;
        }
        hostTraces = null;
        guestTraces = null;
        customTraces = null;
        keywordTraces = null;
        traceCache = null;
        stats = null;

        int reportSeconds = 0;
        int reportResults = 100;

        for (String command : commands) {
            if (command.equalsIgnoreCase(MINUS_VERBOSE_COMMAND)) {
                verboseTrace = false;
            } else if (command.equalsIgnoreCase(STAR_COMMAND)) {
                hostTraces = TraceLevel.CLASS_NAME_AND_MESSAGE;
                guestTraces = TraceLevel.CLASS_NAME_AND_MESSAGE;
            } else if (command.equalsIgnoreCase(STAR_NULL_CLASS_NAMES_COMMAND)) {
                traceNullNameClasses = true;
            } else if (command.equalsIgnoreCase(DISABLE_TRACE_THROWS_COMMAND)) {
                traceThrows = false;
            } else if (command.equalsIgnoreCase(DISABLE_TRACE_CATCHES_COMMAND)) {
                traceCatches = false;
            } else if (command.equalsIgnoreCase(STAR_HOST_COMMAND)) {
                hostTraces = TraceLevel.CLASS_NAME_AND_MESSAGE;
            } else if (command.equalsIgnoreCase(STAR_GUEST_COMMAND)) {
                guestTraces = TraceLevel.CLASS_NAME_AND_MESSAGE;
            } else if (command.equalsIgnoreCase(PRINT_STACK_TRACE_COMMAND)) {
                usePrintStackTrace = true;
            } else if (command.startsWith(STAR_COMMAND) && command.length() >= 2 && Character.isDigit(command.charAt(1))) {
                reportResults = Integer.parseInt(command.substring(1, command.length()));
                traceStats = true;
            } else if (command.startsWith("@")) {
                // "@30" gives reportPeriodInMS = 30000, so a report is printed every 30 seconds.
                reportSeconds = Integer.parseInt(command.substring(1, command.length()));
                traceStats = true;
            } else if (command.startsWith("file=")) {
                try {
                    String path = command.substring("file=".length(), command.length());
                    File file = new File(path);
                    // For a directory, the log goes to a file inside it named with
                    // PROFILING_EPOCH.
                    if (file.isDirectory()) {
                        file = new File(file, "TraceExceptions-" + PROFILING_EPOCH + ".log");
                    }
                    final FileOutputStream stream = new FileOutputStream(file, true);
                    final BufferedOutputStream buffered = new BufferedOutputStream(stream);
                    // If opening fails, a warning is printed and logFile is left as it was, so the
                    // standard-error default can still apply later.
                    logFile = new PrintStream(buffered, true);
                } catch (Exception e) {
                    System.err.println("AAMS Agent warning (TraceExceptions): " + e.toString());
                }
            } else if (command.startsWith("?")) {
                String pattern = command.substring(1, command.length());
                if (pattern.length() != 0) {
                    // "?timeout" adds a STACK_TRACE keyword rule; a bare "?" adds no rule but
                    // still turns on stats.
                    keywordTraces = new TraceRule(STACK_TRACE, pattern, keywordTraces);
                }
                traceStats = true;
            } else if (command.startsWith(IN_CLASS_COMMAND)) {
                // NOTE: case-sensitive match dot or slash name of class containing throw or catch
                String pattern = command.substring(IN_CLASS_COMMAND.length(), command.length()).replace('/', '.');
                // Each caller rule gets CLASS_NAME_AND_MESSAGE, which only marks the caller as
                // traced; the printed level still comes from the other rules.
                traceCallers = new TraceRule(CLASS_NAME_AND_MESSAGE, pattern, traceCallers);
                traceStats = true;
            } else if (command.length() > 0) {
                // Any other text becomes a class-prefix rule: "java.io" gives TO_STRING,
                // "-java.io" gives DISABLED, and "+java/io" gives STACK_TRACE with the slash
                // changed to a dot.
                int commandOffset = 0;
                TraceLevel level = TO_STRING;
                if (command.charAt(0) == '-') {
                    ++commandOffset;
                    level = DISABLED;
                } else if (command.charAt(0) == '+') {
                    ++commandOffset;
                    level = STACK_TRACE;
                }
                String pattern = command.substring(commandOffset, command.length()).replace('/', '.');
                customTraces = new TraceRule(level, pattern, customTraces);
                traceStats = true;
            }
        }

        // enabled when any tracing rule or stats option was given
        final boolean enabled = hostTraces != null || guestTraces != null || customTraces != null || keywordTraces != null || traceCallers != null || traceStats;

        if (enabled) {
            System.err.println("AAMS Agent warning (TraceExceptions): tracing enabled for command=" + COMMAND);
            if (logFile == null) {
                // This default stream has no autoflush; logCatch and Report flush it themselves.
                logFile = new PrintStream(new BufferedOutputStream(new FileOutputStream(FileDescriptor.err)));
            }
            HOUR_MIN_SECOND_FORMAT = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
            MONTH_HOUR_MIN_SEC_FORMAT = new SimpleDateFormat("MMM dd HH:mm:ss ", Locale.ENGLISH);
            traceCache = new WeakHashMap<Throwable, TraceLevel>();
            stats = new ConcurrentHashMap<Class, Stats>();
            ordering = new CatchOrdering();
            reportPeriodInMS = reportSeconds * 1000;
            reportSize = reportResults;
            // The shutdown hook passes -1, so its ReportTask prints one final report instead of
            // looping.
            Runtime.getRuntime().addShutdownHook(new Thread(new ReportTask(-1, reportSize)));
            if (reportPeriodInMS > 0) {
                Thread reportThread = new Thread(new ReportTask(reportPeriodInMS, reportSize));
                reportThread.setDaemon(true);
                reportThread.start();
            }
        }
        return enabled;
    }

    /**
     * A positive sleepTime repeats the report forever; any other value prints it once. Failures
     * are wrapped in an AssertionError and printed instead of being thrown.
     */
    final static class ReportTask implements Runnable {
        private final int sleepTime;
        private final int reportSize;

        ReportTask(int sleepTime, int reportSize) {
            this.sleepTime = sleepTime;
            this.reportSize = reportSize;
        }

        public void run() {
            try {
                if (sleepTime > 0) {
                    runLoop();
                } else {
                    runOnce();
                }
            } catch (Throwable t) {
                new AssertionError(t).printStackTrace();
            }
        }

        private void runOnce() {
            new Report().print(reportSize);
        }

        private void runLoop() {
            // repeat until process ends
            while (true) {
                try {
                    // An interrupt only cuts the sleep short; the report still runs.
                    Thread.sleep(sleepTime);
                } catch (InterruptedException ignored) {
                }
                runOnce();
            }
        }
    }

    /**
     * Does nothing when disabled; otherwise it uses the current number of types as the row limit
     * so every type with events is listed, and like any report it resets the counts.
     */
    public static void showNow() {
        if (stats != null) {
            new Report().print(stats.size());
        }
    }

    @KeepClassMember
    public static void traceThrow(Throwable exception, String callerClassDotName) {
        traceException(true, exception, callerClassDotName);
    }

    @KeepClassMember
    public static void traceCatch(Throwable exception, String callerClassDotName) {
        traceException(false, exception, callerClassDotName);
    }

    private static void traceException(final boolean athrowInsn, Throwable exception, String callerClassDotName) {
        // trace a stack overflow on the offload thread, which has a fresh stack
        if (exception instanceof StackOverflowError) {
            // The calling thread blocks until the worker has finished, so the trace is complete
            // before the caller goes on.
            new OffloadTraceTask(athrowInsn, exception, callerClassDotName).run();
        } else {
            traceExceptionImpl(athrowInsn, exception, callerClassDotName);
        }
    }

    /**
     * Logs the exception and then each cause in turn; if getCause itself throws, the walk stops
     * there.
     */
    private static void traceExceptionImpl(boolean athrowInsn, Throwable exception, String callerClassDotName) {
        while (exception != null) {
            logExceptionImpl(athrowInsn, exception, callerClassDotName);
            try {
                exception = exception.getCause();
            } catch (Throwable ignored) {
                break;
            }
        }
    }

    /**
     * The disabled check runs first; then the keyword, custom, guest and host handlers are tried
     * in that order, the first that returns true ends the search, and only if none does is the
     * exception counted for stats.
     */
    private static void logExceptionImpl(boolean athrowInsn, Throwable exception, String callerClassDotName) {
        String exceptionClassName = NSLRSupport.getName(exception.getClass());
        if (isDisabledCatch(exceptionClassName, callerClassDotName)) {
            return;
        }
        if (!logKeywordCatch(athrowInsn, exception, exceptionClassName, callerClassDotName) &&
            !logCustomCatch(athrowInsn, exception, exceptionClassName, callerClassDotName) &&
            !logAllGuestCatch(athrowInsn, exception, exceptionClassName, callerClassDotName) &&
            !logAllHostCatch(athrowInsn, exception, exceptionClassName, callerClassDotName)) {
            logStats(athrowInsn, exception, exceptionClassName, callerClassDotName);
        }
    }

    /**
     * While caller rules exist, a caller matching none of them is treated as disabled; a custom
     * rule whose level is DISABLED for the class excludes it too.
     */
    private static boolean isDisabledCatch(String exceptionClassName, String callerClassDotName) {
        // immediately discount *explicitly disabled* exceptions...
        if (traceCallers != null) {
            TraceLevel level = traceCallers.matchClass(callerClassDotName);
            if (level == null || level == DISABLED) {
                return true;
            }
        }
        if (customTraces != null && customTraces.matchClass(exceptionClassName) == DISABLED) {
            return true;
        }
        return false;
    }

    /**
     * True only when some caller rule matches with a level other than DISABLED; such callers skip
     * the once-only cache in logCatch.
     */
    private static boolean traceCaller(String callerClassDotName) {
        if (traceCallers != null) {
            TraceLevel level = traceCallers.matchClass(callerClassDotName);
            if (level != null && level != DISABLED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false without counting when no stats option or rule turned traceStats on.
     */
    private static boolean logStats(boolean athrowInsn, Throwable exception, String exceptionClassName, String callerClassDotName) {
        if (!traceStats) {
            return false;
        }
        logCatch(athrowInsn, exception, exceptionClassName, STATS, callerClassDotName);
        return true;
    }

    private static boolean logKeywordCatch(boolean athrowInsn, Throwable exception, String exceptionClassName, String callerClassDotName) {
        if (keywordTraces == null) {
            return false;
        }
        TraceLevel level = keywordTraces.matchKeyword(exception);
        if (level == null) {
            return false;
        }
        logCatch(athrowInsn, exception, exceptionClassName, level, callerClassDotName);
        return true;
    }

    private static boolean logCustomCatch(boolean athrowInsn, Throwable exception, String exceptionClassName, String callerClassDotName) {
        if (customTraces == null) {
            return false;
        }
        TraceLevel level = customTraces.matchClass(exceptionClassName);
        if (level == null) {
            return false;
        }
        logCatch(athrowInsn, exception, exceptionClassName, level, callerClassDotName);
        return true;
    }

    private static boolean logAllGuestCatch(boolean athrowInsn, Throwable exception, String exceptionClassName, String callerClassDotName) {
        if (guestTraces == null) {
            return false;
        }
        // Until ClassLoaderSupport reports loaded, the loader test is skipped, so with both host
        // and guest on, guest takes every exception because it is tried first.
        if (ClassLoaderSupport.isLoaded() && !ClassLoaderSupport.isApplicationLoader(exception.getClass().getClassLoader())) {
            return false;
        }
        logCatch(athrowInsn, exception, exceptionClassName, guestTraces, callerClassDotName);
        return true;
    }

    private static boolean logAllHostCatch(boolean athrowInsn, Throwable exception, String exceptionClassName, String callerClassDotName) {
        if (hostTraces == null) {
            return false;
        }
        // The reverse of the guest test: application-loader classes are left to the guest rule.
        if (ClassLoaderSupport.isLoaded() && ClassLoaderSupport.isApplicationLoader(exception.getClass().getClassLoader())) {
            return false;
        }
        logCatch(athrowInsn, exception, exceptionClassName, hostTraces, callerClassDotName);
        return true;
    }

    private static void logCatch(boolean athrowInsn, Throwable exception, String exceptionClassName, TraceLevel level, String callerClassDotName) {
        // A DISABLED level returns before caching or counting, so the exception is neither
        // recorded nor printed.
        if (level == DISABLED) {
            return;
        }
        // traced callers are logged every time; otherwise each exception is logged once only
        if (traceCallers == null || !traceCaller(callerClassDotName)) {
            // The weak map does not keep logged exceptions alive and is not thread-safe by itself,
            // hence the lock; the same exception object thrown or caught again is skipped.
            synchronized (traceCache) {
                if (traceCache.containsKey(exception)) {
                    return;
                } else {
                    traceCache.put(exception, level);
                }
            }
        }

        // Counting comes before the STATS return, so stats-only exceptions still show up in
        // reports.
        addToStats(athrowInsn, exception);
        if (level == STATS) {
            return;
        }

        final PrintStream logFile = TraceExceptions.logFile;
        // Locks on System.err when it is non-null, so lines printed by concurrent threads do not
        // interleave.
        synchronized (System.err != null ? System.err : logFile) {
            try {
                logCatchImpl(logFile, athrowInsn, exception, exceptionClassName, level, callerClassDotName);
            } catch (Throwable t) {
                logFile.print("...TRACE ERROR: ");
                logFile.println(t.getClass().getName());
            }
        }
        logFile.flush();
    }

    /**
     * Double-checked insert: the unlocked get is the fast path for classes already seen, and the
     * locked recheck keeps two threads from both adding an entry for the same class.
     */
    private static void addToStats(boolean athrowInsn, Throwable exception) {
        Class type = exception.getClass();
        Stats current = stats.get(type);
        if (current == null) {
            synchronized (STATS_LOCK) {
                if ((current = stats.get(type)) == null) {
                    stats.put(type, current = new Stats(type));
                }
            }
        }
        if (athrowInsn) {
            // The counters are bumped without a lock.
            ++current.throwCount;
        } else {
            ++current.catchCount;
        }
    }

    private static void logCatchImpl(PrintStream logFile, boolean athrowInsn, Throwable exception, String exceptionClassName, TraceLevel level, String callerClassDotName) {
        if (!verboseTrace) {
            return;
        }

        logFile.print(MONTH_HOUR_MIN_SEC_FORMAT.format(new Date(System.currentTimeMillis())));
        logFile.print(" Acme debug (TraceExceptions): ");
        logFile.print(callerClassDotName);
        logFile.print(athrowInsn ? " threw " : " caught ");
        // Prints the name and message in brackets, with ": " and the message only when getMessage
        // is non-null.
        if (level == CLASS_NAME_AND_MESSAGE) {
            logFile.print('[');
            logFile.print(exceptionClassName);
            String message = exception.getMessage();
            if (message != null) {
                logFile.print(": ");
                logFile.print(message);
            }
            logFile.println(']');
        } else if (level == TO_STRING) {
            writeToString(logFile, exception);
        } else if (level == STACK_TRACE) {
            if (usePrintStackTrace) { // use the platform's printStackTrace
                exception.printStackTrace(logFile);
            } else {
                writeStackTrace(logFile, exception);
            }
        }
    }

    /**
     * Uses the runtime class name, not the name from NSLRSupport; the newline is printed only when
     * a message exists, so without one the next output continues on the same line.
     */
    private static void writeToString(PrintStream logFile, Throwable exception) {
        logFile.print(exception.getClass().getName());
        try {
            String message = exception.getMessage();
            if (message != null) {
                logFile.print(": ");
                logFile.print(message);
                logFile.println();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Walks the cause chain and prints every frame of each throwable, putting "Caused by: " before
     * each cause; unlike printStackTrace it does not shorten frames in common with the enclosing
     * trace or list suppressed exceptions.
     */
    public static void writeStackTrace(PrintStream logFile, Throwable t) {
        while (t != null) {
            writeToString(logFile, t);
            logFile.println();
            writeStackTrace(logFile, t.getStackTrace());
            t = t.getCause();
            if (t != null) {
                logFile.print("Caused by: ");
            }
        }
    }

    /**
     * Prints each frame as "\tat class.method(File.java:12)"; a negative line number omits ":n", a
     * null file name gives "(Unknown Source)", and a native frame prints "(Native Method)".
     */
    public static void writeStackTrace(PrintStream logFile, StackTraceElement[] stack) {
        for (StackTraceElement frame : stack) {
            logFile.print("\tat ");
            logFile.print(frame.getClassName());
            logFile.print(".");
            logFile.print(frame.getMethodName());
            if (frame.isNativeMethod()) {
                logFile.print("(Native Method)");
            } else {
                String name = frame.getFileName();
                if (name != null) {
                    logFile.print("(");
                    logFile.print(name);
                    int line = frame.getLineNumber();
                    if (line >= 0) {
                        logFile.print(":");
                        logFile.print(line);
                        logFile.print(")");
                    } else {
                        logFile.print(")");
                    }
                } else {
                    logFile.print("(Unknown Source)");
                }
            }
            logFile.println();
        }
    }
}
