/*
 * Invalid-rules configuration error for allowed rules, carrying only a message.
 */
package valvirel.core.jaf;

public class AllowedRulesConfigurationException
    extends InvalidRulesConfigurationException
{

    public AllowedRulesConfigurationException(String message) {
        super(message);
    }

}
