/*
 * Rewrites classes that construct FileInputStream, FileOutputStream or RandomAccessFile, so that a
 * static FileTrampoline call runs right before each listed constructor call. The shared instance's
 * visitClass(ClassFileInfo) scans a class's constant pool for a Methodref to one of the
 * FILE_CONSTRUCTORS entries. visitClass(ReentrantClassVisitor) creates a per-class consumer only
 * on such a match. The recompiler then feeds that consumer each method instruction through
 * consumeMethodInsn. Each matching constructor call there gets injected code that duplicates the
 * constructor arguments and passes the copies to the trampoline. Classes under valvirel/ and the
 * stream classes themselves are never rewritten.
 */
package valvirel.core.file;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import valvirel.core.agent.secure.SecureModules;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.ReentrantClassVisitor;
import valvirel.core.trampolines.FileTrampoline;

/**
 * Accepts specific FileXXXStream constructor calls and prepends them with registered trampoline method calls.
 *
 */

public final class FileConstructorConsumer extends MethodConsumer implements Opcodes {
    /**
     * Each entry is "owner.<init>descriptor"; isTargetConstructor compares the owner as a prefix
     * followed by '.', and the descriptor from just after ".<init>", so entries must keep this
     * exact layout.
     */
    private static final String[] FILE_CONSTRUCTORS = {
        "java/io/FileInputStream.<init>(Ljava/lang/String;)V",
        "java/io/FileInputStream.<init>(Ljava/io/File;)V",
        "java/io/FileOutputStream.<init>(Ljava/lang/String;)V",
        "java/io/FileOutputStream.<init>(Ljava/lang/String;Z)V",
        "java/io/FileOutputStream.<init>(Ljava/io/File;)V",
        "java/io/FileOutputStream.<init>(Ljava/io/File;Z)V",        
        "java/io/RandomAccessFile.<init>(Ljava/lang/String;Ljava/lang/String;)V",
        "java/io/RandomAccessFile.<init>(Ljava/io/File;Ljava/lang/String;)V",        
    };
    
    private FileConstructorConsumer(ReentrantClassVisitor visitor) {
        super(visitor);
    }
    
    @Override
    public boolean visitClass(ClassFileInfo classFileInfo) {
        // With the FILE module disabled no class is rewritten.
        if (!SecureModules.FILE.isEnabled()) {
            return false;
        }
        
        String thisClassName;
        // Skips the agent's own classes and any class that is itself one of the listed stream
        // classes.
        if ((thisClassName = classFileInfo.getName()).startsWith("valvirel/") || isTargetClass(thisClassName)) {
            return false;
        }
        
        // Constant pool indices start at 1. Entries that yield no Methodref name come back as null
        // and are skipped.
        for (int i = 1, l = classFileInfo.getConstantPoolCount(); i < l; i++) {
            String methodrefName;
            if ((methodrefName = classFileInfo.getMethodrefName(i)) == null) {
                continue;
            }
            // filtering to exclude FileXXXStream.close method etc. in a recompilation start phase
            if (!methodrefName.equals("<init>")) {
                continue;
            }
            
            String methodrefClass = classFileInfo.getMethodrefClass(i);
            if (methodrefClass != null && isTargetClass(methodrefClass)
                && isTargetConstructor(methodrefClass, classFileInfo.getMethodrefDescriptor(i))) {
                // A single matching constructor reference is enough to select the whole class for
                // rewriting.
                return true;
            }
        }
        return false;
    }
    
    /**
     * A null descriptor makes isTargetConstructor accept any listed constructor of the class.
     */
    private static boolean isTargetClass(String c) {
        return isTargetConstructor(c, null);
    }
    
    /**
     * For example, clazz "java/io/FileInputStream" has length 23, so charAt(23) must be '.' and
     * the descriptor is compared from index 30, past the 7 characters of ".<init>". The '.' check
     * stops a shorter name such as "java/io/File" from matching, since its next character is 'I'.
     */
    private static boolean isTargetConstructor(String clazz, String descriptor) {
        if (clazz == null) {
            return false;
        }
        for (String fc : FILE_CONSTRUCTORS) {
            int len = clazz.length();
            if (fc.startsWith(clazz) && fc.charAt(len) == '.') {
                if (descriptor == null) {
                    return true;
                }
                // skip ".<init>" to reach the descriptor part
                if (fc.regionMatches(len + 7, descriptor, 0, descriptor.length())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public MethodConsumer visitClass(ReentrantClassVisitor classVisitor) {
        // Rejected classes get null; each accepted class gets its own consumer bound to its
        // visitor.
        if (!visitClass(classVisitor.getClassFileInfo())) {
            return null;
        }
        return new FileConstructorConsumer(classVisitor);
    }

    @Override
    public boolean consumeMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
        if (!name.equals("<init>")) {
            return false;
        }
        if (isTargetConstructor(owner, descriptor)) {
            injectTrampolineBlock(owner, name, descriptor);
        }
        // Returns false whether or not code was injected.
        return false;
    }
    
    private void injectTrampolineBlock(String owner, String name, String descriptor) {
        // ASM packs the argument size, which counts the implicit receiver slot, into the upper
        // bits. Shifting right by 2 and subtracting 1 gives the slots of the explicit arguments.
        // For example, (Ljava/lang/String;)V has size 2, giving pc 1, and (Ljava/io/File;Z)V has
        // size 3, giving pc 2.
        int pc = (Type.getArgumentsAndReturnSizes(descriptor) >> 2) - 1;

        // duplicate the constructor arguments so the trampoline can inspect them
        getInjector().allocTempStack(pc);
        // The constructor's arguments sit on top of the operand stack. DUP copies a one-slot
        // argument list and DUP2 copies a two-slot one, so the trampoline consumes the copies and
        // the constructor still finds its originals.
        if (pc == 1) {
            // f
            getInjector().visitInsn(DUP);
            // f, f
        }
        else if (pc == 2) {
            getInjector().visitInsn(DUP2);            
        }
        else {
            BuiltInSelfTest.RECOMPILER.fail("not done yet");            
        }

        // [fname_or_file], call trampoline
        getInjector().visitMethodInsn(
                INVOKESTATIC
                , FileTrampoline.class.getName().replace('.', '/')
                , owner.replace('/', '_')
                , descriptor
                , false);
    }
}
