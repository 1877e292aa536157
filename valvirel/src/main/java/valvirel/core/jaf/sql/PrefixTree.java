package valvirel.core.jaf.sql;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Prefix tree (trie) of strings.
 */
public class PrefixTree {

	private Node root = new Node();

	/**
	 * Default constructor.
	 */
	public PrefixTree() {}

	/**
	 * Constructs a prefix tree with the specified collection of elements.
	 *
	 * @param elements the collection of words to be used as trie nodes (ignores any duplicate entries)
	 */
	public PrefixTree(Collection<String> elements) {
		this();
		addAll(elements);
	}

	/**
	 * Inserts the specified string into the prefix tree.
	 *
	 * @param element string to be inserted
	 */
	public void add(String element) {
		// add returns the node it was given, so root stays the same object.
		root = add(root, element, 0);
	}

	/**
	 *  Inserts the specified collection of strings into the prefix tree.
	 *
	 * @param elements the collection of strings to be inserted into the prefix tree.
	 */
	public void addAll(Collection<String> elements) {
		for (String element : elements) {
			add(element);
		}
	}

	private Node add(Node currentNode, String element, int index) {

		if (index < element.length()) {
			Character nextChar = element.charAt(index);
			Node nextNode = currentNode.children.get(nextChar);
			if (nextNode == null) {
				nextNode = new Node();
				currentNode.children.put(nextChar, nextNode);
			}
			add(nextNode, element, index + 1);
		}
		else if (currentNode != null) {
			currentNode.terminal = true;
		}

		return currentNode;
	}

	/**
	 * Returns the number of characters, starting at the specified index in the given string, that can be followed along a branch of the prefix tree.
	 * The search stops when a node to follow cannot be found. If the end of the string is reached, the length is returned only if the node reached
	 * is a terminal node, 0 otherwise.
	 *
	 * @param source the character sequence to find a sub-sequence existing within the prefix tree
	 * @param index start index of the sub-sequence to search in the specified string
	 *
	 * @return the length in characters of the longest sub-sequence
	 */
	public int getLongestPrefixLength(String source, int index) {

		Node currentNode = root;
		int endIndex = index;

		while (currentNode != null) {
			if (endIndex >= source.length()) {
				// Running out of source counts as a match only on a terminal node. For example,
				// with {"abc"}, "ab" returns 0 and "abc" returns 3.
				return currentNode.terminal ? endIndex - index : 0;
			}
			currentNode = currentNode.children.get(source.charAt(endIndex));
			if (currentNode != null) {
				 endIndex++;
			}
		}

		// This is the number of chars followed before a child was missing. That node is not
		// required to be terminal.
		return endIndex - index;
	}

	// node of the prefix tree
	private static class Node {

		private boolean terminal;
		/**
		 * The initial capacity is 1, since most trie nodes have few children.
		 */
		private Map<Character, Node> children = new HashMap<>(1);
	}
}
