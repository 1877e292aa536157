/*
 * Decides whether a socket operation of one configured rule type may proceed by consulting the
 * socket rule storage and logging each matched rule. The operation is allowed if the environment
 * has not booted, if no socket rules are loaded, or if no rule matches the host and buffer.
 */
package valvirel.core.jaf.socket;

import renlera.api.core.ArmrRuleType;
import renlera.api.socket.ArmrSocket;

import drlvm.unsafe.Inaccessible;

import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.socket.ArmrSocketRuleStorage;
import valvirel.core.armr.socket.SocketRuleType;
import valvirel.core.env.Environment;

@Inaccessible
public class NetworkSecurityInterceptor
{
    private final SocketRuleType ruleType;

    
    /**
     * One instance per SocketRuleType; the type is fixed for the instance's lifetime and passed to
     * every lookup and log call.
     */
    public static NetworkSecurityInterceptor forRuleType(SocketRuleType iRuleType)
    {
        return new NetworkSecurityInterceptor(iRuleType);
    }
    
    private NetworkSecurityInterceptor(SocketRuleType iSocketRuleType)
    {
        this.ruleType = iSocketRuleType;
    }
    

    public boolean isAllowed(byte[] iBuf, int len)
    {
        return isAllowed(null, iBuf, len);
    }
    
    public boolean isAllowed(String iHostName, byte[] iBuf, int len)
    {
        if( !Environment.getEnvironment().isBooted() )
        {
            return true;
        }
        
        ArmrSocketRuleStorage ruleStorage = (ArmrSocketRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.SOCKET);
        if( ruleStorage == null )
        {
            // Rules not found
            return true;
        }
        
        // Get rule to evaluate
        ArmrSocket socketRule = ruleStorage.getRule(this.ruleType, iHostName, iBuf, len);
        
        // A matched rule is logged before its verdict is read, so every matched connection is
        // recorded whether or not it is allowed.
        if( socketRule == null )
        {
            // No rule matches this connection
            return true;
        }
        
        // Log the event for the matched rule.
        ruleStorage.logEvent(socketRule, this.ruleType, iHostName, iBuf, len);
        
        // Returns event status according to rule definition.
        return ArmrRuleReader.isAllowedOrDetect(socketRule);
    }
}
