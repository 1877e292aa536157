/*
 * Stores file rules in a character trie keyed by file name and matches paths against it with
 * file-system rules. Lookups normalize the path first. On hosts that are not Windows-compatible, a
 * lookup retries with the raw path when the normalized form finds no rule. A '*' child matches
 * characters up to the next separator. At the root, a path that finds no rule is retried with its
 * bare file name and then with its extension.
 */
package valvirel.core.jaf.search;

import java.io.File;

import valvirel.core.jaf.FileRule;
import valvirel.core.jaf.Rule;
import valvirel.core.jaf.RuleType;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.utils.PathNormalizer;

/** 
 * A tree used as a access rule storage.
 */
public class FileRuleTree extends RuleTree
{
    private static final char FILE_TYPE_PREFIX = '.';

    public void addRule(final Rule iRule)
    {
        FileRule fileRule = (FileRule) iRule;
        // Keys by getFileName rather than getParameter, so a bare name such as "ls" can be reached
        // through the file-name fallback.
        this.root.addParameter(fileRule.getFileName(), iRule);
    }

    public RuleType getRuleType()
    {
        return RuleType.FILE_EXEC;
    }

    protected RuleNode matchWildCard(final RuleNode iNode, final String parameter, final int idx) {
        RuleNode node = iNode.getChildNode(WILDCARD);
        RuleNode ruleNode = null;
        if (node != null && node.hasChildNodes())
        {
            // Scans forward for the first character that continues a pattern after '*'; reaching a
            // separator first ends the scan, so '*' never spans directories.
            for (int i = idx; i < parameter.length(); i++)
            {
                ruleNode = node.getChildNode(parameter.charAt(i));
                if (ruleNode != null)
                {
                    // found a character after WILDCARD, so search recursive if there is a valid match
                    ruleNode = super.findNode(parameter, node, i);
                    break;
                }
                else
                {
                    if (parameter.charAt(i) == File.separatorChar)
                        break;
                }
            }
        }

        if (ruleNode == null || ruleNode.getRule() == null)
        {
            ruleNode = matchFileNameWildCard(iNode, parameter, idx);
        }
        // When nothing better matched, the '*' node itself is returned, and it holds a rule when a
        // pattern ends in '*'.
        return ruleNode == null ? node : ruleNode;
    }

    private RuleNode matchFileNameWildCard(final RuleNode iNode, final String parameter, final int idx) {
        RuleNode node = null;
        if (iNode.equals(this.root) && parameter.contains(File.separator))
        {
            // Example: "/opt/x/run.sh" is retried as "run.sh" and, if that finds no rule, as
            // ".sh".
            node = super.findNode(parameter.substring(parameter.lastIndexOf(File.separatorChar) + 1), iNode);
            if((node == null || node.getRule() == null) && parameter.contains(String.valueOf(FILE_TYPE_PREFIX)))
            {
                node = super.findNode(parameter.substring(parameter.lastIndexOf(FILE_TYPE_PREFIX)), iNode);
            }
        }
        return node;
    }

    protected RuleNode findNode(final String parameter, final RuleNode iNode)
    {
        String normalizedPath = PathNormalizer.normalize(parameter);
        if (normalizedPath == null)
        {
            return null;
        }
        RuleNode foundVal = super.findNode(normalizedPath, iNode);
        if (RuleNode.isEmpty(foundVal) && !normalizedPath.equals(parameter) && !OSInfo.getHostInfo().isCompatible(OSInfo.WINDOWS))
        {
            foundVal = super.findNode(parameter, iNode);
        }
        
        return foundVal;
    }
    
    protected boolean isRuleApplicableAccordingToNextCharacter(final RuleNode iNode, final char iChar)
    {
        // A rule "/tmp" thus applies to "/tmp/a" but not to "/tmpfile", and a rule "/tmp/" applies
        // to anything below it.
        return iChar == File.separatorChar || iNode.getNodeValue() == File.separatorChar;
    }
}
