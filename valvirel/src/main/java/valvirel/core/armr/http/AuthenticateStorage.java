/*
 * Single-rule storage for the http-session rule; its only own behaviour is the text
 * ruleDuplicateMessage gives for a duplicate.
 */
package valvirel.core.armr.http;

import renlera.api.http.ArmrHttp;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrSingleRuleStorage;

class AuthenticateStorage extends ArmrSingleRuleStorage<ArmrHttp> {
    protected AuthenticateStorage(ArmrLogger logger) {
        super(logger);
    }

    @Override
    protected String ruleDuplicateMessage() {
        return "Rule duplicate, only one http-session rule is allowed";
    }
}
