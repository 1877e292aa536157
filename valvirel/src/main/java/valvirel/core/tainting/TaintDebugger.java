package valvirel.core.tainting;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLongArray;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.utils.ThrowableUtils;

/**
 * A static class for debugging, focused on up-to-date statistics info.
 *
 */
public final class TaintDebugger {

    private static final String TRACE_MEMORY_TAINTING_FLAG = Flag.removeObnonexPrefix("oceanic.TraceMemoryTainting");
    private static final String BUILT_IN_SELF_TEST_FLAG = Flag.removeObnonexPrefix("oceanic.BuiltInSelfTest");

    private static final int MIN_TRACE_BUFFER_LENGTH = 1024;
    private static final int MAX_TRACE_BUFFER_LENGTH = 4096;

    private enum DebugCounter {
        HIT,
        MISS;
    }

    private static PrintStream TRACE_FILE;
    private static String[] TRACE_SEARCH_COMMANDS;

    public static final boolean TRACE_TAINTING;
    public static final boolean TEST_TAINTING;
    private static final boolean TEST_TAINTDATA;
    private static final boolean DEBUG_TAINTING;

    private static final boolean IS_IBM = JREInfo.getHostInfo().isIBM();

    private static AtomicLongArray[] debugCounters;





    static {
        TEST_TAINTDATA = BuiltInSelfTest.TAINTDATA.isEnabled();
        TEST_TAINTING = BuiltInSelfTest.TAINTING.isEnabled();
        // On Java 9+ compact strings store Latin-1 text as bytes, so UTF16 taint paths are only
        // exercised with that option off.
        if (TEST_TAINTING && JREInfo.getHostInfo().isJava9Plus()) {
            ConsoleLogger.debug(BUILT_IN_SELF_TEST_FLAG,
                    "When testing TAINTING use '-XX:-CompactStrings' flag to test UTF16 tainting");
        }
        TRACE_TAINTING = initTracing();
        // Any of tracing or either self test counts as debugging; tracing must be decided before
        // resetState so counters are created.
        DEBUG_TAINTING = TRACE_TAINTING || TEST_TAINTING || TEST_TAINTDATA;
        resetState();
    }

    /**
     * Warms up the tracing paths for each taintable type
     */
    static void warmupTracing() {
        if (TRACE_TAINTING) {
            // One call per type loads and runs each tracing branch up front, and also bumps that
            // type's MISS counter.
            traceIsTainted(new String());
            traceIsTainted(new StringBuilder());
            traceIsTainted(new StringBuffer());
        }
    }

    /** @return true if any debugging is performed */
    static boolean isDebuggingEnabled() {
        return DEBUG_TAINTING;
    }

    /** Initialises TRACE_TAINTING */
    private static boolean initTracing() {

        final String command = Flag.getValue("oceanic.TraceMemoryTainting");
        // Tracing is on only if some option enables it, such as "true", a usable "file=" path or a
        // "?term" search; an unreadable file alone leaves it off.
        if (command != null && configure(command.split(","))) {
            // Memory tracing and TAINTDATA self testing are not meant to run together; the self
            // test is failed if both are set.
            BuiltInSelfTest.TAINTDATA.failIfEnabled("oceanic.TraceMemoryTainting should not be enabled.");
            ConsoleLogger.warning(TRACE_MEMORY_TAINTING_FLAG, "memory tracing enabled for command=" + command);
            return true;
        } else {
            return false;
        }

    }


    /**
     * Configures tracing from the comma-separated options of the flag.
     * @param args provided by the command-line
     * @return true if tracing would be enabled
     */
    private static boolean configure(final String[] args) {

        boolean enabled = false;
        List<String> commands = null;
        for (final String arg: args) {
            if (arg.startsWith("file=")) {
                final String path = arg.substring("file=".length(), arg.length());
                try {
                    TRACE_FILE = new PrintStream(new BufferedOutputStream(new FileOutputStream(path)));
                    // The trace file is buffered, so the shutdown hook flushes it to keep the last
                    // lines that were never written out.
                    Runtime.getRuntime().addShutdownHook(new Thread(new FlushBufferHook()));
                    enabled = true;
                } catch (FileNotFoundException e) {
                    ConsoleLogger.warning(TRACE_MEMORY_TAINTING_FLAG, "error creating file '" + path + "'");
                }
            } else if (arg.equalsIgnoreCase("true")) {
                enabled = true;
            } else if (arg.startsWith("?")) {
                enabled = true;
                if (commands == null) commands = new ArrayList<String>();
                // Text after '?' becomes a search term; trace updates whose value contains it
                // print a TRACE stack to the trace output.
                commands.add(arg.substring(1, arg.length()));
            }
        }

        if (commands != null) {
            TRACE_SEARCH_COMMANDS = commands.toArray(new String[commands.size()]);
        }

        return enabled;
    }

    static final class FlushBufferHook implements Runnable {

        public void run() {
            if (TRACE_FILE != null) {
                TRACE_FILE.flush();
            }
        }

    }

    private static void checkTestingIsEnabled() {
        if (!TEST_TAINTING) {
            BuiltInSelfTest.TAINTING.fail("This must not be called when BIST.TAINTING is not enabled");
        }
    }

    // === ENABLED DEBUGGING ========================================================================== ENABLED DEBUGGING

    /**
     * @return true if <code>b</code> has no taint data
     */
    static boolean traceIsNotTainted(final CharSequence b) {
        return !traceIsTainted(b);
    }

    static boolean traceIsTainted(final CharSequence str) {

        if (str == null) {
            return false;
        }

        if (!TRACE_TAINTING) {
            // Without tracing this is a plain lookup: no test data is created and no hit/miss
            // statistics are kept.
            return getTaintDataUnknown(str) != null ? true : false;
        }

        // When TAINTDATA self testing is on, a missing taint array is generated here, so the check
        // also attaches test data as a side effect.
        final TaintData[] td = getTaintDataForTesting(str, TEST_TAINTDATA);

        updateIsTaintedStats(DataType.getType(str), td);

        return td != null ? true : false;
    }

    /**
     * @param s1 equal to s2 if the <code>length()</code> is the same and s1.charAt(i) has the same
     * value as s2.charAt(i) for each character
     * @param s2 equal to s1
     */
    private static void testEqualsCommon(final CharSequence s1, final CharSequence s2) {

        checkTestingIsEnabled();

        // Cope with null CharSequences
        if (s1 == null && s2 != null || s1 != null && s2 == null) {
            failedTestEquals(s1, s2);
            return;
        }

        // Compare the length
        if (s1.length() != s2.length()) {
            failedTestEquals(s1, s2);
            return;
        }

        // Iterate over all the Characters
        for (int i = 0; i < s1.length(); i++) {
            if (s1.charAt(i) != s2.charAt(i)) {
                failedTestEquals(s1, s2);
                return;
            }
        }
    }

    /**
     * The oldValue should match the leading characters of the newValue, and the last two
     * characters (the taint pointer) of both should match.
     *
     * @param oldValue the original <code>char[]</code>
     * @param newValue the new (expanded) <code>char[]</code>
     */
    static void testExpansion(final char[] oldValue, final char[] newValue) {
        // Compare the length
        if (oldValue.length > newValue.length) {
            BuiltInSelfTest.TAINTING.fail("invalid length for oldValue[]/newValue[]");
        }

        // Iterate over all the Characters
        for (int i = 0; i < oldValue.length; i++) {
            if (oldValue[i] != newValue[i]) {
                BuiltInSelfTest.TAINTING.fail("newValue[] does not equal oldValue[]");
            }
        }

        // Should have a pointer value in the two LSB
        if (2 <= oldValue.length) {
            // last two characters should match
            if (oldValue[oldValue.length - 2] != newValue[newValue.length - 2] ||
                oldValue[oldValue.length - 1] != newValue[newValue.length - 1]) {
                BuiltInSelfTest.TAINTING.fail("invalid taint pointer for oldValue[]/newValue[]");
            }
        }
    }

    /**
     * The oldValue should match the leading bytes of the newValue, and the last four
     * bytes (the taint pointer) of both should match.
     *
     * @param oldValue the original <code>byte[]</code>
     * @param newValue the new (expanded) <code>byte[]</code>
     */
    static void testExpansion(final byte[] oldValue, final byte[] newValue) {
        // Compare the length
        if (oldValue.length > newValue.length) {
            BuiltInSelfTest.TAINTING.fail("invalid length for oldValue[]/newValue[]");
        }

        // Iterate over all the Characters
        for (int i = 0; i < oldValue.length; i++) {
            if (oldValue[i] != newValue[i]) {
                BuiltInSelfTest.TAINTING.fail("newValue[] does not equal oldValue[]");
            }
        }

        // Only arrays of at least four bytes carry the trailing taint pointer, so shorter ones are
        // compared by prefix alone.
        if (4 <= oldValue.length) {

            // last four bytes should match
            if (oldValue[oldValue.length - 4] != newValue[newValue.length - 4] ||
                oldValue[oldValue.length - 3] != newValue[newValue.length - 3] ||
                oldValue[oldValue.length - 2] != newValue[newValue.length - 2] ||
                oldValue[oldValue.length - 1] != newValue[newValue.length - 1]) {
                BuiltInSelfTest.TAINTING.fail("invalid taint pointer for oldValue[]/newValue[]");
            }
        }
    }

    /**
     * Reports a failed comparison to BuiltInSelfTest.TAINTING
     */
    private static void failedTestEquals(final CharSequence s1, final CharSequence s2) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream stream = new PrintStream(bytes);
        stream.print("CharSequence '");
        // Printing char by char uses only the CharSequence methods, so toString is never called on
        // either value.
        printManually(stream, s2); // Use printManually both to avoid calling toString()
        stream.print("' does not equal CharSequence '");
        printManually(stream, s1); // Use printManually both to avoid calling toString()
        stream.print("'");
        stream.println();
        stream.flush();
        BuiltInSelfTest.TAINTING.fail(new String(bytes.toByteArray()));
    }

    /**
     * Prints the characters one by one using the CharSequence methods instead of toString().
     */
    private static void printManually(final PrintStream stream, final CharSequence str) {
        if (str == null) {
            stream.print("null");
        } else {
            for (int i = 0; i < str.length(); i++) {
                stream.print(str.charAt(i));
            }
        }
    }

    /**
     * An unconditional failure (Throwable)
     */
    public static AssertionError testFailed(final Throwable cause) {
        BuiltInSelfTest.TAINTING.fail(cause);
        // This overload returns the error for the caller to throw, while the String overload
        // throws it itself.
        return new AssertionError("test failed");
    }

    /**
     * An unconditional failure (String)
     */
    public static AssertionError testFailed(final String msg) {
        BuiltInSelfTest.TAINTING.fail(msg);
        throw new AssertionError("test failed");
    }

    /**
     * TEST A String (String)
     */
    public static void testEquals(final String s1, final String s2) {
        testEqualsCommon(s1, s2);
    }

    /**
     * TEST A String (CharSequence)
     */
    public static void testEquals(final CharSequence s1, final CharSequence s2) {
        testEqualsCommon(s1, s2);
    }

    /**
     * TEST A String[]
     */
    public static void testEquals(final String[] l1, final String[] l2) {

        checkTestingIsEnabled();

        // Cope with null CharSequences
        if (l1 == null || l2 == null) {
            // A null array on either side is reported as a failure and the comparison stops
            // there, so the length access below is never reached with nulls.
            failedTestEquals(l1 == null ? null : "String[]", l2 == null ? null : "String[]");
            return;
        }

        // Compare the length
        if (l1.length != l2.length) {
            failedTestEquals(Integer.toString(l1.length), Integer.toString(l2.length));
            return;
        }

        // Just delegate the tests
        for (int i = 0; i < l1.length; i++) {
            testEqualsCommon(l1[i], l2[i]);
        }
    }

    /**
     * TEST A StringBuffer (StringBuffer)
     */
    public static void testEquals(final StringBuffer s1, final StringBuffer s2) {
        testEqualsCommon(s1, s2);
    }

    /**
     * TEST A StringBuilder (StringBuilder)
     */
    public static void testEquals(final StringBuilder s1, final StringBuilder s2) {
        testEqualsCommon(s1, s2);
    }

    /**
     * TEST A StringBuffer (String)
     */
    public static void testEquals(final StringBuffer s1, final String s2) {
        testEqualsCommon(s1, s2);
    }

    /**
     * TEST A StringBuilder (String)
     */
    public static void testEquals(final StringBuilder s1, final String s2) {
        testEqualsCommon(s1, s2);
    }

    static final class TraceCommand extends Throwable {

        private final String command;

        TraceCommand(final String command) {
            this.command = command;
        }

        @Override
        public void printStackTrace(final PrintStream stream) {
            super.printStackTrace(stream);
        }

        @Override
        public String toString() {
            return "TRACE";
        }

    }

    // === DEBUGGING ================================================================================================ DEBUGGING

    /**
     * Writes a message to the trace file
     */
    private static void writeTrace(final String str) {
        if (TRACE_TAINTING) {
            if (TRACE_FILE != null) {
                TRACE_FILE.println(str);
            } else {
                ConsoleLogger.debug(TRACE_MEMORY_TAINTING_FLAG, str);
            }
        }
    }

    // =========================================================================================== PROFILING, COUNTERS

    /**
     * Initialises profiling statistics when tracing taint data
     */
    static final void resetState() {
        debugCounters = null;
        traceBuffer = null;
        if (TRACE_TAINTING) {
            initCounters();
        }
    }

    /**
     * Initializes or Resets the statistics
     */
    private static synchronized void initCounters() {

        // A non-null array here means this is a reset rather than the first set-up, which only
        // changes the log message.
        final boolean isReset = debugCounters != null;

        // Indexed by DebugCounter ordinal, so the array length must track the enum size; each
        // inner array has one slot per DataType index, three in all, so DataType.getIndex() must
        // stay below 3.
        debugCounters = new AtomicLongArray[2];
        debugCounters[DebugCounter.HIT.ordinal()] = new AtomicLongArray(3);
        debugCounters[DebugCounter.MISS.ordinal()] = new AtomicLongArray(3);

        if (isReset) {
            ConsoleLogger.debug(TRACE_MEMORY_TAINTING_FLAG, "Re-Initialised Memory-Tainting profiling counters");
        } else {
            ConsoleLogger.debug(TRACE_MEMORY_TAINTING_FLAG, "Initialised Memory-Tainting profiling counters");
        }
    }

    /**
     * Re-initialises the counters after one of them has overflowed, unless another thread already did so.
     *
     * @return the AtomicLongArray in use after this call completes
     */
    private static synchronized AtomicLongArray resetCounters(final AtomicLongArray last, final DebugCounter counter) {
        AtomicLongArray curr = debugCounters[counter.ordinal()];
        // Ensure there has not been a race when 'resetting' the array
        if (curr == last) {
            initCounters();
            curr = debugCounters[counter.ordinal()];
        }
        return curr;
    }

    /**
     * Counts a HIT or MISS for the given DataType
     */
    private static void updateIsTaintedStats(final DataType type, final TaintData[] taintData) {
        final DebugCounter counter = taintData != null ? DebugCounter.HIT : DebugCounter.MISS;
        AtomicLongArray counters = debugCounters[counter.ordinal()];
        if (counters != null) {
            long count = counters.incrementAndGet(type.getIndex());
            // A negative count means the long wrapped past Long.MAX_VALUE; the counters are
            // replaced and the increment retried on the fresh array, looping in case that one is
            // also reset by another thread.
            while (count < 0L) {
                counters = resetCounters(counters, counter);
                count = counters.incrementAndGet(type.getIndex());
            }
        }
    }

    // =========================================================================================================== TRACING

    /**
     * To prevent multiple threads from sharing the <code>traceBuffer</code> which is used to trace String changes.
     */
    private static final Object TRACE_BUFFER_LOCK = new Object();

    /**
     * Shared buffer used to build trace lines.
     */
    private static StringBuilder traceBuffer;

    /**
     * When 0 no thread holds the trace buffer
     */
    private static int traceBufferContenders = 0;

    /**
     * Acquires a StringBuilder to trace
     */
    private static StringBuilder acquireTraceBuilder() {
        synchronized (TRACE_BUFFER_LOCK) {

            // Any holder blocks entry; waiters also bump the contender count so the releasing
            // thread knows to notify, and the wait is bounded to one second so a missed notify
            // only delays tracing.
            while (traceBufferContenders > 0) {
                try {
                    ConsoleLogger.debug(TRACE_MEMORY_TAINTING_FLAG, "Cannot acquire trace buffer, contending with "
                            + traceBufferContenders + " other threads, sleeping for 1 second");
                    traceBufferContenders++;
                    TRACE_BUFFER_LOCK.wait(1000L);
                } catch (final InterruptedException e) {
                    // ignore
                }
            }

            traceBufferContenders++;

            // The buffer is created lazily at 1024 chars and reused across calls; resetState
            // clears it so the next acquire starts afresh.
            StringBuilder buffer = traceBuffer;
            if(buffer == null) {
                buffer = new StringBuilder(MIN_TRACE_BUFFER_LENGTH);
                traceBuffer = buffer;
            }

            buffer.setLength(0);

            return buffer;
        }
    }

    /**
     * Release the trace buffer, sets the length to 0 (i.e. empty)
     */
    private static void releaseTraceBuilder(final StringBuilder buffer) {
        synchronized (TRACE_BUFFER_LOCK) {
            // A buffer that grew past 4096 chars is shrunk back so one long trace line does not
            // pin a large array for the life of the process; setLength before trimToSize keeps
            // 4096 chars of capacity.
            if (buffer.capacity() > MAX_TRACE_BUFFER_LENGTH) {
                buffer.setLength(MAX_TRACE_BUFFER_LENGTH);
                buffer.trimToSize();
            }
            buffer.setLength(0); // save space!
            if (traceBufferContenders > 1) {
                // Other threads are waiting for the trace buffer
                TRACE_BUFFER_LOCK.notifyAll();
            }
            // Resetting to zero rather than decrementing lets every waiter race for the buffer
            // after notifyAll; the count is rebuilt by those that lose and wait again.
            traceBufferContenders = 0;
        }
    }

    /**
     * Writes a message to the trace file representing a taint copy
     */
    static void traceCopyOf(final TaintData[] taintData, final int off, final int len) {
        if (!TRACE_TAINTING) { return; }
        StringBuilder buff = acquireTraceBuilder();
        try {

            if (taintData != null) {
                buff.append("COPIED TaintData[] (from=").append(off);
                // The end of the copied range is clamped to the source array length; e.g. off=8,
                // len=10 on a 12-entry array prints "from=8-12".
                int addr = off + len;
                if (taintData.length < addr) {
                    addr = taintData.length;
                }
                buff.append('-').append(addr).append(" to=0-");
            } else {
                buff.append("NEW TaintData[] (length=");
            }
            buff.append(len).append(')');
            writeTrace(buff.toString());

        } finally {
            releaseTraceBuilder(buff);
        }
    }

    /**
     * Writes the taint state of <code>str</code> to the trace output, indented with spaces.
     *
     * @param str the value to be traced
     */
    public static void traceUpdate(final CharSequence str) {
        traceUpdate(str, getTaintDataUnknown(str));
    }

    /**
     * Writes the taint state of <code>str</code> to the trace output, indented with spaces.
     *
     * @param str the value to be traced
     * @param td the associated TaintData; may be null
     */
    public static void traceUpdate(final CharSequence str, final TaintData[] td) {
        // Nothing is traced for untainted or empty values, so search commands also fire only for
        // tainted strings.
        if (!TRACE_TAINTING || td == null) { return; }
        int strLen = str.length();
        int arrLen = td.length;
        if (strLen == 0 || arrLen == 0) { return; }

        StringBuilder buff = acquireTraceBuilder();
        try {

            buff.append("UPDATED \"").append(str).append('"');
            writeTrace(buff.toString());
            buff.setLength(0);

            appendCharInfo(str, td, 9, buff);
            writeTrace(buff.toString());
            buff.setLength(0);

            appendCharStatsImpl(str, 9, buff, td);
            writeTrace(buff.toString());
            buff.setLength(0);

            // Write until no more ranges to write.
            int start = 0;
            // Each pass writes one run of identical TaintData and returns where the next run
            // starts, or -1 once the trailing run is written; e.g. data [A,A,B] gives "0-1 A" then
            // "2-2 B".
            do {
                buff.setLength(0);
                start = appendCharSources(start, str, td, 9, buff);
                if (buff.length() > 0) {
                    writeTrace(buff.toString());
                }
            } while (start >= 0);
            buff.setLength(0);

            // After all other Trace statements then check to see if there are any search commands available
            if (TRACE_SEARCH_COMMANDS != null) {
                String searchCommand;
                // toString is called only after the other trace lines, so the search runs on the
                // final content without changing what was already written.
                String strCommand = str.toString();
                for (int i=0, length=TRACE_SEARCH_COMMANDS.length; i<length; i++) {
                    searchCommand = TRACE_SEARCH_COMMANDS[i];
                    if (strCommand.contains(searchCommand)) {
                        final TraceCommand command = new TraceCommand(searchCommand);
                        // TraceCommand overrides toString to "TRACE", so the printed stack shows
                        // where a string containing a search term was updated; the loop stops
                        // after the first matching term.
                        if (TRACE_FILE != null) {
                            command.printStackTrace(TRACE_FILE);
                        } else {
                            writeTrace(ThrowableUtils.toString(command));
                        }
                        break;
                    }
                }
            }

        } finally {
            releaseTraceBuilder(buff);
        }

    }

    /**
     * Appends one indicator per character of <code>chars</code>, looking up its taint data by type.
     */
    public static void appendCharInfo(final CharSequence chars, final int indent, final StringBuilder strBuff) {
        TaintData[] taintData = null;
        final Class clazz = chars.getClass();
        if (clazz == String.class) {
            taintData = TaintBackend.getTaintData((String) chars);
        } else if (clazz == StringBuilder.class) {
            taintData = TaintBackend.getTaintData((StringBuilder) chars);
        } else if (clazz == StringBuffer.class) {
            taintData = TaintBackend.getTaintData((StringBuffer) chars);
        } else {
            appendPadding(indent, strBuff);
            strBuff.append("Untaintable String type=" + clazz.getName());
            return;
        }
        appendCharInfo(chars, taintData, indent, strBuff);
    }

    /**
     * Appends a number of SPACE characters
     * @param indent
     * @param strBuff
     */
    private static void appendPadding(final int indent, final StringBuilder strBuff) {
        for (int i = 0; i < indent; i++) {
            strBuff.append(' ');
        }
    }

    /**
     * Appends one indicator per non-NUL character: '^' if tainted, '-' if untainted and '_' if beyond the
     * taint data.
     */
    private static void appendCharInfo(final CharSequence chars, final TaintData[] taintData, final int indent, final StringBuilder strBuff) {
        int strLen = chars.length();

        strBuff.ensureCapacity(strLen + indent);

        appendPadding(indent, strBuff);

        int taintLen = taintData != null ? taintData.length : 0;

        for (int i = 0; i < strLen ; i++) {
            // NUL characters produce no indicator, so the output can be shorter than the string
            // and positions in it need not line up with character indexes.
            if (chars.charAt(i) != '\0') {
                if (i < taintLen) {
                    strBuff.append(taintData[i] != null ? '^' : '-');
                } else {
                    strBuff.append('_');
                }
            }
        }

    }

    /**
     * Write character statistics only as one line.
     */
    public static void appendGenericCharStats(final CharSequence str, final int indent, final StringBuilder strBuff) {
        appendCharStatsImpl(str, indent, strBuff, getTaintDataForTesting(str, false));

    }

    /**
     * Write character statistics only as one line.
     */
    private static void appendCharStatsImpl(final CharSequence str, final int indent, final StringBuilder buff, TaintData[] taintData) {
        appendPadding(indent, buff);
        int length = str.length();
        buff.append("STATS:\t");
        int capacity = length;

        String typeStr = str.getClass().getName();
        DataType type = DataType.getType(typeStr);
        if (type != null) {
            switch (type) {
            case STRINGBUILDER:
                // Builders report capacity rather than length because their taint arrays are sized
                // to capacity, as createTaintDataForTesting shows.
                capacity = ((StringBuilder) str).capacity();
                break;
            case STRINGBUFFER:
                capacity = ((StringBuffer) str).capacity();
                break;
            default:
                break;
            }
        }

        buff.append(typeStr).append(", capacity: ").append(capacity);
        if (taintData != null) {
            buff.append('/').append(taintData.length);
        }
        buff.append(", traps: ");
        if (type != null) {
            // Assumes tracing set up the counters; with tracing off debugCounters is null and this
            // dereference fails.
            buff.append(debugCounters[DebugCounter.HIT.ordinal()].get(type.getIndex())).append('/');
            buff.append(debugCounters[DebugCounter.MISS.ordinal()].get(type.getIndex()));
        } else {
            buff.append("unsupported");
        }

    }

    /**
     * Appends one range of equal taint data, starting at <code>start</code>, to the <code>strBuff</code>.
     *
     * Where <code>chars</code> is not a StringBuilder, String, or StringBuffer, only its type is appended.
     *
     * @param start the first position of the taint data to check (inclusive).
     *
     * @param indent the number of spaces to prefix the range with
     *
     * @return the position of the next range if there are additional ranges to be written
     * on another line, -1 to indicate completion
     */
    public static int appendCharSources(final int start, final CharSequence chars, final int indent, final StringBuilder strBuff) {
        TaintData[] taintData = getTaintDataUnknown(chars);
        if (taintData == null) {
            final Class clazz = chars.getClass();
            appendPadding(indent, strBuff);
            strBuff.append("Untaintable String type=" + clazz.getName());
            return -1;
        }
        return appendCharSources(start, chars, taintData, indent, strBuff);
    }

    /**
     * @return the appropriate <code>TaintData[]</code> depending upon the class of <code>chars</code>
     */
    public static TaintData[] getTaintDataUnknown(final CharSequence chars) {
        Class clazz = chars.getClass();
        if (clazz == String.class) {
            return TaintBackend.getTaintData((String) chars);
        } else if (clazz == StringBuilder.class) {
            return TaintBackend.getTaintData((StringBuilder) chars);
        } else if (clazz == StringBuffer.class) {
            return TaintBackend.getTaintData((StringBuffer) chars);
        }
        return null;
    }

    /**
     * @see #appendCharSources(int, CharSequence, int, StringBuilder)
     */
    private static int appendCharSources(int start, final CharSequence chars, final TaintData[] taintData, final int indent, final StringBuilder strBuff) {
        if (taintData == null) { return -1; }

        int from = 0;

        TaintData selected = null;
        for (int i = start; i < taintData.length; i++) {
            TaintData tmp = taintData[i];
            // Runs are split on reference identity, not equals, so two equal but distinct
            // TaintData instances print as separate ranges.
            if (tmp != selected) {
                // A null entry before any selection is skipped, so untainted leading positions are
                // never printed as a range; a null after a run ends that run.
                if (selected != null) { // Only select one at a time
                    appendCharSource(strBuff, from, i - 1, selected, indent);
                    return i;
                } else {
                    from = i;
                    selected = tmp;
                }
            }
        }
        // Get the trailing range
        if (selected != null) {
            appendCharSource(strBuff, from, taintData.length - 1, selected, indent);
        }
        return -1; // all done!
    }

    /**
     * Displays a range to the <code>strBuff</code> only.
     *
     * @param strBuff the output buffer, the range is only written to the buffer
     * @param from the start of the range (inclusive).
     * @param to the end of the range (inclusive).
     * @param selected the reference to write
     * @param indent
     */
    private static void appendCharSource(final StringBuilder strBuff, final int from, final int to, final TaintData selected, final int indent) {
        appendPadding(indent, strBuff);
        strBuff.append(from).append('-').append(to);
        strBuff.append(" \t").append(selected.toString());
    }

    /**
     * Attaches <code>taintData</code> to <code>chars</code> through TaintBackend
     */
    private static void setTaintDataForTesting(final CharSequence chars, final TaintData[] taintData) {
        Class clazz = chars.getClass();
        if (clazz == String.class) {
            TaintBackend.setTaintDataDeprecated((String) chars, taintData);
        } else if (clazz == StringBuilder.class) {
            TaintBackend.setTaintData((StringBuilder) chars, taintData);
        } else if (clazz == StringBuffer.class) {
            TaintBackend.setTaintData((StringBuffer) chars, taintData);
        }
    }

    /**
     * Under certain circumstances generating test TaintData for a String is not possible
     *
     * All non-IBM JVM should be able to accept testing.
     *
     * @return true if safe to generate test TaintData
     */
    private static boolean createTestTaintDataForString(final String str) {
        // On IBM JREs a String whose hash is already computed cannot take test taint data, so none
        // is generated for it; other JREs always accept it.
        if (IS_IBM && TaintBackend.isStringHashed(str)) {
            return false;
        }
        return true;
    }

    /**
     * If <code>optional</code> is true then test data will be generated and attached to the {@link CharSequence} as
     * its backing taint data, assuming there is not already taint data and that the String can accept test data.
     *
     * @param chars to attach the taint data to, not null
     * @param optional if false then do not generate test TaintData if not already present
     *
     * @return the taint data, if any
     */
    private static TaintData[] getTaintDataForTesting(CharSequence chars, boolean optional) {
        TaintData[] taintData = null;
        Class clazz = chars.getClass();
        if (clazz == String.class) {
            taintData = TaintStore.IMPL.getTaintData((String) chars);
            if (taintData == null && optional && createTestTaintDataForString((String) chars)) {
                taintData = createTaintDataForTesting(chars, chars.length());
            }
        } else if (clazz == StringBuilder.class) {
            taintData = TaintStore.IMPL.getTaintData((StringBuilder) chars);
            if (taintData == null && optional) {
                // StringBuilder and StringBuffer taint arrays are sized to capacity, Strings to
                // length, so appends up to capacity stay covered.
                taintData = createTaintDataForTesting(chars, ((StringBuilder) chars).capacity());
            }
        } else if (clazz == StringBuffer.class) {
            taintData = TaintStore.IMPL.getTaintData((StringBuffer) chars);
            if (taintData == null && optional) {
                taintData = createTaintDataForTesting(chars, ((StringBuffer) chars).capacity());
            }
        }
        return taintData;
    }

    /**
     * If {@link #TEST_TAINTDATA} is true then test data will be generated and attached to the {@link CharSequence} as
     * its backing taint data, assuming there is not already taint data and that the String can accept test data.
     *
     * @param chars to attach the taint data to, not null
     *
     * @return the taint data, if any
     */
    static TaintData[] getOrCreateTaintDataForTesting(CharSequence chars) {
        return getTaintDataForTesting(chars, TEST_TAINTDATA);
    }

    /**
     * Generates test TaintData for the supplied <code>str</code>.
     *
     * It will be filled with a single TaintData instance, which will likely only be used for testing.
     *
     * @param str a <code>String</code>, <code>StringBuilder</code> or <code>StringBuffer</code>
     * @param length the length of taint data array
     *
     * @return test data
     */
    private static TaintData[] createTaintDataForTesting(final CharSequence str, final int length) {
        // Test data may only be created under BIST.TAINTDATA; otherwise the self test is failed,
        // then the data is still built below.
        if (!BuiltInSelfTest.TAINTDATA.isEnabled()) {
            BuiltInSelfTest.TAINTDATA.fail("BIST.TAINTDATA is not enabled");
        }
        TaintData[] taintData = new TaintData[length];
        TaintData testInstance = TaintData.createTestInstance();
        // Every slot shares the one test instance, so appendCharSources reports the whole array as
        // a single range.
        TaintBackend.fill(taintData, 0, taintData.length, testInstance);
        setTaintDataForTesting(str, taintData);

        return taintData;
    }

}
