package valvirel.core.cache;

import drlvm.unsafe.Inaccessible;

import java.lang.ref.WeakReference;

/**
 * This class or subclass instances must be synchronized by the owner to ensure atomicity. 
 */
@Inaccessible
public class WeakNode<T> extends WeakReference<T>
{
	/**
	 * Protected, to enable quick access by subclass for relinking.
	 */
	protected WeakNode<T>
	nextNode;
	
	/**
	 * Protected, to enable quick access by subclass for relinking.
	 */
	protected WeakNode<T>
	prevNode;
	
	/**
	 * Protected, to allow checks in subclass.
	 */
	protected WeakLinkedList<T>
	list;
	
	
	
	public WeakNode(T referent, WeakLinkedList<T> list)
	{
		// Nodes register with the list's queue, so collected referents are purged from that list
		// only.
		super(checkNode(referent), list.referenceQueue);
		this.list = list;
	}
	
	
	
	private static final <T> T checkNode(T referent) 
	{
		if (referent != null) {
			return referent;
		}
		else {
			throw new IllegalArgumentException("referent cannot be null");
		}
	}	
}
