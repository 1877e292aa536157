/*
 * Names a separate event stack. Events it starts are pushed onto the calling thread's chain in
 * ThreadState and are later found by matching this stack object.
 */
package valvirel.core.cache;

public final class ThreadEventStack
{
	public final ThreadEvent2 startEvent()
	{
		return ThreadState.startEvent(this);
	}
	
	
	
	public final ThreadEvent2 startEvent(Object value)
	{
		ThreadEvent2 event = startEvent();
		event.value = value;
		return event;
	}
	
	
	
	public final ThreadEvent2 currentEvent()
	{
		return ThreadState.currentEvent(this);
	}	
}
