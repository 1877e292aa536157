/*
 * Rule whose parameter has the form name=value and describes an HTTP header. The constructor
 * splits at the first '=' only, so "X-A=b=c" gives name "X-A" and value "b=c", and both sides are
 * trimmed. A missing '=', an empty side, or the two characters backslash and n anywhere in the
 * parameter make it throw InvalidRuleException. A lower-case copy of the name is stored up front,
 * and logEvent records the header name when logging is enabled for the rule.
 */
package valvirel.core.jaf;

import renlera.api.core.ArmrActionableRule;

import drlvm.unsafe.Inaccessible;

import valvirel.core.logging.CefEvent;

@Inaccessible
public final class HeaderRule extends BaseRule{
    private final String headerName;
    private final String headerValue;
    private final String headerNameInLowerCase;

    public HeaderRule( String pattern, Action action, ArmrActionableRule armrRule ) throws InvalidRuleException{
        super( pattern, action, armrRule );

        String[] pair = parameter.split( "=", 2 );
        if( isParameterInvalid( pair ) ){
            throw new InvalidRuleException( "Invalid header rule parameter '" + parameter + "'" );
        }

        headerName = pair[ 0 ].trim();
        headerValue = pair[ 1 ].trim();
        headerNameInLowerCase = headerName.toLowerCase();
    }

    private boolean isParameterInvalid( final String[] pair ){
        return pair.length != 2 || pair[ 0 ].trim().length() == 0 || pair[ 1 ].trim().length() == 0 || this.parameter.contains( "\\n" );
    }

    public String getHeaderName(){
        return headerName;
    }

    public String getHeaderValue(){
        return headerValue;
    }

    public String getHeaderNameInLowerCase(){
        return headerNameInLowerCase;
    }

    @Override
    public void logEvent( String headerName ){
        if( !shouldLog ) return;
        final CefEvent event = makeCefEvent( headerName );
        event.addExtension( "httpHeaderName", headerName );
        event.commit();
    }
}
