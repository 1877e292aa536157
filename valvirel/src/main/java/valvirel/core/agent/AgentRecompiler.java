package valvirel.core.agent;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.config.UserOptions;
import valvirel.core.config.VMLog;
import valvirel.core.env.ClassLoaderSupport;
import valvirel.core.file.FileConstructorConsumer;
import valvirel.core.recompiler.ActionHook;
import valvirel.core.recompiler.ClassConsumer;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.ClassWriterVisitor;
import valvirel.core.recompiler.FieldConsumer;
import valvirel.core.recompiler.FieldInjector;
import valvirel.core.recompiler.MemberInfo;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.MethodHookInfo;
import valvirel.core.recompiler.Recompiler;
import valvirel.core.recompiler.ReentrantClass;
import valvirel.core.recompiler.ReentrantClassVisitor;
import valvirel.core.recompiler.ReentrantQueue;
import valvirel.core.recompiler.ReturnHook;
import valvirel.core.utils.ClassLoaderAccess;
import valvirel.core.utils.InputStreamUtils;
import valvirel.core.utils.InstrumentationUtils;

/**
 * {@link Recompiler} of the Java agent: a ClassFileTransformer passes every class the JVM loads
 * (or retransforms) through the consumers of the environment.
 * <p>
 * Members are injected (the tag field, override methods) only into classes being loaded, or
 * retransformed classes that already hold them, since retransformation cannot change the shape
 * of a class.
 * </p>
 */
public final class AgentRecompiler extends Recompiler {

    /**
     * Shared empty arrays, so the getters below clone an empty array until start sets real
     * consumers.
     */
    private static final ClassConsumer[] NO_CLASS_CONSUMERS = new ClassConsumer[0];
    private static final FieldConsumer[] NO_FIELD_CONSUMERS = new FieldConsumer[0];
    private static final MethodConsumer[] NO_METHOD_CONSUMERS = new MethodConsumer[0];

    /**
     * Read once at class initialisation. Later flag changes do not switch how reloadAll works.
     */
    private static final boolean PREFER_RETRANSFORM_CLASSES = Flag.getBoolean(UserOptions.PREFER_RETRANSFORM_CLASSES);

    /**
     * The class being retransformed by the current thread, null while a class is being loaded.
     */
    private static final ThreadLocal<Class<?>> REDEFINED_CLASS = new ThreadLocal<Class<?>>();

    // root consumers, set by start
    private ClassConsumer[] classConsumers = NO_CLASS_CONSUMERS;
    private FieldConsumer[] fieldConsumers = NO_FIELD_CONSUMERS;
    private MethodConsumer[] methodConsumers = NO_METHOD_CONSUMERS;

    /**
     * The protection domain is dropped. Only the loader, name, class being redefined and bytes
     * reach the recompiler.
     */
    private final ClassFileTransformer transformer = new ClassFileTransformer() {
        @Override
        public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                                ProtectionDomain protectionDomain, byte[] classfileBuffer) {
            return AgentRecompiler.this.transform(loader, className, classBeingRedefined, classfileBuffer);
        }
    };

    public AgentRecompiler(Instrumentation inst) {
        super(inst);
    }

    @Override
    protected void init() {
        // No consumer runs before start: classes loaded until then are the runtime's own.
        classConsumers = NO_CLASS_CONSUMERS;
        fieldConsumers = NO_FIELD_CONSUMERS;
        methodConsumers = NO_METHOD_CONSUMERS;
    }

    /**
     * Takes the consumers of the environment, then transforms the classes loaded from now on and
     * retransforms the loaded classes that hooks apply to.
     */
    void start(AgentEnvironment environment) {
        // The consumers are set before the transformer is added, so the first class it sees
        // already meets them.
        classConsumers = environment.getClassConsumers();
        fieldConsumers = environment.getFieldConsumers();
        methodConsumers = environment.getMethodConsumers();

        // Must come before the loop, since retransformClasses passes each class through the
        // transformers that are registered.
        InstrumentationUtils.addTransformerJava6Plus(instAPI, transformer, true);

        int count = 0;
        for (Class<?> loadedClass : getAllLoadedClasses()) {
            try {
                if (isTransformableClass(loadedClass) && needsRetransform(loadedClass)) {
                    InstrumentationUtils.retransformClasses(instAPI, loadedClass);
                    count++;
                }
            } catch (Throwable t) {
                // A class that fails is logged and skipped, and the loop goes on. count includes
                // only classes that were actually retransformed.
                VMLog.warn(LOG_CATEGORY, "cannot retransform " + loadedClass.getName(), t);
                BuiltInSelfTest.RECOMPILER.failIfEnabled(t);
            }
        }
        VMLog.debug(LOG_CATEGORY, count + " loaded classes retransformed");
    }

    /**
     * A loaded class is retransformed if it, or an interface it implements, has method hooks, if
     * it invokes a method of a class that has invoke hooks, or if it calls a file stream
     * constructor (FileReader's FileInputStream, say). Other classes are transformed when they load.
     */
    private boolean needsRetransform(Class<?> loadedClass) {
        // Hooks are keyed by internal names, e.g. "java.io.File" is looked up as "java/io/File".
        if (getMethodHook(loadedClass.getName().replace('.', '/')) != null) {
            return true;
        }
        // getInterfaces lists only interfaces declared directly on this class, not superinterfaces
        // or those of superclasses.
        for (Class<?> implemented : loadedClass.getInterfaces()) {
            if (getMethodHook(implemented.getName().replace('.', '/')) != null) {
                return true;
            }
        }
        final ClassFileInfo info = getBytecodeForClass(loadedClass);
        if (info == null) {
            // A class whose class file cannot be found is never retransformed here, even if it
            // calls hooked methods.
            return false;
        }
        for (MethodConsumer consumer : methodConsumers) {
            if (consumer instanceof FileConstructorConsumer && consumer.visitClass(info)) {
                return true;
            }
        }
        if (invokeHooks.isEmpty()) {
            return false;
        }
        // Constant pool entries start at index 1. The null check skips entries that give no method
        // owner.
        for (int i = 1, count = info.getConstantPoolCount(); i < count; i++) {
            final String owner = info.getMethodrefClass(i);
            if (owner != null && invokeHooks.containsKey(owner)) {
                return true;
            }
        }
        return false;
    }

    private byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, byte[] classfileBuffer) {
        // Returning null tells the JVM to keep the class bytes unchanged. A null className occurs
        // for classes the JVM gives no name.
        if (className == null || classfileBuffer == null) {
            return null;
        }
        // The previous value is restored in finally, so a class loaded during a recompile does not
        // overwrite the value of the outer transform.
        final Class<?> previous = REDEFINED_CLASS.get();
        try {
            if (!isTransformableClass(loader, className)) {
                return null;
            }
            // A non-null classBeingRedefined means a retransform or redefine rather than a first
            // load.
            if (classBeingRedefined != null && !isTransformableClass(classBeingRedefined)) {
                return null;
            }
            REDEFINED_CLASS.set(classBeingRedefined);
            // recompileClass returns null when nothing changed, which again keeps the original
            // bytes.
            return recompileClass(loader, className, classBeingRedefined, new ClassFileInfo(classfileBuffer));
        } catch (Throwable t) {
            // the class is then used as it is
            VMLog.warn(LOG_CATEGORY, "cannot recompile " + className, t);
            return null;
        } finally {
            REDEFINED_CLASS.set(previous);
        }
    }

    @Override
    public Class[] getAllLoadedClasses() {
        return instAPI.getAllLoadedClasses();
    }

    /**
     * @return the class file of a loaded class, read from where its loader found it, or null
     */
    @Override
    public ClassFileInfo getBytecodeForClass(Class c) {
        final String resource = c.getName().replace('.', '/') + ".class";
        try {
            final InputStream in;
            // Classes in named modules are read through their module. Other classes with a null
            // loader belong to the bootstrap loader and are looked up through the system
            // resources.
            final Module module = c.getModule();
            if (module.isNamed()) {
                in = module.getResourceAsStream(resource);
            } else if (c.getClassLoader() != null) {
                in = c.getClassLoader().getResourceAsStream(resource);
            } else {
                in = ClassLoader.getSystemResourceAsStream(resource);
            }
            // There is no resource for classes defined from bytes at run time, so they have no
            // class file here.
            if (in == null) {
                return null;
            }
            return new ClassFileInfo(InputStreamUtils.getBytes(in));
        } catch (IOException e) {
            // A read failure is treated like a missing class file.
            return null;
        }
    }

    @Override
    protected ClassWriterVisitor makeClassWriter(ReentrantClassVisitor crv) {
        return new ClassWriterVisitor(crv.getClassReader());
    }

    // Each call returns a copy: the visitors put their per-class consumers in the array they get.

    @Override
    protected ClassConsumer[] getClassConsumers() {
        return classConsumers.clone();
    }

    @Override
    protected MethodConsumer[] getMethodConsumers() {
        return methodConsumers.clone();
    }

    @Override
    protected FieldConsumer[] getFieldConsumers() {
        return fieldConsumers.clone();
    }

    /**
     * Transforms the classes again, so that they follow the current hooks and rules.
     */
    @Override
    public void reloadAll(Set<Class> classes) {
        // Classes the JVM cannot modify, such as arrays and primitives, are dropped without
        // notice.
        final List<Class> modifiable = new ArrayList<Class>(classes.size());
        for (Class c : classes) {
            if (instAPI.isModifiableClass(c)) {
                modifiable.add(c);
            }
        }
        if (modifiable.isEmpty()) {
            return;
        }
        if (!PREFER_RETRANSFORM_CLASSES) {
            // redefined from their class files, which the transformer recompiles
            final List<ClassDefinition> definitions = new ArrayList<ClassDefinition>(modifiable.size());
            for (Class c : modifiable) {
                final ClassFileInfo info = getBytecodeForClass(c);
                // If even one class file is missing, the whole redefinition is dropped and every
                // class is retransformed instead.
                if (info == null) {
                    definitions.clear();
                    break;
                }
                definitions.add(new ClassDefinition(c, info.getBytesTrimmed()));
            }
            if (!definitions.isEmpty()) {
                try {
                    instAPI.redefineClasses(definitions.toArray(new ClassDefinition[definitions.size()]));
                    return;
                } catch (Exception e) {
                    // After a failed redefinition, all modifiable classes are retransformed below.
                    VMLog.warn(LOG_CATEGORY, "redefinition failed, retransforming", e);
                }
            }
        }
        // Reached when retransformation is preferred, when a class file was missing, or when
        // redefinition threw.
        InstrumentationUtils.retransformClasses(instAPI, modifiable.toArray(new Class[modifiable.size()]));
    }

    @Override
    public Class recompileAndDefineClass(ClassLoader loader, String name, ClassFileInfo archetype, boolean reloading)
            throws Exception {
        final byte[] recompiled = recompileClass(loader, name, null, archetype);
        // When no consumer changed the class, the archetype is defined as it was given.
        final ClassFileInfo info = recompiled != null ? new ClassFileInfo(recompiled) : archetype;
        return ClassLoaderAccess.defineClass(loader, name, info);
    }

    /**
     * @return the recompiled class file, or null if no consumer changed the class
     */
    @Override
    public byte[] recompileClass(ClassLoader loader, String name, Class reloading, ClassFileInfo info) throws Exception {
        final ReentrantClass reentrantClass = ReentrantQueue.enqueueClass(
                ClassLoaderSupport.asClassLoaderReference(loader), reloading, name.replace('/', '.'), info, false, false);
        return reentrantClass.isCodeModified() ? reentrantClass.getRecompiledClassFile() : null;
    }

    /**
     * Hooks take an untyped (Object) tag: the Tag class of the runtime is not visible to the
     * classes of the bootstrap loader and of the application.
     */
    @Override
    public boolean useTypedHookSignatures() {
        return false;
    }

    @Override
    public boolean useInjectedMembers(String className) {
        final Class<?> redefined = REDEFINED_CLASS.get();
        // Null means the class is being loaded rather than retransformed, so members may be
        // injected.
        if (redefined == null) {
            return true;
        }
        // a retransformed class keeps the members it was loaded with
        for (Field field : redefined.getDeclaredFields()) {
            // One injected field is enough to show that the class was loaded with injected
            // members.
            if (FieldInjector.isInjectedField(field)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isInjectedField(Field field) {
        return FieldInjector.isInjectedField(field);
    }

    /**
     * Injected methods are the synthetic overrides added for override hooks.
     */
    @Override
    public boolean isInjectedMethod(Method method) {
        // Bridge methods are synthetic too, so they are excluded explicitly.
        if (!method.isSynthetic() || method.isBridge()) {
            return false;
        }
        // Only classes with method hooks can carry injected overrides.
        final MethodHookInfo hooks = getMethodHook(method.getDeclaringClass().getName().replace('.', '/'));
        if (hooks == null) {
            return false;
        }
        final MemberInfo member = new MemberInfo();
        member.set(method);
        final ActionHook enterHook = hooks.onEnter(member, -1);
        final ReturnHook executeHook = hooks.onExecute(member, -1);
        return (enterHook != null && enterHook.isOverride()) || (executeHook != null && executeHook.isOverride());
    }

    @Override
    public int getModifiers(Method method) {
        return method.getModifiers();
    }
}
