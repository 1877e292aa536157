/*
 * Gates file, process, native-library and resource-lookup operations behind policy callbacks
 * supplied by one subclass instance held in impl. Many hooks run pathTraversalEvent, then
 * readEvent or writeEvent, or instead an exec or load event, and call the real JDK method on the
 * passed receiver only when every check returns true. A refusal becomes an exception worded like
 * the JDK's own or, for File methods that never throw, a neutral false, 0 or null. Permission
 * setters, canExecute, space queries and resource lookups go whole to abstract Impl methods. A
 * subclass must be constructed before any hook runs, since the hooks call through impl.
 */
package valvirel.core.trampolines;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;

import valvirel.core.env.KeepClassMember;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.InvokeHookFor;
import valvirel.core.recompiler.JREInfo;

public abstract class FileTrampoline extends BootstrapTrampoline
{
    /**
     * Set by the first subclass constructed; later instances leave it unchanged, so every static
     * hook delegates to that first one.
     */
    private static FileTrampoline impl;

    protected FileTrampoline()
    {
        if(impl == null)
        {
            impl = this;
        }
    }
    
    /**
     * Each event callback returns true to let the operation go ahead and false to refuse it; the
     * hooks turn false into an exception or a neutral result.
     */
    protected abstract boolean pathTraversalEvent(File f);
    protected abstract boolean readEvent(File f);
    protected abstract boolean writeEvent(File f);
    /**
     * The array form carries the environment and working directory when the exec overload supplies
     * them and null otherwise.
     */
    protected abstract boolean execEvent(String[] cmdarray, String[] envp, File dir);
    protected abstract boolean execEvent(File f);
    protected abstract boolean execEvent(ProcessBuilder pb);
    protected abstract boolean loadEvent(String filename);
    protected abstract boolean loadLibraryEvent(String libname);
    
    /**
     * Splits one command string into the argument array that execEvent judges; element 0 is then
     * used as the program name in a refusal message.
     */
    protected abstract String[] toCommandArray(String cmd);

    /**
     * Typed Object, so the subclass alone decides what the hooked findResource and findResources
     * calls yield.
     */
    protected abstract Object findResourceImpl(ClassLoader loader, String name);
    protected abstract Object findResourcesImpl(ClassLoader loader, String name);

    protected abstract boolean setWritableImpl(File f, boolean writable, boolean ownerOnly);
    protected abstract boolean setWritableImpl(File f, boolean writable);
    protected abstract boolean setReadableImpl(File f, boolean readable, boolean ownerOnly);
    protected abstract boolean setReadableImpl(File f, boolean readable);
    protected abstract boolean setExecutableImpl(File f, boolean executable, boolean ownerOnly);
    protected abstract boolean setExecutableImpl(File f, boolean executable);
    protected abstract boolean canExecuteImpl(File f);
    
    protected abstract long getTotalSpaceImpl(File f);
    protected abstract long getFreeSpaceImpl(File f);
    protected abstract long getUsableSpaceImpl(File f);
    
    /**
     * Worded as the JDK words a missing file, so a refused read reads to the caller like an absent
     * file.
     */
    private static FileNotFoundException makeReadException(String path)
    {
        return new FileNotFoundException(path + " (No such file or directory)");
    }

    private static IOException makeWriteException(String path)
    {
        return new IOException("Permission denied to write " + path);
    }
    
    /**
     * Example: cmd "ls" with dir /tmp gives Cannot run program "ls" in directory "/tmp"; with a
     * null dir the directory clause is left off.
     */
    private static IOException makeExecException(String cmd, File dir)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Cannot run program \"").append(cmd).append("\"");
        if(dir != null) 
        {
            sb.append(" in directory \"").append(dir).append("\"");
        }
        return new IOException(sb.toString());
    }

    /**
     * The JDK's own wording for a library it cannot load.
     */
    private static UnsatisfiedLinkError makeLoadError(String name)
    {
        return new UnsatisfiedLinkError("Can't load library: " + name);
    }

    private static FileNotFoundException makePathException(String path)
    {
        return new FileNotFoundException("Invalid file path");
    }


    // must remain public
    @EnterHookFor(method="java/net/URLClassLoader.findResource(Ljava/lang/String;)Ljava/net/URL;")
    public static Object findResource(Object me, ClassLoader loader, String name)
    {
        // The me argument is dropped; only the loader and the resource name reach the subclass.
        return impl.findResourceImpl(loader, name);
    }

    // must remain public
    @EnterHookFor(method="java/net/URLClassLoader.findResources(Ljava/lang/String;)Ljava/util/Enumeration;")
    public static Object findResources(Object me, ClassLoader loader, String name)
    {
        return impl.findResourcesImpl(loader, name);
    }
    
    @KeepClassMember
    public static void java_io_RandomAccessFile(String name, String mode) throws IOException
    {
        // Null arguments skip every check here.
        if(name != null && mode != null)
        {
            checkRandomAccessFile(new File(name), mode);
        }
    }

    @KeepClassMember
    public static void java_io_RandomAccessFile(File file, String mode) throws IOException
    {
        if(file != null && mode != null)
        {
            checkRandomAccessFile(file, mode);
        }
    }

    /**
     * The path check comes first, so a rejected path reports the path error even when read or
     * write would also be refused. Mode "r" needs read only; "rw", "rws" and "rwd" need read and
     * then write; any other mode string gets only the path check.
     */
    private static void checkRandomAccessFile(File file, String mode) throws IOException
    {
        if(!impl.pathTraversalEvent(file)) 
        {
            throw makePathException(file.getPath());
        }
        if(mode.equals("r")) 
        {
            if(!impl.readEvent(file)) 
            {
                throw makeReadException(file.getPath());
            }
        }
        else if(mode.equals("rw") || mode.equals("rws") || mode.equals("rwd")) 
        {
            if(!impl.readEvent(file)) 
            {
                throw makeReadException(file.getPath());
            }
            if(!impl.writeEvent(file)) 
            {
                throw makeWriteException(file.getPath());
            }
        }
    }
    
    @KeepClassMember
    public static void java_io_FileInputStream(String name) throws IOException
    {
        if(name != null)
        {
            // Wraps the name in a File so both constructor forms share one check.
            FileTrampoline.java_io_FileInputStream(new File(name));
        }
    }

    @KeepClassMember
    public static void java_io_FileInputStream(File file) throws IOException
    {
        if(file != null)
        {
            // Same order as checkRandomAccessFile: path first, then read.
            if(!impl.pathTraversalEvent(file)) 
            {
                throw makePathException(file.getPath());
            }
            if(!impl.readEvent(file)) 
            {
                throw makeReadException(file.getPath());
            }
        }
    }
    
    @KeepClassMember
    public static void java_io_FileOutputStream(String name) throws IOException
    {
        // Passes append as false; the File form below never looks at append, so the checks are the
        // same either way.
        FileTrampoline.java_io_FileOutputStream(name, false);
    }

    @KeepClassMember
    public static void java_io_FileOutputStream(String name, boolean append) throws IOException
    {
        if(name != null)
        {
            FileTrampoline.java_io_FileOutputStream(new File(name), false);
        }
    }

    @KeepClassMember
    public static void java_io_FileOutputStream(File file) throws IOException
    {
        FileTrampoline.java_io_FileOutputStream(file, false);
    }

    @KeepClassMember
    public static void java_io_FileOutputStream(File file, boolean append) throws IOException
    {
        if(file != null)
        {
            if(!impl.pathTraversalEvent(file)) 
            {
                throw makePathException(file.getPath());
            }
            // Only write permission is asked for; an output stream never calls readEvent.
            if(!impl.writeEvent(file)) 
            {
                throw makeWriteException(file.getPath());
            }
        }
    }
    
    // Runtime.exec starts its own ProcessBuilder; the exec hooks have already judged that call.
    @InvokeHookFor(method="java/lang/ProcessBuilder.start()Ljava/lang/Process;", reject="java/lang/Runtime")
    public static Process start(ProcessBuilder builder) throws IOException
    {
        // The whole builder is passed, so its command list and directory reach the subclass
        // together.
        if(impl.execEvent(builder))
        {
            return builder.start();
        }
        // The refusal names the first element of the command list and, when set, the working
        // directory.
        throw makeExecException(builder.command().get(0), builder.directory());
    }

    @InvokeHookFor(method="java/lang/Runtime.exec(Ljava/lang/String;)Ljava/lang/Process;")
    public static Process exec(Runtime object, String cmd) throws IOException
    {
        // The string is split only to judge it; the real exec below still gets the original string
        // and tokenises it itself.
        String cmdarray[] = impl.toCommandArray(cmd);
        // This overload has no environment or directory, so both are passed as null.
        if(impl.execEvent(cmdarray, null, null))
        {
            return object.exec(cmd);
        }
        // Element 0 of the split array names the program in the refusal.
        throw makeExecException(cmdarray[0], null);
    }

    @InvokeHookFor(method="java/lang/Runtime.exec(Ljava/lang/String;[Ljava/lang/String;)Ljava/lang/Process;")
    public static Process exec(Runtime object, String cmd, String[] envp) throws IOException
    {
        String cmdarray[] = impl.toCommandArray(cmd);
        // The environment reaches execEvent, but the directory is still null for this overload.
        if(impl.execEvent(cmdarray, envp, null))
        {
            return object.exec(cmd, envp);
        }
        throw makeExecException(cmdarray[0], null);
    }

    @InvokeHookFor(method="java/lang/Runtime.exec(Ljava/lang/String;[Ljava/lang/String;Ljava/io/File;)Ljava/lang/Process;")
    public static Process exec(Runtime object, String cmd, String[] envp, File dir) throws IOException
    {
        String cmdarray[] = impl.toCommandArray(cmd);
        // Here the directory is judged too and appears in the refusal message.
        if(impl.execEvent(cmdarray, envp, dir))
        {
            return object.exec(cmd, envp, dir);
        }
        throw makeExecException(cmdarray[0], dir);
    }

    @InvokeHookFor(method="java/lang/Runtime.exec([Ljava/lang/String;)Ljava/lang/Process;")
    public static Process exec(Runtime object, String[] cmdarray) throws IOException
    {
        // Array forms are judged as given, without toCommandArray.
        if(impl.execEvent(cmdarray, null, null))
        {
            return object.exec(cmdarray);
        }
        throw makeExecException(cmdarray[0], null);
    }

    @InvokeHookFor(method="java/lang/Runtime.exec([Ljava/lang/String;[Ljava/lang/String;)Ljava/lang/Process;")
    public static Process exec(Runtime object, String[] cmdarray, String[] envp) throws IOException
    {
        if(impl.execEvent(cmdarray, envp, null))
        {
            return object.exec(cmdarray, envp);
        }
        throw makeExecException(cmdarray[0], null);
    }

    @InvokeHookFor(method="java/lang/Runtime.exec([Ljava/lang/String;[Ljava/lang/String;Ljava/io/File;)Ljava/lang/Process;")
    public static Process exec(Runtime object, String[] cmdarray, String[] envp, File dir) throws IOException
    {
        // All three pieces the call will use are judged together before Runtime.exec runs with
        // them unchanged.
        if(impl.execEvent(cmdarray, envp, dir))
        {
            return object.exec(cmdarray, envp, dir);
        }
        throw makeExecException(cmdarray[0], dir);
    }

    // must remain public
    @EnterHookFor(method="java/lang/Runtime.load0(Ljava/lang/Class;Ljava/lang/String;)V")
    public static Object load0(Object tag, Runtime runtime, Class<?> fromClass, String filename)
    {
        // System.load and Runtime.load end here, so the caller's class still decides which loader
        // gets the library.
        if(isJdkClass(fromClass) || impl.loadEvent(filename))
        {
            // When isJdkClass is true the condition short-circuits and loadEvent is never called;
            // the allowed case returns null.
            return null;
        }
        // A refusal surfaces as UnsatisfiedLinkError, the error type load callers already handle.
        throw makeLoadError(filename);
    }

    // must remain public
    @EnterHookFor(method="java/lang/Runtime.loadLibrary0(Ljava/lang/Class;Ljava/lang/String;)V")
    public static Object loadLibrary0(Object tag, Runtime runtime, Class<?> fromClass, String libname)
    {
        // System.loadLibrary and Runtime.loadLibrary end here.
        if(isJdkClass(fromClass) || impl.loadLibraryEvent(libname))
        {
            // Same rule as load0, but judged by library name rather than file name.
            return null;
        }
        throw makeLoadError(libname);
    }

    /**
     * The JDK's own classes (of the boot and platform loaders) load their libraries unjudged.
     */
    private static boolean isJdkClass(Class<?> fromClass)
    {
        // A null class counts as user code and is judged. Boot-loader classes report a null
        // loader; platform-loader classes match ClassLoader.getPlatformClassLoader by identity, a
        // method present from Java 9 on.
        return fromClass != null && (fromClass.getClassLoader() == null
                || fromClass.getClassLoader() == ClassLoader.getPlatformClassLoader());
    }

    @InvokeHookFor(method="java/io/File.getCanonicalPath()Ljava/lang/String;")
    public static String getCanonicalPath(File object) throws IOException
    {
        // Canonicalising is gated on readEvent alone; unlike most File hooks no pathTraversalEvent
        // runs first.
        if(impl.readEvent(object))
        {
            return object.getCanonicalPath();
        }
        throw new IOException("Permission denied");
    }
    
    @InvokeHookFor(method="java/io/File.getCanonicalFile()Ljava/io/File;")
    public static File getCanonicalFile(File object) throws IOException
    {
        if(impl.readEvent(object))
        {
            return object.getCanonicalFile();
        }
        throw new IOException("Permission denied");
    }
    
    @InvokeHookFor(method="java/io/File.canRead()Z")
    public static boolean canRead(File object)
    {
    //  canRead doesn't throw
        if(impl.pathTraversalEvent(object) && impl.readEvent(object))
        {
            // Both checks must pass before the real canRead runs; a refusal reports false, the
            // same as an unreadable file.
            return object.canRead();
        }
        return false;
    }
    
    @InvokeHookFor(method="java/io/File.canWrite()Z")
    public static boolean canWrite(File object)
    {
//      canWrite doesn't throw
        if(impl.pathTraversalEvent(object) && impl.writeEvent(object) && impl.readEvent(object))
        {
            // canWrite also asks for read permission, after write; all three checks must pass.
            return object.canWrite();
        }
        return false;
    }
    
    @InvokeHookFor(method="java/io/File.exists()Z")
    public static boolean exists(File object)
    {
        // exists doesn't throw
        if(impl.pathTraversalEvent(object) && impl.readEvent(object))
        {
            // A refused file reports false, the same answer as for a missing one.
            return object.exists();
        }
        return false;
    }

    @InvokeHookFor(method="java/io/File.isDirectory()Z")
    public static boolean isDirectory(File object)
    {
        // isDirectory doesn't throw
        if(impl.pathTraversalEvent(object) && impl.readEvent(object))
        {
            // Refusal yields false, so a guarded directory looks absent.
            return object.isDirectory();
        }
        return false;
    }

    @InvokeHookFor(method="java/io/File.isFile()Z")
    public static boolean isFile(File object)
    {
        // isFile doesn't throw
        if(impl.pathTraversalEvent(object) && impl.readEvent(object))
        {
            return object.isFile();
        }
        return false;
    }

    @InvokeHookFor(method="java/io/File.isHidden()Z")
    public static boolean isHidden(File object)
    {
        // isHidden doesn't throw
        if(impl.pathTraversalEvent(object) && impl.readEvent(object))
        {
            return object.isHidden();
        }
        return false;
    }

    @InvokeHookFor(method="java/io/File.lastModified()J")
    public static long lastModified(File object)
    {
        // lastModified doesn't throw
        if(impl.pathTraversalEvent(object) && impl.readEvent(object))
        {
            // && stops at the first refusal, so readEvent is never asked when the path check
            // fails.
            return object.lastModified();
        }
        // 0L is what File.lastModified gives for a missing file, so a refusal matches that case.
        return 0L;
    }

    @InvokeHookFor(method="java/io/File.length()J")
    public static long length(File object)
    {
        // length doesn't throw
        if(impl.pathTraversalEvent(object) && impl.readEvent(object))
        {
            return object.length();
        }
        // 0L matches File.length for a missing file.
        return 0L;
    }

    @InvokeHookFor(method="java/io/File.createNewFile()Z")
    public static boolean createNewFile(File object) throws IOException
    {
        if(impl.pathTraversalEvent(object) && impl.writeEvent(object))
        {
            return object.createNewFile();
        }
        // Unlike most File hooks, a refusal throws here, since createNewFile already declares
        // IOException.
        throw new IOException("Permission denied");
    }
    
    @InvokeHookFor(method="java/io/File.delete()Z")
    public static boolean delete(File object)
    {
        // delete doesn't throw
        if(impl.pathTraversalEvent(object) && impl.writeEvent(object))
        {
            // Deleting counts as a write to the file itself; a refusal reports false as a failed
            // delete would.
            return object.delete();
        }
        return false;
    }
    
    @InvokeHookFor(method="java/io/File.deleteOnExit()V")
    public static void deleteOnExit(File object)
    {
        // deleteOnExit doesn't throw
        if(impl.pathTraversalEvent(object) && impl.writeEvent(object))
        {
            // When refused, nothing is registered and the call returns silently.
            object.deleteOnExit();
        }
    }
    
    @InvokeHookFor(method="java/io/File.list()[Ljava/lang/String;")
    public static String[] list(File object)
    {
    //  list doesn't throw
        if(impl.pathTraversalEvent(object) && impl.readEvent(object))
        {
            return object.list();
        }
        // null is what File.list returns when the directory cannot be listed, so a refusal looks
        // like that case.
        return null;
    }
    
    @InvokeHookFor(method="java/io/File.list(Ljava/io/FilenameFilter;)[Ljava/lang/String;")
    public static String[] list(File object, FilenameFilter filter)
    {
    //  list doesn't throw
        if(impl.pathTraversalEvent(object) && impl.readEvent(object))
        {
            return object.list(filter);
        }
        return null;
    }
    
    @InvokeHookFor(method="java/io/File.listFiles()[Ljava/io/File;")
    public static File[] listFiles(File object)
    {
        // listFiles doesn't throw
        if(impl.pathTraversalEvent(object) && impl.readEvent(object))
        {
            // Same null-on-refusal rule as list.
            return object.listFiles();
        }
        return null;
    }
    
    @InvokeHookFor(method="java/io/File.listFiles(Ljava/io/FilenameFilter;)[Ljava/io/File;")
    public static File[] listFiles(File object, FilenameFilter filter)
    {
        // listFiles doesn't throw
        if(impl.pathTraversalEvent(object) && impl.readEvent(object))
        {
            return object.listFiles(filter);
        }
        return null;
    }
    
    @InvokeHookFor(method="java/io/File.listFiles(Ljava/io/FileFilter;)[Ljava/io/File;")
    public static File[] listFiles(File object, FileFilter filter)
    {
        // listFiles doesn't throw
        if(impl.pathTraversalEvent(object) && impl.readEvent(object))
        {
            return object.listFiles(filter);
        }
        return null;
    }
    
    @InvokeHookFor(method="java/io/File.mkdir()Z")
    public static boolean mkdir(File object)
    {
        // mkdir doesn't throw
        if(impl.pathTraversalEvent(object) && impl.writeEvent(object))
        {
            // Creating a directory is judged as a write to the new path itself, not to its parent.
            return object.mkdir();
        }
        return false;
    }
    
    @InvokeHookFor(method="java/io/File.mkdirs()Z")
    public static boolean mkdirs(File object)
    {
        // mkdirs doesn't throw
        if(impl.pathTraversalEvent(object) && impl.writeEvent(object))
        {
            return object.mkdirs();
        }
        return false;
    }
    
    @InvokeHookFor(method="java/io/File.renameTo(Ljava/io/File;)Z")
    public static boolean renameTo(File src, File dest)
    {
        // renameTo doesn't throw
        if(impl.pathTraversalEvent(src) && impl.pathTraversalEvent(dest) && impl.readEvent(src) && impl.writeEvent(src) && impl.writeEvent(dest))
        {
            // Both paths must pass the traversal check, then the source must be readable and
            // writable and the destination writable; && stops at the first refusal.
            return src.renameTo(dest);
        }
        return false;
    }
    
    @InvokeHookFor(method="java/io/File.setLastModified(J)Z")
    public static boolean setLastModified(File object, long time)
    {
        // setLastModified doesn't throw
        if(impl.pathTraversalEvent(object) && impl.writeEvent(object) && impl.readEvent(object))
        {
            // Changing a timestamp is judged like canWrite: path, write, then read.
            return object.setLastModified(time);
        }
        return false;
    }
    
    @InvokeHookFor(method="java/io/File.setReadOnly()Z")
    public static boolean setReadOnly(File object)
    {
        // setReadOnly doesn't throw
        if(impl.pathTraversalEvent(object) && impl.writeEvent(object) && impl.readEvent(object))
        {
            return object.setReadOnly();
        }
        return false;
    }

    @InvokeHookFor(method="java/io/File.setWritable(ZZ)Z", jre=JREInfo.ANY_6_PLUS)
    public static boolean setWritable(File object, boolean writable, boolean ownerOnly)
    {
        // The subclass receives the call whole and its result is returned unchanged; no checks run
        // here.
        return impl.setWritableImpl(object, writable, ownerOnly);
    }
    
    @InvokeHookFor(method="java/io/File.setWritable(Z)Z", jre=JREInfo.ANY_6_PLUS)
    public static boolean setWritable(File object, boolean writable)
    {
        return impl.setWritableImpl(object, writable);
    }
    
    @InvokeHookFor(method="java/io/File.setReadable(ZZ)Z", jre=JREInfo.ANY_6_PLUS)
    public static boolean setReadable(File object, boolean writable, boolean ownerOnly)
    {
        return impl.setReadableImpl(object, writable, ownerOnly);
    }

    @InvokeHookFor(method="java/io/File.setReadable(Z)Z", jre=JREInfo.ANY_6_PLUS)
    public static boolean setReadable(File object, boolean writable)
    {
        return impl.setReadableImpl(object, writable);
    }

    @InvokeHookFor(method="java/io/File.setExecutable(ZZ)Z", jre=JREInfo.ANY_6_PLUS)
    public static boolean setExecutable(File object, boolean writable, boolean ownerOnly)
    {
        return impl.setExecutableImpl(object, writable, ownerOnly);
    }

    @InvokeHookFor(method="java/io/File.setExecutable(Z)Z", jre=JREInfo.ANY_6_PLUS)
    public static boolean setExecutable(File object, boolean writable)
    {
        return impl.setExecutableImpl(object, writable);
    }

    @InvokeHookFor(method="java/io/File.canExecute()Z", jre=JREInfo.ANY_6_PLUS)
    public static boolean canExecute(File object)
    {
        // canExecute is left to the subclass, not to execEvent.
        return impl.canExecuteImpl(object);
    }

    @InvokeHookFor(method="java/io/File.listRoots()[Ljava/io/File;")
    public static File[] listRoots()
    {
        // listRoots doesn't throw; roots that may not be read are left out
        File roots[] = File.listRoots();
        if(roots != null)
        {
            int i, j;
            // Compacts in place: j counts the kept roots, so readable roots slide to the front in
            // order. Example: roots A, B, C with B refused give A and C in slots 0 and 1, and j =
            // 2.
            for(i=j=0; i<roots.length; i++)
            {
                if(impl.readEvent(roots[i]))
                {
                    roots[j++] = roots[i];
                }
            }
            // A shorter copy is made only when some root was dropped; otherwise the array from
            // File.listRoots is returned as is.
            if(j < roots.length)
            {
                File newRoots[] = new File[j];
                System.arraycopy(roots, 0, newRoots, 0, j);
                roots = newRoots;
            }
        }
        return roots;
    }

    @InvokeHookFor(method="java/io/File.getTotalSpace()J", jre=JREInfo.ANY_6_PLUS)
    public static long getTotalSpace(File object)
    {
        // Space queries go whole to the subclass, which decides what value a guarded file reports.
        return impl.getTotalSpaceImpl(object);
    }

    @InvokeHookFor(method="java/io/File.getFreeSpace()J", jre=JREInfo.ANY_6_PLUS)
    public static long getFreeSpace(File object)
    {
        return impl.getFreeSpaceImpl(object);
    }

    @InvokeHookFor(method="java/io/File.getUsableSpace()J", jre=JREInfo.ANY_6_PLUS)
    public static long getUsableSpace(File object)
    {
        return impl.getUsableSpaceImpl(object);
    }
    
    @InvokeHookFor(method="java/io/File.createTempFile(Ljava/lang/String;Ljava/lang/String;Ljava/io/File;)Ljava/io/File;")
    public static File createTempFile(String prefix, String suffix, File directory) throws IOException
    {
        // With an explicit directory, write permission on it is checked before anything is
        // created; a null directory means the JDK's default temp directory, which is only known
        // after creation.
        if(directory == null || impl.writeEvent(directory))
        {
            File f = File.createTempFile(prefix, suffix, directory);
            if(f == null)
            {
                return null;
            }
            // After creation the file itself, and for the default directory its parent too, must
            // be writable; otherwise the new file is deleted and control falls through to the
            // exception below.
            if((directory == null && !impl.writeEvent(f.getParentFile())) || !impl.writeEvent(f))
            {
                f.delete();
            }
            else
            {
                return f;
            }
        }
        throw new IOException("Permission denied");
    }
    
    @InvokeHookFor(method="java/io/File.createTempFile(Ljava/lang/String;Ljava/lang/String;)Ljava/io/File;")
    public static File createTempFile(String prefix, String suffix) throws IOException
    {
        // Created first, then judged, because the default temp directory is only known once the
        // file exists; a refused file is deleted before the exception.
        File f = File.createTempFile(prefix, suffix);
        if(f == null)
        {
            return null;
        }
        if(!impl.writeEvent(f.getParentFile()) || !impl.writeEvent(f))
        {
            f.delete();
            throw new IOException("Permission denied");
        }
        return f;
    }
}
