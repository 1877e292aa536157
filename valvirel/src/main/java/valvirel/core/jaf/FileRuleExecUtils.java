/*
 * Checks process launches and file access against loaded rules before they happen. checkExecRule
 * accepts a command as a string, an array or a list. On Windows file systems it first rejoins
 * leading arguments that were split at spaces in a folder name. It then resolves the command to a
 * path through the PATH variable of the given environment and looks up a FILE_EXEC rule for that
 * path. When a rule matches, the attempt is logged and a denying rule throws an IOException;
 * commands with no matching rule pass. checkFileReadAndWriteRule asks the FILESYSTEM rule storage
 * about each path to be read or written.
 */
package valvirel.core.jaf;

import renlera.api.core.ArmrRuleType;

import drlvm.unsafe.Inaccessible;

import java.io.File;
import java.io.IOException;
import java.util.List;

import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.file.FileSystemRuleStorage;
import valvirel.core.env.Environment;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.utils.ArraysUtils;
import valvirel.core.utils.MethodAccess;

@Inaccessible
public class FileRuleExecUtils{

    /**
     * Reflective handle on File.canExecute, which exists only from Java 6 on; it is invoked only
     * after isSupported says it can be.
     */
    private static final MethodAccess<Boolean> FILE_CAN_EXECUTE = new MethodAccess<Boolean>( "java/io/File.canExecute()Z" );
    private static final boolean IS_JAVA4 = Environment.getEnvironment().getApplicationJRE().isJava4();
    private static final boolean IS_WINDOWS_FILE_SYSTEM = OSInfo.getHostInfo().isCompatible( OSInfo.WINDOWS );
    private static final String PATH = "PATH";
    private static final String[] EMPTY_PATHS = {};
    private static final FileExistanceChecker FILE_EXISTANCE_CHECKER = new FileExistanceChecker(){
        public boolean isFile( String fileName ){
            return new File( fileName ).isFile();
        }
    };

    /**
     * Unlike the array overload, the whole string is taken as the command name, with no rejoining
     * of space-split parts, and only that name is logged as the command line.
     */
    public static void checkExecRule( final String fileName, final EnvironmentPropertiesContainer env, final String dir ) throws IOException{
        String actualName = findExecutableForCommand( fileName, env );
        FileRule execRule = (FileRule)RuleSet.getRule( RuleType.FILE_EXEC, actualName );
        if( execRule != null ){
            execRule.logEvent( actualName, fileName );
            if( !execRule.isAllowed() ){
                throw makeExecException( actualName, dir );
            }
        }
    }

    /**
     * args must hold at least one element. The event logs every argument, so the recorded command
     * line includes the options.
     */
    public static void checkExecRule( String[] args, EnvironmentPropertiesContainer env, String dir ) throws IOException{
        args = workaroundForSpaceInWindowsFolderName( args );
        String actualName = findExecutableForCommand( args[ 0 ], env );
        FileRule execRule = (FileRule)RuleSet.getRule( RuleType.FILE_EXEC, actualName );
        if( execRule != null ){
            execRule.logEvent( actualName, args );
            if( !execRule.isAllowed() ){
                throw makeExecException( actualName, dir );
            }
        }
    }

    public static void checkExecRule( List<String> cmd, EnvironmentPropertiesContainer env, String dir ) throws IOException{
        checkExecRule( cmd.toArray( new String[ cmd.size() ] ), env, dir );
    }

    public static String[] workaroundForSpaceInWindowsFolderName( final String[] fileName ){
        return workaroundForSpaceInWindowsFolderName( IS_WINDOWS_FILE_SYSTEM, fileName, FILE_EXISTANCE_CHECKER );
    }

    /**
     * Grows a prefix one argument at a time until it names an existing file. For example, on
     * Windows with {"C:\Program","Files\app.exe","-x"}, "C:\Program" is not a file, so "C:\Program
     * Files\app.exe" is tried. If that is a file, idx is 1 and ArraysUtils.shrink gets the joined
     * name and 1, the count of arguments after it. If no prefix is a file, or the first argument
     * already is one, the input is returned as it came.
     */
    static String[] workaroundForSpaceInWindowsFolderName( boolean isWindowsFS, final String[] fileName, FileExistanceChecker checker ){
        if( fileName.length == 0 || !isWindowsFS ){
            return fileName;
        }
        StringBuilder fileHeader = new StringBuilder( fileName[ 0 ] );
        int idx = 0;
        final int limit = fileName.length - 1;
        while( !checker.isFile( fileHeader.toString() ) ){
            idx++;
            if( idx > limit ){
                return fileName;
            }
            fileHeader.append( " " ).append( fileName[ idx ] );
        }
        if( idx == 0 ){
            return fileName;
        }else{
            return ArraysUtils.shrink( fileName, fileHeader.toString(), fileName.length - ( idx + 1 ) );
        }
    }

    /**
     * Message is 'Cannot run program "name"', with the directory clause added only when dir is not
     * null.
     */
    public static IOException makeExecException( final String fileName, final String dir ){
        StringBuilder sb = new StringBuilder();
        sb.append( "Cannot run program \"" ).append( fileName ).append( "\"" );
        if( dir != null ) sb.append( " (in directory \"" ).append( dir ).append( "\")" );
        return new IOException( sb.toString() );
    }

    /**
     * All reads are checked before any write, and the first denied path throws. Null entries are
     * skipped, and when no FILESYSTEM storage is loaded every path passes.
     */
    public static void checkFileReadAndWriteRule( List<String> filesToRead, List<String> filesToWrite ) throws IOException {
        for( String file : filesToRead ){
            if( file == null ) continue;
            FileSystemRuleStorage rules = (FileSystemRuleStorage)ArmrRules.getRulesFor( ArmrRuleType.FILESYSTEM );
            if( rules != null && !rules.canReadTo( file ) ){
                throw new IOException( "Cannot read " + file );
            }
        }

        for( String file : filesToWrite ){
            if( file == null ) continue;
            FileSystemRuleStorage rules = (FileSystemRuleStorage)ArmrRules.getRulesFor( ArmrRuleType.FILESYSTEM );
            if( rules != null && !rules.canWriteTo( file ) ){
                throw new IOException( "Cannot write " + file );
            }
        }
    }

    //
    // private
    //
    private static String findExecutableForCommand( final String command, final EnvironmentPropertiesContainer env ){
        // Absolute names are returned as given. Otherwise each PATH entry is tried in order, and
        // the first existing file that is also executable (when File.canExecute is usable) is
        // returned as a canonical path. If nothing qualifies, the name is returned as is, possibly
        // with ".exe" added, so the rule lookup still gets a name.
        File f = new File( command );
        if( f.isAbsolute() ){
            return command;
        }else{
            boolean caseSensitivePath = true;
            String commandWithExt = command;
            if( IS_WINDOWS_FILE_SYSTEM ){
                // Counts as an extension only when a dot followed by letters or digits ends the
                // name. So "app.exe" and even "notes." keep their form, while "app" becomes
                // "app.exe" and the PATH lookup then ignores case.
                if( !command.matches( ".*\\.\\p{Alnum}*$" ) ){ // if extension is absent
                    commandWithExt += ".exe";
                    caseSensitivePath = false;
                }
            }
            for( String path : getEnvpPathArray( caseSensitivePath, env ) ){
                File eachF = new File( path, commandWithExt );
                if( eachF.exists() ){
                    // Before Java 6, or when canExecute cannot be called, the file merely existing
                    // is enough.
                    if( !JREInfo.getHostInfo().isJava6Plus() || !FILE_CAN_EXECUTE.isSupported() || FILE_CAN_EXECUTE.invoke( eachF ) ){
                        try{
                            // If canonicalisation throws, this entry is skipped and the search
                            // goes on to the next PATH entry.
                            return eachF.getCanonicalPath();
                        }
                        catch( IOException e ){
                        }
                    }
                }
            }
            return commandWithExt;
        }
    }

    /**
     * Given NULL_VALUE on a Java 4 application JRE, reads PATH from Environment's system map
     * instead. PATH is split by File.pathSeparator, and a missing PATH yields an empty array, so
     * nothing is searched.
     */
    static String[] getEnvpPathArray( boolean caseSensitive, EnvironmentPropertiesContainer env ){
        if( env == EnvironmentPropertiesContainer.NULL_VALUE && IS_JAVA4 ){
            env = EnvironmentPropertiesContainer.from( Environment.getSystemEnvironmentMap() );
        }
        String pathVal = env.valueOf( PATH, caseSensitive );
        return pathVal != null ? pathVal.split( File.pathSeparator ) : EMPTY_PATHS;
    }

    //
    // inner classes
    //
    interface FileExistanceChecker{
        /**
         * Lets workaroundForSpaceInWindowsFolderName be given another existence check; the public
         * overload passes FILE_EXISTANCE_CHECKER, which is backed by File.isFile.
         */
        boolean isFile( String fileName );
    }
}
