/*
 * Message-only subtype of InvalidRuleException; HeaderRuleSet throws it for a duplicate header
 * name.
 */
package valvirel.core.jaf;

public class InvalidRuleExceptionLinkFailure extends InvalidRuleException{

    public InvalidRuleExceptionLinkFailure( String message ){
        super( message );
    }
}
