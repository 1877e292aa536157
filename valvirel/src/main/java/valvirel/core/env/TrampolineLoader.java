package valvirel.core.env;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.recompiler.ActionHook;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.InvokeHook;
import valvirel.core.recompiler.InvokeHookInfo;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.LocalVariableHook;
import valvirel.core.recompiler.MemberInfo;
import valvirel.core.recompiler.MethodHookInfo;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Recompiler;
import valvirel.core.recompiler.RecompilerError;
import valvirel.core.recompiler.ReturnHook;
import valvirel.core.recompiler.ValueInfo;
import valvirel.core.utils.InputStreamUtils;
import valvirel.core.utils.PathNormalizer;

/**
 * Puts the trampolines on the bootstrap class path and registers their hooks with the recompiler.
 * <p>
 * The trampolines (package valvirel.core.trampolines) are the only classes injected code calls,
 * so they must be visible from every class loader, the bootstrap loader's classes included: they
 * are copied from core.jar into a jar of their own that is appended to the bootstrap class path.
 * The rest of core.jar stays with the agent's loader.
 * </p>
 * <p>
 * The hooks are the hook annotations on the static methods of each trampoline. They are read from
 * the class bytes: the annotation types belong to the agent's loader, so reflection on a class of
 * the bootstrap loader does not see them.
 * </p>
 * <p>
 * Nothing here names a trampoline class in a way that loads it when this class is verified, since
 * this class is linked before the trampolines are on the bootstrap class path.
 * </p>
 */
public final class TrampolineLoader {

    private static final LogCategory LOG_CATEGORY = LogCategory.BOOTSTRAP_CLASSLOADER;

    static final String BOOTSTRAP_TRAMPOLINE = ProGuardNames.VALVIREL_CORE_TRAMPOLINES_PACKAGE + "BootstrapTrampoline";

    private static final String TRAMPOLINES_PACKAGE = ProGuardNames.VALVIREL_CORE_TRAMPOLINES_PACKAGE;
    private static final String TRAMPOLINES_DIRECTORY = TRAMPOLINES_PACKAGE.replace('.', '/');
    /**
     * Entries under these roots replace the root trampolines of the same name on the matching Java
     * version. For example, Java9plus/ followed by a trampoline path replaces that path.
     */
    private static final String JAVA9_PLUS_DIRECTORY = "Java9plus/";
    private static final String JAVA8_MINUS_DIRECTORY = "Java8minus/";

    /**
     * Annotation descriptors as ASM reports them, compared as strings so the annotation classes
     * are never loaded.
     */
    private static final String RECOMPILER_PACKAGE = "Lvalvirel/core/recompiler/";
    private static final String INVOKE_HOOK_FOR = RECOMPILER_PACKAGE + "InvokeHookFor;";
    private static final String ENTER_HOOK_FOR = RECOMPILER_PACKAGE + "EnterHookFor;";
    private static final String EXIT_HOOK_FOR = RECOMPILER_PACKAGE + "ExitHookFor;";
    private static final String METHOD_HOOK_FOR = RECOMPILER_PACKAGE + "MethodHookFor;";
    private static final String LOCAL_VARIABLE_HOOK_FOR = RECOMPILER_PACKAGE + "LocalVariableHookFor;";

    /**
     * volatile because getTrampoline reads it without the lock of bootup.
     */
    private static volatile boolean booted;

    // class file of each trampoline, by internal name
    private static final Map<String, byte[]> TRAMPOLINE_CLASSES = new HashMap<String, byte[]>();

    // trampoline classes whose hooks are registered
    private static final Set<String> REGISTERED = Collections.synchronizedSet(new HashSet<String>());

    private TrampolineLoader() {
    }

    /**
     * Appends the trampolines of the given jar in the agent home to the bootstrap class path. Runs
     * once.
     */
    public static synchronized void bootup(String coreJarFileName) {
        if (booted) {
            return;
        }
        try {
            final Instrumentation inst = JdkModuleClassTransformer.getInstrumentation();
            if (inst == null) {
                // transformOnce must have run first. Otherwise this failure goes to the
                // environment self test like every other one.
                throw new IllegalStateException("no Instrumentation");
            }
            final String versionDirectory = JREInfo.getHostInfo().isJava9Plus() ? JAVA9_PLUS_DIRECTORY : JAVA8_MINUS_DIRECTORY;
            final File source = new File(PathNormalizer.normalize(Flag.getValue("oceanic.OceanicHome")), coreJarFileName);
            readTrampolines(new JarFile(source), versionDirectory);
            // Fails rather than append a jar with no trampoline in it.
            if (TRAMPOLINE_CLASSES.isEmpty()) {
                throw new IllegalStateException("no trampolines in " + source);
            }

            // A real file is needed because appendToBootstrapClassLoaderSearch takes a JarFile.
            // deleteOnExit removes it when the VM exits normally.
            final File jar = File.createTempFile("valvirel-trampolines", ".jar");
            jar.deleteOnExit();
            final JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
            try {
                for (Map.Entry<String, byte[]> entry : TRAMPOLINE_CLASSES.entrySet()) {
                    out.putNextEntry(new JarEntry(entry.getKey() + ".class"));
                    out.write(entry.getValue());
                    out.closeEntry();
                }
            } finally {
                out.close();
            }
            inst.appendToBootstrapClassLoaderSearch(new JarFile(jar));
            // Set before the check below, because getTrampoline returns null while booted is
            // false.
            booted = true;

            final Class<?> bootstrapTrampoline = getTrampoline(BOOTSTRAP_TRAMPOLINE);
            // Classes of the bootstrap loader report a null loader.
            if (bootstrapTrampoline == null || bootstrapTrampoline.getClassLoader() != null) {
                throw new IllegalStateException("trampolines not on the bootstrap class path");
            }
            VMLog.debug(LOG_CATEGORY, TRAMPOLINE_CLASSES.size() + " trampolines appended to the bootstrap class path from " + source);
        } catch (Exception e) {
            // If the failure happens before the append, booted stays false and a later call tries
            // again.
            BuiltInSelfTest.ENVIRONMENT.fail(e);
        }
    }

    private static void readTrampolines(JarFile jar, String versionDirectory) throws IOException {
        try {
            final Map<String, byte[]> versioned = new HashMap<String, byte[]>();
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                final JarEntry entry = entries.nextElement();
                String name = entry.getName();
                Map<String, byte[]> target = TRAMPOLINE_CLASSES;
                // Versioned entries go into a separate map and are merged at the end. This way
                // they win over root entries whatever their order in the jar.
                if (name.startsWith(versionDirectory)) {
                    name = name.substring(versionDirectory.length());
                    target = versioned;
                }
                if (isTrampolineEntry(name)) {
                    // The key is the internal name without ".class". For example, "a/b/X.class"
                    // becomes "a/b/X".
                    target.put(name.substring(0, name.length() - ".class".length()), InputStreamUtils.getBytes(jar.getInputStream(entry)));
                }
            }
            // the classes for this Java version replace those of the root
            TRAMPOLINE_CLASSES.putAll(versioned);
        } finally {
            // Closed here, so the JarFile passed in needs no closing by the caller.
            jar.close();
        }
    }

    private static boolean isTrampolineEntry(String name) {
        // only the classes of the package itself, not of sub-packages
        return name.startsWith(TRAMPOLINES_DIRECTORY) && name.endsWith(".class")
                && name.indexOf('/', TRAMPOLINES_DIRECTORY.length()) < 0;
    }

    /**
     * @param className a dotted class name
     * @return the trampoline class of that name, defined by the bootstrap loader, or null if the
     *         name is not that of a trampoline
     */
    public static Class getTrampoline(String className) {
        // Names in sub-packages of the trampolines package also pass this prefix test.
        if (!booted || className == null || !className.startsWith(TRAMPOLINES_PACKAGE)) {
            return null;
        }
        try {
            // false keeps the class uninitialized, and the null loader means the bootstrap loader.
            return Class.forName(className, false, null);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Registers with the recompiler the hooks of the trampoline the given implementation extends
     * (the class whose superclass is BootstrapTrampoline). The implementation was installed by its
     * constructor. Hooks that do not apply to this JRE or OS are left out.
     *
     * @param trampoline an instance of a BootstrapTrampoline subclass; typed Object so that the
     *          classes calling this verify before the trampolines are on the bootstrap class path
     */
    public static void addRecompilerHooks(Object trampoline) {
        // Hooks are read from the class directly below BootstrapTrampoline. For Impl extends
        // XTrampoline extends BootstrapTrampoline, those are the hooks of XTrampoline.
        final Class<?> base = getTrampolineBase(trampoline.getClass());
        final String baseName = base.getName().replace('.', '/');
        // The name is recorded before the hooks are read. A second implementation of the same
        // trampoline adds nothing, and a failure below is not retried.
        if (!REGISTERED.add(baseName)) {
            return;
        }

        // Only trampolines read by bootup have bytes here.
        final byte[] classFile = TRAMPOLINE_CLASSES.get(baseName);
        if (classFile == null) {
            throw RecompilerError.invalidState("unknown trampoline '" + baseName + "'");
        }

        final List<HookAnnotation> hooks = new ArrayList<HookAnnotation>();
        // Only method annotations are needed, so code, debug information and frames are skipped.
        new ClassReader(classFile).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(final int access, final String name, final String desc, String signature, String[] exceptions) {
                return new MethodVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String annotationDesc, boolean visible) {
                        if (INVOKE_HOOK_FOR.equals(annotationDesc) || ENTER_HOOK_FOR.equals(annotationDesc)
                                || EXIT_HOOK_FOR.equals(annotationDesc) || METHOD_HOOK_FOR.equals(annotationDesc)
                                || LOCAL_VARIABLE_HOOK_FOR.equals(annotationDesc)) {
                            // Hooks must be static. One instance method fails the whole trampoline
                            // before any of its hooks is registered.
                            if ((access & Opcodes.ACC_STATIC) == 0) {
                                throw RecompilerError.invalidState("hook method is not static: " + baseName + "." + name + desc);
                            }
                            HookAnnotation hook = new HookAnnotation(annotationDesc, baseName, name, desc);
                            hooks.add(hook);
                            return hook;
                        }
                        // Values of other annotations are not read.
                        return null;
                    }
                };
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);

        final Recompiler recompiler = Recompiler.getRecompiler();
        for (HookAnnotation hook : hooks) {
            // A hook for another JRE or OS is dropped without notice.
            if (hook.isCompatible()) {
                hook.register(recompiler);
            }
        }
    }

    private static Class<?> getTrampolineBase(Class<?> clazz) {
        final Class<?> bootstrapTrampoline = getTrampoline(BOOTSTRAP_TRAMPOLINE);
        for (Class<?> current = clazz; current != null; current = current.getSuperclass()) {
            // The walk continues up the superclasses, so implementations several levels deep are
            // found as well.
            if (current.getSuperclass() == bootstrapTrampoline) {
                return current;
            }
        }
        throw RecompilerError.invalidState("not a trampoline: " + clazz.getName());
    }

    /**
     * The values of one hook annotation, and the hook it stands for.
     */
    private static final class HookAnnotation extends AnnotationVisitor {
        private final String annotation;
        private final String hookClass;
        private final String hookMethod;
        private final String hookDescriptor;

        private String method;
        private boolean override;
        private final List<String> jre = new ArrayList<String>();
        private final List<String> os = new ArrayList<String>();
        private final List<String> types = new ArrayList<String>();
        private final List<String> reject = new ArrayList<String>();
        /**
         * Empty by default, so a hook without variables gets no locals.
         */
        private char[] variables = new char[0];

        HookAnnotation(String annotation, String hookClass, String hookMethod, String hookDescriptor) {
            super(Opcodes.ASM9);
            this.annotation = annotation;
            this.hookClass = hookClass;
            this.hookMethod = hookMethod;
            this.hookDescriptor = hookDescriptor;
        }

        @Override
        public void visit(String name, Object value) {
            if ("method".equals(name)) {
                method = (String) value;
            } else if ("override".equals(name)) {
                override = (Boolean) value;
            } else if ("variables".equals(name)) {
                // ASM delivers a char array value whole, not through visitArray.
                variables = (char[]) value;
            } else if ("types".equals(name)) {
                // types and reject are string arrays. visitArray forwards each of their elements
                // here under the array's name.
                types.add((String) value);
            } else if ("reject".equals(name)) {
                reject.add((String) value);
            }
        }

        @Override
        public void visitEnum(String name, String descriptor, String value) {
            if ("jre".equals(name)) {
                jre.add(value);
            } else if ("os".equals(name)) {
                os.add(value);
            }
        }

        @Override
        public AnnotationVisitor visitArray(final String name) {
            return new AnnotationVisitor(Opcodes.ASM9) {
                @Override
                public void visit(String ignored, Object value) {
                    // Array elements arrive with a null name. The array's name is used instead, so
                    // visit and visitEnum can tell the lists apart.
                    HookAnnotation.this.visit(name, value);
                }

                @Override
                public void visitEnum(String ignored, String descriptor, String value) {
                    HookAnnotation.this.visitEnum(name, descriptor, value);
                }
            };
        }

        /**
         * @return true if the hook applies to the host JRE and OS (any of each, when listed)
         */
        boolean isCompatible() {
            // An empty list means any JRE or any OS. Within a list one match is enough, and both
            // lists must match. For example, jre {A, B} with no os applies on A or B on every OS.
            if (!jre.isEmpty()) {
                boolean compatible = false;
                for (String name : jre) {
                    compatible |= JREInfo.getHostInfo().isCompatible(name);
                }
                if (!compatible) {
                    return false;
                }
            }
            if (!os.isEmpty()) {
                boolean compatible = false;
                for (String name : os) {
                    compatible |= OSInfo.getHostInfo().isCompatible(name);
                }
                return compatible;
            }
            return true;
        }

        void register(Recompiler recompiler) {
            // A hook without a target fails here, and the hooks after it in the list stay
            // unregistered.
            if (method == null) {
                throw RecompilerError.invalidState("no target method for " + hookClass + "." + hookMethod + hookDescriptor);
            }
            // method holds the target's owner, name and descriptor in one string.
            final String owner = ClassFileInfo.getClassName(method);
            final MemberInfo member = new MemberInfo(ClassFileInfo.getMethodName(method), ClassFileInfo.getMethodDescriptor(method));

            if (INVOKE_HOOK_FOR.equals(annotation)) {
                final InvokeHook hook = new InvokeHook(hookClass, hookMethod, hookDescriptor, reject.toArray(new String[reject.size()]));
                getInvokeHookInfo(recompiler, owner).addInvokeHook(member, hook);
                // the same hook for invocations through the listed types
                for (String type : types) {
                    // Listed types are dotted and become internal names here. Each type gets the
                    // same hook object.
                    getInvokeHookInfo(recompiler, type.replace('.', '/')).addInvokeHook(member, hook);
                }
            } else if (ENTER_HOOK_FOR.equals(annotation)) {
                getMethodHookInfo(recompiler, owner).addEnterHook(member, new ActionHook(hookClass, hookMethod, hookDescriptor, override));
            } else if (EXIT_HOOK_FOR.equals(annotation)) {
                getMethodHookInfo(recompiler, owner).addExitHook(member, new ReturnHook(hookClass, hookMethod, hookDescriptor, override));
            } else if (METHOD_HOOK_FOR.equals(annotation)) {
                getMethodHookInfo(recompiler, owner).addMethodHook(member, new ReturnHook(hookClass, hookMethod, hookDescriptor, override));
            } else if (LOCAL_VARIABLE_HOOK_FOR.equals(annotation)) {
                final ValueInfo[] locals = new ValueInfo[variables.length];
                for (int i = 0; i < variables.length; i++) {
                    locals[i] = toValueInfo(variables[i]);
                }
                // Local variable hooks are registered as enter hooks.
                getMethodHookInfo(recompiler, owner).addEnterHook(member,
                        new LocalVariableHook(hookClass, hookMethod, hookDescriptor, override, locals));
            }
        }

        private static ValueInfo toValueInfo(char type) {
            switch (type) {
                // 'L' and '[' stand for any reference. The other descriptor letters map to their
                // primitive type, for example 'J' to long.
                case 'L':
                case '[':
                    return ValueInfo.OBJECT;
                case 'Z': case 'C': case 'B': case 'S': case 'I': case 'F': case 'J': case 'D':
                    return ValueInfo.getInfo(Type.getType(String.valueOf(type)));
                default:
                    // not replaced
                    return ValueInfo.SKIP;
            }
        }

        /**
         * Locked on HookAnnotation's class, so concurrent registrations through here cannot both
         * create and add an info for the same owner.
         */
        private static synchronized InvokeHookInfo getInvokeHookInfo(Recompiler recompiler, String owner) {
            InvokeHookInfo info = recompiler.getInvokeHook(owner);
            if (info == null) {
                info = new InvokeHookInfo(owner);
                recompiler.addInvokeHook(info);
            }
            return info;
        }

        private static synchronized MethodHookInfo getMethodHookInfo(Recompiler recompiler, String owner) {
            MethodHookInfo info = recompiler.getMethodHook(owner);
            if (info == null) {
                info = new MethodHookInfo(owner);
                recompiler.addMethodHook(info);
            }
            return info;
        }
    }
}
