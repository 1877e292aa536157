package valvirel.core.jaf.search;

import java.io.File;

import valvirel.core.jaf.FileNativeRule;
import valvirel.core.jaf.Rule;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;
import valvirel.core.utils.FileUtils;

/**
 * A tree used as a access rule storage for native libraries
 * (stores information whether whitelist or blacklist is present).
 */
public class NativeRuleTree extends FileRuleTree
{
    private boolean nativeWhitelistPresent = false;
    private boolean nativeBlacklistPresent = false;
    

    /**
     * Records whether any allowing or any denying rule was added; the flags are never reset.
     */
    public void addRule(final Rule iRule)
    {
        super.addRule(iRule);

        if (iRule.getAction().isAllowed())
            this.nativeWhitelistPresent = true;
        else
            this.nativeBlacklistPresent = true;
    }

    
    protected Rule getRule(final String iParameter)
    {
        RuleNode foundVal = this.findNode(iParameter, this.root);
        // A matched rule with an MD5 sum applies only if the file exists, is not a directory and
        // its checksum matches; an empty sum matches by name alone.
        Rule rule = foundVal == null ? null : foundVal.getRule();
        if (rule != null)
        {
            File libFile = new File(iParameter);
            String md5Sum = ((FileNativeRule) rule).getMd5sum();
            boolean matchingResult =
                    //no MD5SUM included in the rule
                    md5Sum.length() == 0 ?
                    //Include (only) the match on the filename in the rule
                    true :
                    //Include the match on both filename and md5-sum in the rule
                    libFile.exists() && !libFile.isDirectory() && FileUtils.isChecksumMatch(md5Sum, libFile);

            return matchingResult ? rule : null;
        }

        return null;
    }

    /**
     * Reads the shared FILE_NATIVE rule set, which must be a NativeRuleTree; true only if at least
     * one allowing rule was added.
     */
    public static boolean isNativeWhitelistPresent()
    {
        NativeRuleTree ruleTree = (NativeRuleTree) RuleSet.getRuleSet(RuleType.FILE_NATIVE);

        if (ruleTree.nativeWhitelistPresent)
            return true;

        if (ruleTree.nativeBlacklistPresent)
            return false;

        return false;
    }

    public RuleType getRuleType()
    {
        return RuleType.FILE_NATIVE;
    }
}
