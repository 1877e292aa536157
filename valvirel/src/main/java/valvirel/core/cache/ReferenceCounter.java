package valvirel.core.cache;

import drlvm.unsafe.Inaccessible;

import java.util.concurrent.atomic.AtomicInteger;

import valvirel.core.config.BuildInfo;
import valvirel.core.config.VMLog;

@Inaccessible
public final class ReferenceCounter
{
	/**
	 * The top two bits mark the counter as destroyed, so any destroyed value is negative and the
	 * check value < 0 covers both destroy and overflow.
	 */
	private static final int
	DESTROYED_BITMASK = 0xC0000000;
	/**
	 * The low 30 bits hold the live count, so the count tops out at 0x3FFFFFFF before spilling
	 * into the destroyed bits.
	 */
	private static final int
	COUNT_BITMASK = 0x3FFFFFFF;
	private static final boolean
	debugBuild = BuildInfo.isDebugBuild();
	private final AtomicInteger
	atomicInteger;
	private Object
	reference;
	private boolean
	destroyCalled;
	private boolean
	destroyComplete;
	

	
	private boolean
	overOrUnderFlowed;
	private Runnable
	destroyHook;
	
	
	
	public ReferenceCounter()
	{
		this(null);
	}
	
	public ReferenceCounter(Object reference)
	{
		atomicInteger = new AtomicInteger(0);
		this.reference = reference;
	}
	
	
	
	/**
	 * Increment the reference count.
	 * Only call this method if the caller is already in possession of a 
	 * valid reference acquired with a call to {@link #acquire()}.
	 */
	public final int increment()
	{
		int value = atomicInteger.incrementAndGet();
		// Separate overflow from destroy increment to provide a more appropriate message.
		int count = value & COUNT_BITMASK;
		if (value < 0) {
			count = incrementAfterDestroy(value, count);
		}
		return count;
	}
	
	
	
	/**
	 * Decrement the reference count.
	 * Only call this method if the caller is already in possession of a 
	 * valid reference acquired with a call to {@link #acquire()}.
	 */
	public final int decrement()
	{
		int value = atomicInteger.decrementAndGet();
		int count = value & COUNT_BITMASK;
		if (value < 0) {
			count = decrementAfterDestroy(value, count);
		}
		return count;
	}
	
	
	
	/**
	 * Acquire a valid reference and increment the reference count.
	 * 
	 * @return The object passed to the constructor, or null if the counter has been destroyed.
	 */
	public final Object acquire()
	{
		Object reference = this.reference;
		// A count below zero means the counter is destroyed, and the caller gets null rather than
		// the cleared reference.
		if (increment() < 0) {
			reference = null;
		}
		return reference;
	}
	
	
	
	public final int release(Object reference)
	{
		// Once destruction is complete the stored reference is null, so any reference is accepted
		// and the decrement is absorbed.
		if (reference != this.reference && !isDestroyComplete()) {
			throw new IllegalArgumentException("Invalid reference");
		}
		return decrement();
	}
	
	
	
	public final int getCount()
	{
		int value = atomicInteger.get();
		int count = value & COUNT_BITMASK;
		if (value < 0) {
			count = getRealCount(count);
		}
		return count;
	}
	
	
	
	public final boolean isDestroyed()
	{
		boolean destroyMessageSent = false;
		if (atomicInteger.get() < 0) {
			destroyMessageSent = isDestroyCalled();
		}
		return destroyMessageSent;
	}
	
	
	
	public final synchronized int destroy()
	{
		int result = -1;
		if (!destroyCalled) {
			destroyCalled = true;
			int count = 0;
			AtomicInteger atomicInteger = this.atomicInteger;
			// Set the destroyed bits only on the value actually held; retry if another thread
			// changed the count since it was read.
			while (!atomicInteger.compareAndSet(count, count | DESTROYED_BITMASK)) {
				count = atomicInteger.get();
				// A negative value before the destroyed bits are set means the count has already
				// spilled into them.
				if (count < 0) {
					overOrUnderFlowed(null);
				}
			}
			// With no outstanding references, destroy completes at once and the result is -1;
			// otherwise it returns the live count and the last decrement completes it.
			if (count == 0) {
				completeDestroy();
				count = -1;
			}
			result = count;
		}
		else if (!destroyComplete) {
			result = getCount();
			if (result == 0) {
				result = -1;
			}
		}
		return result;
	}
	
	
	
	public final synchronized int destroy(Runnable hook)
	{
		int result = -1;
		// Check completion first in case the object has been destroyed by one thread 
		// while another thread is waiting for the lock.
		if (!destroyComplete) {
			if (hook != null) {
				// The hook can only be set before the first destroy; a later call may pass only
				// the same hook again.
				if (!destroyCalled) {
					this.destroyHook = hook;
				}
				else if (this.destroyHook == null) {
					throw new IllegalArgumentException(
							"Destroy hook cannot be registered after destroy has been called"
					);
				}
				else if (hook != this.destroyHook) {
					throw new IllegalArgumentException("Destroy hook already registered");
				}
			}
			result = destroy();
		}
		return result;
	}
	
	
	
	private synchronized boolean isDestroyCalled()
	{
		if (overOrUnderFlowed) {
			overOrUnderFlowed(null);
		}
		return destroyCalled;
	}
	
	
	
	private synchronized boolean isDestroyComplete()
	{
		if (overOrUnderFlowed) {
			overOrUnderFlowed(null);
		}
		return destroyComplete;
	}
	
	
	
	private synchronized void completeDestroy()
	{
		if (!destroyComplete) {
			destroyComplete = true;
			this.reference = null;
			// Keep the destroyed flags and reset the count to zero.
			atomicInteger.set(DESTROYED_BITMASK);
			Runnable hook = this.destroyHook;
			if (hook != null) {
				this.destroyHook = null;
				hook.run();
			}
		}
	}
	
	
	
	private synchronized int decrementAfterDestroy(int value, int count)
	{
		if (!destroyCalled) {
			overOrUnderFlowed("Reference counter underflowed, has the caller double-decremented?");
		}
		else if (!destroyComplete) {
			// The last release while destroy is pending finishes the destroy and runs the hook.
			if (count == 0) {
				completeDestroy();
				count = -1;
			}
		}
		else {
			// Someone forgot to increment or double-decremented.
			// Keep the destroyed flags and reset the count to zero.
			atomicInteger.set(DESTROYED_BITMASK);
			count = -1;
		}
		return count;
	}
	
	
	
	private synchronized int incrementAfterDestroy(int value, int count)
	{
		if (!destroyCalled) {
			overOrUnderFlowed("Reference counter overflowed, has the caller forgot to decrement?");
		}
		else if (!destroyComplete) {
			// While destroy is pending, an increment is undone, so no new reference can hold the
			// object alive.
			decrement();
		}
		else {
			// Someone forgot to decrement.
			// Keep the destroyed flags and reset the count to zero.
			atomicInteger.set(DESTROYED_BITMASK);
		}
		count = -1;
		return count;
	}
	
	
	
	private synchronized int getRealCount(int count)
	{
		if (!destroyCalled) {
			overOrUnderFlowed(null);
		}
		else if (destroyComplete) {
			count = 0;
		}
		return count;
	}
	
	
	
	private synchronized void overOrUnderFlowed(String message)
	{
		if (!overOrUnderFlowed) {
			overOrUnderFlowed = true;
		}
		if (message == null) {
			message = "Reference counter overflowed or underflowed";
		}
		// If debug build then fail immediately.
		IllegalStateException e = new IllegalStateException(message);
		// Debug builds assert first; the exception is thrown in every build.
		if (debugBuild) {
			VMLog.__assert(false, e);
		}
		// If no assert then throw exception.
		throw e;
	}
}
