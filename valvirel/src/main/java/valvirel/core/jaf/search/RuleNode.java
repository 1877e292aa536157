/*
 * Builds the character trie that rule trees search: each node maps one character to a child and
 * may hold the rule whose key ends there. Insertion walks the key one character per level and
 * creates missing children. A key inserted twice keeps the rule returned by
 * BaseRule.getMoreRestrictiveRule for the stored and new rule.
 */
package valvirel.core.jaf.search;

import drlvm.unsafe.Inaccessible;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import valvirel.core.jaf.BaseRule;
import valvirel.core.jaf.Rule;

/**
 * A node in the rule tree {@link RuleTree}.
 */
@Inaccessible
class RuleNode
{
    /**
     *
     * @param iNode the node to check for emptiness
     * @return true if node doesn't contain a rule, false otherwise
     */
    static boolean isEmpty(RuleNode iNode)
    {
        return iNode == null || iNode.getRule() == null;
    }

    private final Map<Character, RuleNode> children;
    private Rule rule;
    private char nodeValue;


    RuleNode()
    {
        this.children = new HashMap<Character, RuleNode>();
    }

    private RuleNode(final char iKey)
    {
        this();
        this.nodeValue = iKey;
    }

    protected void addParameter(final String iKey, final Rule iRule)
    {
        addParameter(iKey, iRule, 0);
    }

    private void addParameter(final String iKey, final Rule iRule, final int idx)
    {
        // An empty key stops at once, so its rule lands on the node addParameter was called on.
        if (idx < iKey.length())
        {
            Character c = iKey.charAt(idx);

            RuleNode child = this.children.get(c);
            if (child == null)
            {
                child = new RuleNode(c);
                this.children.put(c, child);
            }
            child.addParameter(iKey, iRule, idx + 1);
        }
        else
            setRuleForNode(iRule);
    }

    private void setRuleForNode(final Rule iRule)
    {
        Rule toStore = iRule;
        Rule currentRule = this.getRule();
        if (currentRule != null)
            toStore = BaseRule.getMoreRestrictiveRule(currentRule, toStore);

        this.setRule(toStore);
    }

    RuleNode getChildNode(char cChar) {
        return this.children.get(cChar);
    }

    boolean hasChildNodes()
    {
        return !this.children.isEmpty();
    }

    Iterator<Map.Entry<Character, RuleNode>> getChildrenEntrySetIterator() {
        return this.children.entrySet().iterator();
    }

    Rule getRule() {
        return rule;
    }

    private void setRule(final Rule iRule) {
        this.rule = iRule;
    }

    char getNodeValue()
    {
        return nodeValue;
    }
}
