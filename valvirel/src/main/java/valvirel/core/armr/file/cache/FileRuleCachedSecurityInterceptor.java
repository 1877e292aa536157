/*
 * Decides whether reading or writing one given path is allowed, using the filesystem rules the
 * firewall holds. Both checks return true at once when file hooks are off. Otherwise they first
 * refresh the cached read and write rules for that path. The refresh looks up the rule storage
 * only when the firewall's rules reload counter has passed the copy kept here, so the lookup
 * happens once per reload rather than once per check. A null rule means no rule covers the path
 * and the access is allowed; otherwise the event is logged and the rule gives the verdict.
 */
package valvirel.core.armr.file.cache;

import renlera.api.core.ArmrRuleType;
import renlera.api.filesystem.ArmrFileSystem;
import renlera.api.filesystem.ArmrFileSystemOperation;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.file.FileSystemRuleStorage;
import valvirel.core.env.Environment;
import valvirel.core.jaf.Category;
import valvirel.core.jaf.JavaApplicationFirewall;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventLimits;

public class FileRuleCachedSecurityInterceptor {
    /**
     * Read once when the class loads; later environment changes do not affect it.
     */
    private static final boolean ACTIVE = Environment.getEnvironment().shouldCompileHooks(Category.FILE);
    private final String parameterToIntercept;
    private ArmrFileSystem fileReadAccessRule;
    private ArmrFileSystem fileWriteAccessRule;
    /**
     * Starts at 0, so nothing is loaded until the firewall counter rises above 0; until then both
     * rules stay null and every check allows.
     */
    private int reloadCounter = 0;
    /**
     * Set only on a refresh that finds a rule storage; logEvent runs only with a non-null rule,
     * and only such a refresh sets one.
     */
    private ArmrLogger logger;

    public FileRuleCachedSecurityInterceptor(String parameterToIntercept) {
        this.parameterToIntercept = parameterToIntercept;
    }

    public boolean isFileReadAllowed() {
        if (!ACTIVE) {
            return true;
        }

        refreshCache();
        if (fileReadAccessRule == null) {
            return true;
        }

        // The event is built before the verdict, so it is logged in detect mode as well as protect
        // mode, unless the rule turns logging off.
        logEvent(fileReadAccessRule);
        return ArmrRuleReader.isAllowedOrDetect(fileReadAccessRule);
    }

    public boolean isFileWriteAllowed() {
        if (!ACTIVE) {
            return true;
        }

        refreshCache();
        if (fileWriteAccessRule == null) {
            return true;
        }

        logEvent(fileWriteAccessRule);
        return ArmrRuleReader.isAllowedOrDetect(fileWriteAccessRule);
    }

    private void logEvent(ArmrFileSystem rule) {
        if (!ArmrRuleReader.shouldLog(rule)) {
            return;
        }
        final CefEvent cefEvent = logger.buildRuleExecutionEvent(rule, rule.getOperation() + " operation",
                CefEventLimits.isAboveLimit(rule));
        // The intercepted path is attached so the event shows which file the rule matched.
        cefEvent.addExtension("path", parameterToIntercept);
        cefEvent.commit();
    }

    private void refreshCache() {
        final JavaApplicationFirewall jaf = Environment.getEnvironment().getJaf();
        if (jaf.getRulesReloadCounter() > reloadCounter) {
            reloadCounter = jaf.getRulesReloadCounter();
            final FileSystemRuleStorage rulesStorage =
                    (FileSystemRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.FILESYSTEM);
            // With no filesystem storage both rules are dropped, so rules removed by a reload stop
            // applying here too.
            if (rulesStorage == null) {
                fileReadAccessRule = null;
                fileWriteAccessRule = null;
            } else {
                logger = rulesStorage.getLogger();
                fileReadAccessRule = rulesStorage.getFileAccessRule(parameterToIntercept, ArmrFileSystemOperation.READ);
                fileWriteAccessRule = rulesStorage.getFileAccessRule(parameterToIntercept,
                        ArmrFileSystemOperation.WRITE);
            }
        }
    }
}
