/*
 * A doubly linked list of WeakNode entries whose referents can be collected at any time. Collected
 * nodes arrive on the list's ReferenceQueue and purgeFreedNodes unlinks them; most accessors call
 * it first, and traversals also unlink dead nodes they pass. Each node records its owning list and
 * loses that link when unlinked, which lets every removal path ignore nodes that are already gone.
 * Nothing here is synchronized. size counts linked nodes, which can include collected nodes that
 * have not been purged yet.
 */
package valvirel.core.cache;

import drlvm.unsafe.Inaccessible;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * This class or subclass instances must be synchronized by the owner to ensure atomicity. 
 */
@Inaccessible
public class WeakLinkedList<T>
{
	/**
	 * Protected so the subclass can relink.
	 */
	protected WeakNode<T>
	headNode;
	
	/**
	 * Protected so the subclass can relink.
	 */
	protected WeakNode<T>
	tailNode;
	
	/**
	 * Package-private so that WeakNode's constructor can register each node with this queue.
	 */
	ReferenceQueue<T>
	referenceQueue;
	
	private int
	size = 0;
	
	
	
	public WeakLinkedList() {
		this.referenceQueue = new ReferenceQueue<>();
	}
	
	
	
	public void purgeFreedNodes()
	{
		ReferenceQueue<T> referenceQueue = this.referenceQueue;
		Reference<? extends T> reference;
		while ((reference = referenceQueue.poll()) != null) {
			// The cast holds for nodes from WeakNode's constructor, which registers them with this
			// queue. A node already unlinked by a traversal has a null list and is skipped.
			removeNodeNoFail((WeakNode<T>) reference);
		}
	}
	
	
	
	private static final <T> void illegalNode(WeakNode<T> node) {
		throw new IllegalArgumentException();
	}
	
	
	
	protected WeakNode<T> newNode(T referent) {
		return new WeakNode<>(referent, this);
	}
	
	
	
	/**
	 * Append the node to the end of the list.
	 */
	public void addNode(WeakNode<T> node)
	{
		// Rejects a node built for another list, and also a node that was already unlinked, since
		// unlinking sets its list to null.
		if (node.list != this) {
			illegalNode(node);
		}
		purgeFreedNodes();
		WeakNode<T> tailNode = this.tailNode; 
		node.nextNode = null;
		node.prevNode = tailNode;
		node.list = this;
		if (tailNode != null) {
			tailNode.nextNode = node;
		}
		else {
			// List is empty.
			this.headNode = node;
		}
		this.tailNode = node;
		++size;
	}
	
	
	
	public WeakNode<T> getTailNode() 
	{
		purgeFreedNodes();
		return tailNode; 
	}
	
	
	
	public T getTail()
	{
		WeakNode<T> node;
		T referent = null;
		// Purges and reads the tail again until it finds a node whose referent is still reachable.
		// An empty list gives null.
		while ((node = getTailNode()) != null) {
			referent = node.get();
			if (referent != null) {
				break;
			}
		}
		return referent;
	}
	
	
	
	public WeakNode<T> getHeadNode()
	{
		purgeFreedNodes();
		return headNode; 
	}
	
	
	
	public T getHead()
	{
		WeakNode<T> node;
		T referent = null;
		while ((node = getHeadNode()) != null) {
			referent = node.get();
			if (referent != null) {
				break;
			}
		}
		return referent;
	}
	
	
	
	public boolean add(T value) 
	{
		// Always returns true. A null value never reaches the list, because WeakNode's constructor
		// throws IllegalArgumentException for it.
		addNode(newNode(value));
		return true;
	}
	
	
	
	public void removeNode(WeakNode<T> node)
	{
		if (node.list != this) {
			illegalNode(node);
		}
		purgeFreedNodes();
		removeNodeNoFail(node);
	}
	
	
	
	private final void removeNodeNoFail(WeakNode<T> node)
	{
		// A node with no list is already unlinked, so purge and traversal can both reach it
		// without breaking the links or changing size twice.
		if (node.list != null) {
			WeakNode<T> next = node.nextNode;
			WeakNode<T> prev = node.prevNode;
			if (prev != null) {
				prev.nextNode = next;
			}
			else {
				headNode = next;
			}
			if (next != null) {
				next.prevNode = prev;
			}
			else {
				tailNode = prev;
			}
			node.nextNode = null;
			node.prevNode = null;
			node.list = null;
			--size;
		}
	}
	
	
	
	public boolean remove(T value)
	{
		boolean removed = false;
		WeakNode<T> curNode = headNode;
		while (curNode != null) {
			T referent = curNode.get();
			// Matches by identity, so an equal but distinct object is not removed. Removing
			// through removeNode also purges the queue first.
			if (referent == value) {
				removeNode(curNode);
				removed = true;
				break;
			}
			// Remember next before removing, as removal unlinks the node.
			WeakNode<T> nextNode = curNode.nextNode;
			if (referent == null) {
				// Any GCed nodes, remove as we go.
				removeNodeNoFail(curNode);
			}
			curNode = nextNode;
		}
		return removed;
	}
	
	
	
	public Iterator<T> iterator() {
		return new NodeIterator<>(this);
	}
	
	
	
	public static class NodeIterator<T> implements Iterator<T>
	{
		WeakNode<T>
		next;
		WeakNode<T>
		prev = null;
		T
		value;
		WeakLinkedList<T>
		list;
		
		
		
		public NodeIterator(WeakLinkedList<T> list)
		{
			// Starts at the head without purging. hasNext unlinks collected nodes as it reaches
			// them.
			this.next = list.headNode;
			this.list = list;
		}
		
		
		
		@Override
		public boolean hasNext()
		{
			T value;
			// value caches the referent found by hasNext. The strong reference keeps it from being
			// collected before next returns it.
			if ((value = this.value) == null) {
				// Any GCed nodes, remove as we go.
				WeakNode<T> nextNode;
				WeakNode<T> curNode = next;
				while (curNode != null) {
					if ((value = curNode.get()) != null) {
						// Save as next time we request the next node.
						next = curNode;
						prev = curNode.prevNode;
						this.value = value;
						return true;
					}
					else {
						// Remember next before removing.
						nextNode = curNode.nextNode;
						list.removeNodeNoFail(curNode);
						curNode = nextNode;
					}
				}
				// No more nodes, release the list.
				if (list != null) {
					next = prev = null;
					list = null;
				}
				return false;
			}
			else {
				return true;
			}
		}
		
		
		
		@Override
		public T next()
		{
			T value;
			if ((value = this.value) == null) {
				if (hasNext()) {
					value = this.value;
				}
				else {
					throw new NoSuchElementException();
				}
			}
			// After this step, prev is the node just returned, which remove and nextNode rely on,
			// and next points past it.
			prev = next;
			next = next.nextNode;
			this.value = null;
			return value;
		}
		
		
		
		@Override
		public void remove()
		{
			WeakNode<T> node;
			// Unlinks the node last returned by next. prev is then cleared, so calling remove
			// twice in a row throws IllegalStateException.
			if ((node = prev) != null) {
				list.removeNodeNoFail(node);
				prev = null;
			}
			else {
				throw new IllegalStateException();
			}
		}
		
		
		
		public WeakNode<T> nextNode() {
			next();
			// prev now holds the node whose value next just returned.
			return prev;
		}
	}
	
	
	
	public int size()
	{
		int size;
		// An empty list skips the purge. Otherwise queued nodes are unlinked first, so the count
		// leaves out collected nodes already on the queue.
		if ((size = this.size) == 0) {
			return 0;
		}
		else {
			purgeFreedNodes();
			return this.size;
		}
	}
	
	
	
	public void clear()
	{
		// Clears each node's referent and drops its links and list, then drains the queue so later
		// purges find no stale nodes.
		WeakNode<T> curNode = headNode;
		WeakNode<T> nextNode;
		while (curNode != null) {
			nextNode = curNode.nextNode;
			curNode.clear();
			curNode.nextNode = null;
			curNode.prevNode = null;
			curNode.list = null;
			curNode = nextNode;
		}		
		tailNode = null;
		headNode = null;
		size = 0;
		while (referenceQueue.poll() != null);
	}
}
