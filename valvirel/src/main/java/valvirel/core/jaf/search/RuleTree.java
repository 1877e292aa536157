/*
 * Holds the shared search and listing logic for trie-based rule sets, with subclasses supplying
 * wildcard matching and the boundary check for prefix matches. A lookup walks the parameter from
 * the root. It keeps the deepest node with a rule that ends the parameter, passes the boundary
 * check, or was reached through a wildcard. Listing walks the whole trie iteratively and can check
 * each rule against its path. Equality and hash codes are built from that listing.
 */
package valvirel.core.jaf.search;

import drlvm.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.Rule;
import valvirel.core.jaf.RuleSet;

/**
 * Tree based rule storage designed for fast rule searching.
 */
@Inaccessible
abstract class RuleTree extends RuleSet
{
    protected final RuleNode root = new RuleNode();
    
    static final char WILDCARD = '*';

    protected RuleTree()
    {
    }
    
    public void addRule(final Rule iRule)
    {
        this.root.addParameter(iRule.getParameter(), iRule);
    }

    protected Rule getRule(final String iParameter)
    {
        RuleNode foundVal = this.findNode(iParameter, this.root);
        return foundVal == null ? null : foundVal.getRule();
    }

    public boolean isEmpty() {
        return !this.root.hasChildNodes();
    }

    /**
     * @return the node holding the best matching rule, null if no rule matches
     */
    protected RuleNode findNode(final String iParameter, final RuleNode iNode) {
        return findNode(iParameter, iNode, 0);
    }
    
    /**
     * Starts at idx so a subclass can resume a search partway through the parameter from an inner
     * node.
     */
    protected RuleNode findNode(final String iParameter, final RuleNode iNode, final int idx) {
        RuleNode resultNode = null;

        RuleNode tempNode;
        RuleNode wildCardNode = iNode;

        for (int i = idx; i < iParameter.length(); i++)
        {
            // The literal child is fetched before matchWildCard replaces wildCardNode, since both
            // must start from the same current node.
            tempNode = wildCardNode.getChildNode(iParameter.charAt(i));

            wildCardNode = matchWildCard(wildCardNode, iParameter, i);
            if (wildCardNode != null && wildCardNode.getRule() != null)
            {
                // Later matches overwrite earlier ones, so the deepest rule reached wins; a
                // wildcard hit is replaced if the literal path later reaches a rule.
                resultNode = wildCardNode;
            }

            if (tempNode == null)
                break;
            else if (tempNode.getRule() != null)
            {
                // Example: for rule "/a" and parameter "/a", at i = 1 the node for 'a' holds the
                // rule and is the last character, so it wins outright.
                if (i == iParameter.length() - 1)
                {
                    // found a valid match
                    resultNode = tempNode;
                    break;
                }
                else if (isRuleApplicableAccordingToNextCharacter(tempNode, iParameter.charAt(i + 1)))
                {
                    resultNode = tempNode;
                }
            }

            // Descends one level along the literal character and discards the node matchWildCard
            // returned; that result survives only through resultNode.
            wildCardNode = tempNode;
        }
        return resultNode;
    }
    
    public List<Rule> getAllRules() {
        try
        {
            // Validation is off here, so the catch only satisfies the declared exception.
            return getAllRules(this.root, false); // return raw rule tree content
        }
        catch (InvalidRuleException ire)
        {
            return null;
        }
    }

    private List<Rule> getAllRulesAndValidate() throws InvalidRuleException {
        return getAllRules(this.root, true);
    }


    private List<Rule> getAllRules(final RuleNode root, boolean validate) throws InvalidRuleException
    {
        List<Rule> matchingRules = new ArrayList<Rule>();

        //simulate recursive descent with a stack, avoiding stack overflows
        Stack<Iterator<Map.Entry<Character, RuleNode>>> stack = new Stack<Iterator<Map.Entry<Character, RuleNode>>>();
        //a stack, where the keys in the tree, which are traversed (Character), will be put on
        Stack<Character> recursionStack = null;
        if (validate) {
            recursionStack = new Stack<Character>();
        }

        // The stack holds parent iterators, so depth costs heap rather than call stack. When a
        // child has children, the current iterator is saved, and it is resumed once the child's
        // subtree is exhausted.
        Iterator<Map.Entry<Character, RuleNode>> nodeIter = root.getChildrenEntrySetIterator();
        do {
            if (!stack.empty()) {
                nodeIter = stack.pop();
                if (validate) {
                    // Popped in step with the iterator, so recursionStack lists the characters
                    // from the root down to the current level.
                    recursionStack.pop();
                }
            }
            while( nodeIter.hasNext() ) {
                Map.Entry<Character, RuleNode> lastNode = nodeIter.next();
                Character lastKey = lastNode.getKey();
                RuleNode lastValue = lastNode.getValue();

                Rule lastRule = lastValue.getRule();
                if( lastRule != null ) {
                    matchingRules.add(lastRule);
                    if (validate) {
                        String recStack = recursionStack.toString();
                        // Stack.toString gives "[a, b]"; stripping the brackets and ", " yields
                        // "ab", and adding the key gives the full path, such as "abc".
                        String sanitRecStack = recStack.substring(1, recStack.length() - 1 ).replace(", ", "");
                        String traversedCharsOfRule = sanitRecStack + lastKey;

                        validateTraversedCharsAgainstRuleParameter(traversedCharsOfRule, lastRule);
                    }
                }
                if( lastValue.hasChildNodes() ) {
                    if (validate) {
                        recursionStack.push(lastKey); //add last key to stack of this search
                    }
                    stack.push(nodeIter);
                    nodeIter = lastValue.getChildrenEntrySetIterator();
                }
            }
        } while( !stack.empty() );

        return matchingRules;
    }

    private void validateTraversedCharsAgainstRuleParameter(String parameter, Rule ruleToValidate) throws InvalidRuleException {
        if (!parameter.equals(ruleToValidate.getParameter())) {
            throw new InvalidRuleException("** ERROR - Characters traversed: '" + parameter + "', expected: '" + ruleToValidate.getParameter() + "'");
        }
    }

    protected abstract boolean isRuleApplicableAccordingToNextCharacter(RuleNode iNode, char c);
    protected abstract RuleNode matchWildCard(final RuleNode iNode, final String parameter,
                                          final int i);

    @Override
    public boolean equals(Object o) {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof RuleTree)) {
            return false;
        }

        RuleTree ruleTree = (RuleTree) o;
        // Two trees are equal when their rule lists match element by element, in HashMap iteration
        // order.
        return this.getAllRules().equals(ruleTree.getAllRules());
    }

    @Override
    public int hashCode() {
        return this.getAllRules().hashCode();
    }
}
