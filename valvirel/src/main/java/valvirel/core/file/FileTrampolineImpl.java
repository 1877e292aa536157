/*
 * Implements the FileTrampoline checks on file access, native library loading, process execution
 * and resource lookup. readEvent and writeEvent consult the FILESYSTEM rule storage,
 * pathTraversalEvent and resource lookups go through one shared PathTraversalBackend, and the exec
 * checks use FileRuleExecUtils and DeserialHandle. Those exec checks turn an IOException into a
 * denial. The File setter and space methods run the real File method reflectively through
 * MethodAccess only after their checks pass, and otherwise return false or 0L. Path traversal,
 * read, write and native-load checks allow everything until the environment reports it is booted;
 * the booted flag then stays true.
 */
package valvirel.core.file;

import renlera.api.core.ArmrRuleType;

import drlvm.unsafe.Inaccessible;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.file.FileSystemRuleStorage;
import valvirel.core.deserial.DeserialHandle;
import valvirel.core.env.Environment;
import valvirel.core.jaf.EnvironmentPropertiesContainer;
import valvirel.core.jaf.FileRuleExecUtils;
import valvirel.core.jaf.UncachedNativeSecurityInterceptor;
import valvirel.core.jaf.path.PathTraversalBackend;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.ReturnAction;
import valvirel.core.trampolines.FileTrampoline;
import valvirel.core.utils.MethodAccess;

/**
 * Checks file system, exec and resource lookup calls against path traversal and file system rules.
 *
 * @see FileTrampoline
 *
 */

@Inaccessible
public final class FileTrampolineImpl extends FileTrampoline {
    /**
     * Named results for the boolean event methods, whose true means the operation may go ahead.
     */
    private static final boolean ALLOWED = true; 
    private static final boolean DENIED = false; 

    private static final boolean IS_JAVA7_PLUS = JREInfo.getHostInfo().isJava7Plus();
    private static final PathTraversalBackend PATH_TRAVERSAL_BACKEND = new PathTraversalBackend();
    
    /**
     * Created once on first denied findResources call and reused, since an empty enumeration holds
     * no state.
     */
    private static Enumeration EMPTY_ENUMERATION;

    // JAVA7+
    private static final MethodAccess redirectInput = new MethodAccess(
        "java/lang/ProcessBuilder.redirectInput()Ljava/lang/ProcessBuilder$Redirect;");
    private static final MethodAccess redirectOutput = new MethodAccess(
        "java/lang/ProcessBuilder.redirectOutput()Ljava/lang/ProcessBuilder$Redirect;");
    private static final MethodAccess redirectError = new MethodAccess(
        "java/lang/ProcessBuilder.redirectError()Ljava/lang/ProcessBuilder$Redirect;");

    /**
     * Redirect accessors named by string; they are used only when IS_JAVA7_PLUS holds.
     */
    private static final MethodAccess redirectFile = new MethodAccess(
        "java/lang/ProcessBuilder$Redirect.file()Ljava/io/File;");

    private static final MethodAccess redirectType = new MethodAccess(
        "java/lang/ProcessBuilder$Redirect.type()Ljava/lang/ProcessBuilder$Redirect$Type;");
    
    /**
     * Latches true once Environment reports boot, so later checks skip the query; refreshIsBooted
     * returns the latched value otherwise.
     */
    private static boolean booted = false;

    private static boolean refreshIsBooted() {
        if (Environment.getEnvironment().isBooted()) {
            return booted = true;
        }
        return booted;
    }
    
    private static String getAbsolutePath(File file) {
        return file.getAbsolutePath();
    }

    @Override
    protected String[] toCommandArray(String command) {
        // Splits on whitespace only, so "ls -l /tmp" becomes ["ls", "-l", "/tmp"] before the
        // Windows folder-name workaround is applied.
        StringTokenizer st = new StringTokenizer(command);
        String[] cmdarray = new String[st.countTokens()];
        for (int i = 0; st.hasMoreTokens(); i++) {
            cmdarray[i] = st.nextToken();
        }
        return FileRuleExecUtils.workaroundForSpaceInWindowsFolderName(cmdarray);
    }
    
    @Override
    protected final boolean pathTraversalEvent(File file) {
        if (!booted && !refreshIsBooted()) {
            return ALLOWED;
        }
        // Checks the path as given by File.getPath, not resolved to an absolute path.
        return PATH_TRAVERSAL_BACKEND.verifyAndApplyAction(file.getPath())
            ? ALLOWED: DENIED;
    }    

    @Override
    protected final Object findResourceImpl(ClassLoader loader, String name) {
        // Resource names are checked with "/" as the extra argument. On failure the lookup is
        // answered with null; otherwise Action.NOP is returned.
        if (!PATH_TRAVERSAL_BACKEND.verifyAndApplyAction(name, "/")) {
            return ReturnAction.RETURN_NULL;
        }        
        return Action.NOP;
    }

    @Override
    protected final Object findResourcesImpl(ClassLoader loader, String name) {
        if (!PATH_TRAVERSAL_BACKEND.verifyAndApplyAction(name, "/")) {
            if (EMPTY_ENUMERATION == null) {
                EMPTY_ENUMERATION = new java.util.Vector().elements();
            }
            return new ReturnAction(EMPTY_ENUMERATION);
        }        
        return Action.NOP;
    }
    
    @Override
    protected final boolean readEvent(File file) {
        if (booted || refreshIsBooted()) {
            // Without a FILESYSTEM rule storage the access is allowed. The absolute path resolves
            // relative names against the current directory before matching rules.
            FileSystemRuleStorage ffs = (FileSystemRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.FILESYSTEM);
            if (ffs != null) {
                return ffs.canReadTo(getAbsolutePath(file))
                    ? ALLOWED: DENIED;
            }
        }
        return ALLOWED;
    }

    @Override
    protected final boolean writeEvent(File file) {
        if (booted || refreshIsBooted()) {
            FileSystemRuleStorage ffs = (FileSystemRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.FILESYSTEM);
            if (ffs != null) {
                return ffs.canWriteTo(getAbsolutePath(file))
                    ? ALLOWED : DENIED;
            }
        }
        return ALLOWED;
    }

    @Override
    protected final boolean execEvent(String[] cmdarray, String[] envp, File dir) {        
        // Both checks report refusal by throwing IOException, which becomes DENIED; other
        // exceptions propagate to the caller.
        try {
            DeserialHandle.checkAccess("java.lang.Runtime.exec()");

            // A null envp means the child inherits the current environment, as Runtime.exec does,
            // so the system properties container is checked instead.
            FileRuleExecUtils.checkExecRule(cmdarray,
                (envp == null ?
                    EnvironmentPropertiesContainer.system()
                    : EnvironmentPropertiesContainer.from(envp)), dir != null ? getAbsolutePath(dir) : null);
            
            return ALLOWED;
        }
        catch (IOException e) {
            return DENIED;
        }
    }
    
    @Override
    protected final boolean loadEvent(String filename) {
        // Until boot the native rules are not in place, so every library is allowed.
        if (!booted && !refreshIsBooted()) {
            return ALLOWED;
        }
        return UncachedNativeSecurityInterceptor.isAllowed(filename);
    }

    @Override
    protected final boolean loadLibraryEvent(String libname) {
        // Resolves the bare name to the file the JDK would load, so the native rule sees a path,
        // as loadEvent's callers pass for System.load.
        return loadEvent(findLibrary(libname));
    }

    /**
     * The file System.loadLibrary loads, found as the JDK finds it: the library's file in the
     * first folder of the boot library path, else of java.library.path; the file name alone when
     * no folder holds it.
     */
    private static String findLibrary(String libname) {
        // The platform maps the name, e.g. "foo" to "libfoo.so" on Linux or "foo.dll" on Windows.
        final String fileName = System.mapLibraryName(libname);
        for (String property : new String[] {"sun.boot.library.path", "java.library.path"}) {
            for (String folder : System.getProperty(property, "").split(File.pathSeparator)) {
                final File file = new File(folder, fileName);
                if (file.isFile()) {
                    return getAbsolutePath(file);
                }
            }
        }
        return fileName;
    }

    @Override
    protected final boolean execEvent(File prog) {        
        String progPath = getAbsolutePath(prog);
        
        try {
// executable file don't care about dir
            FileRuleExecUtils.checkExecRule(progPath, EnvironmentPropertiesContainer.system(), null);

            return ALLOWED;
        }
        catch (IOException e) {
            return DENIED;
        }        
    }

    @Override
    protected final boolean execEvent(ProcessBuilder processBuilder) {
        try {
            DeserialHandle.checkAccess("java.lang.ProcessBuilder.start()");

            // A null directory means the child uses the current working directory, and the rule
            // check then gets null.
            File dir = processBuilder.directory();
            
// exec rule check
            FileRuleExecUtils.checkExecRule(processBuilder.command()
                , EnvironmentPropertiesContainer.from(processBuilder.environment())
                , dir != null ? getAbsolutePath(dir) : null);

// file rw rule check
            if (IS_JAVA7_PLUS) {
                ArrayList<String> readPaths = new ArrayList<>(3);
                ArrayList<String> writePaths = new ArrayList<>(3);
                addRedirectFilePathToReadOrWritePaths(readPaths, writePaths, redirectInput.invoke(processBuilder));
                addRedirectFilePathToReadOrWritePaths(readPaths, writePaths, redirectOutput.invoke(processBuilder));
                addRedirectFilePathToReadOrWritePaths(readPaths, writePaths, redirectError.invoke(processBuilder));

                FileRuleExecUtils.checkFileReadAndWriteRule(readPaths, writePaths);
            }
            
            return ALLOWED;
        } catch (IOException e) {
            return DENIED;
        }        
    }
    
    private final boolean isPathTraversalReadWriteAllowed(File file) {
        // Short-circuits in order, and every setter needs all three checks. For example, a file
        // that is readable but not writable makes setReadable return false.
        return pathTraversalEvent(file) && readEvent(file) && writeEvent(file);
    }

    private static void addRedirectFilePathToReadOrWritePaths(
        ArrayList<String> readPaths, ArrayList<String> writePaths,
        Object redirect)
    {
        File file;
        // PIPE and INHERIT redirects have no file, so file() yields null and nothing is added.
        if ((file = (File) redirectFile.invoke(redirect)) == null) {
            return;
        }
        
        Object type;
        if ((type = redirectType.invoke(redirect)) == null) {
            return;
        }        

        // The redirect type is compared by its enum constant name.
        String enumName = type.toString();
        if (enumName.equals("READ")) {
            readPaths.add(getAbsolutePath(file));
        }
        else if (enumName.equals("WRITE") || enumName.equals("APPEND")) {
            writePaths.add(getAbsolutePath(file));
        }
    }


    private static final MethodAccess<Boolean> FILE_SET_WRITEABLE_ZZ_Z
        = new MethodAccess("java/io/File.setWritable(ZZ)Z");

    @Override
    protected boolean setWritableImpl(File file, boolean writable, boolean ownerOnly) {
        if (isPathTraversalReadWriteAllowed(file)) {
            // On denial the reflective call is skipped and false is returned, the same result File
            // gives when the change fails.
            return FILE_SET_WRITEABLE_ZZ_Z.invoke(file, writable, ownerOnly);
        }
        return false;   
    }

    private static final MethodAccess<Boolean> FILE_SET_WRITEABLE_Z_Z
        = new MethodAccess("java/io/File.setWritable(Z)Z");

    @Override
    protected boolean setWritableImpl(File file, boolean writable) {
        if (isPathTraversalReadWriteAllowed(file)) {
            return FILE_SET_WRITEABLE_Z_Z.invoke(file, writable);
        }
        return false;           
    }

    
    private static final MethodAccess<Boolean> FILE_SET_READABLE_ZZ_Z
        = new MethodAccess("java/io/File.setReadable(ZZ)Z");

    @Override
    protected boolean setReadableImpl(File file, boolean readable, boolean ownerOnly) {
        if (isPathTraversalReadWriteAllowed(file)) {
            return FILE_SET_READABLE_ZZ_Z.invoke(file, readable, ownerOnly);
        }
        return false;        
    }

    private static final MethodAccess<Boolean> FILE_SET_READABLE_Z_Z
        = new MethodAccess("java/io/File.setReadable(Z)Z");

    @Override
    protected boolean setReadableImpl(File file, boolean readable) {
        if (isPathTraversalReadWriteAllowed(file)) {
            return FILE_SET_READABLE_Z_Z.invoke(file, readable);
        }
        return false;        
    }

    
    private static final MethodAccess<Boolean> FILE_SET_EXECUTABLE_ZZ_Z
        = new MethodAccess("java/io/File.setExecutable(ZZ)Z");

    @Override
    protected boolean setExecutableImpl(File file, boolean executable, boolean ownerOnly) {
        if (isPathTraversalReadWriteAllowed(file)) {
            return FILE_SET_EXECUTABLE_ZZ_Z.invoke(file, executable, ownerOnly);
        }
        return false;            
    }
    
    private static final MethodAccess<Boolean> FILE_SET_EXECUTABLE_Z_Z
        = new MethodAccess("java/io/File.setExecutable(Z)Z");

    @Override
    protected boolean setExecutableImpl(File file, boolean executable) {
        if (isPathTraversalReadWriteAllowed(file)) {
            return FILE_SET_EXECUTABLE_Z_Z.invoke(file, executable);
        }
        return false;            
    }
    

    private static final MethodAccess<Boolean> FILE_CAN_EXECUTE
        = new MethodAccess("java/io/File.canExecute()Z");
    

    @Override
    protected boolean canExecuteImpl(File file) {
        // Execution needs path traversal and read permission first.
        if (!pathTraversalEvent(file) || !readEvent(file)) {
            return false;
        }

        // Directories skip the exec rule; only regular files are checked as programs.
        if (!file.isDirectory() && !execEvent(file)) {
            return false;
        }
        
        // Only after all checks pass does the real File.canExecute run, reflectively.
        return FILE_CAN_EXECUTE.invoke(file);
    }
    
    private static final MethodAccess<Long> FILE_GET_TOTAL_SPACE
        = new MethodAccess("java/io/File.getTotalSpace()J");
    
    @Override
    protected long getTotalSpaceImpl(File file) {
        // On denial 0L is returned, the value File itself reports for a path that names no
        // partition.
        if (pathTraversalEvent(file) && readEvent(file)) {
            return  FILE_GET_TOTAL_SPACE.invoke(file);
        }
        return 0L;
    }
    
    private static final MethodAccess<Long> FILE_GET_FREE_SPACE
        = new MethodAccess("java/io/File.getFreeSpace()J");
    
    @Override
    protected long getFreeSpaceImpl(File file) {
        // Same checks and same 0L denial result as getTotalSpaceImpl.
        if (pathTraversalEvent(file) && readEvent(file)) {
            return  FILE_GET_FREE_SPACE.invoke(file);
        }
        return 0L;
    }
    
    private static final MethodAccess<Long> FILE_GET_USABLE_SPACE
        = new MethodAccess("java/io/File.getUsableSpace()J");
    
    @Override
    protected long getUsableSpaceImpl(File file) {
        // Same checks and same 0L denial result as getTotalSpaceImpl.
        if (pathTraversalEvent(file) && readEvent(file)) {
            return  FILE_GET_USABLE_SPACE.invoke(file);
        }
        return 0L;
    }    
}
