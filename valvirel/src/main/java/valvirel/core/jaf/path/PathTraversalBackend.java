/*
 * Decides whether a file path is allowed when it may carry a path traversal, by combining the
 * string's taint data with the configured PATH_TRAVERSAL rule set. The public entry points pick a
 * lexer for the platform separator or for a given separator. They return early when the flag
 * disables the check, the path is empty, tainting is off, the string has no taint data, or no rule
 * is configured. verify0 then tries the absolute rule before the relative rule. A rule that
 * matches logs an event and decides the result through isAllowed.
 */
package valvirel.core.jaf.path;

import renlera.api.constants.ArmrFileSystemConstants;

import drlvm.unsafe.Inaccessible;

import java.io.File;
import java.util.EnumSet;
import java.util.HashMap;

import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.KeepClassMember;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;
import valvirel.core.tainting.TaintBackend;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintSource;

@Inaccessible
public class PathTraversalBackend {

    private static final LogCategory LOG_CATEGORY = LogCategory.SECURITY;

    /**
     * Read once when the class initializes; when the flag reads true, every entry point returns at
     * once.
     */
    @KeepClassMember
    private static final boolean ACTIVE = !Flag.getBoolean("oceanic.ElideTraversal");

    /**
     * A result of true means the file operation may proceed, the same meaning as rule.isAllowed().
     */
    private static final boolean NO_ATTACK = true;

    private static final String OS_FILE_SEPARATOR = File.separator;
    public static final String FORWARD_SLASH_FILE_SEPARATOR = "/";

    /**
     * On a platform whose separator is "/", both keys are equal, so the map holds a single lexer.
     */
    private static final HashMap<String, PathTraversalLexer> LEXERS = getLexers();

    private static HashMap<String, PathTraversalLexer> getLexers() {
        HashMap<String, PathTraversalLexer> map = new HashMap<>();
        map.put(OS_FILE_SEPARATOR, new PathTraversalLexer(OS_FILE_SEPARATOR));
        map.put(FORWARD_SLASH_FILE_SEPARATOR, new PathTraversalLexer(FORWARD_SLASH_FILE_SEPARATOR));
        return map;
    }

    // API

    private boolean isAnyRuleEnabled(PathTraversalRuleSet ruleSet) {
        return ruleSet != null && !ruleSet.isEmpty();
    }

    public boolean verifyAndApplyAction(String filePath) {
        if (!ACTIVE) return NO_ATTACK;
        if (filePath == null || filePath.length() == 0) return NO_ATTACK;

        // Without an explicit separator, paths are lexed with the platform's own separator rules.
        return verifyAndApplyAction(filePath, LEXERS.get(OS_FILE_SEPARATOR));
    }

    public boolean verifyAndApplyAction(String filePath, String fileSeparator) {
        if (!ACTIVE) return NO_ATTACK;
        if (filePath == null || filePath.length() == 0) return NO_ATTACK;

        // Only "/" and the platform separator are keys, so any other separator gets no lexer from
        // this map.
        return verifyAndApplyAction(filePath, LEXERS.get(fileSeparator));
    }

    private boolean verifyAndApplyAction(String filePath, PathTraversalLexer lexer) {
        // Taint data is what ties characters to their sources; without tainting there is nothing
        // to inspect.
        if (!TaintBackend.isTaintingEnabled()) return NO_ATTACK;

        TaintData[] taintData = TaintBackend.getTaintData(filePath);
        if (taintData == null) return NO_ATTACK;

        return verify(filePath, taintData, lexer);
    }

    /**
     * Takes the taint data directly, so it checks ACTIVE again instead of relying on the public
     * entry points.
     */
    boolean verify(String filePath, TaintData[] taintData, PathTraversalLexer lexer) {
        if (!ACTIVE) return NO_ATTACK;

        PathTraversalRuleSet ruleSet =
                (PathTraversalRuleSet) RuleSet.getRuleSet(RuleType.PATH_TRAVERSAL);
        if (!isAnyRuleEnabled(ruleSet)) return NO_ATTACK;

        return verify0(filePath, taintData, ruleSet, lexer);
    }

    // Implementation

    private boolean verify0(String filePath,
                            TaintData[] taintData,
                            PathTraversalRuleSet ruleSet,
                            PathTraversalLexer lexer) {
        try {
            // 1. Check for absolute paths.
            PathTraversalRule rule =
                    (PathTraversalRule) ruleSet.getRule(ArmrFileSystemConstants.ABSOLUTE_KEY.toString());
            // The absolute check runs first, and a hit returns at once, so the relative rule is
            // never consulted for that path.
            if (null != rule) {
                EnumSet<TaintSource> taintSourcesToInspect = rule.getTaintSources();
                if (PathTraversalLexer.isAttack(
                        lexer.lexForAbsolutePath(filePath, taintData, taintSourcesToInspect))) {
                    // The event records only the taint entries whose sources this rule inspects.
                    rule.logEvent(filePath, TaintData.filterBySources(taintData, taintSourcesToInspect));
                    return rule.isAllowed();
                }
            }

            // 2. Check for relative paths.
            rule = (PathTraversalRule) ruleSet.getRule(ArmrFileSystemConstants.RELATIVE_KEY.toString());
            // When no relative rule is configured and the absolute check found nothing, the path
            // is allowed.
            if (rule == null) return NO_ATTACK;

            EnumSet<TaintSource> taintSourcesToInspect = rule.getTaintSources();
            if (!PathTraversalLexer.isAttack(
                    lexer.lexForRelativePath(filePath, taintData, taintSourcesToInspect))) {
                return NO_ATTACK;
            }

            rule.logEvent(filePath, TaintData.filterBySources(taintData, taintSourcesToInspect));
            return rule.isAllowed();
        } catch (Exception e) {
            // Print debug only stacktrace.
            VMLog.debug(LOG_CATEGORY, e);
            // Return 'NO ATTACK' as a fail-safe.
            VMLog.debug(LOG_CATEGORY, "[PathTraversalBackend] Unexpected exception. Returning 'NO ATTACK' as fail-safe.");
            // Any exception thrown while lexing or logging ends with the path being allowed.
            return NO_ATTACK;
        }
    }

}
