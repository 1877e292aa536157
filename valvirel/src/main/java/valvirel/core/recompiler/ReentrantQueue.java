/*
 * Keeps one preprocessing queue per thread for class definition that can nest. enqueueClass pushes
 * a new ReentrantClass onto the thread's define stack, records it in the thread's lookup cache and
 * prepends it to a doubly linked work queue. It then runs queue heads until the requested class is
 * defined. A RecompilerInterrupt from run either starts a load of the class the entry waits for or
 * rotates the entry to the queue end, so other entries can proceed first. The finally block pops
 * the stack and clears the cache once the outermost call has finished.
 */
package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.WeakHashMap;

import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.ClassLoaderReference;
import valvirel.core.env.ClassLoaderSupport;
import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.CollectionsUtils;
import valvirel.core.utils.ThrowableUtils;

@Inaccessible
public class ReentrantQueue {
    private static final LogCategory LOG_CATEGORY = LogCategory.PRE_PROC_QUEUE;

    /**
     * 5 * 60 * 1000 = 300000 ms, so a purge that is not forced runs at most once every five
     * minutes.
     */
    final static long PURGE_INTERVAL = 5 * 60 * 1000;

    /**
     * Weak keys, guarded by synchronizing on the map itself, because WeakHashMap is not
     * thread-safe; purgeStaleThreads also drops the entries of threads that have ended.
     */
    private static final WeakHashMap<Thread, ReentrantQueue> PER_THREAD_QUEUE = new WeakHashMap<Thread, ReentrantQueue>();
    /**
     * Read without the lock in the fast path of purgeStaleThreads and checked again under it.
     */
    static long nextPurge = 0;

    static boolean isDebugBuild = false;
    static boolean enableInterruptLogging = false;

    @KeepClassMember
    private static void __init_class() {
        if (VMLog.isDebugBuild("valvirel.host.preprocessors.debug")) {
            isDebugBuild = true;
            enableInterruptLogging = Boolean.getBoolean("valvirel.host.preprocessors.enable_interrupt_logging");
        }
    }

    public static void purgeStaleThreads(boolean force) {
        long now = System.currentTimeMillis();
        // Unlocked fast path. Threads that race past it are sorted out by the check under the
        // lock.
        if (!force && now < nextPurge) {
            return;
        }

        synchronized (PER_THREAD_QUEUE) {
            // Checked again because another thread may have purged while this one waited. That
            // thread's new nextPurge lies after now, so this thread skips the purge.
            if (force || now >= nextPurge) {
                for (Iterator<Thread> it = PER_THREAD_QUEUE.keySet().iterator(); it.hasNext(); ) {
                    Thread t = it.next();
                    if (!t.isAlive()) {
                        it.remove();
                    }
                }
                nextPurge = System.currentTimeMillis() + PURGE_INTERVAL;
            }
        }
    }

    /**
     * Fast check if the current thread is defining the given class.
     *
     * @param cls the class being checked
     * @return true, if it is currently being defined
     */
    public static boolean isCurrentThreadDefiningThisClass(Class cls) {
        ReentrantQueue reentrantQueue = currentQueue();
        if (reentrantQueue == null) {
            return false;
        }

        if (reentrantQueue.DEFINE_CLASS_STACK.size() > 0) {
            ClassLoader classLoader = cls.getClassLoader();
            String className = cls.getName();

            // Walk the define stack from the oldest entry to the newest.
            for (Iterator<ReentrantClass> itr = reentrantQueue.DEFINE_CLASS_STACK.descendingIterator(); itr.hasNext(); ) {
                ReentrantClass rdc = itr.next();
                // An entry counts only if its loader is the same instance, its name matches and it
                // is still in DEFINE_CLASS_STATE; entries for the same class in other states are
                // ignored.
                if (ClassLoaderSupport.asClassLoader(rdc.getClassLoaderReference()) == classLoader &&
                        className.equals(rdc.getClassName()) &&
                        rdc.getState() == ReentrantClass.ProcessState.DEFINE_CLASS_STATE) {
                    return true;
                }
            }
        }

        return false;
    }

    private static ReentrantQueue currentQueue() {
        Thread currentThread = Thread.currentThread();
        synchronized (PER_THREAD_QUEUE) {
            return PER_THREAD_QUEUE.get(currentThread);
        }
    }

    /**
     * Iterates the live stack, newest entry first, and yields an empty iterator when the thread
     * has never enqueued a class.
     */
    public static Iterator<ReentrantClass> definingClasses() {
        ReentrantQueue reentrantQueue = currentQueue();
        return reentrantQueue != null ?
                reentrantQueue.DEFINE_CLASS_STACK.iterator() :
                CollectionsUtils.<ReentrantClass>emptyIterator();
    }

    /**
     * Maps lookup keys to a ReentrantClass, a Class, a Throwable or CacheState.LOADING; addToCache
     * governs which replacements are expected.
     */
    private final HashMap<ReentrantClass.LookupKey, Object> THREAD_LOOKUP_CACHE = new HashMap<ReentrantClass.LookupKey, Object>();
    /**
     * Newest entry at the head (addFirst); the finally block in enqueueClass requires strict LIFO
     * order.
     */
    final LinkedList<ReentrantClass> DEFINE_CLASS_STACK = new LinkedList<ReentrantClass>();

    /**
     * Head of the work queue; endClass is its tail and queueLength its size. Entries are linked
     * through nextClass and prevClass.
     */
    ReentrantClass currentClass;
    ReentrantClass endClass;
    int queueLength;

    static {
        __init_class();
    }

    ReentrantQueue() {
    }

    /**
     * Never returns null: an absent key yields CacheState.MISSING, so callers compare against the
     * enum constants by identity.
     */
    final Object lookupCaches(ReentrantClass.LookupKey key) {
        Object result = THREAD_LOOKUP_CACHE.get(key);
        if (result == null) {
            result = CacheState.MISSING;
        }
        return result;
    }

    /**
     * Example output with queue A,B and stack A: " (queue=2:A,B,) (stack=1:A,) (cache=1)". The
     * stack part is printed oldest first because the array is walked backwards.
     */
    static String logQueue(final ReentrantQueue reentrantQueue) {
        StringBuilder sb = new StringBuilder();
        sb.append(" (queue=");
        sb.append(reentrantQueue.queueLength).append(":");
        ReentrantClass rdc = reentrantQueue.currentClass;
        while (rdc != null) {
            sb.append(rdc).append(",");
            rdc = rdc.nextClass;
        }
        sb.append(") (stack=");
        sb.append(reentrantQueue.DEFINE_CLASS_STACK.size()).append(":");
        Object[] defs = reentrantQueue.DEFINE_CLASS_STACK.toArray();
        for (int i = defs.length - 1; i >= 0; --i) {
            sb.append(defs[i]).append(",");
        }
        sb.append(") (cache=");
        sb.append(reentrantQueue.THREAD_LOOKUP_CACHE.size()).append(")");
        return sb.toString();
    }

    public static ReentrantClass enqueueClass(final ClassLoaderReference classLoaderReference,
                                              final Class referenceClass,
                                              final String className,
                                              final ClassFileInfo classFileInfo,
                                              final boolean isGuest,
                                              final boolean postpone) {
        // Rate-limited purge on every enqueue, so thread entries do not pile up.
        purgeStaleThreads(false);
        Thread currentThread = Thread.currentThread();

        ReentrantQueue reentrantQueue;
        synchronized (PER_THREAD_QUEUE) {
            reentrantQueue = PER_THREAD_QUEUE.get(currentThread);
            if (reentrantQueue == null) {
                reentrantQueue = new ReentrantQueue();
                PER_THREAD_QUEUE.put(currentThread, reentrantQueue);
            }
        }

        final ReentrantClass rdcResult = new ReentrantClass(reentrantQueue, classLoaderReference,
                referenceClass, className, classFileInfo, isGuest, postpone);

        final ReentrantClass.LookupKey resultLookupKey = rdcResult.getClassKey();

        try {
            // Add it to the list of classes being defined.
            reentrantQueue.DEFINE_CLASS_STACK.addFirst(rdcResult);
            // Registers the new class under its key, so lookups made while the queue runs can find
            // it.
            reentrantQueue.addToCache(resultLookupKey, rdcResult);

            // Prepend to the queue of classes.
            rdcResult.nextClass = reentrantQueue.currentClass;
            if (reentrantQueue.currentClass == null) {
                // Queue is empty.
                reentrantQueue.endClass = rdcResult;
            } else {
                // Queue is non-empty.
                reentrantQueue.currentClass.prevClass = rdcResult;
            }
            reentrantQueue.currentClass = rdcResult;
            reentrantQueue.queueLength++;

            // Debug.
            if (isDebugBuild) {
                VMLog.debug(LOG_CATEGORY, "Start preprocessing class=" + rdcResult + logQueue(reentrantQueue));
            }

            // The queue is per thread, so this loop may run and define any entry queued earlier on
            // this thread, not only rdcResult.
            while (true) {
                ReentrantClass rdcTemp = reentrantQueue.currentClass;
                if (rdcTemp == null) {
                    // Nothing more to process.
                    return rdcResult;
                }
                // The inner try separates interrupts, which leave the entry queued for the outer
                // catch, from other failures, which remove the entry before the exception leaves
                // this method.
                try {
                    try {
                        rdcTemp.run();
                    } catch (RecompilerInterrupt interrupt) {
                        // pass it along
                        throw interrupt;
                    } catch (Throwable t) {
                        // Pop current class right now.
                        reentrantQueue.popCurrent(rdcTemp);

                        // Pass it on.
                        ThrowableUtils.rethrowAsUncheckedException(t);
                    }
                    // A successful run removes the entry from the queue before it is defined.
                    reentrantQueue.popCurrent(rdcTemp);
                    rdcTemp.defineClass();
                    // Returns only when the class just defined is the one this call was made for
                    // and it is still on top of the stack; otherwise the loop keeps draining the
                    // queue.
                    if (rdcTemp == rdcResult && reentrantQueue.DEFINE_CLASS_STACK.peek() == rdcResult) {
                        return rdcResult;
                    }
                } catch (RecompilerInterrupt interrupt) {
                    if (ReentrantQueue.enableInterruptLogging) {
                        VMLog.debug(LOG_CATEGORY, interrupt);
                    }

                    // An entry waiting for a class goes through loadClass, which may itself rotate
                    // it; any other interrupted entry is rotated to the end.
                    if (rdcTemp.isWaitingForLoading()) {
                        reentrantQueue.loadClass(rdcTemp);
                    } else {
                        // Push this class to end of queue.
                        reentrantQueue.moveToEnd(rdcTemp);
                    }
                }
            }
        } finally {
            // Runs on both return and exception. The top of the stack must be this call's entry,
            // and a mismatch is reported as an InternalError.
            Object removed = reentrantQueue.DEFINE_CLASS_STACK.removeFirst();
            if (removed != rdcResult) {
                VMLog.__assert(false, "ReentrantQueue state error, popped " + removed + " which is not equal to " + rdcResult);
                throw new InternalError("Define class error");
            }
            // Clears the cache only once the stack is empty, that is, when the outermost
            // enqueueClass on this thread ends.
            reentrantQueue.removeFromCache(resultLookupKey);
            if (ReentrantQueue.isDebugBuild) {
                VMLog.debug(LOG_CATEGORY, "End preprocessing class=" + rdcResult + logQueue(reentrantQueue));
            }
        }
    }

    /**
     * Unlinks curr from any position and fixes head and tail. Example: A<->B<->C, pop B gives
     * A.next=C, C.prev=A and length 2. With length 1, curr is assumed to be the only entry.
     */
    void popCurrent(ReentrantClass curr) {
        if (queueLength == 1) {
            // Mark empty queue.
            currentClass = null;
            endClass = null;
        } else {
            // With more than one entry, the head always has a successor, so curr.nextClass is
            // non-null here.
            if (currentClass == curr) {
                // Deleting current class processing.
                currentClass = curr.nextClass;

                // Update next.
                curr.nextClass.prevClass = null;
            } else {
                if (endClass == curr) {
                    // Deleted the last class.
                    endClass = curr.prevClass;
                }

                // Update previous.
                curr.prevClass.nextClass = curr.nextClass;

                // Update next.
                if (curr.nextClass != null) {
                    curr.nextClass.prevClass = curr.prevClass;
                }
            }
        }
        queueLength--;
    }

    /**
     * Rotates the head to the tail and is valid only for the head of a queue with at least two
     * entries. Example: A,B,C becomes B,C,A.
     */
    private void moveToEnd(ReentrantClass curr) {
        if (queueLength > 1) {
            if (curr != currentClass) {
                VMLog.__assert(false, "shouldn't happen");
                throw new AssertionError("shouldn't happen");
            }
            currentClass = curr.nextClass;
            curr.nextClass = null;
            curr.prevClass = endClass;
            endClass.nextClass = curr;
            endClass = curr;
        } else {
            VMLog.__assert(false, "not meant to happen");
            throw new AssertionError("not meant to happen");
        }
    }

    /**
     * Resolves the class curr waits for. "a.b.C" becomes key "a/b/C". LOADING rotates curr;
     * MISSING starts a load; a cached class or failure leaves curr at the head, to run again.
     */
    private void loadClass(ReentrantClass curr) {
        String loadingClass = curr.getLoadingClass();
        if (loadingClass == null) {
            VMLog.__assert(false, "loading class name is null");
        }

        ReentrantClass.LookupKey loadingClassKey = new ReentrantClass.LookupKey(loadingClass.replace('.', '/'));

        Object lookupResponse = lookupCaches(loadingClassKey);
        if (lookupResponse == CacheState.LOADING) {
            if (ReentrantQueue.isDebugBuild) {
                VMLog.debug(LOG_CATEGORY, "Plural loadClass() call for=" + loadingClass +
                        " while preprocessing class=" + curr);
            }

            // Put loading class on hold, until it is resolved.
            moveToEnd(curr);
            return;
        }

        if (lookupResponse == CacheState.MISSING) {
            try {
                // Mark as loading for multiple requests.
                addToCache(loadingClassKey, CacheState.LOADING);

                ClassLoaderReference parentClassLoaderReference = curr.getClassLoaderReference();
                // Only the application loader is accepted. The error thrown otherwise is caught
                // below and cached like any load failure.
                if (!ClassLoaderSupport.isApplicationLoader(parentClassLoaderReference)) {
                    throw RecompilerError.invalidState();
                }

                lookupResponse = parentClassLoaderReference.loadGuestClass(loadingClass, true);
                addToCache(loadingClassKey, lookupResponse);
            } catch (Throwable t) {
                if (ReentrantQueue.isDebugBuild) {
                    VMLog.error(LOG_CATEGORY, "While preprocessing class=" + curr.getClassName() +
                            ", could not load class " + loadingClass + " with " + t.toString());
                    VMLog.error(LOG_CATEGORY, t);
                }
                // A failure is cached as its Throwable, so later lookups find the failure instead
                // of retrying.
                addToCache(loadingClassKey, t);
            }
        }
    }

    private void removeFromCache(ReentrantClass.LookupKey lookupKey) {
        if (DEFINE_CLASS_STACK.size() == 0) {
            // Cleanup cache.
            THREAD_LOOKUP_CACHE.clear();
        }
    }

    /**
     * put stores the new value before any check. Allowed: a new key, a MISSING or identical
     * previous value, LOADING to Throwable/ReentrantClass/Class, Throwable to
     * ReentrantClass/Class, ReentrantClass to Class. Example: LOADING then a Class passes; a Class
     * followed by a Throwable asserts.
     */
    void addToCache(ReentrantClass.LookupKey lookupKey, Object resolution) {
        Object previousValue;
        if ((previousValue = THREAD_LOOKUP_CACHE.put(lookupKey, resolution)) == null ||
                previousValue == CacheState.MISSING ||
                previousValue == resolution) {
            // All good.
            return;
        }

        if (previousValue == CacheState.LOADING) {
            // Loading states can be replaced with a resolution.
            if (resolution instanceof Throwable || resolution instanceof ReentrantClass ||
                    resolution instanceof Class) {
                return;
            }
        } else if (previousValue instanceof Throwable) {
            if (resolution instanceof ReentrantClass || resolution instanceof Class) {
                // A failed load may be superseded by a resolved class.
                return;
            }
        } else if (previousValue instanceof ReentrantClass) {
            if (resolution instanceof Class) {
                // A ReentrantClass entry is replaced by the class once it is defined.
                return;
            }
        }

        VMLog.__assert(false, "Cache state error for key=" + lookupKey +
                " while preprocessing class=" + currentClass +
                ", previous state=" + previousValue + ", new state=" + resolution);
    }

    /**
     * MISSING is the lookup sentinel for an absent key; LOADING marks a load in progress.
     */
    enum CacheState {MISSING, LOADING}
}
