/*
 * Checked exception holding only a message, outside the InvalidRuleException hierarchy.
 */
package valvirel.core.jaf;

public class InvalidRulesConfigurationException extends Exception{

    public InvalidRulesConfigurationException( String message ){
        super( message );
    }
}
