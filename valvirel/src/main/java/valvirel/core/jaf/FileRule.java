/*
 * Base for rules whose parameter names a file, optionally followed by ';' and a second string kept
 * as md5sum. The constructor lets the parent class set up the rule and its parameter, then splits
 * that parameter into the two fields. logEvent is a no-op unless logging is enabled for the rule;
 * otherwise it commits a CEF event for the file with the arguments joined by spaces as the command
 * line.
 */
package valvirel.core.jaf;

import renlera.api.core.ArmrActionableRule;

import drlvm.unsafe.Inaccessible;

import valvirel.core.logging.CefEvent;
import valvirel.core.utils.StringUtils;

@Inaccessible
public abstract class FileRule extends RuleWithParent{
    private final String fileName;
    private final String md5sum;

    FileRule( String pattern, Action action, Rule prev, ArmrActionableRule armrRule ) throws InvalidRuleException{
        super( pattern, action, prev, armrRule );
        final String[] pair = splitParameter( parameter );
        fileName = pair[ 0 ];
        md5sum = pair[ 1 ];
    }

    public String getFileName(){
        return fileName;
    }

    public String getMd5sum(){
        return md5sum;
    }

    final void logEvent( String fileName, String... args ){
        if( !shouldLog ) return;
        final CefEvent event = makeCefEvent( fileName );
        event.addExtension( "commandLine", StringUtils.join( args, " " ) );
        event.commit();
    }

    /**
     * Both parts are trimmed. For example, " /bin/ls ; abc " gives "/bin/ls" and "abc", "/bin/ls"
     * alone gives an md5sum of "", and "a;b;c" throws InvalidRuleException.
     */
    private static String[] splitParameter( String parameter ) throws InvalidRuleException{
        final String[] splited = parameter.split( ";" );
        final String[] result = new String[ 2 ];
        if( splited.length > 2 ){
            throw new InvalidRuleException( "'" + parameter + "' unparsable" );
        }else{
            result[ 0 ] = splited[ 0 ].trim();
            result[ 1 ] = splited.length == 1 ? "" : splited[ 1 ].trim();
        }
        return result;
    }
}
