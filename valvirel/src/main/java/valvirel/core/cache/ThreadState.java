/*
 * Keeps the head of a chain of ThreadEvent2 nodes for each thread: startEvent pushes a node and
 * endEvent pops it. Where a thread's state is stored depends on the thread. Threads the
 * Environment recognises store it through the Environment. Other threads use a shared concurrent
 * map once booted is set. Before that, a write gets a new state that is not stored anywhere. An
 * end must remove the head of the owning thread's chain, or invalidEndState reports a self-test
 * failure, though only once booted.
 */
package valvirel.core.cache;

import java.util.concurrent.ConcurrentHashMap;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.env.Environment;

public final class ThreadState
{
	private static final boolean
	IS_JNI_MODE = Flag.getBoolean("oceanic.jnimode");
	private static final int
	HOST_THREAD_TYPE = 1;
	private static final int 
	UNKNOWN_THREAD_TYPE = 2;
	private static final int 
	BOOTING_THREAD_TYPE = 3;
	private static final Environment
	ENV_IMPL = Environment.getEnvironment();
	private static boolean 
	booted = false;
	private static ConcurrentHashMap<Thread, ThreadState>
	unknownThreads;
	private final int
	type;
	ThreadEvent2
	head;
	
	
	
	private ThreadState(int type)
	{
		this.type = type;
	}
	
	
	
	static ThreadEvent2 startEvent(ThreadEventStack stack)
	{
		Thread thread = Thread.currentThread();
		ThreadState state = currentState(true, thread);
		// The new event links to the previous head, so the chain holds events from every stack,
		// newest first.
		state.head = new ThreadEvent2(state.head, stack, thread);
		return state.head;
	}
	
	
	
	static ThreadEvent2 currentEvent(ThreadEventStack stack) 
	{
		ThreadState state = currentState(false, Thread.currentThread());
		ThreadEvent2 result = null;
		if (state != null) {
			ThreadEvent2 event = state.head;
			while (event != null) {
				if (event.stack == stack) {
					result = event;
					break;
				}
				event = event.next;
			}
		}
		return result;
	}
	
	
	
	static void endEvent(ThreadEvent2 event)
	{
		// Looks up the state of the event's own thread, not the caller's. Before boot, a non-host
		// thread has no stored state, so its ends go to invalidEndState, which does nothing while
		// booted is false.
		ThreadState state = currentState(false, event.thread);
		if (state == null || state.head != event) {
			invalidEndState(state, event);
		}
		else {
			state.head = event.next;
			// An unknown thread's entry is dropped once its chain is empty, so the shared map only
			// holds unknown threads that have live events.
			if (state.head == null && state.type == UNKNOWN_THREAD_TYPE) {
				clearStateForUnknownThread(event.thread);
			}
			event.clear();
		}
	}
	
	
	
	private static void invalidEndState(ThreadState state, ThreadEvent2 event)
	{
		if (booted) {
			String message = "Invalid thread event end, event '" + event + "' is not current event '" +
					(state != null ? state.head : null) + "'";
			if (IS_JNI_MODE) {
				BuiltInSelfTest.THREAD_STATE.failIfEnabled(message);
			}
			else {
				BuiltInSelfTest.THREAD_STATE.fail(message);
			}
		}
	}
	
	
	
	private static ThreadState currentState(boolean write, Thread thread)
	{
		ThreadState state = null;
		// Checked in order: host threads first, then unknown threads once booted. Before boot, a
		// non-host thread only gets a state on a write.
		if (ENV_IMPL.isValvirelThread(thread)) {
			state = getStateForHostThread(write, thread);
		}
		else if (booted) {
			state = getStateForUnknownThread(write, thread);
		}
		else if (write) {
			state = getStateForBooting(thread);
		}
		return state;		
	}
	
	
	
	private static ThreadState getStateForHostThread(boolean write, Thread thread)
	{
		ThreadState state = ENV_IMPL.getThreadState(thread);
		if (state == null && write) {
			state = new ThreadState(HOST_THREAD_TYPE);
			ENV_IMPL.setThreadState(thread, state);
		}
		return state;
	}
	
	
	
	private static ThreadState getStateForUnknownThread(boolean write, Thread thread)
	{
		// The static map is read once into a local. It is only created on a write, so read-only
		// lookups before any unknown-thread event return null.
		ConcurrentHashMap<Thread, ThreadState> unknownThreads = ThreadState.unknownThreads;
		if (unknownThreads == null) {
			if (write) {
				unknownThreads = initUnknownThreads();
			}
			else {
				return null;
			}
		}
		ThreadState state = unknownThreads.get(thread);
		// A missing state is only created for writes, so read-only lookups never add entries to
		// the map.
		if (state == null && write) {
			state = new ThreadState(UNKNOWN_THREAD_TYPE);
			unknownThreads.put(thread, state);
		}
		return state;
	}
	
	
	
	private static void clearStateForUnknownThread(Thread thread)
	{
		unknownThreads.remove(thread);
	}
	
	
	
	/**
	 * Synchronized with a second null check, so concurrent first writers all end up sharing one
	 * map.
	 */
	private static synchronized ConcurrentHashMap<Thread, ThreadState> initUnknownThreads()
	{
		if (unknownThreads == null) {
			unknownThreads = new ConcurrentHashMap<>();
		}
		return unknownThreads;
	}
	
	
	
	private static ThreadState getStateForBooting(Thread thread)
	{
		// Until the Environment reports booted, each write gets a fresh unstored state, so events
		// started then are not found by later lookups.
		if (!ENV_IMPL.isBooted()) {
			return new ThreadState(BOOTING_THREAD_TYPE);
		}
		// The environment has booted; from now on non-host threads
		// keep their state in the shared unknown thread map.
		booted = true;
		return getStateForUnknownThread(true, thread);
	}
}
