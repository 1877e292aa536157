package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassTooLargeException;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodTooLargeException;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import valvirel.core.config.BuildInfo;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;
import valvirel.core.env.NSLRSupport;

/**
 * Custom Classfile reader that does all modifications needed by the runtime.
 * This is set as {@link ClassVisitor} for the {@link ClassReaderVerifier}.
 * 
 * @see ClassReaderVerifier
 */
@Inaccessible
public final class ReentrantClassVisitor extends ClassVisitor implements Opcodes {

  private static final boolean DEBUG_BUILD = BuildInfo.isDebugBuild();

  private static final boolean compileAllClasses = Flag.getBoolean("oceanic.CompileAllClasses");

  /**
   * The {@link ClassReader} API Version
   */
  public static final int ASM_VERSION = Opcodes.ASM9;

  /**
   * Empty flags for the {@link ClassReader}.
   */
  public static final int EMPTY_FLAGS = 0;

  /**
   * The current {@link Recompiler} instance.
   */
  private final Recompiler recompiler;

  /**
   * The {@link ReentrantClass} instance to be processed.
   */
  private final ReentrantClass reentrantClass;

  /**
   * The {@link ClassReader} instance to read passed classfiles.
   */
  private final ClassReaderVerifier classReader;

  /**
   * Class File Component Consumers.
   */
  private final ClassConsumer[] classConsumers;

  /**
   * Fields consumer component.
   */
  private final ReentrantFieldVisitor fieldConsumers;

  /**
   * Methods consumer component.
   */
  private final ReentrantMethodVisitor methodConsumers;

  /**
   * Currently registered {@link MemberInfo} for this class file. This is a
   * chained list.
   */
  private MemberInfo memberInfo;

  /**
   * Marked when we have changed something.
   */
  private boolean markedAsModified;

  /**
   * Creates a {@link ClassVisitor}.
   * 
   * @param recompiler
   *          The {@link Recompiler} instance.
   * @param reentrantClass
   *          The {@link ReentrantClass} that owns this visitor and that is
   *          performing processing.
   * @param name
   *          Class name.
   * @param classFile
   *          Classfile bytes to be processed.
   * @param offset
   *          Offset to the classfile start.
   * @param length
   *          Length of the classfile.
   */
  ReentrantClassVisitor(Recompiler recompiler, ReentrantClass reentrantClass,
      String name, byte[] classFile, int offset, int length) {
    super(ASM_VERSION);
    this.recompiler = recompiler;
    this.reentrantClass = reentrantClass;
    try {
      this.classReader = new ClassReaderVerifier(this, name, classFile, offset, length);
      // The writer is stored in cv, so each super.visitX call below forwards to it. getClassWriter
      // depends on cv being a ClassWriterVisitor.
      this.cv = recompiler.makeClassWriter(this);
    } catch (Exception ex) {
      if (DEBUG_BUILD || BuiltInSelfTest.RECOMPILER.isEnabled()) {
        ConsoleLogger.warning("error loading classfile '" + name + "'");
        ex.printStackTrace();
      }
      // Any parse or writer failure becomes a class file error that carries the name and the raw
      // bytes. When this happens, the consumers below are never set up.
      throw ClassReaderVerifier.classFileErrorDuringLoading(name, (Exception) NSLRSupport.decode(ex), null, classFile, offset, length);
    }

    this.classConsumers = recompiler.getClassConsumers();

    this.fieldConsumers = new ReentrantFieldVisitor(this);
    this.methodConsumers = new ReentrantMethodVisitor(this);

    // With the compile-all flag set, the class is always treated as modified, so recompile()
    // always returns freshly written bytes.
    if (compileAllClasses)
        this.markModified();
  }

  /**
   * Returns this class file info.
   * 
   * @return the class file info
   */
  public ClassFileInfo getClassFileInfo() {
    return this.reentrantClass.getClassFileInfo();
  }

  /**
   * Marks that we have modified something.
   */
  public void markModified() {
    this.markedAsModified = true;
  }

  /**
   * @return true if the code was transformed, false if it is the same code
   *         passed in the constructor.
   */
  public boolean isCodeModified() {
    return this.markedAsModified;
  }

  /**
   * Returns the classfile reader being used by this class visitor.
   * 
   * @return the classfile reader
   */
  public ClassReaderVerifier getClassReader() {
    return this.classReader;
  }

  /**
   * @return the class writer this visitor delegates to
   */
  public ClassWriterVisitor getClassWriter() {
    return (ClassWriterVisitor) this.cv;
  }

  /**
   * @return the class being processed
   */
  public ReentrantClass getReentrantClass() {
    return this.reentrantClass;
  }

  /**
   * @see ReentrantClass#isAlreadyLoaded()
   */
  public boolean isAlreadyLoaded() {
    return this.reentrantClass.isAlreadyLoaded();
  }

  /**
   * @see Recompiler
   */
  public Recompiler getRecompiler() {
    return this.recompiler;
  }

  /**
   * @see java.lang.reflect.Modifier
   */
  public int getModifiers() {
    return classReader.getAccess();
  }

  /**
   * @return the internal name of the class
   */
  public String getClassName() {
    return classReader.getClassName();
  }

  /**
   * @return the internal name of the super class
   */
  public String getSuperclass() {
    return classReader.getSuperName();
  }

  /**
   * @return the internal names of the implemented interfaces
   */
  public String[] getInterfaces() {
    return classReader.getInterfaces();
  }

  /**
   * @param jsrName
   * @param jsrDesc
   */
  public void addMemberInfo(String jsrName, String jsrDesc) {
    this.memberInfo = new MemberInfo(jsrName, jsrDesc).setNextMember(memberInfo);
  }

  /**
   * @return the head of the registered member info list
   */
  public MemberInfo getMemberInfo() {
    return this.memberInfo;
  }

  /**
   * Recompiles the class being processed.
   * 
   * @return A bytes array with new classfile, or null if nothing was modified.
   */
  public byte[] recompile() throws RecompilerInterrupt {
    try {
      // EXPAND_FRAMES makes ASM pass stack map frames to the visitors in expanded form.
      this.classReader.accept(this, ClassReader.EXPAND_FRAMES);

      // When nothing was modified, null is returned and the writer output is never used, so the
      // caller keeps the original bytes.
      if (!isCodeModified())
        return null;

      return getClassWriter().toByteArray();
    } catch (RecompilerInterrupt ex) {
      throw ex;
    } catch (Throwable t) {
      if (DEBUG_BUILD || BuiltInSelfTest.RECOMPILER.isEnabled()) {
        ConsoleLogger.warning("error recompiling classfile '" + getClassName() + "'");
        t.printStackTrace();
      }

      // ASM size overflow errors are replaced by UnsupportedOperationException. The original stack
      // trace is kept.
      if (t instanceof MethodTooLargeException
          || t instanceof ClassTooLargeException) {
        // preserve original stack trace
        StackTraceElement stack[] = t.getStackTrace();
        t = new UnsupportedOperationException(t.getMessage());
        t.setStackTrace(stack);
      }

      throw classReader.classFileErrorDuringRecompiling(NSLRSupport.decode(t));
    }
  }

  /**
   * Visit class consumers.
   * 
   * @return true if any consumer remains active
   */
  private boolean visitClassConsumers() {
    boolean visited = false;
    for (int i = 0; i < classConsumers.length; i++) {
      final ClassConsumer classConsumer = classConsumers[i];
      if (classConsumer != null) {
        // A consumer that returns null from visitClass is removed from the slot, so the later
        // callbacks skip it for the rest of this class.
        classConsumers[i] = classConsumer.visitClass(this);
        if (classConsumers[i] != null)
          visited = true;
      }
    }
    return visited;
  }

  /**
   * Visit members, ie fields and methods consumers.
   */
  private void visitMemberConsumers() {
    fieldConsumers.visitClass();
    methodConsumers.visitClass();
  }

  /**
   * Visit class end.
   */
  private void visitClassEnd() {
    for (int i = 0; i < classConsumers.length; i++) {
      if (classConsumers[i] != null)
        classConsumers[i].visitClassEnd();
    }

    fieldConsumers.visitClassEnd();
    methodConsumers.visitClassEnd();
  }

  /**
   * Helper method to scan for ClassConsumers that want to take over the class.
   * To do it we use the visitors order to know if the current component is
   * consuming the class or not. We break if the current component is hungry
   * (ie, it consumes the class).
   * 
   * @see ClassConsumer
   */
  @Override
  public void visit(int version, int access, String name, String signature,
      String superName, String[] interfaces) {

    boolean hasConsumers = visitClassConsumers();
    boolean consumed = false;
    if (hasConsumers) {
      // The first remaining consumer that returns true takes the header. A taken header is not
      // forwarded to the writer and marks the class as modified.
      for (int i = 0; i < this.classConsumers.length && !consumed; i++) {
        if (this.classConsumers[i] != null)
          consumed = this.classConsumers[i].consume(version, access, name, signature,
              superName, interfaces);
      }
    }

    if (!consumed) {
      super.visit(version, access, name, signature, superName, interfaces);
    } else {
      markModified();
    }

    // The field and method consumers are started after the header, whether or not a consumer took
    // it.
    visitMemberConsumers();
  }

  /**
   * Helper method to scan for ClassConsumers that want to take over the class.
   * To do it we use the visitors order to know if the current component is
   * consuming the class or not. We break if the current component is hungry
   * (ie, it consumes the class).
   * 
   * @see ClassConsumer
   */
  @Override
  public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
    // A null descriptor is dropped, not forwarded.
    if (desc == null)
      return null;

    AnnotationVisitor av = null;
    for (int i = 0; i < classConsumers.length && av == null; i++) {
      if (classConsumers[i] != null)
        av = classConsumers[i].consumeAnnotation(desc, visible);
    }

    if (av == null) {
      av = super.visitAnnotation(desc, visible);
    } else {
      markModified();
    }

    return av;
  }

  /**
   * Helper method to scan for ClassConsumers that want to take over the class.
   * To do it we use the visitors order to know if the current component is
   * consuming the class or not. We break if the current component is hungry
   * (ie, it consumes the class).
   * 
   * @see ClassConsumer
   */
  @Override
  public void visitAttribute(Attribute attribute) {
    boolean consumed = false;
    for (int i = 0; i < classConsumers.length && !consumed; i++) {
      if (classConsumers[i] != null)
        consumed = classConsumers[i].consumeAttribute(attribute);
    }

    if (!consumed) {
      super.visitAttribute(attribute);
    } else {
      markModified();
    }
  }

  /**
   * Helper method to scan for ClassConsumers that want to take over the class.
   * To do it we use the visitors order to know if the current component is
   * consuming the class or not. We break if the current component is hungry
   * (ie, it consumes the class). If no class consumer takes the field, the
   * fields consumer component is returned.
   * 
   * @see ClassConsumer
   */
  @Override
  public FieldVisitor visitField(int access, String name, String desc,
      String signature, Object value) {
    FieldVisitor fv = null;
    for (int i = 0; i < this.classConsumers.length && fv == null; i++) {
      if (this.classConsumers[i] != null)
        fv = this.classConsumers[i].consumeField(access, name, desc, signature, value);
    }

    if (fv == null) {
      fv = super.visitField(access, name, desc, signature, value);

      // Fields no consumer took go through the shared field consumer, which wraps the writer's
      // visitor. The same instance is reused for every field.
      this.fieldConsumers.visitField(fv, access, name, desc, signature, value);
      fv = this.fieldConsumers;
    } else {
      markModified();
    }

    return fv;
  }

  /**
   * Helper method to scan for ClassConsumers that want to take over the class.
   * To do it we use the visitors order to know if the current component is
   * consuming the class or not. We break if the current component is hungry
   * (ie, it consumes the class).
   * 
   * @see ClassConsumer
   */
  @Override
  public void visitInnerClass(String name, String outerName, String innerName,
      int access) {
    boolean consumed = false;
    for (int i = 0; i < this.classConsumers.length && !consumed; i++) {
      if (this.classConsumers[i] != null)
        consumed = this.classConsumers[i].consumeInnerClass(name, outerName, innerName, access);
    }

    if (!consumed) {
      super.visitInnerClass(name, outerName, innerName, access);
    } else {
      markModified();
    }
  }

  /**
   * Helper method to scan for ClassConsumers that want to take over the class.
   * To do it we use the visitors order to know if the current component is
   * consuming the class or not. We break if the current component is hungry
   * (ie, it consumes the class). If no class consumer takes the method, the
   * methods consumer component is returned.
   * 
   * @see ClassConsumer
   */
  @Override
  public MethodVisitor visitMethod(int access, String name, String desc,
      String signature, String[] exceptions) {
    MethodVisitor mv = null;
    for (int i = 0; i < this.classConsumers.length && mv == null; i++) {
      if (this.classConsumers[i] != null)
        mv = this.classConsumers[i].consumeMethod(access, name, desc, signature, exceptions);
    }

    if (mv == null) {
      MethodVisitor nested = super.visitMethod(access, name, desc, signature, exceptions);

      // Methods no consumer took go through the shared method consumer, which wraps the writer's
      // visitor. The same instance is reused for every method.
      this.methodConsumers.visitMethod(nested, access, name, desc, signature, exceptions);
      mv = this.methodConsumers;
    } else {
      markModified();
    }

    return mv;
  }

  /**
   * Helper method to scan for ClassConsumers that want to take over the class.
   * To do it we use the visitors order to know if the current component is
   * consuming the class or not. We break if the current component is hungry
   * (ie, it consumes the class).
   * 
   * @see ClassConsumer
   */
  @Override
  public void visitOuterClass(String owner, String name, String desc) {
    boolean consumed = false;
    for (int i = 0; i < this.classConsumers.length && !consumed; i++) {
      if (this.classConsumers[i] != null)
        consumed = this.classConsumers[i].consumeOuterClass(owner, name, desc);
    }

    if (!consumed) {
      super.visitOuterClass(owner, name, desc);
    } else {
      markModified();
    }
  }

  /**
   * Helper method to scan for ClassConsumers that want to take over the class.
   * To do it we use the visitors order to know if the current component is
   * consuming the class or not. We break if the current component is hungry
   * (ie, it consumes the class).
   * 
   * @see ClassConsumer
   */
  @Override
  public void visitSource(String source, String debug) {
    boolean consumed = false;
    for (int i = 0; i < this.classConsumers.length && !consumed; i++) {
      if (this.classConsumers[i] != null)
        consumed = this.classConsumers[i].consumeSource(source, debug);
    }

    if (!consumed) {
      super.visitSource(source, debug);
    } else {
      markModified();
    }
  }

  /**
   * Helper method to scan for ClassConsumers that want to take over the class.
   * To do it we use the visitors order to know if the current component is
   * consuming the class or not. We break if the current component is hungry
   * (ie, it consumes the class).
   * 
   * @see ClassConsumer
   */
  @Override
  public void visitEnd() {
    // The end callbacks run before the consumeEnd scan, so consumers finish even when one of them
    // takes the end.
    visitClassEnd();
    boolean consumed = false;
    for (int i = 0; i < this.classConsumers.length && !consumed; i++) {
      if (this.classConsumers[i] != null)
        consumed = this.classConsumers[i].consumeEnd();
    }

    if (!consumed) {
      super.visitEnd();
    } else {
      markModified();
    }
  }

}
