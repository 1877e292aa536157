/*
 * Instruments agent classes while they load and reports execution, heap and thread metrics
 * gathered from the instrumented code. Configuration parses the command once and allocates the
 * shared stats array. It also installs a shutdown-hook reporter, an optional periodic daemon and
 * the transformer, which rewrites each method to call static counters keyed by a fixed slot. Every
 * Report swaps the stats array under STATS_LOCK for zeroed copies, so each one covers only the
 * interval since the previous report. Heap reports walk instances that instrumented constructors
 * registered as weak references, plus the static fields of loaded valvirel classes.
 */
package valvirel.core.env;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.ProtectionDomain;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import valvirel.core.trampolines.ProfilerTrampoline;
import valvirel.core.utils.ReflectionUtils;

/**
 Instrumenting profiler for execution, heap and thread metrics.
 
 Execution profiling rewrites the bytecode of agent classes so that every method reports entries, exits, errors,
 throws, catches, monitor entries and allocations to its own stats slot. Heap profiling walks the instances tracked
 at construction and the static fields of valvirel classes. Thread profiling dumps the stacks of all threads.
 A report is printed at shutdown and, optionally, periodically.
 
 Enabled through the system property read into COMMMAND, whose value is a comma-separated list of arguments:
 
   @ = report period in seconds (default: 0 seconds/one-shot)
   * = # of rows per report (default: report 100 rows max)
   file = path to a log file (default: standard output)
   ? exec = order by execution count
   ? exit = order by exit count
   ? error = order by error count
   ? time = order by total execution time 
   ? avg = order by average execution time
   ? max = order by maximum execution time 
   ? size = order Heap by size
   ? objects = order Heap by number of objects
   ? throw = order by throws
   ? catch = order by catches 
   ? dedup = do not count executions called from valvirel classes
   ? trace = print every method entry
   + exec = profiles Execution metrics
   + heap = profiles Heap metrics
   + thread = profile Thread metrics
   + threadinfo = profile ThreadInfo metrics (if supported)
   + desc = includes method descriptors and Heap field metrics in reports
   + verbose = same as + desc
   - [package/class] = excludes metrics for all packages and/or classes that match
   [package/class] = includes metrics for all packages and/or classes that match
 
 Example command:
 
   @20,*100,file=out,?time,?size,+exec,+heap,+thread,valvirel/,-valvirel/net
 
 */
public final class BuiltInProfiler implements ClassFileTransformer, Opcodes, Runnable {
	
	/**
	 * addStats stops climbing an object's superclass chain when it reaches one of these classes.
	 * Fields declared at or above them are never followed, so a WeakReference subclass has its own
	 * fields walked but not the referent held by Reference.
	 */
	private final static Class[] HEAP_EXCLUDE_CLASSES = new Class[] { 
		Boolean.class,
		Byte.class,
		Short.class,
		Character.class,
		Integer.class,
		Float.class,
		Long.class,
		Double.class,
		Class.class, 
		ClassLoader.class,
		Method.class,
		Field.class,
		Constructor.class,
		Reference.class,
		ValvirelReference.class,
	};
	
	/**
	 * Name prefixes of classes whose declared instance fields addStats follows; fields declared by
	 * classes outside these prefixes are not scanned, though their size still counts.
	 */
	private final static String[] HEAP_INCLUDE_PACKAGES = new String[] { "java.", "com.sun.", "sun.", "javax.", "java$", "valvirel.", "renlera", "drlvm" };
	
	/**
	 * Read once when the class initializes; null means initialize skips configuration entirely and
	 * nothing is profiled.
	 */
	private final static String COMMMAND = System.getProperty("com.obnonex.BuiltInProfiler");
	
	private final static long PROFILING_EPOCH = System.currentTimeMillis();

	/**
	 * Used unless a "*N" parameter overrides it.
	 */
	private static final int DEFAULT_REPORT_SIZE = 100;
	
	/**
	 * The stats array starts with this many slots and grows by the same amount when full, e.g.
	 * registering the 1025th method copies everything into a 2048-slot array.
	 */
	private static final int STATS_GROWTH_INCREMENT = 1024;

	/**
	 * Guards nextStats, growing and swapping the stats array, the liveValvirelRefs list and
	 * valvirelClassCount.
	 */
	private static final Object STATS_LOCK = new Object();
	
	/**
	 * Number of classes the transformer has rewritten; incremented under STATS_LOCK after each
	 * successful rewrite.
	 */
	private static int valvirelClassCount = 0;

    /**
     * Runs at most once, because initialized is set even when configuration fails. A bad parameter
     * throws from configure before anything is activated, so only a warning is printed and no
     * profiling happens.
     */
    public static void initialize(Instrumentation instrumentAPI) { if (!initialized) {
        // Load up and configure built-in profiler
        if (COMMMAND != null) {
        	try {
        		// Loaded before any agent class is instrumented, so that ?dedup's caller lookup is
        		// never profiled itself
        		ReflectionUtils.getCallerClasses();
        		configure(COMMMAND, instrumentAPI);
        	} catch (IllegalArgumentException e) {
        		System.err.println("AAMS Agent warning: invalid BuiltInProfiler command '" + e.getMessage() + "'");
        		// Continue initializing
        	} catch (Throwable t) {
        		// Give a crash report of internal profiler
        		new AssertionError(t).printStackTrace();
        	}
        }
        // Set state
        initialized = true;
        // Stored for the heap walk, which needs getAllLoadedClasses and getObjectSize.
        BuiltInProfiler.instrumentAPI = instrumentAPI;
    } }
    
    // True if any parameter was given
    private static boolean configure(String command, Instrumentation instrumentAPI) {
		String[] params = command.split(",");
		boolean configured = false;
		int periodInSeconds = DEFAULT_PERIOD;
		int reportSize = DEFAULT_REPORT_SIZE;
		ArrayList excludes = new ArrayList();
		ArrayList includes = new ArrayList();
		String param;
		// Intercept command line and fill out variables
		for (int x = 0; x < params.length; x++) { param = params[x];
			// Opens the log file at once; any failure becomes an IllegalArgumentException carrying
			// the parameter text, which initialize prints as a warning.
			if (param.startsWith("file=")) { try {
				String outFile = param.substring("file=".length(), param.length());
				FileOutputStream eout = new FileOutputStream(outFile);
				log = new PrintStream(eout);
			} catch (Exception dumpOutputFileException) {
                throw new IllegalArgumentException(param);
			} }
			else if (param.startsWith("?")) {
				// When several ordering options are given, the last one wins; ?dedup and ?trace
				// only set flags.
				if (param.equals("?exit")) execOrdering = new ExitOrdering();
				else if (param.equals("?error")) execOrdering = new ErrorOrdering();
				else if (param.equals("?exec")) execOrdering = new ExecOrdering();
				else if (param.equals("?throw")) execOrdering = new ThrowOrdering();
				else if (param.equals("?catch")) execOrdering = new CatchOrdering();
				else if (param.equals("?time")) execOrdering = new TimeOrdering();
				else if (param.equals("?avg")) execOrdering = new AverageTimeOrdering();
				else if (param.equals("?max")) execOrdering = new MaxTimeOrdering();
				else if (param.equals("?dedup")) dedup = true;
				else if (param.equals("?size")) heapOrdering = new HeapSizeOrdering();
				else if (param.equals("?objects")) heapOrdering = new HeapObjectCountOrdering();
				else if (param.equals("?trace")) trace = true;
				else throw new IllegalArgumentException(param);
			}
            else if (param.startsWith("+")) {
				// The three spellings are aliases for the same verbose switch.
				if (param.equals("+desc") || param.equals("+descriptor") || param.equals("+verbose")) verboseStats = true;
				else if (param.equals("+exec")) execProfilingEnabled = true;
				else if (param.equals("+heap")) {
					heapProfilingEnabled = true;
					// Size ordering is only a default: a ?objects that came earlier keeps its
					// ordering, and one that comes later replaces this one.
					if (heapOrdering == null) heapOrdering = new HeapSizeOrdering();
				}
				else if (param.equals("+thread") || param.equals("+threads")) {
					stackProfilingEnabled = true;
					// Whichever of +thread and +threadinfo comes last decides whether the
					// ThreadMXBean dump is tried first.
					tryDumpAllThreads = false;
				}
				else if (param.equals("+threadinfo") || param.equals("+threadinfos")) {
					stackProfilingEnabled = true;
					tryDumpAllThreads = true;
				}
				else throw new IllegalArgumentException(param);
            }
            else if (param.startsWith("@")) { try {
	            // A period <= 0 means one shot
	            periodInSeconds = Integer.parseInt(param.substring(1, param.length()));
            } catch (NumberFormatException ne) {
                // A non-numeric period such as "@x" rejects the whole command; "@20" gives 20
                // seconds.
                throw new IllegalArgumentException(param);
            } } 
            else if (param.startsWith("*")) { try {
	            reportSize = Integer.parseInt(param.substring(1, param.length()));
            } catch (NumberFormatException ne) {
                // "*100" prints at most 100 rows per section.
                throw new IllegalArgumentException(param);
            } } 
            else if (param.startsWith("-")) { excludes.add(normalizeJavaName(param.substring(1, param.length()))); }
            else { includes.add(normalizeJavaName(param)); }
			// Reached only when the parameter parsed; any rejected parameter leaves the loop by
			// exception first.
			configured = true;
		}
		if (configured) {
			// Activate the profiler and its reporting threads
			System.err.println("AAMS Agent warning (BuiltInProfiler): profiling enabled for command=" + command);
			// Allocating stats is what checkConfigured tests, so the BuiltInProfiler constructors
			// called below work only after this line.
			stats = new ExecStats[STATS_GROWTH_INCREMENT];
            hourMinSecondFormat = new SimpleDateFormat("HH:mm:ss");
			if (log == null) log = System.out;
			if (execOrdering == null) execOrdering = new ExecOrdering();
			// Filter entries were stored in slash form by normalizeJavaName, e.g. "valvirel.net"
			// becomes "valvirel/net". They are matched with startsWith, so "-valvirel/net" also
			// excludes "valvirel/network". Empty lists stay null, and a null includeList lets
			// every class through.
			if (excludes.size() > 0) excludeList = (String[]) excludes.toArray(new String[excludes.size()]);
			if (includes.size() > 0) includeList = (String[]) includes.toArray(new String[includes.size()]);
			// The shutdown hook prints one last report limited to reportSize rows.
			Runtime.getRuntime().addShutdownHook(new Thread(new BuiltInProfiler(reportSize)));
			if (periodInSeconds > 0) {
        		// Started only for a positive period; as a daemon it does not keep the JVM alive.
        		Thread deamon = new Thread(new BuiltInProfiler(periodInSeconds, reportSize));
        		deamon.setDaemon(true);
        		deamon.start();
			}
			if (execProfilingEnabled) {
				// Added only for +exec, and only classes loaded afterwards are rewritten, since
				// transform ignores redefinitions.
				instrumentAPI.addTransformer(new BuiltInProfiler());
			}
		}
		return configured;
    }
    
	// Trigger built-in profiler to force a report
	public static void showNow() {
		// Does nothing before configuration. Passing stats.length as the row limit prints every
		// registered method, and building the Report also zeroes the counters.
		if (stats != null) new BuiltInProfiler.Report().print(stats.length);
	}
	
	/**
	 * Internal-form name used as the owner of every injected INVOKESTATIC and as a prefix
	 * transform refuses to rewrite.
	 */
	private final static String profilerClassName;
	static {
		String jvmClassName = null;
	    // Profiler is visible to the bootstrap loader
        try {
	        // A null loader asks the bootstrap loader without initializing the class. If it
	        // returns this very class, the profiler was loaded by the bootstrap loader, and code
	        // from any loader can call it directly.
	        Class profilerClass = Class.forName(BuiltInProfiler.class.getName(), false, null);
	        if (profilerClass == BuiltInProfiler.class) {
		        jvmClassName = profilerClass.getName();
		        jvmClassName = jvmClassName.replace('.', '/');
	        }
        } catch (ClassNotFoundException nce) { }
		if (jvmClassName == null) {
			// Otherwise instrumented code calls the trampoline class
			jvmClassName = ProGuardNames.valvirel_core_trampolines_ProfilerTrampoline;
			// The trampoline name is converted to slash form to serve as an instruction owner.
			jvmClassName = jvmClassName.replace('.', '/');
		}
		profilerClassName = jvmClassName;
	}
	/**
	 * Caches success; the check runs from synchronized code because transform may be entered by
	 * several class-loading threads.
	 */
	private static boolean trampolineLoaded;
	/**
	 * Returns false while the callback owner cannot yet be found through the bootstrap loader, so
	 * transform leaves those classes untouched. When the owner is this class, no bridge is needed.
	 * Otherwise one ProfilerTrampolineImpl is created reflectively, and any failure there is
	 * rethrown as an InternalError with its cause.
	 */
	private static synchronized boolean isTrampolineReady() {
		// Is the profiling glue available?
		if (trampolineLoaded) return true;
        try {
			Class trampolineClass = Class.forName(profilerClassName.replace('/', '.'), false, null);
			if (trampolineClass == BuiltInProfiler.class) {
				trampolineLoaded = true;
				return trampolineLoaded;
			}
		} catch (ClassNotFoundException cne) {
			// Filter out early classes from instrumentation
			return false;
		}
		try {
			// Use the first ProfilerTrampoline to bind itself to BuiltInProfiler
			Class trampolineClass = Class.forName(ProGuardNames.valvirel_core_env_BuiltInProfiler$ProfilerTrampolineImpl, false, BuiltInProfiler.class.getClassLoader());
			Constructor trampolineConstructor = trampolineClass.getDeclaredConstructor();
			trampolineConstructor.setAccessible(true);
			trampolineConstructor.newInstance();
			trampolineLoaded = true;
			return trampolineLoaded;
		} catch (Throwable t) {
			InternalError trampolineException = new InternalError();
			trampolineException.initCause(t);
			throw trampolineException;
		}
	}
	/**
	 * Each override forwards its callback unchanged to the static method with the same role.
	 */
	public static final class ProfilerTrampolineImpl extends ProfilerTrampoline {
		protected long timeImpl(int stat) { return BuiltInProfiler.time(stat); }
		protected void syncImpl(int stat) { BuiltInProfiler.sync(stat); }
		protected void exitImpl(int stat, long startTime) { BuiltInProfiler.exit(stat, startTime); }
		protected void athrowImpl(int stat) { BuiltInProfiler.athrow(stat); }
		protected void caughtImpl(int stat) { BuiltInProfiler.caught(stat); }
		protected void newedImpl(int stat) { BuiltInProfiler.newed(stat); }
		protected void errorImpl(int stat, long startTime) { BuiltInProfiler.error(stat, startTime); }
		protected void newRefImpl(Object object) { BuiltInProfiler.newRef(object); }
	}

	/**
	 * Report destination; trace also locks on it, so entry lines from concurrent threads do not
	 * interleave.
	 */
	private static PrintStream log;
	
	/**
	 * Stays -1 until the first deduplication check calibrates it; afterwards it is the cached
	 * frame depth passed to getCallerClass.
	 */
	private static int dedupCallerIndex = -1;
	
	private static boolean initialized;
	
	/**
	 * When set, sync, exit and error skip counting for calls made from "valvirel." classes;
	 * athrow, caught and newed always count.
	 */
	private static boolean dedup;
	
	private static boolean trace;
	
	/**
	 * Adds method descriptors to exec rows and trace lines, and field breakdowns to heap rows.
	 */
	private static boolean verboseStats;
	
	/**
	 * Slash-form prefixes; excludes are checked before includes.
	 */
	private static String[] excludeList;
	
	private static String[] includeList;

	private static Instrumentation instrumentAPI;

	private static boolean execProfilingEnabled;
	
	private static boolean heapProfilingEnabled;
	
	private static boolean stackProfilingEnabled;
	
	/**
	 * Chooses the ThreadMXBean dump as first attempt for thread reports.
	 */
	private static boolean tryDumpAllThreads;
	
	private static SimpleDateFormat hourMinSecondFormat;
	
	/**
	 * Row limit for this instance's reports; 0 for the transformer instance, which never reports.
	 */
	private final int reportSize;

    /**
     * A positive value makes run loop forever instead of reporting once.
     */
    private final int reportPeriodInMS;
    
    /*
     *  EXECUTION PROFILING
     */
    
	private static Ordering execOrdering;
	
	/**
	 * Next free slot, equal to the number of registered methods; Report snapshots it as
	 * lastStatsCount.
	 */
	private static int nextStats;
	
	/**
	 * Volatile because callbacks index it without the lock while Reports replace it. A callback
	 * that read the array just before a swap adds to the snapshot being reported rather than to
	 * the new interval.
	 */
	private static volatile ExecStats[] stats;

	/**
	 * One per instrumented method, created while its class is transformed. Slot is its fixed index
	 * into stats, and it is baked into the rewritten code as a constant. Counters are updated
	 * without synchronization.
	 */
	static final class ExecStats {
		final String className;
		final String methodName;
		final String methodDesc;
		final int slot;
		
		int exitCount;
		int errorCount;
		int throwCount;
		int catchCount;
		int syncCount;
		int newedCount;
		
		long execTime;
		long maxTime;

		/**
		 * Registers itself under STATS_LOCK, growing the array when full and taking the next slot,
		 * so slots are dense and unique.
		 */
		ExecStats(String className, String methodName, String methodDesc) {
			this.className = className;
			this.methodName = methodName;
			this.methodDesc = methodDesc;
			synchronized (STATS_LOCK) {
				if (nextStats == stats.length) {
					ExecStats[] copy = new ExecStats[stats.length + STATS_GROWTH_INCREMENT];
					System.arraycopy(stats, 0, copy, 0, stats.length);
					stats = copy;
				}
				this.slot = nextStats++;
				stats[slot] = this;
			}
		}
		
		/**
		 * Copies identity and slot but leaves every counter at zero, so a reset entry can replace
		 * this one in the same slot.
		 */
		private ExecStats(ExecStats reset) {
			this.className = reset.className;
			this.methodName = reset.methodName;
			this.methodDesc = reset.methodDesc;
			this.slot = reset.slot;
		}

		ExecStats reset() { return new ExecStats(this); }

		/**
		 * Error exits also pass through commonExit and raise exitCount, so this sum counts them in
		 * both terms.
		 */
		int execCount() { return exitCount + errorCount; }

		int exitCount() { return exitCount; }

		int errorCount() { return errorCount; }

		int throwCount() { return throwCount; }

		int catchCount() { return catchCount; }

		int syncCount() { return syncCount; }

		int newCount() { return newedCount; }

		/**
		 * Nanoseconds truncated to whole milliseconds, e.g. 2,500,000 ns gives 2.
		 */
		int execTime() { return (int) (execTime / 1000000); }

		double execFrequency(double totalStats) { return execTime / totalStats * 100.0; }

		/**
		 * Mean milliseconds per exit, e.g. 3,000,000 ns over 2 exits gives 1.5; 0 when there are
		 * no exits or no time yet.
		 */
		double avgTime() { double xc = exitCount; double xt = execTime; return xc > 0 && xt > 0 ? xt / xc / 1e+6 : 0; }

		/**
		 * Longest single execution in milliseconds.
		 */
		double maxTime() { return maxTime / 1e+6; }

		String getDescription() { return verboseStats ? longDesc() : shortDesc(); }

    	private String shortDesc() { 
    		// Leave out the method descriptor
			return getShortDesc().toString(); 
    	}
    	
    	private String longDesc() { return getShortDesc().append(methodDesc).toString(); }

		/**
		 * Class names are kept in slash form, and the "valvirel/" prefix is cut off, e.g.
		 * "valvirel/core/Foo" and "bar" give "core/Foo.bar".
		 */
		private StringBuilder getShortDesc() {
    		StringBuilder desc = new StringBuilder();
    		int ofs = 0;
			if (className.startsWith("valvirel/")) ofs = "valvirel/".length();
    		desc.append(className, ofs, className.length());
    		desc.append('.').append(methodName);
			return desc;
		}
		
	}

	// Callbacks invoked from instrumented bytecode; the int argument is the method's stats slot.
	@KeepClassMember
	public static long time(int stat) { 
		// Called at method entry; the returned nanoTime is stored in the method's extra long local
		// and later passed to exit or error.
		if (trace) trace(stat);
		return System.nanoTime(); 
	}
	
	@KeepClassMember
	public static void sync(int stat) { 
		// Counts monitor entries and synchronized-method entries unless deduplication finds a
		// valvirel caller.
		if (!dedup || !dedupCaller()) stats[stat].syncCount++; 
	}

	/**
	 * Prints one entry line per call, looking up names through the slot.
	 */
	private static void trace(int stat) {
		ExecStats execStats = stats[stat]; 
		synchronized (log) { 
			log.print("AAMS Agent debug (BuiltInProfiler): entered "); 
			log.print(execStats.className); 
			log.print(".");
			log.print(execStats.methodName);
			if (verboseStats) {
				log.print(execStats.methodDesc);
			}
			log.println();
		}
	}

	@KeepClassMember
	public static void exit(int stat, long startTime) { 
		// The end time is taken before the caller lookup, so deduplication cost is not charged to
		// the method.
		long endTime = System.nanoTime(); 
		if (!dedup || !dedupCaller()) commonExit(stat, startTime, endTime);
	}
	
	@KeepClassMember
	public static void athrow(int stat) { 
		// Counted just before each throw instruction runs.
		stats[stat].throwCount++; 
	}
	
	@KeepClassMember
	public static void caught(int stat) { stats[stat].catchCount++; }
	
	@KeepClassMember
	public static void newed(int stat) { stats[stat].newedCount++; }
	
	@KeepClassMember
	public static void error(int stat, long startTime) { 
		// Reached from the injected catch-all handler just before it rethrows, so the failed
		// call's duration is recorded like an exit.
		long endTime = System.nanoTime();
		if (!dedup || !dedupCaller()) {
			ExecStats es = commonExit(stat, startTime, endTime);
			if (es != null) es.errorCount++;
		}
	}
	
	@KeepClassMember
	public static void newRef(Object object) {
		// The new reference links itself into liveValvirelRefs in its constructor, so nothing else
		// needs to hold it.
		new ValvirelReference(object);
	}
	
	/**
	 * Shared by exit and error; e.g. runs of 2 ms and 5 ms leave execTime at 7 ms and maxTime at 5
	 * ms.
	 */
	private static ExecStats commonExit(int stat, long startTime, long endTime) { 
		ExecStats es = stats[stat];
		es.exitCount++; 
		long time = endTime - startTime;
		es.execTime += time;
		if (time > es.maxTime) es.maxTime = time;
		return es;
	}
	
	// True if the instrumented method was called from a valvirel class
	private static boolean dedupCaller() {
		// Read once into a local so the cached depth and its test stay consistent.
		int calibration = dedupCallerIndex;
		if (calibration >= 0) {
			return dedupCaller(ReflectionUtils.getCallerClass(calibration));
		} else {
			return calibrateDedupCaller();
		}
	}

	/**
	 * A null caller, past the top of the stack, counts as not being a valvirel class.
	 */
	private static boolean dedupCaller(Class caller) {
		if (caller != null) {
			return caller.getName().startsWith("valvirel.");
		} else { 
			return false; 
		}
	}
	
	/**
	 * Searches up to 16 frames: first a BuiltInProfiler frame, then the first class that is
	 * neither the profiler nor a trampoline, then the frame after it. The index cached is one less
	 * because this method runs one frame deeper than dedupCaller. If the search fails, an
	 * InternalError is thrown.
	 */
	private static boolean calibrateDedupCaller() {
		// Walks past the profiler and trampoline frames and the instrumented method to find its caller,
		// and caches that depth as seen from dedupCaller()
		boolean observedProfiler = false;
		boolean observedCaller = false;
		// The 16-frame limit bounds the search; if no match is found by then, the InternalError
		// below is thrown.
		for (int index = 0; index < 16; index++) {
			Class caller = ReflectionUtils.getCallerClass(index);
			if (observedProfiler) {
				if (observedCaller) {
					dedupCallerIndex = index - 1;
					return dedupCaller(caller);
				}
				if (caller != null && caller != BuiltInProfiler.class && !ProfilerTrampoline.class.isAssignableFrom(caller)) {
					observedCaller = true;
				}
			} else {
				if (caller == BuiltInProfiler.class) {
					observedProfiler = true;
				}
			}
		}
		// StackFrame traversal error
		throw new InternalError("Calibration of BIP-deduplication failed");
	}
	
	/**
	 * All orderings subtract a from b, so larger values sort first.
	 */
	private static abstract class Ordering implements Comparator<Object> {
		public abstract int compare(Object a, Object b);
	}
	
	private static final class ExitOrdering extends Ordering {
		public int compare(Object a, Object b) {
			ExecStats av = (ExecStats) a; 
			ExecStats bv = (ExecStats) b; 
			return bv.exitCount - av.exitCount; 
		}
	}
	
	private static final class ErrorOrdering extends Ordering {
		public int compare(Object a, Object b) {
			ExecStats av = (ExecStats) a; 
			ExecStats bv = (ExecStats) b; 
			return bv.errorCount - av.errorCount; 
		}
	}
	
	private static final class ExecOrdering extends Ordering {
		public int compare(Object a, Object b) {
			ExecStats av = (ExecStats) a; 
			ExecStats bv = (ExecStats) b; 
			return bv.exitCount + bv.errorCount - (av.exitCount + av.errorCount);
		}
	}
	
	private static final class TimeOrdering extends Ordering {
		// Compared in microseconds
		public int compare(Object a, Object b) {
			ExecStats av = (ExecStats) a; 
			ExecStats bv = (ExecStats) b; 
			// Divides to microseconds before subtracting, e.g. 5,000,000 ns against 2,000,000 ns
			// yields 3000 and puts the 5 ms method first.
			return (int) ((bv.execTime / 1000) - (av.execTime / 1000)); 
		}
	}
	
	private static final class CatchOrdering extends Ordering {
		public int compare(Object a, Object b) {
			ExecStats av = (ExecStats) a; 
			ExecStats bv = (ExecStats) b; 
			return bv.catchCount - av.catchCount;
		}
	}
	
	private static final class ThrowOrdering extends Ordering {
		public int compare(Object a, Object b) {
			ExecStats av = (ExecStats) a; 
			ExecStats bv = (ExecStats) b; 
			return bv.throwCount - av.throwCount;
		}
	}
	
	private static final class AverageTimeOrdering extends Ordering {
		// Stats are compared in 1/10^5 resolution
		public int compare(Object a, Object b) {
			ExecStats av = (ExecStats) a; 
			ExecStats bv = (ExecStats) b; 
			// The millisecond difference is scaled by 100000 and truncated, e.g. 0.002 ms apart
			// gives 200; differences below 0.00001 ms compare as equal.
			return (int) ((bv.avgTime() - av.avgTime()) * 100000);
		}
	}
	
	private static final class MaxTimeOrdering extends Ordering {
		// Stats are compared in 1/10^5 resolution
		public int compare(Object a, Object b) {
			ExecStats av = (ExecStats) a; 
			ExecStats bv = (ExecStats) b; 
			return (int) ((bv.maxTime() - av.maxTime()) * 100000);
		}
	}
	
    /*
     *  HEAP PROFILING
     */

	private static ValvirelReference liveValvirelRefs;

	/**
	 * Non-null whenever heap profiling is on, since +heap sets a default; HeapWalker sorts with
	 * it.
	 */
	private static Ordering heapOrdering;

	/**
	 * Descending by accumulated bytes.
	 */
	static final class HeapSizeOrdering extends Ordering {
		public int compare(Object a, Object b) {
			HeapStats av = (HeapStats) a; 
			HeapStats bv = (HeapStats) b; 
			return (int) (bv.heapSize - av.heapSize); 
		}
	}
	
	private static final class HeapObjectCountOrdering extends Ordering {
		public int compare(Object a, Object b) {
			HeapStats av = (HeapStats) a; 
			HeapStats bv = (HeapStats) b; 
			return (int) (bv.objects - av.objects);
		}
	}
	
	/**
	 * Totals for one valvirel or renlera class. A null forField marks the class-level entry, and
	 * fields holds per-field children in the order they were first seen.
	 */
	static final class HeapStats {
		final Class forClass;
		final String forField;
		HeapStats[] fields;
		long objects;
		long arrays;
		long elements;
		long heapSize;
		
		HeapStats(Class forClass) { 
			this.forClass = forClass;
			this.forField = null;
		}
		
		private HeapStats(Class forClass, String forField) { 
			this.forClass = forClass;
			this.forField = forField;
		}
		
		/**
		 * Children are only appended, so the first null slot ends the filled part and becomes the
		 * new entry. When all slots are used, the array grows by 8, e.g. a ninth name lands at
		 * index 8 of a 16-slot copy. A null name means no field breakdown.
		 */
		private HeapStats forField(String field) { if (field == null) {
			return null;
		}
		if (fields == null) {
			fields = new HeapStats[8];
		}
		for (int x = 0; x < fields.length; x++) {
			HeapStats fieldStats = fields[x];
			if (fieldStats == null) {
				fields[x] = new HeapStats(forClass, field);
				return fields[x];
			} else if (field.equals(fieldStats.forField)) {
				return fieldStats;
			}
		}
		int xc = fields.length;
		HeapStats[] copyOf = new HeapStats[fields.length + 8];
		System.arraycopy(fields, 0, copyOf, 0, fields.length);
		fields = copyOf;
		fields[xc] = new HeapStats(forClass, field);
		return fields[xc];
	}

		/**
		 * Each add method raises the class total and, when a field is named, that field's child
		 * entry too.
		 */
		void addObject(String fromField) {
			objects++;
			HeapStats fromFieldStats = forField(fromField);
			if (fromFieldStats != null) {
				fromFieldStats.objects++;
			}
		}
		
		void addArray(String fromField) {
			arrays++;
			HeapStats fromFieldStats = forField(fromField);
			if (fromFieldStats != null) {
				fromFieldStats.arrays++;
			}
		}
		
		void addElements(String fromField, int elementCount) {
			elements += elementCount;
			HeapStats fromFieldStats = forField(fromField);
			if (fromFieldStats != null) {
				fromFieldStats.elements += elementCount;
			}
		}
		
		void addHeapSize(String fromField, long size) {
			heapSize += size;
			HeapStats fromFieldStats = forField(fromField);
			if (fromFieldStats != null) {
				fromFieldStats.heapSize += size;
			}
		}

		/**
		 * Share of all walked bytes, e.g. 250 of 1000 gives 25.0.
		 */
		double sizeFrequency(double totalHeapSize) { return heapSize / totalHeapSize * 100.0; }
		
    	String getDescription() {
    		String name = forClass.getName();
			// Assumes a name starting with "valvirel." that is at least that long; getStatsFor
			// also gives stats to "renlera." classes, whose first ten characters are cut off
			// instead.
			return name.substring("valvirel.".length(), name.length()).replace('.', '/');
    	}
	}
	
	/*
     *  USER INTERFACE
     */

    public void run() {
    	// An exception ends run, so in periodic mode reporting stops after it is printed.
    	try {
	    	if (reportPeriodInMS > 0) runProfilerLoop();
	    	else runProfilerOnce();
	    } catch (Exception unexpectedProfileException) {
    		new AssertionError(unexpectedProfileException).printStackTrace();
	    }
    }

    private final static int DEFAULT_PERIOD = 0;
    
    /**
     * Instance used only as the transformer; it never reports.
     */
    private BuiltInProfiler() { 
		checkConfigured();
		// Default to one-shot profile report
		reportPeriodInMS = 0;
        reportSize = 0;
    }
    
    public BuiltInProfiler(int periodInSeconds, int reportSize) {
		checkConfigured();
        // configure only calls this with a positive period; e.g. 20 seconds becomes 20000 ms.
        if (periodInSeconds <= 0) throw new IllegalArgumentException("Reporting period must be >0 seconds"); 
        reportPeriodInMS = periodInSeconds * 1000;
        this.reportSize = reportSize;
    }
    
    public BuiltInProfiler(int reportSize) {
		checkConfigured();
    	reportPeriodInMS = 0;
        this.reportSize = reportSize;
    }
    
    private static void checkConfigured() {
		// Configuration allocates stats first, so constructing before that is refused.
		if (stats == null) throw new UnsupportedOperationException("BuiltInProfiler has not been configured");
    }
    
    private void runProfilerOnce() {
    	new Report().print(reportSize);
    }

    /**
     * Wakes every second to drop cleared weak references from the shared list, and reports once
     * the deadline has passed. A 20-second period therefore reports after about 20 sleeps plus the
     * time each report takes.
     */
    private void runProfilerLoop() {
    	// Periodically generate report
    	while (true) {
    		long nextReportTime;
    		// The deadline is fixed when the inner loop starts, so report time is not counted in
    		// the next period.
    		for (nextReportTime = System.currentTimeMillis() + reportPeriodInMS;;) {
    			try {
    				Thread.sleep(1000);
    			} catch (InterruptedException ie) {}
    			// Drop collected references in the interim
				new ReferenceWalker().gc();
    			// Checked only after the reference drain, so the list is pruned at least once per
    			// report period.
    			if (System.currentTimeMillis() >= nextReportTime) break;
    		}
    		runProfilerOnce();
    	}
    }
    
	/**
	 * Takes a snapshot of the exec stats when built and formats every enabled section into a
	 * memory buffer.
	 */
	static final class Report {
		
		/**
		 * Fixed at construction so every section header shows the same time.
		 */
		private final long reportTime = System.currentTimeMillis();
		private final int lastStatsCount;
		private final ExecStats[] lastStats;

		/**
		 * Sums over the rows within the row limit; the totals below cover every method that ran,
		 * and the footer shows printed over total.
		 */
		private double printedExit;
		private double printedError;
		private double printedThrow;
		private double printedCatch;
		private double printedSync;
		private double printedNew;
		private double printedTime;
		private double printedAvg;
		private double printedMax;
		
		private int totalStats;
		private long totalExit;
		private long totalError;
		private long totalThrow;
		private long totalCatch;
		private long totalSync;
		private long totalNew;
		private long totalTime;
		private long totalAvg;
		private long totalMax;
		
		private void printExecRowHeader(String rank, String exit, String error, String nthrow, String ncatch, String nsync, String newed, String time, String avg, String max, String desc) {
			// Each %N.Ns both pads and truncates its column, so long values are cut to the column
			// width.
			stream.printf("  %4.4s %9.9s %6.6s %6.6s %6.6s %6.6s %6.6s %6.6s %6.6s %6.6s %s%n", rank, exit, error, nthrow, ncatch, nsync, newed, time, avg, max, desc);
		}
		
		private void printExecRowData(int rank, long exit, long error, long nthrow, long ncatch, long nsync, long nnew, long time, double avg, double max, String desc) {
			// Average and maximum print with two decimals; all other values go through %s.
			stream.printf("  %4.4s %9.9s %6.6s %6.6s %6.6s %6.6s %6.6s %6.6s %6.2f %6.2f %s%n", rank, exit, error, nthrow, ncatch, nsync, nnew, time, avg, max, desc);
		}
		
		private void printExecRowBreak() {
			// The dash strings are cut to each column's width by the header format.
			printExecRowHeader("---------", "---------", "---------", "---------", "---------", "---------", "---------", "---------", "---------", "---------", "------");
		}
		
		/**
		 * The whole report is built here so it reaches the log with one write call.
		 */
		private ByteArrayOutputStream buffer;
		
		private PrintStream stream;
		
		/**
		 * Under STATS_LOCK, captures the current count and array and installs zeroed copies of the
		 * first lastStatsCount entries. Counting continues on the copies while this Report sorts
		 * the old ones. Slots beyond the count stay null until registration fills them.
		 */
		Report() { synchronized (STATS_LOCK) {
			lastStatsCount = nextStats;
			lastStats = stats;
			ExecStats[] copyStats = new ExecStats[lastStats.length];
			for (int x = 0; x < lastStatsCount; x++) {
				// Reset the current stats
				copyStats[x] = lastStats[x].reset();
			}
			// Now we begin collecting new stats
			stats = copyStats;
		} }
		
		/**
		 * The parameter is the row limit and hides the stats field. A heap failure is printed and
		 * skipped, so thread output still follows.
		 */
		void print(int stats) {
			buffer = new ByteArrayOutputStream();
			stream = new PrintStream(buffer);
			if (execProfilingEnabled) printExecStats(stats);
			if (heapProfilingEnabled) { try {
				printHeapStats(stats);
			} catch (Throwable fatalHeapProfilingException) {
				new AssertionError(fatalHeapProfilingException).printStackTrace();
			} }
			if (stackProfilingEnabled) printThreadStats();
			try {
				log.write(buffer.toByteArray());
			} catch (IOException ioe) {
				// No recourse but to drop the report
			}
			// Dropping the buffer frees the formatted report once written.
			buffer = null;
			stream = null;
		}
		
		/**
		 * Tries the ThreadMXBean dump when requested and falls back to Thread.getAllStackTraces
		 * when that produced no threads.
		 */
		private void printThreadStats() {
			int threadCount = 0;
			long before = System.currentTimeMillis();
			StringBuilder stacks = new StringBuilder();
			boolean usingThreadsAPI = false;
			if (tryDumpAllThreads) threadCount = tryDumpAllThreads(stacks);
			if (threadCount == 0) {
				// Fall back to Thread.getAllStackTraces()
				threadCount = getAllStackTraces(stacks);
				// Also true when the fallback ran because the ThreadMXBean attempt gave zero
				// threads.
				usingThreadsAPI = true; 
			}
			long afterScan = System.currentTimeMillis() - before;
			String profiler = usingThreadsAPI ? "Threads" : "ThreadInfos";
			stream.printf("[BuiltInProfiler(" + profiler + ")=%s for %s threads (scanned in %sms) @%.2f seconds (%s)]%n", 
				COMMMAND, threadCount, afterScan, (reportTime - PROFILING_EPOCH) / 1000.0, hourMinSecondFormat.format(new Date(reportTime)));
			stream.print(stacks.toString());
		}

		/**
		 * Threads are numbered from 1 in map iteration order; returns the map size.
		 */
		private int getAllStackTraces(StringBuilder stacks) {
			Map traces = Thread.getAllStackTraces();
			int t = 0;
			for (Thread key : (Set<Thread>) traces.keySet()) {
				stacks.append("THREAD ").append(t + 1).append(" \"");
				stacks.append(key.getName()).append("\""); 
				stacks.append(" Id=").append(key.getId());
				stacks.append(" ").append(key.getState()).append("\n");
				ByteArrayOutputStream bufferedStack = new ByteArrayOutputStream();
				TraceExceptions.writeStackTrace(new PrintStream(bufferedStack), (StackTraceElement[]) traces.get(key));
				stacks.append(new String(bufferedStack.toByteArray()));
				t++;
			}
			return traces.size();
		}

		/**
		 * Looks up dumpAllThreads reflectively. The nested attempts ask for monitors and
		 * synchronizers, then synchronizers only, then monitors only, then neither. Any Throwable
		 * clears partial text and returns 0, which triggers the fallback.
		 */
		private int tryDumpAllThreads(StringBuilder stacks) {
			try {
				Method dumpAllThreads = ThreadMXBean.class.getMethod("dumpAllThreads", boolean.class, boolean.class);
				ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
				ThreadInfo[] threadInfos = null;
				try {
					// Detect the best level of tracing in currently running JVM
					threadInfos = (ThreadInfo[]) dumpAllThreads.invoke(threadBean, Boolean.TRUE, Boolean.TRUE); 
				} catch (UnsupportedOperationException uoe) {
					try {
						threadInfos = (ThreadInfo[]) dumpAllThreads.invoke(threadBean, Boolean.FALSE, Boolean.TRUE); 
					} catch (UnsupportedOperationException uoe1) {
						try {
							threadInfos = (ThreadInfo[]) dumpAllThreads.invoke(threadBean, Boolean.TRUE, Boolean.FALSE);
						} catch (UnsupportedOperationException uoe2) {
							threadInfos = (ThreadInfo[]) dumpAllThreads.invoke(threadBean, Boolean.FALSE, Boolean.FALSE);
						}
					}
				}
				for (int t = 0; t < threadInfos.length; t++) {
					ThreadInfo threadInfo = threadInfos[t];
					// Each ThreadInfo supplies its own text after the thread number.
					stacks.append("THREAD ").append(t + 1).append(" ").append(threadInfo.toString());
				}
				return threadInfos.length; 
			} catch (Throwable notSupported) { 
				// Immediately fall back to alternative API implementation
				stacks.setLength(0);
			}
			// Empty result also implies that API is not supported
			return 0;
		}

		/**
		 * Sorts the snapshot in place over its used range, then sums totals over methods with at
		 * least one execution. Rows with no executions are skipped, but rank stays the sorted
		 * position, so printed ranks can have gaps.
		 */
		private void printExecStats(int reportSize) {
            long beforeSort = System.currentTimeMillis();
        	// Orderings sort in descending order (greatest values first)
        	Arrays.sort(lastStats, 0, lastStatsCount, execOrdering);
	    	// How long did this take?
            long afterSort = System.currentTimeMillis() - beforeSort;
            // Gather totals over all executed methods and over the printed ones
            for (int x = 0; x < lastStatsCount; x++) {
            	ExecStats stat = lastStats[x];
            	// Methods that never ran in this interval add nothing to the totals.
            	if (stat.execCount() > 0) {
	                totalStats++;
	                totalExit += stat.exitCount;
	                totalError += stat.errorCount;
	                totalThrow += stat.throwCount;
	                totalCatch += stat.catchCount;
	                totalSync += stat.syncCount;
	                totalNew += stat.newedCount;
	                totalTime += stat.execTime;
	                totalAvg += stat.avgTime();
	                totalMax += stat.maxTime();
	                // Position in sorted order, not printed-row count, decides what counts as
	                // printed.
	                if (x < reportSize) {
	                	printedExit += stat.exitCount;
	    	            printedError += stat.errorCount;
	    	            printedThrow += stat.throwCount;
	    	            printedCatch += stat.catchCount;
	    	            printedSync += stat.syncCount;
	    	            printedNew += stat.newedCount;
	    	            printedTime += stat.execTime;
	    	            printedAvg += stat.avgTime();
	    	            printedMax += stat.maxTime();
	                }
	            }
            }
			// Print the sorted rows
			stream.printf("[BuiltInProfiler(Exec)=%s for %s methods (scanned in %sms) @%.2f seconds (%s)]%n", 
				COMMMAND, lastStatsCount, afterSort, (reportTime - PROFILING_EPOCH) / 1000.0, hourMinSecondFormat.format(new Date(reportTime)));
			// The header's method count is lastStatsCount, which includes registered methods that
			// did not run.
			printExecRowHeader("RANK", "EXIT", "ERROR", "THROW", "CATCH", "SYNC", "NEW", "TIME", "AVG", "MAX", "METHOD (valvirel/)");
			for (int x = 0; x < reportSize && x < lastStatsCount; x++) { 
				ExecStats stat = lastStats[x]; 
				if (stat.execCount() > 0) {
					printExecRowData(x + 1, 
							stat.exitCount(), 
							stat.errorCount(), 
							stat.throwCount(), 
							stat.catchCount(), 
							stat.syncCount(), 
							stat.newCount(), 
							stat.execTime(), 
							Math.min(stat.avgTime(), 999.99), 
							Math.min(stat.maxTime(), 999.99), 
							stat.getDescription());
				}
			}
			printExecRowBreak();
			// Footer percentages are printed sums over totals, e.g. 900 printed exits out of 1000
			// shows "90.0%".
			printExecRowHeader(String.valueOf(totalStats),
					String.format("%.1f%%", printedExit / totalExit * 100.0),
					String.format("%.1f%%", printedError / totalError * 100.0),
					String.format("%.1f%%", printedThrow / totalThrow * 100.0),
					String.format("%.1f%%", printedCatch / totalCatch * 100.0),
					String.format("%.1f%%", printedSync / totalSync * 100.0),
					String.format("%.1f%%", printedNew / totalNew * 100.0),
					String.valueOf((int) (printedTime / 1e+6)), String.format("%.1f%%", printedAvg / 1e+6), String.format("%.1f%%", printedMax / 1e+6), "TOTALS");
			printExecRowBreak();
    	}

		private void printHeapRowHeader(String rank, String objects, String arrays, String elements, String size, String freq, String desc) {
			stream.printf("  %4.4s %9.9s %9.9s %9.9s %9.9s %6.6s %s%n", rank, objects, arrays, elements, size, freq, desc);
		}
		
		private void printHeapRowData(int rank, long objects, long arrays, long elements, long size, double freq, String desc) {
			// A negative rank marks a field sub-row and prints "|" in place of a number.
			stream.printf("  %4.4s %9.9s %9.9s %9.9s %9.9s %5.2f%% %s%n", rank >= 0 ? String.valueOf(rank) : "|", objects, arrays, elements, size, freq, desc);
		}
		
		private void printHeapRowBreak() {
			printHeapRowHeader("---------", "---------", "---------", "---------", "---------", "---------", "------");
		}
		
		/**
		 * Totals cover every class found. Printed totals cover classes within the first reportSize
		 * positions that pass the include and exclude filters.
		 */
		private void printHeapStats(int reportSize) throws Exception {
			HeapWalker heapWalker = new HeapWalker();
			HeapStats[] lastStats = heapWalker.getHeapStats();
			double totalPrintedObjects = 0;
			double totalPrintedArrays = 0;
			double totalPrintedElements = 0;
			double totalPrintedHeapSize = 0;
			long totalStats = 0;
			long totalObjects = 0;
			long totalArrays = 0;
			long totalElements = 0;
			long totalHeapSize = 0;
			for (int x = 0; x < lastStats.length; x++) {
				HeapStats stats = lastStats[x];
				totalStats++;
				totalObjects += stats.objects;
				totalArrays += stats.arrays;
				totalElements += stats.elements;
				totalHeapSize += stats.heapSize;
				// A class counts as printed only if it sits within the row limit and passes the
				// name filters.
				if (x < reportSize) if (printHeapStatsFor(stats)) { 
					totalPrintedObjects += stats.objects;
					totalPrintedArrays += stats.arrays;
					totalPrintedElements += stats.elements;
					totalPrintedHeapSize += stats.heapSize;
				}
			}
			stream.printf("[BuiltInProfiler(Heap)=%s for %s classes %s objects (scanned in %sms) @%.2f seconds (%s)]%n", 
				COMMMAND, lastStats.length, totalObjects, heapWalker.getScanTime(), (reportTime - PROFILING_EPOCH) / 1000.0, hourMinSecondFormat.format(new Date(reportTime)));
			printHeapRowHeader("RANK", "OBJECTS", "ARRAYS", "ELEMENTS", "SIZE", "FREQ", "METHOD (valvirel/)");
			int statIndex = 1;
			for (int x = 0; x < lastStats.length && statIndex < reportSize; x++) { 
				HeapStats stat = lastStats[x]; 
				if (printHeapStatsFor(stat)) {
					printHeapRowData(statIndex++, stat.objects, stat.arrays, stat.elements, stat.heapSize, stat.sizeFrequency(totalHeapSize), stat.getDescription());
					// Sub-row prefixes draw a tree: "|--" while another child follows, and "`--"
					// on the last, which works because children fill slots without gaps.
					if (verboseStats && stat.fields != null) {
						for (int z = 0; z < stat.fields.length; z++) {
							HeapStats field = stat.fields[z];
							if (field != null) { 
								String prefix = " `-- ";
								if (z + 1 < stat.fields.length && stat.fields[z + 1] != null) {
									prefix = " |-- ";
								}
								printHeapRowData(-1, field.objects, field.arrays, field.elements, field.heapSize, field.sizeFrequency(totalHeapSize), prefix + field.forField);
							}
						}
					}
				}
			}
			printHeapRowBreak();
			printHeapRowHeader(String.valueOf(totalStats),
					String.format("%.1f%%", totalPrintedObjects / totalObjects * 100.0),
					String.format("%.1f%%", totalPrintedArrays / totalArrays * 100.0),
					String.format("%.1f%%", totalPrintedElements / totalElements * 100.0),
					String.valueOf((int) (totalPrintedHeapSize)), String.format("%.1f%%", totalPrintedHeapSize / totalHeapSize * 100.0), "TOTAL");
			printHeapRowBreak();
		}
		
		/**
		 * Converts the dotted runtime name to slash form to match the normalized lists. Any
		 * exclude match rejects the class; with no include list everything else passes.
		 */
		private static boolean printHeapStatsFor(HeapStats stat) {
			String className = stat.forClass.getName();
			className = className.replace('.', '/');
			if (excludeList != null) for (String exclude : excludeList) if (className.startsWith(exclude)) {
				return false;
			}
			if (includeList == null) return true;
			for (String include : includeList) if (className.startsWith(include)) {
				return true;
			}
			return false;
		}
    }
    
    /**
     * Single-use walker: the first getHeapStats call does the work and later calls return the same
     * sorted array.
     */
    static final class HeapWalker {
    
    	private long scanTime;
    	
    	/**
    	 * Keyed by Class identity, so equal-named classes from different loaders stay separate.
    	 */
    	private IdentityHashMap<Class, HeapStats> heapStats;
    	
   	 /**
   	  * Identity set of objects already counted, which stops cycles and double counting. It is
   	  * released after the walk.
   	  */
   	 private IdentityHashMap addedObjects;

    	private HeapStats[] finalStats;

		public long getScanTime() { return scanTime; }
		
    	public HeapStats[] getHeapStats() throws Exception { 
    		// Later calls skip the walk and reuse the cached sorted result.
    		if (finalStats != null) return finalStats; 
    		
            long before = System.currentTimeMillis();
            
            heapStats = new IdentityHashMap<>();
        	addedObjects = new IdentityHashMap();
        	
        	// Traverse the tracked instances, then the static fields of valvirel classes
        	addLiveRefs();
        	// Runs after the tracked instances, so objects already reached from them are not
        	// counted again under a static field.
        	addRootRefs();
        	
        	addedObjects = null;
        	
        	// Sort the stats of all classes found
        	finalStats = heapStats.values().toArray(new HeapStats[heapStats.size()]);
        	// heapOrdering is non-null here because heap reports run only when +heap set it.
        	Arrays.sort(finalStats, 0, finalStats.length, heapOrdering);
        	
            scanTime = System.currentTimeMillis() - before;
            
            heapStats = null;
            
            return finalStats;
    	}
    	
        private void addLiveRefs() throws Exception {

        	ReferenceWalker liveRefs = new ReferenceWalker();

    		// Requests a collection first, so tracked objects that are no longer reachable are
    		// more likely cleared before the walk.
    		System.gc();
    		
    		Object live;
    		
        	// Draining the walker to null also splices the surviving references back onto the
        	// shared list.
        	while ((live = liveRefs.next()) != null) {
        		HeapStats liveStats = getStatsFor(live.getClass());
        		// Instances of classes outside valvirel and renlera get no stats and are skipped.
        		if (liveStats != null) addStats(live, liveStats, null);
        	}
        	
        }
    	
		private void addRootRefs() throws Exception {
			
			// Every loaded class named under "valvirel." is treated as a root. addValvirelRoot
			// itself skips names starting with this class's name.
			for (Class valvirelClass : instrumentAPI.getAllLoadedClasses()) { 
				if (valvirelClass != null) {
					String valvirelClassName = valvirelClass.getName();
					if (valvirelClassName != null && valvirelClassName.startsWith("valvirel.")) {
						if (!valvirelClassName.startsWith(profilerClassName)) {
							addValvirelRoot(valvirelClass);
						}	
					}
				}
			}
    	}

		/**
		 * Arrays are unwrapped to their innermost element class, e.g. Foo[][] maps to Foo. Stats
		 * are created on first sight.
		 */
		private HeapStats getStatsFor(Class heapClass) { 
			while (heapClass.isArray()) {
				heapClass = heapClass.getComponentType();
			}
			String heapClassName = heapClass.getName();
			// Classes outside these two package prefixes get null, which callers treat as not
			// tracked.
			if (!heapClassName.startsWith("valvirel.") && !heapClassName.startsWith("renlera.")) {
				// Only valvirel and renlera classes get stats
				return null;
			} else {
				HeapStats heapStats = this.heapStats.get(heapClass);
				if (heapStats == null) {
					heapStats = new HeapStats(heapClass);
					this.heapStats.put(heapClass, heapStats);
				}				
				return heapStats;
			}
		}
    	
        /**
         * Any failure, including refused access, returns null, so addStats treats the field as
         * empty.
         */
        private Object getFieldValue(Field field, Object ofObject) throws Exception {
			try {
				// Non-public fields and fields of non-public classes need to be made accessible;
				// one that a module does not open reads as absent
				if (!Modifier.isPublic(field.getModifiers()) || !Modifier.isPublic(field.getDeclaringClass().getModifiers())) {
					field.setAccessible(true);
				}
				return field.get(ofObject);
			} catch (Throwable e) {
				return null;
			}
        }
    	
        private void addValvirelRoot(Class valvirelClass) throws Exception {
			// Keeps the profiler and its nested classes, whose names share this prefix, out of the
			// heap walk.
			if (valvirelClass.getName().startsWith(BuiltInProfiler.class.getName())) {
				return;
			}
			// getDeclaredFields excludes inherited fields
    		HeapStats heapStats = getStatsFor(valvirelClass);
    		// Only static fields the class itself declares are read. Each value is credited to the
    		// class under the field's name, and boxed primitive values add their size but no
    		// object count.
    		if (heapStats != null) for (Field field : valvirelClass.getDeclaredFields()) {
    			if (Modifier.isStatic(field.getModifiers())) {
        			addStats(getFieldValue(field, null), heapStats, field.getName());
        		}
            }
    	}
    	
		/**
		 * Credits an object's shallow size to addObjectTo, recursing depth-first. If the object
		 * belongs to another tracked class, credit moves there and the field name is dropped.
		 * Objects and arrays are only counted when their base class is the credited class. An
		 * untracked HashMap held by a Foo field "cache" adds only bytes to Foo's "cache" entry, as
		 * do the objects it reaches.
		 */
		private void addStats(Object object, HeapStats addObjectTo, String field) throws Exception {
			// Null values and objects already visited add nothing.
			if (object == null || addedObjects.containsKey(object)) {
				// Only scan once
				return;
			}
			Class instanceClass = object.getClass();
            Class baseClass = instanceClass;
			while (baseClass.isArray()) {
				// Arrays are counted under their innermost element class
				baseClass = baseClass.getComponentType();
			}
			// Objects of another tracked class leave the current entry; a field name would be
			// meaningless there, so it is cleared.
			if (addObjectTo.forClass != baseClass) {
				 HeapStats objectStats = getStatsFor(baseClass);
				 // Objects of classes with own stats are counted there
				 if (objectStats != null && objectStats != addObjectTo) {
					 addObjectTo = objectStats;
					 field = null;
				 }
			}
			// Objects of untracked classes fall through this test, adding size below but no object
			// count.
			if (addObjectTo.forClass == baseClass) {
				if (instanceClass == baseClass) {
					addObjectTo.addObject(field);
				}
				else { 
					addObjectTo.addArray(field);
					// An array counts once, plus its length as elements, e.g. a Foo[10] adds 1
					// array and 10 elements.
					addObjectTo.addElements(field, Array.getLength(object));
				}
			}
			// getObjectSize gives the shallow size only; referenced objects add their own sizes as
			// they are reached.
			addObjectTo.addHeapSize(field, instrumentAPI.getObjectSize(object));
			
			// Marked before recursing so that a reference cycle back to this object stops at the
			// visited check.
			addedObjects.put(object, Boolean.TRUE);
			
			// Arrays return after their elements; only plain objects go on to the field walk
			// below.
			if (instanceClass != baseClass) {
				// Primitive arrays hold no references to follow
				Class elementClass = instanceClass.getComponentType();
				// Reference arrays recurse element by element under the same entry and field.
				if (!elementClass.isPrimitive()) {
					int length = Array.getLength(object);
					for (int x = 0; x < length; x++) {
						addStats(Array.get(object, x), addObjectTo, field);
					}
				}
				return;
			}
			else for (;instanceClass != Object.class; instanceClass = instanceClass.getSuperclass()) {
				for (Class instance : HEAP_EXCLUDE_CLASSES) if (instanceClass == instance) {
					// Stop at excluded classes
					return;
				}
				boolean checkClass = false;
				for (String includePackage : HEAP_INCLUDE_PACKAGES) if (instanceClass.getName().startsWith(includePackage)) {
					checkClass = true;
					break;
				}
				if (checkClass) for (Field instanceField : instanceClass.getDeclaredFields()) {
					int modifiers = instanceField.getModifiers();
					// Static fields belong to the class rather than the instance, and primitives
					// hold no references.
					if (!Modifier.isStatic(modifiers) && !instanceField.getType().isPrimitive()) {
						Object fieldValue = getFieldValue(instanceField, object);
						// Referenced objects are recorded under the field they were reached from
						String fromField = field;
						// Fields declared by valvirel classes are recorded under their own name
						String declaringClassName = instanceField.getDeclaringClass().getName();
						// Fields declared by non-valvirel classes keep the incoming field name, so
						// a map's internals stay credited to the field that held the map.
						if (declaringClassName.startsWith("valvirel.")) {
							fromField = instanceField.getName();
						}
						addStats(fieldValue, addObjectTo, fromField);
					}
				}
			}
		}
	}
        
	/**
	 * The static list head keeps each reference object reachable, which WeakReference needs in
	 * order to stay usable. Construction pushes the newest reference onto the head under
	 * STATS_LOCK.
	 */
	static final class ValvirelReference extends WeakReference {
	
    	private ValvirelReference next;
	
    	ValvirelReference(Object referent) { 
			super(referent);
		    synchronized (STATS_LOCK) {
                next = liveValvirelRefs;
                liveValvirelRefs = this;
		    }
    	}
    } 
    
    /**
     * Detaches the whole shared list when built, leaving it empty for new registrations. next then
     * yields live referents, relinking live references past cleared ones. When exhausted, it
     * splices the live chain in front of references added meanwhile. Callers drain it to null;
     * until then its references are off the shared list.
     */
    static final class ReferenceWalker {
    	
    	ValvirelReference current;
    	ValvirelReference firstLiveRef;
    	ValvirelReference lastLiveRef;

    	boolean reinjected;

    	public ReferenceWalker() {
    		synchronized (STATS_LOCK) {
	    		current = liveValvirelRefs;
	        	liveValvirelRefs = null;
	        }
    	}
    	
		/**
		 * Both getters drain the walker first, so the chain ends they return are final.
		 */
		public ValvirelReference getFirstLiveRef() { /* scan if not scanned */ if (current != null) gc(); return firstLiveRef; }

		public ValvirelReference getLastLiveRef() { /* scan if not scanned */ if (current != null) gc(); return lastLiveRef; }
    	
    	/**
    	 * Draining to null also performs the splice back onto the shared list.
    	 */
    	public void gc() { while (next() != null) ; }
    	
    	public Object next() {
    		Object nextNotYetGCd = null;
    		// Cleared references are skipped here and so drop out of the chain.
    		while (current != null && ((nextNotYetGCd = current.get()) == null)) {
    			// Not live: advance reference
    			current = current.next;
    		}
    		if (nextNotYetGCd != null) {
    			if (firstLiveRef == null) firstLiveRef = current;
    			if (lastLiveRef != null) {
    				// Link live references, skipping collected ones
    				lastLiveRef.next = current;
    			}
    			lastLiveRef = current;
    			current = current.next;
    			return nextNotYetGCd;
			}
    		else if (!reinjected && firstLiveRef != null) {
        		// Put the live references back in front of any registered meanwhile
                synchronized (STATS_LOCK) {
                	lastLiveRef.next = liveValvirelRefs;
                	liveValvirelRefs = firstLiveRef;
		    	}
            	// The flag makes the splice happen once, however often next is called after
            	// exhaustion. With no live references nothing is spliced and the detached list is
            	// dropped.
            	reinjected = true;
    		}
			return null;
    	}

	}
    
    /**
     * Names starting with "java$" keep that prefix plus everything from the first '/', dropping
     * what lies between. Then dots become slashes, e.g. "valvirel.net" becomes "valvirel/net".
     */
    private final static String normalizeJavaName(String strangePackaging) {
    	if (strangePackaging.startsWith("java$")) {
    		int tail = strangePackaging.indexOf('/');
    		if (tail > 0) {
    			StringBuilder forwarded = new StringBuilder(strangePackaging.length());
    			forwarded.append("java$");
    			forwarded.append(strangePackaging, tail, strangePackaging.length());
    			strangePackaging = forwarded.toString();
    		}
    	}
    	return strangePackaging.replace('.', '/');
    }

    /**
     * Expects slash-form internal names, as passed to transform.
     */
    private static boolean isAgentClass(String jvmClassName) {
		return jvmClassName.startsWith("valvirel/")
			|| jvmClassName.startsWith("renlera/")
			|| jvmClassName.startsWith("drlvm/");
	}
    
	/*
	 *  CLASS TRANSFORMATIONS
	 */
	
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) {
		// Returning null leaves the class bytes unchanged, so classes loaded before the callback
		// owner is reachable stay uninstrumented.
		if (!isTrampolineReady()) return null;
		// Only first loads are rewritten; redefinitions and retransformations pass through
		// unchanged.
		if (className == null || classBeingRedefined != null  || classfileBuffer == null) return null;
		// Skips the callback owner, and any class whose name extends it, so injected calls never
		// target rewritten profiler code.
		if (className.startsWith(profilerClassName)) return null;
		// When loaded by the bootstrap loader, bootstrap classes are only instrumented if they belong to the agent
		if (getClass().getClassLoader() == null) {
			if (loader == null && !isAgentClass(className)) return null;
			else if (className.startsWith("java$")) className = normalizeJavaName(className);
		}
		else if (!isAgentClass(className)) return null;
		// Excludes win over includes for the same class.
		if (excludeList != null) for (String exclude : excludeList) if (className.startsWith(exclude)) return null;
		if (includeList != null) {
			boolean found = false;
			for (String include : includeList) if (className.startsWith(include)) {
				found = true;
				break;
			}
			if (!found) return null;
		}
		try {
			
			// ClassWriter is built from the reader so unchanged parts can be copied. EXPAND_FRAMES
			// delivers frames in the expanded form that MethodTransformer.visitFrame edits.
			ClassReader cr = new ClassReader(classfileBuffer, 0, classfileBuffer.length);
			ClassWriter cw = new ClassWriter(cr, Opcodes.ASM7);
			// MaxsReader reads each method's max_locals from the raw bytes, because visitCode
			// needs that index for the start-time local before ASM reports visitMaxs.
			ClassTransformer ct = new ClassTransformer(cw, new MaxsReader(classfileBuffer));
			cr.accept(ct, ClassReader.EXPAND_FRAMES);
			synchronized (STATS_LOCK) {
				valvirelClassCount++;
			}
			
			return cw.toByteArray();
		
		} catch (Throwable t) {
			// A failed rewrite loads the class unchanged, but stats entries created for its
			// methods stay registered.
			System.err.println("AAMS Agent error (BuiltInProfiler): transform failed for '" + className + "'");
			t.printStackTrace();
			return null;
		}
	}

	/**
	 * Numbers methods in visit order, which follows the class file, so each index matches
	 * MaxsReader's count for the same method.
	 */
	static final class ClassTransformer extends ClassVisitor {

		private final MaxsReader maxsReader;
		private int nextMethod;
		private int majorVersion;
		private String className;

		ClassTransformer(ClassVisitor cv, MaxsReader maxsReader) {
			super(Opcodes.ASM9, cv);
			this.maxsReader = maxsReader;
		}

		@Override
		public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
			className = name;
			// ASM keeps the minor version in the high 16 bits, so the char cast keeps just the
			// major version, e.g. 52 for a Java 8 class.
			majorVersion = (char) version;
			super.visit(version, access, name, signature, superName, interfaces);
		}

		@Override
		public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
			MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
			// Every method takes an index, so numbering stays aligned with MaxsReader.
			int methodID = nextMethod++;
			if ((access & ACC_NATIVE) == 0 || (access & ACC_ABSTRACT) == 0) {
				mv = new MethodTransformer(mv, className, majorVersion, access, name, desc, maxsReader.getMaxStack(methodID), maxsReader.getMaxLocals(methodID));
			}
			return mv;
		}
	}

	/**
	 * Injects callback calls carrying this method's slot. The start time lives in a new long local
	 * at index maxLocals, past every existing local, and a catch-all handler records failed exits.
	 */
	static final class MethodTransformer extends MethodVisitor {

		private final int majorVersion;
		private final String realClassName;
		private final boolean staticMethod;
		private final int accessFlags;
		private final int maxStack;
		private final int maxLocals;

		private final ExecStats stats;

		private Label startLabel, endLabel, errorLabel;
		private HashSet<Label> catchLabels;
		private Label pendingCatchLabel;

		public MethodTransformer(MethodVisitor mv, String className, int majorVersion, int access, String name, String desc, int maxStack, int maxLocals) {
			super(Opcodes.ASM9, mv);
			this.realClassName = className;
			// Creating the stats here registers the method's slot as soon as its visit begins.
			this.stats = new ExecStats(normalizeJavaName(className), name, desc);
			this.majorVersion = majorVersion;
			this.accessFlags = access;
			this.maxStack = maxStack;
			this.maxLocals = maxLocals;
			this.staticMethod = (ACC_STATIC & access) != 0;
		}

		@Override
		public void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
			// Local variable debug info is dropped
		}

		@Override
		public void visitTypeInsn(int opcode, String type) {
			super.visitTypeInsn(opcode, type);
			// The count call follows the allocation and consumes only the slot it pushes, leaving
			// the new reference on the stack. Primitive NEWARRAY is not counted.
			if (opcode == NEW || opcode == ANEWARRAY) {
				super.visitLdcInsn(new Integer(stats.slot));
				super.visitMethodInsn(INVOKESTATIC, profilerClassName, "newed", "(I)V", false);
			}
		}

		@Override
		public void visitMultiANewArrayInsn(String desc, int dims) {
			// A multi-dimensional allocation counts once, however many dimensions it builds.
			super.visitMultiANewArrayInsn(desc, dims);
			super.visitLdcInsn(new Integer(stats.slot));
			super.visitMethodInsn(INVOKESTATIC, profilerClassName, "newed", "(I)V", false);
		}

		@Override
		public void visitCode() {
			super.visitCode();
			// Start profiling; the start time is kept in a new long local at maxLocals
			super.visitLdcInsn(new Integer(stats.slot));
			// The long result of time occupies slots maxLocals and maxLocals+1, which is why
			// visitMaxs adds 2 locals.
			super.visitMethodInsn(INVOKESTATIC, profilerClassName, "time", "(I)J", false);
			super.visitVarInsn(LSTORE, maxLocals);
			// For synchronized methods the implicit monitor entry is counted here, since no
			// MONITORENTER instruction appears.
			if ((accessFlags & ACC_SYNCHRONIZED) != 0) {
				// Synchronized methods count as a monitor entry
				super.visitLdcInsn(new Integer(stats.slot));
				super.visitMethodInsn(INVOKESTATIC, profilerClassName, "sync", "(I)V", false);
			}
			// Labels for the error handler covering the method body
			startLabel = new Label();
			endLabel = new Label();
			errorLabel = new Label();
			// Placed after the prologue so the catch-all range does not cover the start-time call.
			super.visitLabel(startLabel);
		}

		@Override
		public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
			super.visitTryCatchBlock(start, end, handler, type);
			if (catchLabels == null) catchLabels = new HashSet<Label>();
			// Handler labels are remembered so the catch count is injected when code reaches the
			// handler.
			catchLabels.add(handler);
		}

		@Override
		public void visitLabel(Label label) {
			super.visitLabel(label);
			// Removing the label makes each handler count once.
			if (catchLabels != null && catchLabels.remove(label)) {
				if (majorVersion >= 51) {
					// Java 7+: the handler's stack map frame follows its label, so inject after the frame
					pendingCatchLabel = label;
				} else {
					// Class files below version 51 carry no frames here, so the call goes right
					// after the label.
					injectCatchProfile();
				}
			}
		}

		private void injectCatchProfile() {
			super.visitLdcInsn(new Integer(stats.slot));
			super.visitMethodInsn(INVOKESTATIC, profilerClassName, "caught", "(I)V", false);
		}

		@Override
		public void visitInsn(int opcode) {
			// IRETURN through RETURN are the six consecutive return opcodes. The exit call goes
			// before the return and leaves the return value beneath its own arguments.
			if (opcode >= IRETURN && opcode <= RETURN) {
				super.visitLdcInsn(new Integer(stats.slot));
				super.visitVarInsn(LLOAD, maxLocals);
				super.visitMethodInsn(INVOKESTATIC, profilerClassName, "exit", "(IJ)V", false);
				// Constructors pass the now fully built this object to newRef just before
				// returning.
				if (heapProfilingEnabled && stats.methodName.equals("<init>")) { 
					// Track constructed instances for heap profiling
					super.visitVarInsn(ALOAD, 0);
					super.visitMethodInsn(INVOKESTATIC, profilerClassName, "newRef", "(Ljava/lang/Object;)V", false);
				}
			}
			else if (opcode == ATHROW) {
				// The throw still reaches the catch-all handler afterwards in non-constructors,
				// where error also records it.
				super.visitLdcInsn(new Integer(stats.slot));
				super.visitMethodInsn(INVOKESTATIC, profilerClassName, "athrow", "(I)V", false);
			}
			else if (opcode == MONITORENTER) {
				// Counted before the monitor is acquired, so waiting time is not involved.
				super.visitLdcInsn(new Integer(stats.slot));
				super.visitMethodInsn(INVOKESTATIC, profilerClassName, "sync", "(I)V", false);
			}
			super.visitInsn(opcode);
		}

		@Override
		public void visitFrame(int type, int frameLocals, Object[] locals, int frameStack, Object[] stack) {
			// Frames from class files below version 51 are not passed on, so the output carries
			// none for them.
			if (majorVersion >= 51) {
				// Java 7+ stack map frames must declare the long local inserted at maxLocals (JVMS 4.7.4)
				locals = decompressLocals(locals, frameLocals);
				// For locals [this, long, int] and maxLocals 4, the expanded slots are this, long,
				// empty, int, then the LONG set at 4. Compressed, they become [this, long, int,
				// LONG] with length 4.
				locals[maxLocals] = Opcodes.LONG;
				frameLocals = compressLocals(locals);
				super.visitFrame(type, frameLocals, locals, frameStack, stack);
				// A pending catch handler starts right after its frame
				if (pendingCatchLabel != null) {
					// The catch count runs first in the handler, once its frame is declared.
					injectCatchProfile();
					pendingCatchLabel = null;
				}
			}
		}

		/**
		 Packs slot-indexed locals back into frame format, Long/Double taking one entry and empty slots becoming TOP.
		 Returns the new length.
		 */
		private int compressLocals(Object[] frameLocals) {
			// Compresses in place, which works because the write position never passes the read
			// position.
			int length = 0;
			for (int x = 0; x < frameLocals.length; x++) {
				Object type = frameLocals[x];
				if (type == Opcodes.LONG || type == Opcodes.DOUBLE) {
					// Skip the second slot of a long or double
					x++;
				}
				// Gaps between used slots become TOP, e.g. [this] with maxLocals 3 compresses to
				// this, TOP, TOP, LONG.
				frameLocals[length++] = type != null ? type : Opcodes.TOP;
			}
			return length;
		}

		/**
		 Expands frame locals to slot indexes, leaving a null after each Long or Double.
		 The array has room for the long local at maxLocals.
		 */
		private Object[] decompressLocals(Object[] frameLocals, int frameLocalsLength) {
			int heading = 0;
			// Two extra slots leave room for the start-time long at maxLocals and its second half.
			Object[] decompressedLocals = new Object[maxLocals + 2];
			for (int x = 0; x < frameLocalsLength; x++) {
				Object type = frameLocals[x];
				decompressedLocals[heading++] = type;
				if (type == Opcodes.LONG || type == Opcodes.DOUBLE) {
					heading++;
				}
			}
			// Return sparse array
			return decompressedLocals;
		}

		@Override
		public void visitEnd() {
			// Abstract and native methods have no code
			if ((accessFlags & ACC_ABSTRACT) != 0 || (accessFlags & ACC_NATIVE) != 0) {
				// No handler is added to methods without code.
				super.visitEnd();
				return;
			}

			// Constructors get no error handler
			if (stats.methodName.equals("<init>")) { 
				super.visitEnd();
				return;
			}

			// A null type catches every Throwable. Listed after the method's own handlers, which
			// the JVM searches first, so existing catches still take precedence.
			super.visitTryCatchBlock(startLabel, endLabel, errorLabel, null);
			// Ending here covers the whole body, including injected calls, with the catch-all
			// range.
			super.visitLabel(endLabel);
			// Catch handler owns the same frame values, except for thrown Exception on JVM stack
			super.visitLabel(errorLabel);
			// The handler frame holds this, the parameters, TOP for every other existing local and
			// the start time, with one Throwable on the stack. A static (J)V method with maxLocals
			// 3 gives LONG, TOP, LONG.
			if (majorVersion >= 51) {
				ArrayList locals = new ArrayList<Object>();
				if (!staticMethod) {
					locals.add(stats.methodName.equals("<init>") ? Opcodes.UNINITIALIZED_THIS : realClassName);
				}
				int argumentSlots = storeDescriptor(locals, stats.methodDesc);
				// Locals after the parameters may hold anything at the throw point, so TOP claims
				// nothing about them.
				for (int x = argumentSlots; x < maxLocals; x++) {
					locals.add(Opcodes.TOP);
				}
				locals.add(Opcodes.LONG);
				super.visitFrame(F_NEW, locals.size(), locals.toArray(), 1, new Object[] { "java/lang/Throwable" });
			}
			// Records the failed call with its start time while the Throwable stays on the stack
			// for the rethrow below.
			super.visitLdcInsn(new Integer(stats.slot));
			super.visitVarInsn(LLOAD, maxLocals);
			super.visitMethodInsn(INVOKESTATIC, profilerClassName, "error", "(IJ)V", false);
			// Rethrow the error
			super.visitInsn(ATHROW);
			super.visitEnd();
		}

		@Override
		public void visitMaxs(int maxStack, int maxLocals) {
			// Six extra stack entries cover the pushes injected before any instruction, and two
			// extra locals hold the start-time long.
			super.visitMaxs(maxStack + 6, maxLocals + 2);
		}

		/**
		 * Adds method descriptor arguments to frameLocals and returns the number
		 * of local slots occupied, including this.
		 */
		private int storeDescriptor(ArrayList frameLocals, String methodDesc) {
			int opcode;
			int index = 1;
			int locals = staticMethod ? 0 : 1;
			// Example: "(I[JLjava/lang/String;)V" in a static method adds INTEGER, "[J" and
			// "java/lang/String" and returns 3 slots.
			while ((opcode = methodDesc.charAt(index)) != ')') {
				Object arg;
				switch (opcode) {
					case 'B':
					case 'C':
					case 'I':
					case 'S':
					case 'Z':
						arg = Opcodes.INTEGER;
						break;
					case 'F':
						arg = Opcodes.FLOAT;
						break;
					case 'D':
						arg = Opcodes.DOUBLE;
						// Long and double take two local slots but only one frame entry.
						locals++;
						break;
					case 'J':
						arg = Opcodes.LONG;
						locals++;
						break;
					case 'L':
						int start = index + 1;
						index = methodDesc.indexOf(';', start);
						arg = methodDesc.substring(start, index);
						break;
					case '[':
						// Store array type everything up to next non-array character
						int arrayStart = index;
						// Skips every '[' to find the element type; reference elements end at the
						// next ';', others are one character.
						int size = index;
						while ((opcode = methodDesc.charAt(++size)) == '[') {
							;
						}
						if (opcode == 'L') {
							index = methodDesc.indexOf(';', size);
						} else {
							index = size;
						}
						// Array types keep their full descriptor and take one slot even for long
						// or double elements.
						arg = methodDesc.substring(arrayStart, index + 1);
						break;
					default:
						throw new ClassFormatError();
				}
				frameLocals.add(arg);
				index++;
				locals++;
			}
			return locals;
		}
	}

	/**
	 * Reads raw class bytes lazily to find each method's max_stack and max_locals in file order.
	 * It walks the constant pool, skips interfaces and fields, then scans each method's attributes
	 * for Code.
	 */
	static final class MaxsReader {

		/**
		 * Tag values from the JVM constant pool specification; tags not listed here fall to the
		 * default size of 3 bytes.
		 */
		private static final int CONSTANT_Class = 7;
		private static final int CONSTANT_Fieldref = 9;
		private static final int CONSTANT_Methodref = 10;
		private static final int CONSTANT_InterfaceMethodref = 11;
		private static final int CONSTANT_String = 8;
		private static final int CONSTANT_Integer = 3;
		private static final int CONSTANT_Float = 4;
		private static final int CONSTANT_Long = 5;
		private static final int CONSTANT_Double = 6;
		private static final int CONSTANT_NameAndType = 12;
		private static final int CONSTANT_Utf8 = 1;
		private static final int CONSTANT_MethodHandle = 15;
		private static final int CONSTANT_MethodType = 16;
		private static final int CONSTANT_InvokeDynamic = 18;

		private byte[] classFile;
		private int constantPoolCount;
		private int[] items;
		private int accessFlagsIndex;
		private int[] maxs;

		MaxsReader(byte[] classFile) {
			this.classFile = classFile;
		}

		int getMaxStack(int methodID) {
			readMaxs();
			// Each entry packs max_stack into the high 16 bits and max_locals into the low, e.g.
			// 0x00040003 gives stack 4 and locals 3.
			return maxs[methodID] >> 16;
		}
		int getMaxLocals(int methodID) {
			readMaxs();
			return maxs[methodID] & 0xffff;
		}
		
		private void readMaxs() { if (maxs == null) {
			// The constant pool count follows the 4-byte magic and two 2-byte version fields.
			int sectionOffset = 0 /* CAFEBABE VERSION */ + 8 /* 4 + 2 + 2 */;
			constantPoolCount = readShort(sectionOffset);
			items = new int[constantPoolCount];
			sectionOffset += 2;
			for (int itemIndex = 1; itemIndex < constantPoolCount; itemIndex++) {
				// Each entry records the offset just past its tag byte, which getUTF8Constant uses
				// to find the length.
				items[itemIndex] = sectionOffset + 1;
				int size;
				switch (classFile[sectionOffset]) {
					case CONSTANT_Fieldref:
					case CONSTANT_Methodref:
					case CONSTANT_InterfaceMethodref:
					case CONSTANT_Integer:
					case CONSTANT_Float:
					case CONSTANT_NameAndType:
					case CONSTANT_InvokeDynamic:
						size = 5;
						break;
					case CONSTANT_Long:
					case CONSTANT_Double:
						size = 9;
						// Long and double constants use two pool indexes, so the next index is
						// skipped.
						itemIndex++;
						break;
					case CONSTANT_Utf8:
						// Utf8 entries are a tag, a 2-byte length and that many bytes.
						size = 3 + readShort(sectionOffset + 1);
						break;
					case CONSTANT_MethodHandle:
						size = 4;
						break;
					default:
						size = 3;
						break;
				}
				sectionOffset += size;
			}
			// Parsing of the constant pool leaves the offset at the class's access_flags.
			accessFlagsIndex = sectionOffset;
			// Read methods_count
			sectionOffset = skipInterfacesAndFields();
			int methodCount = readShort(sectionOffset);
			maxs = new int[methodCount];
			// Each method: access_flags, name_index, descriptor_index, attributes_count, attributes (name_index, length, info[])
			sectionOffset += 2;
			for (int methodID = 0; methodID < methodCount; methodID++) {
				// attributes_count sits after access_flags, name_index and descriptor_index;
				// attributes begin 8 bytes into method_info.
				int attributeCount = readShort(sectionOffset + 6);
				sectionOffset += 8;
				for (int y = 0; y < attributeCount; y++) {
					String attributeName = getUTF8Constant(readShort(sectionOffset));
					if (attributeName.equals("Code")) {
						// Inside Code, max_stack and max_locals follow the 2-byte name index and
						// 4-byte length. Methods without Code keep 0.
						maxs[methodID] = readShort(sectionOffset + 6) << 16 | readShort(sectionOffset + 8);
					}
					// Each attribute is 6 header bytes plus its declared length.
					sectionOffset += 6 + readInt(sectionOffset + 2);
				}
			}
		} }

		private String getUTF8Constant(int index) {
			int offset = items[index];
			// Utf8 bytes start two bytes past the recorded offset, after the length field.
			return new String(classFile, offset + 2, readShort(offset + 0));
		}

		private int skipInterfacesAndFields() {
			// Skip access_flags, this_class name_index, super_class name_index
			int sectionOffset = accessFlagsIndex + 6;
			// Skip interface[interfaces_count]
			sectionOffset += 2 + readShort(sectionOffset) * 2;
			// Skip fields (access_flags, name_index, descriptor_index, attributes)
			int fieldCount = readShort(sectionOffset);
			sectionOffset += 2;
			for (int fieldIdx = 0; fieldIdx < fieldCount; fieldIdx++) {
				// Each field_info has 6 fixed bytes before its attributes.
				sectionOffset = skipAttributes(sectionOffset + 6);
			}
			return sectionOffset;
		}

		private int skipAttributes(int offset) {
			int sectionOffset = offset;
			int attributeCount = readShort(offset);
			sectionOffset += 2;
			for (int attributeIdx = 0; attributeIdx < attributeCount; attributeIdx++) {
				sectionOffset += 6 + readInt(sectionOffset + 2);
			}
			return sectionOffset;
		}
		
		private int readShort(int offset) {
			// Reads an unsigned big-endian 16-bit value, as class files store them.
			return (classFile[offset] & 0xFF) << 8 | classFile[offset + 1] & 0xFF;
		}

		private int readInt(int offset) {
			// Reads a big-endian 32-bit value, used for attribute lengths.
			return (classFile[offset] & 0xFF) << 24 | (classFile[offset + 1] & 0xFF) << 16 | (classFile[offset + 2] & 0xFF) << 8 | classFile[offset + 3] & 0xFF;
		}
	}
}
