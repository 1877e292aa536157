package valvirel.core.jaf;

@Deprecated
public class InvalidRuleParameterException extends InvalidRuleException{
    private static final String PREFIX = "invalid rule parameter: '";
    private static final String SUFFIX = "'";
    
    static String invalidRuleParameterMessage( String parameter ){
        return PREFIX + parameter + SUFFIX;
    }

    public InvalidRuleParameterException( String parameter ){
        super( invalidRuleParameterMessage( parameter ) );
    }

    InvalidRuleParameterException( String parameter, Exception e ){
        super( invalidRuleParameterMessage( parameter ), e );
    }
}
