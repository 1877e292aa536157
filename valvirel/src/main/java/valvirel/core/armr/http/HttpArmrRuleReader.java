/*
 * Static helpers that read fields of an HTTP rule as plain Java values for the storages in this
 * package.
 */
package valvirel.core.armr.http;

import renlera.api.ArmrList;
import renlera.api.constants.ArmrHttpConstants;
import renlera.api.core.ArmrActionType;
import renlera.api.http.ArmrHttp;
import renlera.impl.interpreter.ArmrInterpreterUtils;

import valvirel.core.armr.ArmrRuleReader;

final class HttpArmrRuleReader
{

    /**
     * A single empty string stands for all URIs. getUris returns this one shared array to every
     * caller when a rule lists no URIs, so callers must not write into it.
     */
    private static final String[] ALL_URIS_ARRAY = { "" };

    static String[] getUris(ArmrHttp httpRule)
    {
        String[] uris = ArmrRuleReader.toStringArray(httpRule.getUriValues());
        return uris.length == 0 ? ALL_URIS_ARRAY : uris;
    }

    static String[] getTargetNames(ArmrHttp httpRule)
    {
        return ArmrRuleReader.toStringArray(httpRule.getInputValidation().getTargets());
    }

    static String getValidationType(ArmrHttp httpRule)
    {
        return httpRule.getInputValidation().getType().toString();
    }

    static String[] getCSRFHosts(ArmrHttp csrfHttpRule)
    {
        // Looks up the hosts entry by name in the CSRF configuration map and casts it to a list
        // before converting it to strings.
        ArmrList hosts = (ArmrList) ArmrInterpreterUtils.findArmrNamedValue(ArmrHttpConstants.HOSTS_KEY,
                csrfHttpRule.getCsrfConfiguration().getConfigMap());

        return ArmrRuleReader.toStringArray(hosts);
    }

    public static boolean isProtectAction(ArmrHttp rule)
    {
        return rule.getAction().getActionType() == ArmrActionType.PROTECT;
    }
}
