/*
 * Stores rules in a character trie keyed by an identifier string and finds the best rule for a
 * given string, leaving wildcard matching to subclasses. addRule walks or creates one node per
 * character and inserts the rule at the last node in precedence-comparator order, so each node's
 * first rule is its priority rule. findNode walks the search string from the root. It remembers
 * the last node with rules that a wildcard match or the subclass's applicability check accepts,
 * and returns an exact end-of-string match at once. getAllRules collects the rules of every node
 * through an iterative depth-first walk.
 */
package valvirel.core.armr;

import renlera.api.core.ArmrRule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class ArmrRuleTree<T extends ArmrRule> {

    /**
     * The root's value is a placeholder character. It never holds a rule, because addRule needs a
     * non-empty identifier and so always moves at least one node down.
     */
    protected final Node<T> root = new Node<>('\0');
    private final Comparator<T> precedenceCriteria;

    protected ArmrRuleTree(Comparator<T> precedenceCriteria) {
        this.precedenceCriteria = precedenceCriteria;
    }

    protected abstract void addRule(T rule);

    protected abstract char getWildcardChar();

    protected abstract boolean isNodeApplicable(Node<T> node, char expectedChar);

    /**
     * A null or empty identifier, or a null rule, is ignored silently. Adding "ab" and then "ac"
     * shares the 'a' node and creates two children under it. The last node records the whole
     * identifier as its full sequence.
     */
    protected void addRule(String identifier, T rule) {
        if (identifier == null || identifier.length() == 0 || rule == null) {
            return;
        }

        Node<T> currentSearchNode = root;

        for (int i = 0; i < identifier.length(); i++) {
            char currentChar = identifier.charAt(i);
            Node<T> tempNode = currentSearchNode.getChildNode(currentChar);
            if (tempNode == null) {
                tempNode = new Node<>(currentChar);
                tempNode.parent = currentSearchNode;
                currentSearchNode.addChildNode(tempNode);
            }
            currentSearchNode = tempNode;
        }

        currentSearchNode.addRule(rule, identifier, precedenceCriteria);
    }

    /**
     * Returns null for a null identifier, an empty tree or no match; otherwise it returns the
     * found node's first, highest-precedence rule.
     */
    public T getRule(String identifier) {
        if (identifier == null || isEmpty()) {
            return null;
        }

        final Node<T> node = findNode(identifier);

        return node == null ? null : node.getPriorityRule();
    }

    public void addAll(Collection<T> rules) {
        for (T rule : rules) {
            addRule(rule);
        }
    }

    /**
     * Emptiness is judged from root children alone, which holds because adding a rule always
     * creates at least one child of the root.
     */
    public boolean isEmpty() {
        return !root.hasChildNodes();
    }

    protected Node<T> findNode(String characterSequenceToSearch) {
        return findNode(characterSequenceToSearch, root, 0);
    }

    /**
     * At each index a wildcard match at the current node is tried before the exact child. Take
     * rules on "ab" and the search "abc": 'a' has no rule; 'b' has one but is not last, so
     * isNodeApplicable(b, 'c') decides whether to remember it; 'c' has no child, so the loop
     * breaks and returns the remembered node or null. Searching "ab" returns the 'b' node at once.
     * If the final exact node has no rule, the last remembered node is returned.
     */
    protected Node<T> findNode(String characterSequenceToSearch, final Node<T> parentNode, final int childIndexOfParent) {
        Node<T> lastRuleNode = null;

        Node<T> childNode = parentNode;
        int childIndex = childIndexOfParent;

        while ((childIndex < characterSequenceToSearch.length())) {
            // Try for wildcard before checking for character
            Node<T> childWildcardNode = matchWildcard(childNode, characterSequenceToSearch, childIndex);
            // A later wildcard hit replaces any earlier remembered node, so the deepest match
            // found so far wins.
            if (isRuleFound(childWildcardNode)) {
                lastRuleNode = childWildcardNode;
            }

            Node<T> nextNode = childNode.getChildNode(characterSequenceToSearch.charAt(childIndex));

            if (nextNode == null) {
                // Return the latest rule node found so far, if any
                break;
            }

            // At this point, we have found a substring that could have a rule associated with it
            if (isRuleFound(nextNode)) {
                // If we're at the end of characterSequenceToSearch, than wildcards are irrelevant and we have to return what we have
                if (childIndex == characterSequenceToSearch.length() - 1) {
                    return nextNode;
                }

                if (isNodeApplicable(nextNode, characterSequenceToSearch.charAt(childIndex + 1))) {
                    lastRuleNode = nextNode;
                }

            }
            childNode = nextNode;
            childIndex++;
        }

        return lastRuleNode;
    }

    /**
     * Rules are appended node by node in walk order, each node's list already in precedence order.
     * The result is a new list, or an immutable empty list when no node has rules.
     */
    public List<T> getAllRules() {
        final List<Node<T>> allNodesWithRules = getAllNodesWithRules();
        if (allNodesWithRules.isEmpty()) {
            return Collections.emptyList();
        }

        final List<T> rules = new ArrayList<T>();
        for (Node<T> ruleNode : allNodesWithRules) {
            rules.addAll(ruleNode.getAllRules());
        }
        return rules;
    }

    /**
     * @param node Node that should be checked
     * @return returns full Character Sequence in the Node, or null
     */
    protected String getCharacterSequenceInTree(Node<T> node) {
        if (node.getAllRules().isEmpty()) {
            return null;
        } else return node.getFullCharacterSequence();
    }

    /**
     * A stack of iterators replaces recursion: when a node has children, the current iterator is
     * pushed back and replaced by the child iterator, which gives a depth-first pre-order walk.
     * Sibling order follows HashMap iteration, not insertion order. The result list is created
     * only on the first node with rules.
     */
    protected List<Node<T>> getAllNodesWithRules() {
        // Children stay null until the first rule is added, so an untouched tree returns here.
        if (root.children == null) {
            return Collections.emptyList();
        }

        // implement algorithm that iterates over all nodes in a tree using iterators (not using recursion)
        List<Node<T>> allNodesWithRules;
        final LinkedList<Iterator<Map.Entry<Character, Node<T>>>> stackOfIterators = new LinkedList<>();
        stackOfIterators.add(root.children.entrySet().iterator());

        allNodesWithRules = Collections.emptyList();

        while (!stackOfIterators.isEmpty()) {
            Iterator<Map.Entry<Character, Node<T>>> layerIterator = stackOfIterators.removeFirst();

            while (layerIterator.hasNext()) {
                Node<T> currentNode = layerIterator.next().getValue();

                List<T> rules = currentNode.getAllRules();
                if (!rules.isEmpty()) {
                    if (allNodesWithRules.isEmpty()) {
                        allNodesWithRules = new ArrayList<>();
                    }
                    allNodesWithRules.add(currentNode);
                }

                if (currentNode.hasChildNodes()) {
                    // in order to continue iterating over the this child nodes we need to keep the iterator
                    stackOfIterators.addFirst(layerIterator);
                    // alter current iterator to the next one iterating over the child nodes previously scheduled to iterate
                    layerIterator = currentNode.children.entrySet().iterator();
                }
            }
        }
        return allNodesWithRules;
    }

    protected abstract Node<T> matchWildcard(Node<T> parent, String characterSequenceToSearch, int characterIndex);

    protected boolean isRuleFound(Node<T> node) {
        return node != null && !node.getAllRules().isEmpty();
    }

    /**
     * Parent is set when the node is created, while children and rules are allocated lazily on
     * first use. fullCharacterSequence is set only when a rule is added, so nodes that only lie on
     * a path keep it null.
     */
    protected class Node<S extends ArmrRule> {
        private Node<S> parent;
        private HashMap<Character, Node<S>> children;
        private LinkedList<S> rules;

        private char nodeValue;
        private String fullCharacterSequence;

        Node(char nodeValue) {
            this.nodeValue = nodeValue;
        }

        public Node<S> getChildNode(char value) {
            return !hasChildNodes() ? null : children.get(value);
        }

        public boolean hasChildNodes() {
            return children != null && !children.isEmpty();
        }

        public S getPriorityRule() {
            if (rules == null || rules.isEmpty()) {
                return null;
            }

            return rules.getFirst();
        }

        /**
         * Works on a copy, so removing the priority rule leaves the node's own list unchanged.
         */
        public List<S> getNonPriorityRules() {
            if (rules == null || rules.isEmpty()) {
                return Collections.emptyList();
            }

            final LinkedList<S> tmp = new LinkedList<>(rules);
            tmp.removeFirst();
            return tmp;
        }

        /**
         * The scan moves past every rule that the new rule compares equal to or greater than, so
         * ties keep insertion order. With an ascending comparator and [1, 3], adding another 3
         * gives compare(3,1)>0, then compare(3,3)=0, and index 2, so the list becomes [1, 3, 3new]
         * and 1 stays the priority rule.
         */
        void addRule(S rule, String characterSequence, Comparator<S> precedenceCriteria) {
            if (rules == null) {
                rules = new LinkedList<>();
            }

            int index = 0;
            while (index < rules.size() && precedenceCriteria.compare(rule, rules.get(index)) >= 0) {
                index++;
            }

            rules.add(index, rule);
            fullCharacterSequence = characterSequence;
        }

        void addChildNode(Node<S> node) {
            if (children == null) {
                children = new HashMap<>();
            }

            // Keyed by the node's character. addRule calls this only after getChildNode returned
            // null, so no existing child is replaced.
            children.put(node.nodeValue, node);
        }

        public char getNodeValue() {
            return nodeValue;
        }

        /**
         * Returns the node's own list rather than a copy, or the shared empty list when no rule
         * has been added.
         */
        public List<S> getAllRules() {
            return rules == null ? Collections.EMPTY_LIST : rules;
        }

        public String getFullCharacterSequence() {
            return fullCharacterSequence;
        }

        public Node<S> getParent() {
            return parent;
        }
    }

    /**
     * Immutable pair of a path string and the rule matched for it.
     */
    public static class Result<S> {

        private final String path;
        private final S rule;

        public Result(String path, S rule) {
            this.path = path;
            this.rule = rule;
        }

        public String getPath() {
            return path;
        }

        public S getRule() {
            return rule;
        }
    }
}
