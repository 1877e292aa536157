package valvirel.core.jaf;

import renlera.api.core.ArmrActionType;

import valvirel.core.armr.ArmrSupport;
import valvirel.core.jaf.search.NativeRuleTree;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventType;
import valvirel.core.logging.CefSeverity;

/**
 * Checks native library usage against the native file rules.
 */
public abstract class UncachedNativeSecurityInterceptor {

    /**
     * Check if the native file rule is set to allow or deny usage of the given libName. If no rule matches and a
     * native whitelist is present, the usage is denied and an event is logged.
     *
     * @param libName Native library name
     *
     * @return True if it's explicitly allowed. Or if no native whitelist is present.
     */
    public static boolean isAllowed(final String libName) {

        // A matching rule, whether it allows or denies, takes precedence over the whitelist check
        // below.
        final FileRule rule = (FileRule)RuleSet.getRule(RuleType.FILE_NATIVE, libName);
        if (null != rule) {
            rule.logEvent(libName);
            return rule.isAllowed();
        }

        /*
         * No matching rule: if a native whitelist is present, the library is not on it and gets denied. Otherwise
         * everything is allowed.
         */
        if (NativeRuleTree.isNativeWhitelistPresent()) {

            final String version = "internal mod";
            final String rawMessage;

            rawMessage = libName + " is not on the whitelist";

            final CefEvent event =
            new CefEvent("AAMS Agent", version, ArmrSupport.getArmrCapabilities().getLatestSupportedVersion()
                    .toString(), rawMessage, CefEventType.EXECUTE_RULE, CefSeverity.HIGH);
            // The event records a protect action, matching the false return.
            event.addExtension("act", ArmrActionType.PROTECT.getName().toString());
            event.addExtension("path", libName);

            event.commit();

            return false;
        }

        /* no relevant policy specified... let it through */
        return true;
    }
}
