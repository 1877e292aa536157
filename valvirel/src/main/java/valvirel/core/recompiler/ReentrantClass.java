package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

import java.io.File;
import java.io.FileOutputStream;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.ClassLoaderReference;
import valvirel.core.env.ClassLoaderSupport;
import valvirel.core.env.Environment;
import valvirel.core.env.KeepClassMember;
import valvirel.core.env.NSLRSupport;
import valvirel.core.env.NativeAgentSupport;

/**
 * This is used to represent a reentrant class. In other words a representation
 * of a class being processed.
 * 
 * @see ClassLoaderReference
 */
@Inaccessible
public final class ReentrantClass {

  private static final LogCategory LOG_CATEGORY = LogCategory.RECOMPILER;

  private static final boolean VERIFY_CLASS_FILE_VERSION = Flag
      .getBoolean("oceanic.VerifyClassFileVersion");

  private static JREInfo appJRE;

  /**
   * The value used to represent the object class
   */
  private static final LookupKey OBJECT_CLASS_KEY = new LookupKey(
      "java/lang/Object");

  /**
   * The value used to represent interfaces without any
   */
  private static final LookupKey[] NO_INTERFACE_KEYS = new LookupKey[0];

  // True if debug checks are enabled
  private static boolean isDebugBuild = false;

  // True if we should save recompiled class files to disk
  private static boolean saveToDisk = false;

  // Returns temporary directory
  private static String tmpDir() {
      return System.getProperty("java.io.tmpdir");
  }

  // Returns prefix of saved class files
  private static String savedClassFilePrefix() {
      return "JVC_";
  }

  // Deletes previously saved class files
  @KeepClassMember
  private static void __init_class() {
      if (BuiltInSelfTest.RECOMPILER.isEnabled()) {
          isDebugBuild = true;
          saveToDisk = Boolean.getBoolean("valvirel.core.recompiler.ReentrantClass.saveToDisk");
          if (saveToDisk) {
              VMLog.debug(LogCategory.RECOMPILER, "saveToDisk is enabled, output folder is " + tmpDir());

              try {
                  // Only files with the JVC_ prefix and the .class suffix are deleted. A failure
                  // on one file is ignored so the rest are still tried.
                  File root = new File(tmpDir()).getCanonicalFile();
                  for (String name : root.list()) {
                      if (name.startsWith(savedClassFilePrefix()) && name.endsWith(".class")) {
                          try {
                              new File(tmpDir(), name).delete();
                          } catch (Exception ex) {
                              // ignored
                          }
                      }
                  }
              } catch (Exception ex) {
                  VMLog.errorWithTrace(LOG_CATEGORY, ex);
              }
          }
      }
  }

  static {
    __init_class();
  }

  /**
   * Defined states for the class recompilation process state machine.
   */
  enum ProcessState {

    /**
     * The processing starts here.
     */
    PROCESS_CLASS_STATE,

    /**
     * State for recompiling all methods and native methods.
     */
    PROCESS_METHODS_STATE,

    /**
     * State for loading super classes.
     */
    LOAD_SUPERCLASS_STATE,

    /**
     * State for loading super interfaces.
     */
    LOAD_SUPERINTERFACES_STATE,

    /**
     * State for waiting for all super class/interfaces recompilation.
     */
    WAIT_SUPERCLASSES_STATE,

    /**
     * State for defining a class.
     */
    DEFINE_CLASS_STATE,

    /**
     * The defined state. It means that we have all the information needed from
     * this class even if it has not already been resolved, prepared or
     * initialized by the VM.
     */
    DEFINED_STATE;

    /**
     * @return the next {@link ProcessState}
     */
    public ProcessState getNext() {
      // Wraps to the first state after DEFINED_STATE, so calling nextState from DEFINED_STATE
      // lands back on PROCESS_CLASS_STATE rather than failing. The range check in nextState
      // therefore never fires for that wrap.
      int index = (ordinal() + 1) % values().length;
      return values()[index];
    }
  }

  /**
   * The {@link ReentrantQueue} this class is processed in.
   */
  private final ReentrantQueue queue;

  /**
   * The next {@link ReentrantClass} in the {@link ReentrantQueue} chained list.
   */
  ReentrantClass nextClass;

  /**
   * The previous {@link ReentrantClass} in the {@link ReentrantQueue} chained
   * list.
   */
  ReentrantClass prevClass;

  /**
   * The current recompilation processing state. This is an state machine with a
   * predefined workflow.
   */
  private ProcessState state = ProcessState.PROCESS_CLASS_STATE;

  /**
   * The defined classloader for this class.
   */
  private ClassLoaderReference classLoader;

  /**
   * The current definition already defined by the VM.
   */
  private Class<?> currentDefinition;

  /**
   * Used to indicate that the class must be defined by the classloader.
   */
  private boolean doDefine;

  /**
   * The defined class.
   */
  private Class<?> definedClass;

  /**
   * Who is loading.
   */
  private String loadingClass;

  /**
   * Full qualified class name to be load. This may be different than
   * {@link #realName}. This not need to be unique because it depends on the
   * classloader.
   */
  private final String name;

  /**
   * Referenced to the {@link ClassFileInfo} that keeps track of the class file
   * buffer and its length, offset and size.
   */
  private ClassFileInfo classFile;

  /**
   * True indicates that this class has already been pre processed.
   */
  private final boolean isObnonexClass;

  /**
   * The real name we got from the class reader. This may be different than
   * {@link #name}.
   */
  private final String realName;

  /**
   * The {@link LookupKey} of this class. This is used without expand or wrap
   * the name. It means that if your name has slashes or dots the value will be
   * kept until it is required.
   */
  private LookupKey thisClassKey;

  /**
   * The {@link LookupKey} of the super class of this class.
   */
  private LookupKey superClassKey;

  /**
   * The {@link LookupKey}s of the super interfaces of this class.
   */
  private LookupKey[] superInterfaceKeys;

  /**
   * The {@link ReentrantClassVisitor} that will track methods and fields. This
   * is the real reentrant scanning component that allow us to put a class on
   * hold waiting for more info.
   */
  private final ReentrantClassVisitor classVisitor;

  /**
   * Create the instance.
   * 
   * @param queue
   *          The {@link ReentrantQueue} reference shared with the
   *          {@link Recompiler}.
   * @param name
   *          The class name to be load. This is represented with dots.
   * @param classFile
   *          The class file info for this class to be load.
   * @param isObnonexClass
   *          True if it comes from the pre processed queue, which is the JRE
   *          class files modified by the pre processor.
   * @param doDefine
   *          True indicates that the class must be defined by the
   *          classloader.
   */
  public ReentrantClass(ReentrantQueue queue, ClassLoaderReference classLoader,
      Class currentDefinition, String name, ClassFileInfo classFile,
      boolean isObnonexClass, boolean doDefine) {
    this.queue = queue;
    this.name = name;
    this.isObnonexClass = isObnonexClass;
    this.currentDefinition = currentDefinition;
    this.doDefine = doDefine;
    setClassLoaderBackend(classLoader);

    // The native agent sees the bytes before they are parsed. When it returns a new array, the
    // class file info is reset to that array at offset 0, so the visitor below reads the
    // transformed bytes.
    byte[] nativeAgentTransform = NativeAgentSupport.transform(classLoader,
        name, classFile.getBytes(), classFile.getStartIndex(),
        classFile.getLength());
    if (nativeAgentTransform != null)
      classFile.reset(nativeAgentTransform, 0, nativeAgentTransform.length);

    this.classFile = classFile;

    // The visitor must be built after the agent transform and after classFile is stored. It parses
    // the bytes at construction, and getClassFileInfo reaches back into this class.
    this.classVisitor = new ReentrantClassVisitor(classLoader.getRecompiler(),
        this, name, classFile.getBytes(), classFile.getStartIndex(),
        classFile.getLength());

    // the real name, as read from the class file, could be different than the
    // requested name
    realName = classVisitor.getClassName();
  }

  public ClassFileInfo getClassFileInfo() {
    return classFile;
  }

  /**
   * Lazy get the LookupKey for this class. It's used this way to avoid waste
   * time parsing and converting names.
   * 
   * @return The {@link LookupKey} instance to represent this class.
   */
  public LookupKey getClassKey() {
    if (thisClassKey == null)
      thisClassKey = new LookupKey(realName);
    return thisClassKey;
  }

  /**
   * Lazy get the super LookupKey for this class. It's used this way to avoid
   * waste time parsing and converting names.
   * 
   * @return The {@link LookupKey} instance to represent the super class of this
   *         class.
   */
  public LookupKey getSuperClassKey() {
    if (superClassKey == null) {
      String superName = this.classVisitor.getSuperclass();
      // A null super name means the class file has no superclass entry. It is mapped to the shared
      // java/lang/Object key so callers never get null.
      superClassKey = superName == null ? OBJECT_CLASS_KEY : new LookupKey(
          superName);
    }
    return superClassKey;
  }

  /**
   * Lazy get the LookupKeys for super interfaces of this class. It's used this
   * way to avoid waste time parsing and converting names.
   * 
   * @return The {@link LookupKey}s instances to represent the super interfaces
   *         of this class.
   */
  public LookupKey[] getSuperInterfaceKeys() {
    if (superInterfaceKeys == null) {
      String infs[] = this.classVisitor.getInterfaces();
      // A null interface array maps to the shared empty key array. The loop below then runs zero
      // times and the field stays non-null, so the lookup is not repeated.
      superInterfaceKeys = infs == null ? NO_INTERFACE_KEYS
          : new LookupKey[infs.length];
      for (int i = 0; i < superInterfaceKeys.length; i++)
        superInterfaceKeys[i] = new LookupKey(infs[i]);
    }
    return superInterfaceKeys;
  }

  /**
   * @return True indicates that it was loaded before by the VM and we already
   *         have a definition, false otherwise.
   */
  public boolean isAlreadyLoaded() {
    return (currentDefinition != null);
  }

  /**
   * Get the defined class, that is, the class representation defined by the
   * classloader.
   * 
   * @return The {@link Class} object defined by the classloader.
   */
  public Class<?> getDefinedClass() {
    checkState(ProcessState.DEFINED_STATE);
    return definedClass;
  }

  /**
   * @return true if the code was transformed, false if it is the same code
   *         passed in the constructor.
   */
  public boolean isCodeModified() {
    return classVisitor.isCodeModified();
  }

  /**
   * Returns the recompiled classfile bytes.
   * 
   * @return The recompiled classfile bytes.
   */
  public byte[] getRecompiledClassFile() {
    // The recompiled bytes exist only after PROCESS_METHODS_STATE has run. Any earlier state is
    // rejected.
    if (getState() != ProcessState.DEFINE_CLASS_STATE
        && getState() != ProcessState.DEFINED_STATE)
      throw RecompilerError.invalidState();

    return classFile.getBytesTrimmed();
  }

  /**
   * Returns the classloader associated with the class being processed.
   * 
   * @return The internal java.lang.ClassLoader.
   */
  public ClassLoader getClassLoader() {
    return ClassLoaderSupport.asClassLoader(classLoader);
  }

  /**
   * @return True if this class file was pre processed.
   */
  public boolean isObnonexClass() {
    return isObnonexClass;
  }

  /**
   * Defines the class, or reuses the current definition, and caches it in the
   * queue.
   */
  void defineClass() {
    checkState(ProcessState.DEFINE_CLASS_STATE);
    if (isDebugBuild)
        VMLog.debug(LogCategory.PRE_PROC_QUEUE, (doDefine ? "Defining" : "Redefining") + " preprocessed class=" + realName + " with classloader=" + this.classLoader + ReentrantQueue.logQueue(queue));

    // The name passed to the classloader is the requested name after NSLRSupport.encodeName, not
    // realName.
    String mangleName = NSLRSupport.encodeName(this.classLoader, name);

    Class definedClass;
    // When doDefine is false no new class is defined and the existing VM definition is reused. In
    // that case definedClass may be null, and then nothing is cached.
    if (doDefine)
      definedClass = this.classLoader.defineProcessedGuestClass(mangleName,
          classFile.getBytes(), classFile.getStartIndex(), classFile.getLength(),
          classVisitor.getMemberInfo());
    else
      definedClass = currentDefinition;

    this.definedClass = definedClass;
    if (definedClass != null)
      this.queue.addToCache(new LookupKey(definedClass.getName().replace('.', '/')), definedClass);

    // Advances to DEFINED_STATE, which getDefinedClass requires.
    nextState();
  }

  /**
   * Loads the super class.
   * 
   * @throws RecompilerInterrupt
   */
  void loadSuperClass() throws RecompilerInterrupt {
    checkState(ProcessState.LOAD_SUPERCLASS_STATE);
    // This state and the next two do no loading work here and only advance the state. run()
    // therefore passes through them in one call.
    nextState();
  }

  /**
   * Loads the super interfaces.
   * 
   * @throws RecompilerInterrupt
   */
  void loadSuperInterfaces() throws RecompilerInterrupt {
    checkState(ProcessState.LOAD_SUPERINTERFACES_STATE);
    nextState();
  }

  /**
   * wait for super classes.
   * 
   * @throws RecompilerInterrupt
   */
  void waitSuperClasses() throws RecompilerInterrupt {
    checkState(ProcessState.WAIT_SUPERCLASSES_STATE);
    nextState();
  }

  /**
   * Check if we are in a correct state. This is used by all states to verify
   * that the state machine is not violated.
   * 
   * @param expectedState
   *          The state expected to be current.
   */
  void checkState(ProcessState expectedState) {
    if (this.state == expectedState)
      return;
    // The assert is logged first; the AssertionError is then thrown regardless, so the state check
    // holds even when assertions are off.
    VMLog.__assert(false, "wrong state=" + state);
    throw new AssertionError("wrong state=" + state);
  }

  /**
   * Advances to the next state.
   */
  void nextState() {
    this.state = this.state.getNext();

    int ordinal = this.state.ordinal();
    if (ordinal < ProcessState.PROCESS_CLASS_STATE.ordinal()
        || ordinal > ProcessState.DEFINED_STATE.ordinal()) {
      VMLog.__assert(false, "invalid state=" + state);
      throw new AssertionError("invalid state=" + state);
    }
  }

  /**
   * @return The class that we are waiting to load in order to proceed.
   */
  String getLoadingClass() {
    return this.loadingClass;
  }

  /**
   * Run the states until the class is ready to be defined.
   * 
   * @throws RecompilerInterrupt
   */
  void run() throws RecompilerInterrupt {
    // The field is cleared on every run, so getLoadingClass reports only what the current run is
    // waiting for.
    this.loadingClass = null;
    while (true) {
      // Loops until DEFINE_CLASS_STATE or DEFINED_STATE. Each handler must advance the state, or
      // throw RecompilerInterrupt to suspend, otherwise this loop never ends. A later run()
      // resumes from the state stored in the field.
      switch (state) {
      case PROCESS_CLASS_STATE:
        processClass();
        break;
      case PROCESS_METHODS_STATE:
        processMethods();
        break;
      case LOAD_SUPERCLASS_STATE:
        loadSuperClass();
        break;
      case LOAD_SUPERINTERFACES_STATE:
        loadSuperInterfaces();
        break;
      case WAIT_SUPERCLASSES_STATE:
        waitSuperClasses();
        break;
      case DEFINE_CLASS_STATE:
      case DEFINED_STATE:
        return;
      default:
        VMLog.__assert(false, "invalid state=" + state);
        throw new AssertionError("invalid state=" + state);
      }
    }
  }

  /**
   * @return True if this class has not yet reached the state of waiting for its
   *         super classes.
   */
  boolean isWaitingForLoading() {
    // True only for PROCESS_CLASS_STATE, PROCESS_METHODS_STATE, LOAD_SUPERCLASS_STATE and
    // LOAD_SUPERINTERFACES_STATE.
    return this.state.ordinal() < ProcessState.WAIT_SUPERCLASSES_STATE
        .ordinal();
  }

  /**
   * Apply restrictions for SAI
   */
  void isDisallowedClass() {
    // The exemption needs both conditions: a class under valvirel/ is exempt only if it also came
    // through the pre-processed path.
    if (this.isObnonexClass && this.realName.startsWith("valvirel/")) return;

    String dotName = this.realName.replace('/', '.');

    // If the class isn't disallowed.
    String disallowedPkg = this.classLoader.isDisallowedClass(dotName);
    // A null result from the classloader means the name is allowed. A non-null result is the
    // package name reported in the SecurityException.
    if (disallowedPkg == null) return;

    throw new SecurityException("Prohibited package name: " + disallowedPkg);
  }

  /**
   * Helper method to process the class, that is, to check the package
   * restrictions and the class file version.
   */
  void processClass() {
    checkState(ProcessState.PROCESS_CLASS_STATE);

    // The package restriction check runs before the version check. A prohibited class fails with
    // SecurityException even if its version is too new.
    isDisallowedClass();

    verifyClassFileVersion();

    nextState();
  }

  /**
   * Rejects class files newer than the application JRE supports.
   */
  private void verifyClassFileVersion() {
    if (!VERIFY_CLASS_FILE_VERSION)
      return;

    // pre processed core java classes are also instrumented so skip the check
    if (this.isObnonexClass)
      return;

    // do not check our valvirel classes
    if (this.realName.startsWith("valvirel/"))
      return;

    // obtain the version only once
    if (appJRE == null) {
      appJRE = Environment.getEnvironment().getApplicationJRE();
    }

    // java.lang.UnsupportedClassVersionError
    if (this.classFile.getMajorVersion() > appJRE.getMajorClassVersion())
      throw new UnsupportedClassVersionError(this.realName
          + " : Unsupported major.minor version "
          + this.classFile.getMajorVersion() + ".0");
  }

  /**
   * Recompiles the class file and saves the result if requested.
   * 
   * @throws RecompilerInterrupt
   */
  void processMethods() throws RecompilerInterrupt {
    checkState(ProcessState.PROCESS_METHODS_STATE);

    byte[] recompiledClass = classVisitor.recompile();
    // A null result means no change, so the original bytes stay in classFile.
    if (recompiledClass != null)
      classFile.reset(recompiledClass);

    // The save happens after the reset, so the written file holds the recompiled bytes when there
    // are any.
    saveToDisk();

    nextState();
  }

  /**
   * Saves recompiled class file to the disk.
   */
  private final void saveToDisk() {
      if (!isDebugBuild) return;
      if (saveToDisk) {
          try {
              // Both dots and slashes become underscores. Example: a/b/C is saved as
              // JVC_a_b_C.class in the temp directory.
              File target = new File(tmpDir(), savedClassFilePrefix() + this.realName.replace('.', '_').replace('/', '_') + ".class");
              FileOutputStream fos = new FileOutputStream(target);
              fos.write(this.classFile.getBytes(), this.classFile.getStartIndex(), this.classFile.getLength());
              fos.flush();
              fos.close();
          } catch (Exception ex) {
              VMLog.errorWithTrace(LOG_CATEGORY, ex);
          }
      }
  }

  /**
   * @return The real class name.
   */
  public String getClassName() {
    return realName;
  }

  /**
   * Returns the {@link ClassLoaderReference} associated with this class object.
   * 
   * @return The {@link ClassLoaderReference} associated with this class.
   */
  public ClassLoaderReference getClassLoaderReference() {
    return classLoader;
  }

  /**
   * Substitutes the classloader.
   * 
   * @param classLoader
   *          The new classloader.
   */
  public void setClassLoaderBackend(ClassLoaderReference classLoader) {
    this.classLoader = classLoader;
  }

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    String className = realName;
    if (className == null)
      className = name;
    return className + "[state=" + state + "]";
  }

  /**
   * @return The current processing state.
   */
  public ProcessState getState() {
    return this.state;
  }

  /**
   * The {@link LookupKey} class is used as an specialized String class for the
   * {@link ReentrantQueue} names check. It provides fast hashCode and equality
   * relation check for strings.
   */
  static final class LookupKey {

    /**
     * The hash code value.
     */
    private final int hashCode;

    /**
     * The internal name representation of the class name. This avoids to
     * convert all string names to dot or slash style, which would create a lot
     * of strings that are not used.
     * 
     * <p>
     * If {@link #dotName} is being used then this is null.
     */
    private String slashName;

    /**
     * The class name representation of the class name. This avoids to convert
     * all string names to dot or slash style, which would create a lot of
     * strings that are not used.
     * 
     * <p>
     * If {@link #slashName} is being used then this is null.
     */
    private String dotName;

    /**
     * Create instance. The hash code is computed as if every dot were a slash,
     * so both styles of the same name get the same hash code.
     * 
     * @param name
     *          The class name, using dots or slashes.
     */
    LookupKey(String name) {
      // Dots hash as slashes, so a/b/C and a.b.C get the same hash code. This matches equalsName,
      // which treats the two separators as equal. Overflow simply wraps, as with String.hashCode.
      boolean containsDot = false;
      int hashCode = 0;
      for (int i = 0, len = name.length(); i < len; i++) {
        char c = name.charAt(i);
        if (c == '.') {
          containsDot = true;
          c = '/';
        }

        hashCode *= 31;
        hashCode += c;
      }
      this.hashCode = hashCode;

      // We don't copy to keep the memory footprint low but we want to
      // avoid to compute every time, ie allocate new strings for every
      // call, something like slashName.replace('/', '.') will produce =).
      // So we use this style where only one of the 2 fields is used and
      // the other is "recalculated" as needed.
      if (containsDot) {
        this.slashName = null;
        this.dotName = name;
      } else {
        this.slashName = name;
        this.dotName = null;
      }
    }

    /**
     * Getter. If the internal state is not satisfied we compute, allocate and
     * cache the name.
     * 
     * @return The class name with internal style, ie uses slashes.
     */
    public String getInternalName() {
      if (this.slashName == null)
        this.slashName = this.dotName.replace('.', '/');
      return this.slashName;
    }

    /**
     * Getter. If the internal state is not satisfied we compute, allocate and
     * cache the name.
     * 
     * @return The class name with class style, ie uses dots.
     */
    public String getName() {
      if (this.dotName == null)
        this.dotName = this.slashName.replace('/', '.');
      return this.dotName;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public final boolean equals(Object other) {
      if (this == other)
        return true;
      if (!(other instanceof LookupKey))
        return false;
      LookupKey key = (LookupKey) other;
      // Comparing hash codes first avoids the character scan for most unequal keys.
      if (this.hashCode != key.hashCode)
        return false;
      return equalsName(key);
    }

    /**
     * Do naive equality check. First check the minimum internal state and then
     * check using charAt(int), treating dots and slashes as equal.
     * 
     * @param other
     *          The other {@link LookupKey} instance to check with this
     *          instance.
     * @return True if the names are equal.
     */
    private boolean equalsName(LookupKey other) {
      // When both keys hold the same style, plain String equality is used. Only mixed styles fall
      // through to the per-character comparison.
      String thisName = this.slashName;
      String otherName = other.slashName;
      if (thisName != null) {
        if (otherName != null) {
          return thisName.equals(otherName);
        }
        otherName = other.dotName;
      } else {
        if (otherName == null) {
          return this.dotName.equals(other.dotName);
        }

        thisName = this.dotName;
      }

      if (thisName.length() != otherName.length())
        return false;

      for (int i = 0, len = thisName.length(); i < len; i++) {
        char c1 = thisName.charAt(i);
        char c2 = otherName.charAt(i);
        if (c2 != c1) {
          // A separator in one name matches either separator in the other. Any other difference
          // makes the names unequal.
          if (c1 == '/' || c1 == '.') {
            if (c2 != '/' && c2 != '.') {
              return false;
            }
          } else {
            return false;
          }
        }
        
      }
      return true;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public final int hashCode() {
      return this.hashCode;
    }

    /**
     * Returns the String representation of this {@link LookupKey}.
     * 
     * @return The internal representation of the class with internal slashes.
     */
    @Override
    public final String toString() {
      return getInternalName();
    }

  }

}
