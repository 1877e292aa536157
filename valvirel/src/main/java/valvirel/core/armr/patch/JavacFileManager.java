package valvirel.core.armr.patch;

import drlvm.unsafe.Inaccessible;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.tools.FileObject;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardLocation;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.ClassLoaderReference;
import valvirel.core.env.ClassLoaderSupport;
import valvirel.core.env.Environment;
import valvirel.core.env.JavacCompilerLoader;
import valvirel.core.env.NSLRSupport;
import valvirel.core.env.ValvirelClassLoader;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.Recompiler;
import valvirel.core.utils.InputStreamUtils;

/**
 * File manager which handles class resources for the ARMR compiler.
 * The location parameter passed to the various JavaFileManager methods of this class will always be ignored.
 */
@Inaccessible
public class JavacFileManager implements JavaFileManager {
    /**
     * Separator used inside jar URLs, where the jar path ends at "!/" regardless of the host file
     * separator.
     */
    protected static final char URL_TOKEN_SEPARATOR = '/';

    /**
     * Package names compared in list() so that compiled code can resolve CodeImpl and Inaccessible
     * from the Valvirel jar rather than from the guest class path.
     */
    private static final String valvirelCoreArmrPatchPackage = CodeImpl.class.getPackage().getName();
    private static final String drlvmUnsafePackage = Inaccessible.class.getPackage().getName();

    /**
     * Created lazily by getClassLoader and shared by every instance; creation is not synchronized,
     * so two threads may each build one, which is harmless because the loader holds no state.
     */
    private static DummyClassLoader dummyClassLoader;

    private final static File VALVIREL_JAR_FILE;
    private final static ZipFile VALVIREL_JAR;

    private final static Map<File, FileCache> FILE_CACHE;

    /*
     * Classes are listed from these locations:
     * 1. Bootstrap classes, from the URLs returned by Environment#getBootstrapURLs();
     * 2. Guest classes named by the imports of the source being compiled;
     * 3. The class being compiled, from its bytecode;
     * 4. Valvirel classes, from the jar file returned by Environment#getAgentJarFile().
     */
    static {
        // If opening the agent jar fails, both jar fields stay null after the self-test failure is
        // reported, and any later listing of Valvirel classes will throw a NullPointerException.
        ZipFile jar = null;
        File jarFile = null;
        try {
            jarFile = Environment.getEnvironment().getAgentJarFile();
            jar = new ZipFile(jarFile);
        } catch (Exception e) {
            BuiltInSelfTest.ARMR.fail(e);
        }
        VALVIREL_JAR = jar;
        VALVIREL_JAR_FILE = jarFile;
        // Shared by every file manager instance; access goes only through the synchronized
        // FileCache.getCache.
        FILE_CACHE = new HashMap<File, FileCache>();
    }

    /**
     * Get the javac compiler.
     *
     * @return the javac compiler
     */
    static JavaCompiler getJavaCompiler() {
        return JavacCompilerLoader.getJavaCompiler();
    }

    /**
     * Cache for package files from jar, so the same file is not scanned multiple times
     */
    static final class FileCache {
        /**
         * Map of package / list of relevant class entries for that package
         */
        private HashMap<String, PackageCache> cache;

        /**
         * Save a package cache object
         *
         * @param packageName the package
         * @param packageFiles the array of class file entries for that package
         */
        public synchronized void savePackage(String packageName, ArrayList<AbstractClassFile> packageFiles) {
            // Created on first save, so a FileCache that has never been filled reports a miss from
            // writeToMap.
            if (cache == null) {
                cache = new HashMap<String, PackageCache>();
            }
            // A later save for the same package replaces the earlier list.
            cache.put(packageName, new PackageCache(packageFiles));
        }

        /**
         * @param map the map to write to
         * @param packageName the package name to find information for
         * @return whether or not the operation succeeded
         */
        public synchronized boolean writeToMap(String packageName, HashMap<String, AbstractClassFile> map) {
            // Returns false only when the package was never scanned, which tells the caller to
            // scan the zip; a package scanned with no matching classes still returns true.
            if (this.cache != null) {
                PackageCache cache = this.cache.get(packageName);
                if (cache != null) {
                    return cache.writeToMap(map);
                }
            }
            return false;
        }

        /**
         * Return the file map for a particular jar file
         *
         * @param file the file
         * @return the file cache for that file, or a new instance if it does not exist
         */
        public static synchronized FileCache getCache(File file) {
            // Keyed by File, so the same jar reached through two different path spellings is
            // scanned and cached twice.
            FileCache cache = FILE_CACHE.get(file);
            if (cache == null) {
                cache = new FileCache();
                FILE_CACHE.put(file, cache);
            }
            return cache;
        }
    }

    /**
     * Cache for a package from jar
     */
    static final class PackageCache {
        /**
         * The array of relevant class entries for the package
         */
        private final ArrayList<AbstractClassFile> cache;

        /**
         * Initialize the package cache
         *
         * @param cache the array of class entries for the package
         */
        PackageCache(ArrayList<AbstractClassFile> cache) {
            this.cache = cache;
        }

        /**
         * Write package cache to map; leaving names already present in the map untouched
         *
         * @param map the map to write to
         * @return whether or not the operation succeeded
         */
        public boolean writeToMap(HashMap<String, AbstractClassFile> map) {
            // Entries already in the map win, so sources written earlier by list() take precedence
            // over this package's classes.
            if (cache != null) {
                for (int i = 0; i < cache.size(); i++) {
                    AbstractClassFile classFile = cache.get(i);
                    if (!map.containsKey(classFile.getName())) {
                        map.put(classFile.getName(), classFile);
                    }
                }
            }
            // Always true, even for an empty list, so an empty package is not rescanned.
            return true;
        }
    }

    /**
     * A list of compiler options for the javac compiler.
     *
     * @return null if we're using the system compiler, otherwise a list of arguments
     */
    static Iterable<String> getJavaCompilerOptions() {
        // Null tells the compiler to use its default options.
        if (JavacCompilerLoader.isUsingSystemCompiler()) {
            return null;
        }
        // The unshared-table flag is passed only to a non-system javac, together with explicit
        // source and target versions.
        return Arrays.asList("-source",
            JavacCompilerLoader.getSourceAndTargetVersion(),
            "-target",
            JavacCompilerLoader.getSourceAndTargetVersion(),
            "-XDuseUnsharedTable=true"
        );
    }

    /**
     * The class loader backend used to read class definitions.
     */
    private final ClassLoaderReference classLoaderBackend;

    /**
     * A cached list of import statements present in the source-code. May include both on-demand and static on-demand imports.
     * On-demand imports: import j.u.l.*
     * On-demand static imports: import static j.u.Collections.*
     */
    private final String[] imports;

    /**
     * The class being compiled
     */
    private final String currentClass;

    /**
     * The package of the class being compiled
     */
    private final String currentPackage;

    /**
     * The bytecode of the class being compiled
     */
    private final byte[] currentBytecode;

    /**
     * Cached list of all guest-language classes currently loaded in the VM.
     */
    private Class[] loadedGuestClasses;

    /**
     * All the generated buffers from a compilation session
     */
    private HashMap<String, GeneratedClassBuffer> generatedClasses;

    /**
     * Map of currently opened zip files, so each is opened only once
     */
    private HashMap<File, ZipFile> openZipFiles;

    protected JavacFileManager(final ClassLoaderReference classLoaderBackend, final String[] imports, String fileName, byte[] currentBytecode) {
        this.classLoaderBackend = classLoaderBackend;
        // Trims the caller's array in place, so the caller sees the trimmed strings too.
        for (int i = 0; i < imports.length; i++) {
            imports[i] = imports[i].trim();
        }
        this.imports = imports;
        // Takes everything before the first dot, so "a/b/C.java" gives class "a.b.C"; a file name
        // without a dot makes indexOf return -1 and substring throw.
        this.currentClass = fileName.substring(0, fileName.indexOf('.')).replace('/', '.');
        // A class in the default package has a null package, and list() then never adds the
        // current bytecode.
        this.currentPackage = !currentClass.contains(".") ? null : this.currentClass.substring(0, this.currentClass.lastIndexOf('.'));
        this.currentBytecode = currentBytecode;
    }

    public static JavacFileManager getInstance(final ClassLoaderReference classLoaderBackend, final String[] imports, String fileName, byte[] currentBytecode) {
        if (JREInfo.getHostInfo().isJava9Plus()) {
            return new Javac9FileManager(classLoaderBackend, imports, fileName, currentBytecode);
        }
        return new JavacFileManager(classLoaderBackend, imports, fileName, currentBytecode);
    }

    /**
     * Return all the guest-language classes currently active in the VM.
     *
     * @return all the guest-language classes currently active in the VM
     */
    private Class[] getAllLoadedClasses() {
        // Fetched once per file manager and reused for every later package lookup, so classes
        // loaded after the first call are not seen.
        if (this.loadedGuestClasses == null) {
            this.loadedGuestClasses = Recompiler.getRecompiler().getAllLoadedClasses();
        }
        return this.loadedGuestClasses;
    }

    /**
     * Read class file out of the classloader
     *
     * @param loader the loader to use
     * @param className the class in standard binary format
     * @return the classfile bytes if present, otherwise null
     * @throws IOException
     */
    static byte[] getClassFile(ClassLoaderReference loader, String className) throws IOException {
        // Converts the binary name to a resource path, so "a.b.C" becomes "a/b/C.class"; a missing
        // resource gives null rather than an exception.
        InputStream str = ClassLoaderSupport.getResourceAsStream(loader, className.replace('.', '/').concat(".class"));
        if (str == null) {
            return null;
        }
        return InputStreamUtils.getBytes(str);
    }

    /**
     * @return a map with all the generated classes
     */
    public HashMap<String, GeneratedClassBuffer> getGeneratedClasses() {
        return generatedClasses;
    }

    @Override
    public boolean isSameFile(FileObject a, FileObject b) {
        // Relies on AbstractClassFile.equals, which compares class names only, so two objects for
        // the same class count as the same file.
        return a.equals(b);
    }

    @Override
    public ClassLoader getClassLoader(Location location) {
        // Compilation only needs a loader that finds nothing, so that javac never loads or
        // executes classes from the host loader.
        if (dummyClassLoader == null) {
            dummyClassLoader = new DummyClassLoader();
        }

        return dummyClassLoader;
    }

    @Override
    public String inferBinaryName(Location location, JavaFileObject file) {
        // Objects of other types give null, so javac falls back to its own naming for them.
        if (file instanceof AbstractClassFile) {
            return ((AbstractClassFile) file).getName();
        }
        return null;
    }

    @Override
    public boolean handleOption(String current, Iterator<String> remaining) {
        return false;
    }

    @Override
    public boolean hasLocation(Location location) {
        return false;
    }

    @Override
    public JavaFileObject getJavaFileForInput(Location location, String className, JavaFileObject.Kind kind) throws IOException {
        // Always reads from the class loader backend, whatever location or kind is asked for.
        byte[] classFile = getClassFile(classLoaderBackend, className);
        if (classFile != null) {
            return new BytecodeClass(className, classFile);
        }
        return null;
    }

    @Override
    public JavaFileObject getJavaFileForOutput(Location location, String className, JavaFileObject.Kind kind, FileObject fo) throws IOException {
        // Created on first output; if nothing was ever written, getGeneratedClasses returns null.
        if (generatedClasses == null) {
            generatedClasses = new HashMap<String, GeneratedClassBuffer>();
        }
        GeneratedClassBuffer buffer = new GeneratedClassBuffer(className);
        // A second output for the same class name replaces the earlier buffer.
        generatedClasses.put(className, buffer);
        return buffer;
    }

    @Override
    public FileObject getFileForInput(Location location, String packageName, String relativeName) throws IOException {
        return null;
    }

    @Override
    public FileObject getFileForOutput(Location location, String packageName, String relativeName, FileObject sibling) throws IOException {
        return null;
    }

    @Override
    public void flush() throws IOException {}

    @Override
    public void close() throws IOException {}

    @Override
    public int isSupportedOption(String option) {
        return -1;
    }

    @Override
    public Iterable list(Location location, String packageName, Set<JavaFileObject.Kind> kinds, boolean recurse) throws IOException {
        // Listing the root package or listing recursively is reported but not refused; scanning
        // continues anyway.
        if (packageName.length() == 0 || recurse) {
            BuiltInSelfTest.RECOMPILER.failIfEnabled("not expected");
        }

        if (!kinds.contains(JavaFileObject.Kind.CLASS)) {
            return Collections.emptyList();
        }

        // Intercept renlera packages and the CodeImpl and Inaccessible packages, serving them from the Valvirel jar
        if (packageName.equals("renlera") || packageName.startsWith("renlera.")) {
            return listArmrClasses(packageName);
        } else if (packageName.equals(valvirelCoreArmrPatchPackage)) {
            return listValvirelClass(CodeImpl.class);
        } else if (packageName.equals(drlvmUnsafePackage)) {
            return listValvirelClass(Inaccessible.class);
        }

        // Else behave like a classloader and obtain the classes found in classpath starting at this package
        final HashMap<String, AbstractClassFile> map = new HashMap<String, AbstractClassFile>();
        // The class being compiled goes in first, so its given bytecode hides any copy found on
        // the boot path or through imports.
        if (currentPackage != null && currentPackage.equals(packageName)) {
            map.put(currentClass, new BytecodeClass(currentClass, currentBytecode));
        }
        // Bootstrap classes go in before imported guest classes, and since names already present
        // are kept, a bootstrap class wins over a guest class of the same name.
        addGuestBootstrapClasses(map, packageName);
        addGuestImportClasses(map, packageName);
        return map.values();
    }

    /**
     * Add to the map all classes currently visible in the guest-language VM which are imported by this source-code file.
     *
     * @param map the map to write to
     * @param packageName the package to find all classes for
     */
    private void addGuestImportClasses(HashMap<String, AbstractClassFile> map, String packageName) {
        if (this.imports == null || this.imports.length == 0) {
            return;
        }
        final int packageNameLen = packageName.length();
        for (String current : this.imports) {
            // For a static import, the member name after the last dot is cut off and the "static "
            // prefix removed, so "static a.b.C.m" becomes "a.b.C", the owner class.
            if (current.startsWith("static ")) {
                int pos = current.lastIndexOf('.');
                current = current.substring("static ".length(), pos).trim();
            }
            // Skip imports which do not name a member directly inside this package
            if (!current.startsWith(packageName) || current.length() <= packageNameLen || current.charAt(packageNameLen) != '.' || current.lastIndexOf('.') != packageNameLen) {
                continue;
            }
            // On-demand package import
            if (current.endsWith(".*")) {
                addGuestPackage(map, packageName);
            // Single-type import
            } else {
                addGuestClass(map, current);
            }
        }
    }

    /**
     * Add entire guest-language package to the map.
     *
     * @param map the map to write to
     * @param packageName the package to add
     */
    private void addGuestPackage(HashMap<String, AbstractClassFile> map, String packageName) {
        final String encodedPackageName = NSLRSupport.encodeName(packageName);
        Class[] classes = getAllLoadedClasses();
        for (Class clazz : classes) {
            String encodedName = clazz.getName();
            // Kernel classes are left out even when they lie in the requested package.
            if (ClassLoaderSupport.isKernelClass(clazz)) {
                continue;
            }
            // Works on encoded names, so classes are compared in their encoded form; only direct
            // members of the package pass, not classes in subpackages.
            if (encodedName.startsWith(encodedPackageName) && encodedName.lastIndexOf('.') == encodedPackageName.length()) {
                // The map is keyed by the decoded name, while the match above used the encoded
                // one.
                String name = NSLRSupport.getName(clazz);
                if (!map.containsKey(name)) {
                    map.put(name, new LoadedClass(classLoaderBackend, name, clazz));
                }
            }
        }
    }

    /**
     * Add particular guest class to the map.
     *
     * @param map the map to write to
     * @param guestClassName the guest class name
     */
    private void addGuestClass(HashMap<String, AbstractClassFile> map, String guestClassName) {
        try {
            if (!map.containsKey(guestClassName)) {
                JavaFileObject jfo = getJavaFileForInput(StandardLocation.CLASS_PATH, guestClassName, JavaFileObject.Kind.CLASS);
                if (jfo != null) {
                    map.put(guestClassName, (AbstractClassFile) jfo);
                }
            }
        } catch (Throwable e) {
            // Classes which cannot be read are left out
        }
    }

    /**
     * Return a list containing the given class's entry from the Valvirel jar, if present.
     *
     * @param valvirelClazz the class to find elements from
     */
    private Iterable<JavaFileObject> listValvirelClass(Class valvirelClazz) {
        // The runtime name is used as-is to find the jar entry, so it must match the entry's path
        // in the agent jar.
        final String maybeRelocatedValvirelName = valvirelClazz.getName();
        final String jarClassName = maybeRelocatedValvirelName.replace('.', '/').concat(".class");
        ArrayList<JavaFileObject> results = new ArrayList<JavaFileObject>(1);
        // A class missing from the jar gives an empty list rather than an error.
        ZipEntry entry = VALVIREL_JAR.getEntry(jarClassName);
        if (entry != null) {
            results.add(new ZipFileClass(classLoaderBackend, maybeRelocatedValvirelName, VALVIREL_JAR, entry));
        }
        return results;
    }

    /**
     * Add classes from all bootstrap class path locations to the map.
     *
     * @param map the map to write to
     * @param packageName the package to add
     */
    protected void addGuestBootstrapClasses(HashMap<String, AbstractClassFile> map, String packageName) {
        URL[] files = Environment.getEnvironment().getBootstrapURLs();
        for (URL file : files) {
            addClassesFromURL(map, packageName, file);
        }
    }

    /**
     * List the classes of the given package from the Valvirel jar.
     *
     * @param packageName the package to list
     */
    private Iterable<AbstractClassFile> listArmrClasses(String packageName) {
        HashMap<String, AbstractClassFile> map = new HashMap<String, AbstractClassFile>();
        // Uses the shared per-jar cache, so each renlera package is scanned at most once for the
        // whole process.
        addClassesFromZipFile(map, packageName, VALVIREL_JAR_FILE);
        return map.values();
    }

    /**
     * Add classes from a root directory in the file system.
     *
     * @param map the map to write to
     * @param packageName  the name of the package to add
     * @param rootDirectory the root directory to scan from
     */
    private void addClassesFromRootDirectory(HashMap<String, AbstractClassFile> map, String packageName, File rootDirectory) {
        // With package "a.b" on Unix, root "/r" gives the directory "/r/a/b/".
        String convertedName = packageName.replace('.', File.separatorChar) + File.separator;
        String packagePath = rootDirectory.getPath() + File.separator + convertedName;
        File packageDirectory = new File(packagePath);
        // listFiles returns null when the directory does not exist, and that case counts as having
        // no classes.
        File[] contents = packageDirectory.listFiles();
        if (contents == null || contents.length == 0) {
            return;
        }
        for (File content : contents) {
            String fileName = content.getName();
            if (fileName.endsWith(".class")) {
                // The map key and class name are the simple name with ".class" removed, prefixed
                // with the package.
                String simpleName = fileName.substring(0, fileName.length() - ".class".length());
                String className = packageName.length() == 0 ? simpleName : packageName + '.' + simpleName;
                if (!map.containsKey(className)) {
                    map.put(className, new DirectoryClass(classLoaderBackend, className, content));
                }
            }
        }
    }

    /**
     * Add classes from zip file in file system to the map.
     *
     * @param map the map to write to
     * @param packageName the name of the package to add
     * @param zip  the zip file to read from
     */
    private void addClassesFromZipFile(HashMap<String, AbstractClassFile> map, String packageName, File zip) {
        // A cache hit skips both opening the zip file and scanning it.
        FileCache cache = FileCache.getCache(zip);
        if (cache.writeToMap(packageName, map)) {
            return;
        }
        try {
            ZipFile zipFile;
            // Open zip handles are kept per file manager and reused, since ZipFileClass objects
            // keep reading through them after listing; nothing here closes them.
            if (openZipFiles == null) {
                zipFile = new ZipFile(zip);
                openZipFiles = new HashMap<File, ZipFile>();
                openZipFiles.put(zip, zipFile);
            } else {
                zipFile = openZipFiles.get(zip);
                if (zipFile == null) {
                    zipFile = new ZipFile(zip);
                    openZipFiles.put(zip, zipFile);
                }
            }
            String packageNameAsJarSeparators = packageName.replace('.', '/') + '/';
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            ArrayList<AbstractClassFile> classFiles = new ArrayList<AbstractClassFile>();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String entryName = entry.getName();
                // Only classes directly in the package are taken: for "a/b/", the entry
                // "a/b/C.class" passes but "a/b/c/D.class" does not.
                if (entryName.startsWith(packageNameAsJarSeparators) && entryName.endsWith(".class") && entryName.indexOf('/', packageNameAsJarSeparators.length()) < 0) {
                    // "a/b/C.class" becomes "a.b.C", the fully qualified binary name.
                    String className = entryName.replace('/', '.').substring(0, entryName.length() - ".class".length());
                    classFiles.add(new ZipFileClass(classLoaderBackend, className, zipFile, entry));
                }
            }
            // The cached entries keep a reference to this manager's zipFile, so later managers
            // that reuse the cache read through the handle the first manager opened.
            cache.savePackage(packageName, classFiles);
            cache.writeToMap(packageName, map);
        } catch (Exception e) {
            // On failure nothing is cached, so the next call tries the scan again.
            BuiltInSelfTest.RECOMPILER.failIfEnabled(e);
        }
    }

    /**
     * Infer where to scan from the given URL location, and add classes from that location to the given map.
     *
     * @param map the map to write to
     * @param packageName the name of the package inside the URL object
     * @param location the location to decode
     */
    private void addClassesFromURL(HashMap<String, AbstractClassFile> map, String packageName, URL location) {
        File f = getFileFromURL(location);
        if (f == null) {
            return;
        }
        String locationPath = f.getPath();
        // Archives are recognised by extension only; any other existing file that is not a
        // directory is ignored.
        if (locationPath.endsWith(".zip") || locationPath.endsWith(".jar")) {
            addClassesFromZipFile(map, packageName, f);
        } else if (f.isDirectory()) {
            addClassesFromRootDirectory(map, packageName, f);
        }
    }

    /**
     * Convert the URL into a File object for finding classes inside a source root.
     * Handles both standard file URLs, and jar file URLs.
     *
     * @return the file object for these parameters, or null if it is neither an existing file nor a directory
     */
    private File getFileFromURL(URL u) {
        String path;
        try {
            // Decoding turns "%20" into a space, and also turns '+' into a space, so a literal '+'
            // in a path does not survive.
            path = URLDecoder.decode(u.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        int start = 0;
        int end = path.length();
        if (path.startsWith("jar:")) {
            start = "jar:".length();
            // For "jar:file:/x.jar!/", the path is cut at "!/", leaving "file:/x.jar".
            int endOfJarSeparator = path.indexOf("!" + URL_TOKEN_SEPARATOR);
            if (endOfJarSeparator > 0) {
                end = endOfJarSeparator;
            }
        }
        // Strips a "file:" scheme, whether or not it followed "jar:".
        if (path.startsWith("file:", start)) {
            start += "file:".length();
        }
        String usablePath = path.substring(start, end);
        File rootFile = new File(usablePath).getAbsoluteFile();
        if (!rootFile.isFile() && !rootFile.isDirectory()) {
            return null;
        }
        return rootFile;
    }

    /**
     * A single class file represented as a File object. Equality does not depend on being the same class-file object.
     */
    public static abstract class AbstractClassFile extends SimpleJavaFileObject {
        /**
         * The class loader backend used to read the class
         */
        final ClassLoaderReference loaderBackend;

        /**
         * The name of the class in standard binary format
         */
        final String className;

        /**
         * Initialize the AbstractClassFile object.
         *
         * @param className the name of the class in standard binary format
         */
        AbstractClassFile(final ClassLoaderReference loaderBackend, final String className, final Kind kind) {
            // The URI is the slash path plus the kind's extension, so class "a.b.C" becomes
            // "a/b/C.class".
            super(URI.create(className.replace('.', '/').concat(kind.extension)), kind);
            this.loaderBackend = loaderBackend;
            this.className = className;
        }

        @Override
        public String getName() {
            return className;
        }

        @Override
        public boolean equals(Object o) {
            // Equality uses the class name only, not loader or kind, while hashCode is left as
            // inherited, so equal objects can hash differently.
            if (o instanceof AbstractClassFile) {
                return getName().equals(((AbstractClassFile) o).getName());
            }
            return false;
        }
    }

    /**
     * A class read from an entry of a zip or jar file.
     */
    public static final class ZipFileClass extends AbstractClassFile {
        /**
         * The zip file handle
         */
        private ZipFile zipFile;

        /**
         * The entry in the zipfile
         */
        private ZipEntry entry;

        /**
         * Initialize the ZipFileClass object.
         *
         * @param className the class represented by this object
         * @param zipFile the zip file handle containing the zip entry
         * @param zipEntry  the entry for the class within the zip file
         */
        ZipFileClass(final ClassLoaderReference loaderBackend, final String className, final ZipFile zipFile, final ZipEntry zipEntry) {
            super(loaderBackend, className, Kind.CLASS);
            this.zipFile = zipFile;
            this.entry = zipEntry;
        }

        @Override
        public InputStream openInputStream() throws IOException {
            return zipFile.getInputStream(entry);
        }

        @Override
        public String toString() {
            return "ZipFileClass[" + className + "@" + zipFile.getName() + ']';
        }
    }

    /**
     * Represents a class to be read from the file system.
     */
    public static final class DirectoryClass extends AbstractClassFile {
        /**
         * The file system location of the contents of this class
         */
        private File file;

        /**
         * Initialize the DirectoryClass object.
         *
         * @param className the name of the class
         * @param file the file object
         */
        DirectoryClass(final ClassLoaderReference loaderBackend, final String className, final File file) {
            super(loaderBackend, className, Kind.CLASS);
            this.file = file;
        }

        @Override
        public InputStream openInputStream() throws IOException {
            return new FileInputStream(file);
        }

        @Override
        public String toString() {
            return "DirectoryClass[" + className + "@" + file + ']';
        }
    }

    /**
     * A class backed by an in-memory bytecode array.
     */
    public static final class BytecodeClass extends AbstractClassFile {
        /**
         * The bytecode of the class to return
         */
        private final byte[] classBytes;

        /**
         * Initialize the BytecodeClass object.
         *
         * @param className the name of the class
         * @param bytes the bytecode of the object it represents
         */
        BytecodeClass(String className, byte[] bytes) {
            // There is no loader backend, because the bytes are already in memory.
            super(null, className, Kind.CLASS);
            this.classBytes = bytes;
        }

        @Override
        public InputStream openInputStream() throws IOException {
            return new ByteArrayInputStream(classBytes);
        }

        @Override
        public String toString() {
            return "BytecodeClass[" + className + ']';
        }
    }

    /**
     * A loaded guest-language class.
     */
    public static final class LoadedClass extends AbstractClassFile {
        /**
         * The reference to the loaded object
         */
        private Class clazz;

        /**
         * Initialize the LoadedClass object.
         *
         * @param className the class represented by this object
         * @param clazz the loaded class object
         */
        LoadedClass(final ClassLoaderReference loaderBackend, final String className, final Class clazz) {
            super(loaderBackend, className, Kind.CLASS);
            this.clazz = clazz;
        }

        @Override
        public InputStream openInputStream() throws IOException {
            // Reading through the class loader resource comes first; if that fails, the
            // recompiler's stored bytecode is used, and as a last resort an empty array.
            byte[] classFile = getClassFile(loaderBackend, clazz.getName());
            if (classFile == null) {
                ClassFileInfo bytecode = Recompiler.getRecompiler().getBytecodeForClass(this.clazz);
                if (bytecode != null) {
                    classFile = bytecode.getBytesTrimmed();
                } else {
                    classFile = new byte[0];
                }
            }
            return new ByteArrayInputStream(classFile);
        }

        @Override
        public String toString() {
            return "LoadedClass[" + className + "@" + clazz.getClassLoader() + ']';
        }
    }

    /**
     * The output of the in-memory compiler.
     */
    public static final class GeneratedClassBuffer extends AbstractClassFile {
        /**
         * Buffer containing the classfile bytes
         */
        private ByteArrayOutputStream buffer;

        /**
         * Initialize a GeneratedClassBuffer object.
         *
         * @param name the name of the class being processed
         */
        GeneratedClassBuffer(String name) {
            super(null, name, Kind.CLASS);
        }

        /**
         * @return the bytecode written to this buffer
         */
        public byte[] getBytes() {
            // Throws a NullPointerException if openOutputStream was never called.
            return buffer.toByteArray();
        }

        @Override
        public OutputStream openOutputStream() throws IOException {
            // Every open returns the same stream, so a second write appends to the earlier bytes.
            if (buffer == null) {
                buffer = new ByteArrayOutputStream();
            }
            return buffer;
        }

        @Override
        public String toString() {
            return "GeneratedClassBuffer[" + className + ']';
        }
    }

    /**
     * Empty class loader, used only for Javac metadata.
     */
    private static final class DummyClassLoader extends ClassLoader implements ValvirelClassLoader {
        @Override
        public Class loadClass(String name) throws ClassNotFoundException {
            throw new ClassNotFoundException();
        }

        @Override
        public URL getResource(String name) {
            return null;
        }

        @Override
        public Enumeration getResources(String name) throws IOException {
            // Returns an empty enumeration rather than null, as the ClassLoader contract expects.
            return new Vector<>(0).elements();
        }

        @Override
        public InputStream getResourceAsStream(String name) {
            return null;
        }
    }

    /**
     * Contains the source-code to compile.
     */
    public static final class SourceCodeBuffer extends AbstractClassFile {
        /**
         * The source code for compiling
         */
        private String sourceCode;

        /**
         * Initialize SourceCodeBuffer.
         *
         * @param name the name of the class being processed
         * @param sourceCode the class source code to compile
         */
        SourceCodeBuffer(String name, String sourceCode) {
            super(null, name, Kind.SOURCE);
            this.sourceCode = sourceCode;
        }

        @Override
        public CharSequence getCharContent(boolean ignoreEncodingErrors) throws IOException {
            return sourceCode;
        }

        @Override
        public String toString() {
            return "SourceCodeBuffer[" + className + ']';
        }
    }
}
