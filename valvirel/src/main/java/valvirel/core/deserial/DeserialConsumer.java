/*
 * Rewrites the bytecode of classes that call the listed ObjectInputStream-style methods, so that
 * each such call also goes through DeserialTrampoline. The boolean visitClass scans the constant
 * pool, and the other visitClass uses that result to decide whether a class gets a consumer at
 * all. consumeMethodInsn is then called for each call instruction and picks the constructor hook,
 * the pre-hook or the post-hook. A pre-hook copies the receiver and arguments into the trampoline
 * before the call. A post-hook spills the operand stack to temporaries, reissues the call inside a
 * catch-all try block and hands the result or the thrown exception to the trampoline.
 */
package valvirel.core.deserial;

import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import valvirel.core.agent.secure.SecureModules;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.jaf.deserial.DeserialBackend;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.MethodInjector;
import valvirel.core.recompiler.ReentrantClassVisitor;
import valvirel.core.trampolines.DeserialTrampoline;
import valvirel.core.utils.UnsafeUtils;

public final class DeserialConsumer extends MethodConsumer implements Opcodes {
    // ObjectInputStream constructors whose stream argument is passed through the trampoline
    private static final String[] CONSTRUCTOR_HOOKS = {
        "<init>(Ljava/io/InputStream;)V"
    };

    // Methods whose call sites get a trampoline call before the original call
    private static final String[] PRE_HOOKS = {
        "readObject()Ljava/lang/Object;",
        "readUnshared()Ljava/lang/Object;",
        "resolveClass(Ljava/io/ObjectStreamClass;)Ljava/lang/Class;",
    };
    // Methods whose call sites are wrapped so the trampoline sees the result or the exception
    private static final String[] POST_HOOKS = {
        "readObject()Ljava/lang/Object;",
        "readUnshared()Ljava/lang/Object;",
        "readLongUTF()Ljava/lang/String;",
        "readLine()Ljava/lang/String;",
        "readString(Z)Ljava/lang/String;",
        "readTypeString()Ljava/lang/String;",
        "readUTF()Ljava/lang/String;",
        "resolveClass(Ljava/io/ObjectStreamClass;)Ljava/lang/Class;",        
    };
    
    /**
     * Each instance is bound to one class visitor; in this code instances are only created by
     * visitClass(ReentrantClassVisitor), for classes that pass the constant-pool scan.
     */
    private DeserialConsumer(ReentrantClassVisitor classVisitor) {
        super(classVisitor);
    }
    
    @Override
    public boolean visitClass(ClassFileInfo classFileInfo) {
        // With the DESERIAL module off, no class is selected for rewriting.
        if (!SecureModules.DESERIAL.isEnabled()) {
            return false;
        }
        // Classes in the valvirel package are never rewritten, so the trampolines never
        // instrument their own calls.
        if (classFileInfo.getName().startsWith("valvirel/")) {
            return false;
        }
        // Constant-pool indices start at 1, so entry 0 is never read; entries without a methodref
        // owner are skipped, and one matching reference is enough to select the class.
        int poolCount = classFileInfo.getConstantPoolCount();
        for (int i = 1; i < poolCount; i++) {
            String methodrefClass = classFileInfo.getMethodrefClass(i);
            if (methodrefClass == null) {
                continue;
            }
            String methodrefName = classFileInfo.getMethodrefName(i);
            String methodrefDescriptor = classFileInfo.getMethodrefDescriptor(i);
            if (methodrefName != null
                && methodrefDescriptor != null
                && isTargetMethod(methodrefClass, methodrefName, methodrefDescriptor)) {
                return true;
            }   
        }
        return false;    
    }

    /**
     * Constructor hooks match only when the owner is ObjectInputStream, but pre- and post-hooks
     * match on name and descriptor alone, so an instance readUTF()Ljava/lang/String; on
     * DataInputStream matches too.
     */
    private static boolean isTargetMethod(String owner, String name, String desc) {
        if (owner.equals("java/io/ObjectInputStream")
            && isTargetMethod(CONSTRUCTOR_HOOKS, name, desc)) {
            return true;
        }
        if (isTargetMethod(PRE_HOOKS, name, desc) || isTargetMethod(POST_HOOKS, name, desc)) {
            return true;
        }
        return false;
    }

    /**
     * An entry matches when it begins with name and the text right after the name equals desc; for
     * example name "readUTF" and desc "()Ljava/lang/String;" match "readUTF()Ljava/lang/String;".
     * regionMatches returns false rather than throwing when the region runs past the entry's end.
     */
    private static boolean isTargetMethod(String[] targetMethods, String name, String desc) {
        for (String method : targetMethods) {
            if (method.regionMatches(0, name, 0, name.length())
                    && method.regionMatches(name.length(), desc, 0, desc.length())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns a fresh consumer only for classes that reference a hooked method, and null
     * otherwise.
     */
    @Override
    public MethodConsumer visitClass(ReentrantClassVisitor classVisitor) {
        if (!visitClass(classVisitor.getClassFileInfo())) {
            return null;
        }
        return new DeserialConsumer(classVisitor);
    }

    @Override
    public boolean consumeMethodInsn(int opcode, String owner,
            String name, String desc, boolean itf) {
        
        try {
            // The constructor hook is checked before the static test below, because the
            // constructor is reached through INVOKESPECIAL, not a static call.
            if (owner.equals("java/io/ObjectInputStream")
                && isTargetMethod(CONSTRUCTOR_HOOKS, name, desc)) {
                return injectConstructorHook();
            }
            
            // Static calls never get a pre- or post-hook, because the pre-hook descriptor always
            // starts with the receiver as an Object.
            if (opcode == Opcodes.INVOKESTATIC) return false;
            
            boolean consumed = false;

            // readObject, readUnshared and resolveClass are in both lists, so the pre-hook is
            // emitted first and the post-hook then wraps the call; consumed is true only when a
            // post-hook emitted the call itself.
            if (isTargetMethod(PRE_HOOKS, name, desc)) {
                injectPreHook(opcode, name, desc);
            }
            
            if (isTargetMethod(POST_HOOKS, name, desc)) {
                consumed |= injectPostHook(opcode, owner, name, desc);
            }
            return consumed;
        } catch(final Throwable t) {
            VMLog.debugWithTrace(LogCategory.DESERIAL, t);
            BuiltInSelfTest.DE_ESCALATION.failIfEnabled(t);

            DeserialBackend.DISABLED = true;
            UnsafeUtils.throwException(t);
            return false;
        }
    }

    private boolean injectConstructorHook() {
        // The trampoline takes the InputStream argument on top of the stack and its return value
        // takes that argument's place, so the constructor call that follows receives the returned
        // stream.
        getInjector().visitMethodInsn(INVOKESTATIC,
                DeserialTrampoline.class.getName().replace('.', '/'),
                "java_io_ObjectInputStream",
                "(Ljava/io/InputStream;)Ljava/io/InputStream;",
                false);
        // False, because this method does not emit the constructor call.
        return false;
    }

    /**
     * Spills the whole operand stack at the current call into fresh temporaries, top of stack
     * first, and returns the first temporary's index. One extra temporary is allocated past the
     * operands for the throwable stored in injectPostHook. Example: stack [long, VOID, ref] with
     * stackCount 3. The ref goes to base with ASTORE. The VOID slot has a long below it, so the
     * long goes to base+1 with LSTORE and its slot is skipped, ending at base+3.
     */
    private int injectSaveAllOperands() {
        final int instruction = getCurrentInstruction();
        final int stackCount = getDataFlowTable().getStackCount(instruction);
        
        final int baseVarIndex = getInjector().allocTempVariables(stackCount + 1);
        
        int index = baseVarIndex;
        for (int i = 0; i < stackCount; i++) {
            Type type = getDataFlowTable().getCommonStackType(instruction, stackCount - i - 1);
            if (type == null) {
                type = Type.getObjectType("java/lang/Object");
            } else if (type == Type.VOID_TYPE) {
                Type prevType = null;
                int prevIndex = stackCount - (i + 1) - 1;  // nth to last element - 1.
                if (prevIndex >= 0) {
                    prevType = getDataFlowTable().getCommonStackType(instruction, prevIndex);
                }
                // a void slot is the second half of a long/double; otherwise
                // the type cannot be void, reset to some actual type
                if (prevType == Type.LONG_TYPE || prevType == Type.DOUBLE_TYPE) {
                    type = prevType;
                    i++; // the wide value covers the next slot as well
                } else {
                    // the type doesn't have to make sense, it only has to be storable
                    type = Type.getObjectType("java/lang/Object"); 
                }
            }
            
            getInjector().injectVarInsn(type.getOpcode(Opcodes.ISTORE), index);
            index += type.getSize();
        }
        
        if (!(index == baseVarIndex + stackCount)) {
            BuiltInSelfTest.RECOMPILER.fail(
                "save of all operands failed, var index is '" + index
                    + " when should be '" + (baseVarIndex + stackCount) + "'");
        }
        
        return baseVarIndex;
    }

    private void injectLoadAllOperands(int baseVarIndex) {
        injectLoadOperandsImpl(baseVarIndex, 0, null, true);
    }
    
    private void injectLoadOperandsTo(int baseVarIndex, int opcode, String desc) {
        injectLoadOperandsImpl(baseVarIndex, opcode, desc, false);
    }
    
    private void injectLoadOperandsFrom(int baseVarIndex, int opcode, String desc) {
        injectLoadOperandsImpl(baseVarIndex, opcode, desc, true);
    }
    
    /**
     * Reloads the temporaries written by injectSaveAllOperands. It walks the stack from bottom to
     * top while the variable index counts down from base+stackCount, so values return in their
     * original order. beginParam is the first slot holding the call's receiver or arguments. With
     * from set, only those slots are loaded; without it, only the slots below them; with a null
     * desc, everything is loaded. Example: stack [X, ois] before readObject gives beginParam 1, so
     * the 'to' load pushes X from base+1 and the 'from' load pushes ois from base.
     */
    private void injectLoadOperandsImpl(
        int baseVarIndex,
        int opcode, String desc, boolean from) {
        final int instruction = getCurrentInstruction();
        final int stackCount = getDataFlowTable().getStackCount(instruction);
        
        int beginParam = 0;
        if (desc != null) {
            // getArgumentsAndReturnSizes packs the argument slots, including the implicit
            // receiver, above the two low bits, so shifting by 2 gives receiver plus argument
            // slots; a static call has no receiver, hence the minus one.
            int paramSlotCount = Type.getArgumentsAndReturnSizes(desc) >> 2;
            if (opcode == Opcodes.INVOKESTATIC) {
                paramSlotCount -= 1;
            }
            beginParam = stackCount - paramSlotCount;
        }
        
        int index = baseVarIndex + stackCount;
        for (int i = 0; i < stackCount; ) {
            Type type = getDataFlowTable().getCommonStackType(instruction, i);
            // Null or VOID types are read as Object, as in the save, and a long or double advances
            // i by two slots.
            if (type == null || type == Type.VOID_TYPE) {
                type = Type.getObjectType("java/lang/Object");
            }
            index -= type.getSize();
            
            if ((!from && i < beginParam) || (from && i >= beginParam)) {
                getInjector().injectVarInsn(type.getOpcode(Opcodes.ILOAD), index);
            }
            
            i += type.getSize();
        }
        
        if (!(index == baseVarIndex)) {
            BuiltInSelfTest.RECOMPILER.fail(
                    "load of all operands failed, var index is '" + index
                        + " when should be '" + baseVarIndex + "'");
        }
    }
    
    /**
     * Replaces the call with this sequence: save all operands, then, in a catch-all try block,
     * reload them, make the original call and pass (null throwable, result, receiver, arguments)
     * to the same-named trampoline method. The handler passes the caught throwable and a zero or
     * null result instead. Both paths join at l3, with the trampoline's return value standing in
     * for the call's result.
     */
    private boolean injectPostHook(int opcode, String owner, String name, String desc) {
        int paramSlotCount = Type.getArgumentsAndReturnSizes(desc) >> 2;
        if (opcode == Opcodes.INVOKESTATIC) {
            paramSlotCount -= 1;
        }
        // throwable, object instance (this), returnvalue
        getInjector().allocTempStack(paramSlotCount + 3);
        
        // After the save the operand stack is empty, so the frame saved here becomes the handler's
        // entry frame once the throwable is placed on its stack.
        final int baseVarIndex = injectSaveAllOperands();
        
        MethodInjector.Frame saved = getInjector().saveFrame(null);

        Label l0 = new Label();
        Label l1 = new Label();
        Label l2 = new Label();
        Label l3 = new Label();
        
        // The protected range l0 to l1 spans the reload, the original call, the first trampoline
        // call and the jump, and the handler at l2 catches every throwable type.
        getInjector().injectTryCatchBlock(l0, l1, l2, null);
        getInjector().visitLabel(l0);
        
        // All operands are reloaded, not only the call's, so on the normal path the operands below
        // the call stay on the stack beneath the result.
        injectLoadAllOperands(baseVarIndex);
        getInjector().visitMethodInsn(opcode,
                owner,
                name,
                desc,
                opcode == Opcodes.INVOKEINTERFACE);
        
        // For an object result, pushing null and swapping leaves [null, result], the
        // throwable-then-result order the trampoline descriptor expects; a void call leaves just
        // the null.
        getInjector().visitInsn(Opcodes.ACONST_NULL);
        if (desc.endsWith(")J") || desc.endsWith(")D")) {
            getInjector().visitInsn(Opcodes.DUP2_X1);
            getInjector().visitInsn(Opcodes.POP2);
        } else if (!desc.endsWith(")V")) {
            getInjector().visitInsn(Opcodes.SWAP);
        }
        
        // Builds the trampoline descriptor: throwable, then the return value unless void, then the
        // receiver as Object unless static, then the original parameters and return type. For
        // readObject()Ljava/lang/Object; this gives
        // (Ljava/lang/Throwable;Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;, the shape
        // of readObjectImpl(throwable, result, instance).
        StringBuilder sb = new StringBuilder();
        sb.append("(Ljava/lang/Throwable;");
        int last = desc.lastIndexOf(')');
        
        if (!desc.endsWith(")V")) {
            sb.append(desc.substring(last + 1, desc.length()));
        }
        
        if (opcode != Opcodes.INVOKESTATIC) {
            sb.append("Ljava/lang/Object;");
        }
        
        sb.append(desc.substring(1, last));
        sb.append(desc.substring(last, desc.length()));
        
        injectLoadOperandsFrom(baseVarIndex, opcode, desc);

        getInjector().visitMethodInsn(INVOKESTATIC,
            DeserialTrampoline.class.getName().replace('.', '/'),
            name, sb.toString(),
            false);
        
        // The frame after the trampoline call is saved so that the handler path, which ends with
        // the same stack, can join it at l3.
        MethodInjector.Frame tail = getInjector().saveFrame(null);
        getInjector().visitJumpInsn(Opcodes.GOTO, l3);

        // The handler enters with the locals of the saved frame and only the caught Throwable on
        // the stack.
        saved.stackCount = 1;
        saved.stack = new Object[] { "java/lang/Throwable" };
        getInjector().visitLabel(l1);
        getInjector().visitSavedFrame(saved, l2);

        // The throwable goes into the extra temporary that injectSaveAllOperands allocated past
        // the operands.
        int stackCount = getDataFlowTable().getStackCount(getCurrentInstruction());
        
        // store t
        getInjector().injectVarInsn(Opcodes.ASTORE, baseVarIndex + stackCount);
        
        // Only the operands below the call are restored here, rebuilding the stack that the normal
        // path holds beneath the call's result.
        injectLoadOperandsTo(baseVarIndex, opcode, desc);
        
        // load t
        getInjector().injectVarInsn(Opcodes.ALOAD, baseVarIndex + stackCount);
        
        // A zero or null constant stands in for the missing result, so the trampoline receives
        // (throwable, default result, receiver, arguments).
        if (!desc.endsWith(")V")) {
            if (desc.endsWith(")Z")
                    || desc.endsWith(")B")
                    || desc.endsWith(")C")
                    || desc.endsWith(")S")
                    || desc.endsWith(")I")) {
                getInjector().visitInsn(Opcodes.ICONST_0);
            } else if (desc.endsWith(")F")) {
                getInjector().visitInsn(Opcodes.FCONST_0);
            } else if (desc.endsWith(")J")) {
                getInjector().visitInsn(Opcodes.LCONST_0);
                getInjector().visitInsn(Opcodes.DUP2_X1);
            } else if (desc.endsWith(")D")) {
                getInjector().visitInsn(Opcodes.DCONST_0);
                getInjector().visitInsn(Opcodes.DUP2_X1);
            } else {
                getInjector().visitInsn(Opcodes.ACONST_NULL);
            }
        }

        injectLoadOperandsFrom(baseVarIndex, opcode, desc);

        getInjector().visitMethodInsn(INVOKESTATIC,
            DeserialTrampoline.class.getName().replace('.', '/'),
            name, sb.toString(),
            false);

        // True, because the call itself was emitted inside the try block.
        getInjector().visitSavedFrame(tail, l3);
        
        return true;
    }
    
    /**
     * Duplicates the receiver and arguments, passes the copies to the same-named trampoline
     * method, and pops its return, leaving the original operands for the call that follows.
     * Example: resolveClass has two slots, so DUP2 copies the receiver and the ObjectStreamClass,
     * and the descriptor becomes
     * (Ljava/lang/Object;Ljava/io/ObjectStreamClass;)Ljava/lang/Object;.
     */
    private void injectPreHook(int opcode, String name, String desc) {
        int paramSlotCount = Type.getArgumentsAndReturnSizes(desc) >> 2;
        if (opcode == Opcodes.INVOKESTATIC) {
            paramSlotCount -= 1;
        }
        getInjector().allocTempStack(paramSlotCount);
        
        if (paramSlotCount == 1) {
            getInjector().visitInsn(Opcodes.DUP);
        } else if (paramSlotCount == 2) {
            getInjector().visitInsn(Opcodes.DUP2);
        } else if (paramSlotCount > 2) {
            BuiltInSelfTest.RECOMPILER.fail("not done yet, desc=" + desc);
        }
        getInjector().visitMethodInsn(INVOKESTATIC,
                DeserialTrampoline.class.getName().replace('.', '/'),
                name, 
                "(Ljava/lang/Object;" + desc.substring(1, desc.lastIndexOf(')')) + ")Ljava/lang/Object;",
                false);
        getInjector().visitInsn(Opcodes.POP);
        getInjector().saveFrame();
    }
}
