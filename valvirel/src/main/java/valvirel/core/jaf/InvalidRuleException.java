/*
 * Checked exception for a rule that cannot be built; only the message constructor is public, the
 * cause-taking ones are package-private.
 */
package valvirel.core.jaf;

@Deprecated
public class InvalidRuleException extends Exception{

    public InvalidRuleException( String message ){
        super( message );
    }

    InvalidRuleException( String message, Throwable cause ){
        super( message, cause );
    }

    InvalidRuleException( Throwable cause ){
        super( cause );
    }
}
