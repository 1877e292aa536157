package valvirel.core.jaf.xss;

import drlvm.unsafe.Inaccessible;

import valvirel.core.config.BuildInfo;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;
import valvirel.core.jaf.XSSHTMLRule;
import valvirel.core.jaf.XSSHTMLRuleSet;
import valvirel.core.lexer.Result;
import valvirel.core.tainting.TaintBackend;

@Inaccessible
public final class XssBackend {
    private static final LogCategory LOG_CATEGORY = LogCategory.XSS;
    private static final boolean DEBUG = BuildInfo.isDebugBuild();

    /**
     * Returns whatever the XSS_HTML rule set maps the URI to, which may be null.
     */
    public static XSSHTMLRule getXssRuleForUriOrDefault(final String uri) {
        final XSSHTMLRuleSet htmlRuleSet = (XSSHTMLRuleSet) RuleSet.getRuleSet(RuleType.XSS_HTML);
        return (XSSHTMLRule) htmlRuleSet.getRule(uri);
    }

    public static boolean shouldEnforceHTMLLexing(final String uri) {
        final XSSHTMLRuleSet xssRuleSet = (XSSHTMLRuleSet) RuleSet.getRuleSet(RuleType.XSS_HTML);
        final boolean enforce = xssRuleSet.containsRuleForUriPath(uri);
        if (DEBUG) {
            VMLog.debug(LOG_CATEGORY, "XSS verification enforced=" + enforce + " for URI=" + uri);
        }
        return enforce;
    }

    /**
     * Checks whether a lexing result has identified some HTML that is suspected to be an XSS attack
     *
     * @param uri URI of the HttpRequest
     * @param result Result of lexing the data
     * @param data Data that has been lexed (would be the parameter value in case of a parameter parsing, for example)
     * @param paramStart start index of data for this request
     * @param paramEnd end index of data for this request
     * @throws XssException if lexing result has detected a suspicious attack
     * @return the same {@link Result} object that was passed in parameter
     */
    public static Result verify(final String uri, final Result result, final String data, final int paramStart, final int paramEnd) throws XssException {
        // Only a syntax mutation raises an exception; any other result is returned unchanged.
        if (result.isSyntaxMutation()) {
            throw getExceptionForAttack(getXssRuleForUriOrDefault(uri), result);
        } else {
            debugLogIsNotSyntaxMutation(data);
            return result;
        }
    }

    private static XssException getExceptionForAttack(final XSSHTMLRule xssRule, final Result result) {
        // With no rule for the URI, the exception carries Result.PASS instead of the lexed result.
        if (xssRule == null) {
            return new XssException(Result.PASS);
        }

        // A failure while logging must not stop the exception from being built; debug builds
        // assert on it instead.
        try {
            xssRule.logEvent(result.getLexedData(), result.getTaintData());

        } catch (Throwable t) {
            if (DEBUG) {
                VMLog.__assert(false, t);
            }
        }

        return new XssException(getResultForAttack(xssRule, result));
    }

    private static Result getResultForAttack(final XSSHTMLRule xssRule, final Result result) {
        // An allowed rule still leads to an XssException, but it carries a cloned non-mutation
        // copy; otherwise the original mutation result is carried.
        return xssRule.isAllowed() ? Result.makeNotMutationWithClonedData(result) : result;
    }

    private static void debugLogIsNotSyntaxMutation(final String data) {
        if (DEBUG) {
            VMLog.debug(LOG_CATEGORY, "Verification did not identify HTML mutation for data=" + data);
            // Taint status only enriches the debug log and has no effect on the verdict.
            VMLog.debug(LOG_CATEGORY, "data was " + (TaintBackend.isTainted(data) ? "" : "not ") + "tainted");
        }
    }
}
