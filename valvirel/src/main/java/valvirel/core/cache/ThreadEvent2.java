/*
 * A node in a per-thread chain kept by ThreadState, newest first, in which events from different
 * ThreadEventStacks are mixed. Each node records its stack and thread, and value carries caller
 * data.
 */
package valvirel.core.cache;

public final class ThreadEvent2
{
	public Object
	value;
	ThreadEvent2
	next;
	ThreadEventStack
	stack;
	Thread
	thread;
	
	
	
	ThreadEvent2(ThreadEvent2 next, ThreadEventStack stack, Thread thread)
	{
		this.next = next;
		this.stack = stack;
		this.thread = thread;
	}
	
	
	
	void clear()
	{
		this.next = null;
		this.stack = null;
		this.thread = null;
	}
	
	
	
	public void endEvent()
	{
		ThreadState.endEvent(this);
	}
	
	
	
	public ThreadEvent2 nextEvent()
	{
		// Skips nodes that belong to other stacks and returns the next older event from this
		// node's stack, or null if there is none.
		ThreadEvent2 event = next, nextEvent = null;
		ThreadEventStack stack = this.stack;
		while (event != null) {
			if (event.stack == stack) {
				nextEvent = event;
				break;
			}
			event = event.next;
		}
		return nextEvent;
	}
}
