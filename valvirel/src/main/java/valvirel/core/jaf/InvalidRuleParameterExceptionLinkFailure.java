/*
 * Link-failure exception that carries the same invalid-parameter message as
 * InvalidRuleParameterException.
 */
package valvirel.core.jaf;

public class InvalidRuleParameterExceptionLinkFailure extends InvalidRuleExceptionLinkFailure{

    public InvalidRuleParameterExceptionLinkFailure( String parameter ){
        super( InvalidRuleParameterException.invalidRuleParameterMessage( parameter ) );
    }
}
