package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Iterator;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import valvirel.core.env.Environment;
import valvirel.core.env.NSLRSupport;
import valvirel.core.trampolines.ActionTrampoline;
import valvirel.core.trampolines.TagTrampoline;

@Inaccessible
public class MethodHookConsumer extends MethodConsumer {
    private static final boolean IS_JAVA5PLUS = Environment.getEnvironment().getApplicationJRE().isJava5Plus();

    private static final int INVALID_LOCAL_VARIABLE = -1;

    static FieldInjector TAG_FIELD;

    private static String DRLVM_UNSAFE_INACCESSIBLE_CLASS;

    private static final String TAG_CLASS = Tag.class.getName().replace('.', '/');

    private static final String TAG_TRAMPOLINE_CLASS = TagTrampoline.class.getName().replace('.', '/');

    private static final String TAG_TRAMPOLINE_DESCRIPTOR = "(Ljava/lang/Object;)Ljava/lang/Object;";

    private static final String ACTION_TRAMPOLINE = ActionTrampoline.class.getName().replace('.', '/');

    private MethodHookInfo hookInfo;

    private String injectedTagClass;

    // Method enumeration
    private MemberInfo listOfMethods;

    // method variables
    private int accessFlags;
    private String methodName;
    private String descriptor;

    private int savedFirstVariable;

    private Label errorHookStart;
    private Label errorHookEnd;
    private Label errorHookHandler;

    // for enter and exec hooks we must stop consuming instructions
    private boolean injectedMethodHook;
    /**
     * A non-null value means an execute hook on a constructor that is waiting for the superclass
     * <init> call, because this must not be used before that call.
     */
    private ReturnHook constructorMethodHook;

    static {
        if (Recompiler.getRecompiler().useTypedHookSignatures()) {
            TAG_FIELD = new FieldInjector("tag", Tag.class, Opcodes.ACC_PROTECTED);
            DRLVM_UNSAFE_INACCESSIBLE_CLASS =
                    "L" + Inaccessible.class.getName().replace('.', '/') + ";";
        } else {
            TAG_FIELD = new FieldInjector("tag", Object.class, Opcodes.ACC_PROTECTED);
            DRLVM_UNSAFE_INACCESSIBLE_CLASS = null;
        }
    }

    private MethodHookConsumer(ReentrantClassVisitor cv, MethodHookInfo hooks, String injectedTagClass) {
        super(cv);
        hookInfo = hooks;
        this.injectedTagClass = injectedTagClass;
        if (hooks == null || injectedTagClass == null) {
            RecompilerError.invalidState();
        }
    }

    @Override
    public boolean visitClass(ClassFileInfo classInfo) {
        String className = classInfo.getName();
        // foreach method
        for (MemberInfo mi = classInfo.getMethodInfo(); mi != null; mi = mi.getNextMember()) {
            if (getRecompiler().getMethodHook(className) != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public MethodConsumer visitClass(ReentrantClassVisitor cv) {
        String className = cv.getClassName();
        // avoid hooking Valvirel classes
        if (className.startsWith("valvirel/")) {
            return null;
        }
        Recompiler r = cv.getRecompiler();
        // check is class need a hook
        MethodHookInfo methodHookInfo = r.getMethodHook(className);
        // check for hook on interfaces
        String[] interfaces = cv.getInterfaces();
        // Hooks declared on directly implemented interfaces are merged with the class's own hooks,
        // one interface at a time.
        for (String iface : interfaces) {
            MethodHookInfo interfaceMethodHookInfo = r.getMethodHook(iface);
            if (interfaceMethodHookInfo != null) {
                methodHookInfo = new CompoundMethodHookInfo(methodHookInfo, interfaceMethodHookInfo);
            }
        }
        if (methodHookInfo == null) {
            return null;
        }
        // get the className of the class where we can inject the tag variable
        String injectedTagClass = null;
        if (injectedTagClass == null) {
            injectedTagClass = className;
        }
        return new MethodHookConsumer(cv, methodHookInfo, injectedTagClass);
    }

    @Override
    public void visitClassEnd() {
        // check if the Tag field has to be injected
        if ((hookInfo != null) && !Modifier.isInterface(getClassModifiers())) {
            // if we are processing the class that has to have the tag field injected
            if (injectedTagClass.equals(getClassName()) && getRecompiler().useInjectedMembers(getClassName())) {
                TAG_FIELD.injectField(getClassVisitor());
                // register the class that holds the tag field
                TagAccessor.tagClass(injectedTagClass);
            }
            // iterate all enter and execute hooks to find override hooks
            Iterator hookEnterIterator = hookInfo.enterHooks();
            Iterator hookExecuteIterator = hookInfo.executeHooks();
            // Nothing more is needed when the class has no enter or execute hooks.
            if (!hookEnterIterator.hasNext() && !hookExecuteIterator.hasNext()) {
                return;
            }
            // retrieve all method hooks in a set
            HashSet hookSet = new HashSet();
            while (hookEnterIterator.hasNext()) {
                hookSet.add(hookEnterIterator.next());
            }
            while (hookExecuteIterator.hasNext()) {
                hookSet.add(hookExecuteIterator.next());
            }
            // iterate the method hooks
            for (Iterator i = hookSet.iterator(); i.hasNext(); ) {
                MemberInfo hook = (MemberInfo) i.next();
                // check if the hook has already been implemented
                if (listOfMethods.getMember(hook) == null) {
                    // check if there is an override hook
                    ActionHook hookEnter = hookInfo.onEnter(hook, -1);
                    if ((hookEnter != null) && hookEnter.isOverride()) {
                        injectOverrideMethod(hook, hookEnter);
                    }
                    ReturnHook hookExit = hookInfo.onExecute(hook, -1);
                    if ((hookExit != null) && hookExit.isOverride()) {
                        injectOverrideMethod(hook, hookExit);
                    }
                }
            }
        }
    }

    private void injectOverrideMethod(MemberInfo hook, Hook implementation) {
        // Synthetic methods are added only to classes that allow injected members.
        if (!getRecompiler().useInjectedMembers(getClassName())) {
            // non implemented override method and no injected members is not implemented
            throw RecompilerError.invalidState();
        }

        MethodVisitor mv = getClassWriter().visitMethod(
                Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC, hook.getName(), hook.getDescriptor(), null, null);
        if (DRLVM_UNSAFE_INACCESSIBLE_CLASS != null) {
            mv.visitAnnotation(DRLVM_UNSAFE_INACCESSIBLE_CLASS, true).visitEnd();
        }

        // The size from getArgumentsAndReturnSizes counts an implicit this slot in its upper bits.
        // For (IJ)V it gives 1 + 1 + 2 = 4 argument slots, including this.
        int paramsSize = Type.getArgumentsAndReturnSizes(hook.getDescriptor()) >> 2;
        getInjector().visitMethod(mv, Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC,
                hook.getName(), hook.getDescriptor(), paramsSize, paramsSize);
        consumeMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC, hook.getName(), hook.getDescriptor(), null,
                null);

        // When consumeCode has not already emitted a replacing body, the default body just
        // delegates to super with the same arguments.
        if (!consumeCode()) {
            getInjector().visitVarInsn(Opcodes.ALOAD, 0);
            injectLoadParams(implementation);
            // invoke also the superclass method
            getInjector().visitMethodInsn(Opcodes.INVOKESPECIAL, getSuperclassName(), hook.getName(),
                    hook.getDescriptor(), false);
            injectReturn();
        }

        // do Maxs
        getInjector().visitMaxs(getInjector().getMaxStack(), getInjector().getMaxLocals());
        // end of visit
        consumeEnd();
    }

    @Override
    public boolean consumeMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
        super.consumeMethod(access, name, descriptor, signature, exceptions);
        // copy arguments to local variables
        accessFlags = access;
        methodName = name;
        this.descriptor = descriptor;
        savedFirstVariable = INVALID_LOCAL_VARIABLE;
        // error hook
        errorHookStart = null;
        errorHookEnd = null;
        errorHookHandler = null;
        // has an method hook/return has beene injected
        injectedMethodHook = false;
        constructorMethodHook = null;
        // create method info object
        MemberInfo methodInfo = new MemberInfo(name, descriptor);
        // push it on interation stack to keep track of all methods that have been visited
        listOfMethods = methodInfo.setNextMember(listOfMethods);
        boolean isNative = (access & Opcodes.ACC_NATIVE) != 0;
        // Enter, exit and error hooks need existing code to wrap, which a native method does not
        // have.
        if (isNative) {
            // if there is an hook on it abort
            if ((hookInfo.onEnter(methodInfo, access) != null) || (hookInfo.onExit(methodInfo, access) != null) ||
                    (hookInfo.onError(methodInfo, access) != null)) {
                // we arrive here if: there is an hook on this native method
                // this is not supported because a native method has no code to inject into
                throw RecompilerError.unsupportedOperation();
            }
            // if there is an execute hook we must inject this implemented method
            if ((hookInfo.onExecute(methodInfo, access) != null) && !name.equals("<init>")) {
                // Returning true marks this native method as one that needs a body, which
                // consumeEnd then generates.
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public boolean consumeCode() {
        if (hookInfo == null) {
            return false;
        }
        MemberInfo methodInfo = toMemberInfo(methodName, descriptor);
        // check for method hook
        ReturnHook onErrorHook = hookInfo.onError(methodInfo, accessFlags);
        ReturnHook onExecute = hookInfo.onExecute(methodInfo, accessFlags);
        // save all variables
        if ((onErrorHook != null) || (onExecute != null) || (hookInfo.onExit(methodInfo, accessFlags) != null)) {
            // The save has to come before the enter hook. The enter hook's replace action writes
            // new values into the parameter slots, while the execute, exit and error hooks read
            // the saved copy.
            injectSaveAllVariables();
        }

        // inject enter hook, if any
        ActionHook onEnterHook = hookInfo.onEnter(methodInfo, accessFlags);
        if (onEnterHook != null) {
            injectEnterHook(onEnterHook);
        }

        // set the method hook; for native methods consumeEnd clears the
        // native flag and calls this method to generate the body
        if (onExecute != null) {
            // a constructor must call the superclass constructor first
            if (!methodName.equals("<init>")) {
                // method call can be injected at beginning the access
                injectMethodHook(onExecute);
                injectedMethodHook = true;
                return true;
            } else {
                // constructor: we delay injection of hooks to the INVOKE
                // of the superclass constructor
                constructorMethodHook = onExecute;
            }
        }

        // set error hook injection
        if (onErrorHook != null) {
            errorHookStart = new Label();
            errorHookEnd = new Label();
            errorHookHandler = new Label();
            // A null catch type catches every Throwable, like a finally block.
            getInjector().visitTryCatchBlock(errorHookStart, errorHookEnd, errorHookHandler, null);
            getInjector().visitLabel(errorHookStart);
        }

        return false; // do not stop consuming code
    }

    // stop check
    @Override
    public boolean consumeInstructions() {
        return injectedMethodHook;
    }

    // consume one instruction
    @Override
    public boolean consumeInsn(int opcode) {
        // if we have to stop insn consumption do it
        if (consumeInstructions()) {
            return true;
        }
        if ((opcode >= Opcodes.IRETURN) && (opcode <= Opcodes.RETURN)) {
            if (hookInfo != null) {
                // check for exit hook
                MemberInfo methodInfo = toMemberInfo(methodName, descriptor);
                ReturnHook onExit = hookInfo.onExit(methodInfo, accessFlags);
                if (onExit != null) {
                    injectExitHook(onExit);
                }
            }
            // do not stops insn consumption. Even if we injected the method
            // return with returnXXX we have to consume returnXXX because a return
            // can be present more than once
        }
        return false;
    }

    // consume one method instruction
    @Override
    public boolean consumeMethodInsn(int opcode, String owner, String name, String desc, boolean isInterface) {
        if (consumeInstructions()) {
            return true;
        }
        if (constructorMethodHook != null) {
            // we are at the first call to the superclass constructor from within this
            // class
            if ((opcode == Opcodes.INVOKESPECIAL) && methodName.equals("<init>") &&
                    name.equals("<init>") && owner.equals(getSuperclassName())) {

                // The super call is emitted first, so this is initialised before the hook gets it.
                // The rest of the original constructor body is then dropped by
                // consumeInstructions.
                getInjector().visitMethodInsn(opcode, owner, name, desc,
                        isInterface); // inject method call in advance
                injectMethodHook(constructorMethodHook);
                injectedMethodHook = true;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean consumeTryCatchBlock(Label start, Label end, Label handler, String type) {
        // Try/catch entries are dropped while a constructor hook is pending, and after the body
        // has been replaced, because their labels would point at code that is no longer emitted.
        return ((constructorMethodHook != null) ||
                consumeInstructions()); // when constructorMethodHook != null these labels
        // refer to the superclass constructor that has
        // moved into the injected method
    }

    // end visit
    @Override
    public boolean consumeEnd() {
        if (hookInfo == null) {
            return false;
        }
        // check if we have to consume the error hook try-catch block
        if (errorHookStart != null) {
            // check for method hook
            MemberInfo methodInfo = toMemberInfo(methodName, descriptor);
            ReturnHook onErrorHook = hookInfo.onError(methodInfo, accessFlags);
            if (onErrorHook != null) {
                injectErrorHook(onErrorHook);
            }
        } else if ((accessFlags & Opcodes.ACC_NATIVE) != 0) {
            MemberInfo methodInfo = toMemberInfo(methodName, descriptor);
            ReturnHook onExecute = hookInfo.onExecute(methodInfo, accessFlags);
            // we reset the ACC_NATIVE flag and generate the body with consumeCode
            if (onExecute != null) {
                // injectMethod
                getClassWriter().resetAccessFlagsByAND(getInjector().getMethodWriter(),
                        ~Opcodes.ACC_NATIVE);
                consumeCode();
                getInjector().visitMaxs(getInjector().getMaxStack(), getInjector().getMaxLocals());
            }
        }
        return false;
    }

    private void injectVerifyErrorGuard() {
        // this code injects:
        //      new java/lang/VerifyError
        //      dup
        //      invokespecial <init>()
        //      athrow

        // throw an error if the end of the guarded block is reached
        getInjector().allocTempStack(2);
        getInjector().visitTypeInsn(Opcodes.NEW, "java/lang/VerifyError");
        getInjector().visitInsn(Opcodes.DUP);
        getInjector().visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/VerifyError", "<init>", "()V",
                false);
        getInjector().visitInsn(Opcodes.ATHROW);
    }

    /**
     * Wraps each return with an exit hook. The return value already on the stack is moved under
     * the tag, stored in a temp slot, then reloaded after this and the parameters, giving the call
     * order (tag, this, params..., return value).
     */
    private void injectExitHook(ReturnHook exitHook) {
        int args = Type.getArgumentsAndReturnSizes(descriptor) >> 2;
        // load tag
        getInjector().allocTempStack(
                args + 3); // tag ref, this ref, return value + args
        injectTagLoad();
        // the standard exit hook usually require the return value. So we have to store
        // it, call the hook and load the value.
        Type returnType = Type.getReturnType(descriptor);
        int ret = 0;
        if (returnType.getSort() != Type.VOID) {
            // move the tag below the return value, then store the return value
            switch (returnType.getSort()) {
                case Type.LONG:
                case Type.DOUBLE:
                    // A long or double takes two stack slots, so the one-slot tag has to go below
                    // two slots. After DUP_X2 and POP the stack holds the tag, then the wide
                    // value.
                    getInjector().visitInsn(Opcodes.DUP_X2);
                    break;
                default:
                    // For a one-slot return value, DUP_X1 followed by POP swaps the tag below the
                    // value.
                    getInjector().visitInsn(Opcodes.DUP_X1);
                    break;
            }
            getInjector().visitInsn(Opcodes.POP);
            ret = getInjector().allocTempVariables(returnType.getSize());
            int r = returnType.getOpcode(Opcodes.ISTORE);
            getInjector().injectVarInsn(r, ret);
        }
        // load other arguments and invoke
        injectThisLoad();
        injectLoadParams(exitHook);
        // load return value
        if (returnType.getSort() != Type.VOID) {
            int r = returnType.getOpcode(Opcodes.ILOAD);
            getInjector().injectVarInsn(r, ret);
        }
        injectInvokeHook(exitHook);
        injectCastForReturn(exitHook.getHookDescriptor());
    }

    private int injectInvokeHook(Hook hook) {
        // invoke hook
        getInjector().visitMethodInsn(Opcodes.INVOKESTATIC, hook.getHookClass(),
                hook.getHookMethod(), hook.getHookDescriptor(), false);
        return Type.getReturnType(hook.getHookDescriptor()).getSize();
    }

    /**
     * Closes the try range opened in consumeCode. The handler stores the throwable, calls the
     * error hook as (tag, this, params..., throwable), and returns the hook's result in place of
     * the method's own return value.
     */
    private void injectErrorHook(ReturnHook onErrorHook) {
        if (errorHookStart == null) {
            throw RecompilerError.invalidState();
        }

        // consume the end of try block
        getInjector().visitLabel(errorHookEnd);

        // guard the end of the try block with:
        //      new java/lang/VerifyError
        //      dup
        //      invokespecial <init>()
        //      athrow
        // then in the handler we load the tag and we call the error hook
        injectVerifyErrorGuard();

        getInjector().visitLabel(errorHookHandler);

        // store exception into temporaney variable
        int errorVariable = getInjector().allocTempVariables(1);
        getInjector().injectVarInsn(Opcodes.ASTORE, errorVariable);

        injectTagLoad();
        injectThisLoad();
        int totalSize = injectLoadParams(onErrorHook);

        // load the error variable
        getInjector().injectVarInsn(Opcodes.ALOAD, errorVariable);
        // update the total size
        totalSize++;

        // inject instack and invoke the method
        getInjector().allocTempStack(totalSize + 2);
        injectInvokeHook(onErrorHook);
        injectCastForReturn(onErrorHook.getHookDescriptor());

        injectReturn();
    }

    private void injectMethodHook(Hook methodHook) {
        int args = Type.getArgumentsAndReturnSizes(descriptor) >> 2;

        // load tag
        getInjector().allocTempStack(1 + 2 + args);
        injectTagLoad();
        injectThisLoad();
        injectLoadParams(methodHook);
        injectInvokeHook(methodHook);

        injectCastForReturn(methodHook.getHookDescriptor());

        // call the return
        injectReturn();
    }

    private void injectEnterHook(ActionHook enterHook) {
        int args = Type.getArgumentsAndReturnSizes(descriptor) >> 2;

        // load tag
        getInjector().allocTempStack(1 + 2 + args);
        // In a constructor, this is still uninitialised before the super call and cannot be passed
        // on. Nulls are pushed instead of the tag and this.
        if (methodName.equals("<init>")) {
            // special case for the constructor
            getInjector().visitInsn(Opcodes.ACONST_NULL);
            getInjector().visitInsn(Opcodes.ACONST_NULL);
        } else {
            injectTagLoad();
            injectThisLoad();
        }

        injectLoadParams(enterHook);
        injectInvokeHook(enterHook);

        // elaborate hook output
        injectEnterHookAction(enterHook);
    }

    // return the instruction stack size
    private int injectLoadParams(Hook hook) {
        // If the parameters were saved, they are read from the copy. A non-static method skips
        // slot 0 or the saved this at the front of the copy.
        int paramOffset = (savedFirstVariable != INVALID_LOCAL_VARIABLE) ? savedFirstVariable : 0;
        if ((accessFlags & Opcodes.ACC_STATIC) == 0) {
            paramOffset++;
        }
        // gather params type
        Type[] params = Type.getArgumentTypes(descriptor);
        int totalSize = 0;
        for (int i = 0; i < params.length; i++) {
            // A long or double parameter advances the slot index by 2, matching the JVM
            // local-variable layout.
            getInjector().injectVarInsn(params[i].getOpcode(Opcodes.ILOAD), totalSize + paramOffset);
            totalSize += params[i].getSize();
        }
        return totalSize;
    }

    // for non compatible types we cast
    private void injectCastForReturn(String cvisitorDescriptor) {
        Type cast = Type.getReturnType(descriptor);
        Type cvisitor = Type.getReturnType(cvisitorDescriptor);
        // A cast is emitted only when the hook's return type differs from the method's. For
        // example, an Object-returning hook on a String method gets CHECKCAST java/lang/String.
        if (!cast.equals(cvisitor)) {
            // check if a cast is possible
            checkCompatibleTypes(cast, cvisitor);
            getInjector().visitTypeInsn(Opcodes.CHECKCAST, cast.getInternalName());
        }
    }

    // an object type only accepts a different type if that one is an array
    private void checkCompatibleTypes(Type type1, Type type2) {
        // The only mismatch rejected is an object return against a non-array hook type. Any other
        // pair of differing sorts gets through to the CHECKCAST.
        if ((type1.getSort() != type2.getSort()) &&
                ((type1.getSort() == Type.OBJECT) && (type2.getSort() != Type.ARRAY))) {
            throw RecompilerError.unsupportedOperation();
        }
    }

    private void injectReturn() {
        // we have to add the right return instruction
        int returnOpcode = Type.getReturnType(descriptor).getOpcode(Opcodes.IRETURN);
        getInjector().visitInsn(returnOpcode);
    }

    private void injectEnterHookAction(ActionHook enterHook) {
        // check if we have to consume the action
        getInjector().saveFrame();

        // The early-return check is skipped for constructors, because returning before the
        // superclass <init> call would fail verification.
        if (!methodName.equals("<init>")) {
            // The frame is captured before the action object is duplicated, so it matches the
            // stack at contLabel after IFEQ has consumed the boolean.
            MethodInjector.Frame endFrame = getInjector().saveFrame(null);
            getInjector().allocTempStack(2);
            getInjector().visitInsn(Opcodes.DUP);
            getInjector()
                    .visitMethodInsn(Opcodes.INVOKESTATIC, ACTION_TRAMPOLINE, "isReturn",
                            "(Ljava/lang/Object;)Z", false);
            Label contLabel = new Label();
            // consume or not
            getInjector().visitJumpInsn(Opcodes.IFEQ, contLabel);
            // inject return part
            injectReturnAction(enterHook);
            getInjector().visitSavedFrame(endFrame, contLabel);
        }
        // execute the replace part
        if (enterHook instanceof LocalVariableHook) {
            LocalVariableHook lvHook = (LocalVariableHook) enterHook;
            injectReplaceAction(lvHook);
        }
        // the action object still remains on the stack; we need to remove it
        getInjector().visitInsn(Opcodes.POP);
    }

    /**
     * For each parameter the hook chooses to replace, this calls ActionTrampoline.replace(action,
     * slot, current) and stores the result back into the original parameter slot. The stack then
     * holds the action, its duplicate, the slot index and the value: four slots, or five when the
     * value is a long or double.
     */
    private void injectReplaceAction(LocalVariableHook lvHook) {
        boolean hasLongOrDouble = false;
        int firstParameter = ((accessFlags & Opcodes.ACC_STATIC) == 0) ? 1 : 0;
        Type[] params = Type.getArgumentTypes(descriptor);
        for (int i = 0, lvIndex = firstParameter; i < params.length; i++) {
            ValueInfo info = ValueInfo.getInfo(params[i]);
            // get the hook
            if (lvHook.replace(lvIndex, info)) {
                // duplicate the action object
                getInjector().visitInsn(Opcodes.DUP);
                // the local variable index is the second argument
                getInjector().visitIntInsn(Opcodes.SIPUSH, lvIndex);
                // the current value is the third argument
                getInjector().injectVarInsn(params[i].getOpcode(Opcodes.ILOAD), lvIndex);
                // invoke method
                String descr = toReplaceDescriptor(params[i]);
                getInjector().visitMethodInsn(Opcodes.INVOKESTATIC, ACTION_TRAMPOLINE, "replace",
                        descr, false);
                // cast
                if (info == ValueInfo.OBJECT) {
                    getInjector().visitTypeInsn(Opcodes.CHECKCAST, params[i].getInternalName());
                }
                getInjector()
                        .injectVarInsn(params[i].getOpcode(Opcodes.ISTORE), lvIndex);
                // we need to keep track of long & double
                if ((info == ValueInfo.LONG) || (info == ValueInfo.DOUBLE)) {
                    hasLongOrDouble = true;
                }
            }
            lvIndex += params[i].getSize();
        }
        getInjector().allocTempStack(hasLongOrDouble ? 5 : 4);
    }

    private String toReplaceDescriptor(Type type) {
        String descr;
        switch (type.getSort()) {
            case Type.BOOLEAN:
                descr = "(Ljava/lang/Object;IZ)Z";
                break;
            case Type.CHAR:
                descr = "(Ljava/lang/Object;IC)C";
                break;
            case Type.BYTE:
                descr = "(Ljava/lang/Object;IB)B";
                break;
            case Type.SHORT:
                descr = "(Ljava/lang/Object;IS)S";
                break;
            case Type.INT:
                descr = "(Ljava/lang/Object;II)I";
                break;
            case Type.FLOAT:
                descr = "(Ljava/lang/Object;IF)F";
                break;
            case Type.LONG:
                descr = "(Ljava/lang/Object;IJ)J";
                break;
            case Type.DOUBLE:
                descr = "(Ljava/lang/Object;ID)D";
                break;
            case Type.OBJECT:
            case Type.ARRAY:
                descr = "(Ljava/lang/Object;ILjava/lang/Object;)Ljava/lang/Object;";
                break;
            default:
                throw RecompilerError.invalidState();
        }
        return descr;
    }

    private void injectReturnAction(ActionHook enterHook) {
        // we have to add the right return instruction
        String name;
        String descr;
        Type returnType = Type.getReturnType(descriptor);
        if (returnType.getSort() == Type.VOID) {
            // pop the action object
            getInjector().visitInsn(Opcodes.POP);
            // return instruction
            getInjector().visitInsn(Opcodes.RETURN);
            return;
        }
        int sort = returnType.getSort();
        // The extra stack is for the trampoline's return value: two slots for long or double, one
        // otherwise.
        getInjector().allocTempStack(sort != Type.LONG && sort != Type.DOUBLE ? 1 : 2);
        switch (sort) {
            case Type.BOOLEAN:
                name = "returnBoolean";
                descr = "(Ljava/lang/Object;)Z";
                break;
            case Type.CHAR:
                name = "returnChar";
                descr = "(Ljava/lang/Object;)C";
                break;
            case Type.BYTE:
                name = "returnByte";
                descr = "(Ljava/lang/Object;)B";
                break;
            case Type.SHORT:
                name = "returnShort";
                descr = "(Ljava/lang/Object;)S";
                break;
            case Type.INT:
                name = "returnInt";
                descr = "(Ljava/lang/Object;)I";
                break;
            case Type.FLOAT:
                name = "returnFloat";
                descr = "(Ljava/lang/Object;)F";
                break;
            case Type.LONG:
                name = "returnLong";
                descr = "(Ljava/lang/Object;)J";
                break;
            case Type.DOUBLE:
                name = "returnDouble";
                descr = "(Ljava/lang/Object;)D";
                break;
            case Type.OBJECT:
            case Type.ARRAY:
                name = "returnObject";
                descr = "(Ljava/lang/Object;)Ljava/lang/Object;";
                break;
            default:
                throw RecompilerError.invalidState();
        }
        getInjector()
                .visitMethodInsn(Opcodes.INVOKESTATIC, ACTION_TRAMPOLINE, name, descr, false);
        injectCastForReturn(descr);
        injectReturn();
    }

    /**
     * Copies this and all parameters into a fixed block of fresh locals, so the hooks still see
     * the values they were entered with even if the method body overwrites the parameter slots. It
     * may run only once per method, because a second call would move savedFirstVariable.
     */
    private void injectSaveAllVariables() {
        // copy argument to local variables 1..n
        if (savedFirstVariable != INVALID_LOCAL_VARIABLE) {
            throw RecompilerError.invalidState();
        }
        getInjector()
                .allocTempStack(2); // we reserve more stack to avoid interference with potential
        // following stack modifications
        int argsAndReturend = Type.getArgumentsAndReturnSizes(descriptor) >> 2;
        // the size includes an implicit this slot; drop it for static methods
        if ((accessFlags & Opcodes.ACC_STATIC) != 0) {
            // A static method has no this, so one slot fewer is reserved. For static (J)V the size
            // drops from 3 to 2.
            argsAndReturend--;
        }
        // allocate variables
        savedFirstVariable = getInjector().allocFixedVariables(argsAndReturend);
        int fromIndex = 0;
        int toIndex = savedFirstVariable;
        // copy this reference
        if ((accessFlags & Opcodes.ACC_STATIC) == 0) {
            getInjector().injectVarInsn(Opcodes.ALOAD, fromIndex);
            getInjector().injectVarInsn(Opcodes.ASTORE, toIndex);
            fromIndex++;
            toIndex++;
        }
        // gather params type
        Type[] params = Type.getArgumentTypes(descriptor);
        for (int i = 0, size = 0; i < params.length; i++) {
            getInjector().injectVarInsn(params[i].getOpcode(Opcodes.ILOAD),
                    fromIndex);
            getInjector().injectVarInsn(params[i].getOpcode(Opcodes.ISTORE),
                    toIndex);
            size = params[i].getSize();
            fromIndex += size;
            toIndex += size;
        }
    }

    private void injectThisLoad() {
        if ((accessFlags & Opcodes.ACC_STATIC) == 0) {
            int param = savedFirstVariable == INVALID_LOCAL_VARIABLE ? 0 : savedFirstVariable;
            getInjector().injectVarInsn(Opcodes.ALOAD, param);
        } else {
            // static method: load the class object instead of this
            if (IS_JAVA5PLUS) {
                getInjector().visitLdcInsn(Type.getObjectType(getClassName()));
            } else {
                // older JREs cannot ldc a class constant, so load the class by name
                String encodedClassName = NSLRSupport.encodeName(getClassName());
                getInjector().visitLdcInsn(encodedClassName.replace('/', '.'));
                getInjector().visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Class", "forName",
                        "(Ljava/lang/String;)Ljava/lang/Class;", false);
            }
        }
    }

    /**
     * Pushes the tag. For a non-static method that has injected members, it reads this.tag, and if
     * that is null it asks TagTrampoline.getTag(this). Otherwise it pushes null.
     */
    private void injectTagLoad() {
        // check if we have to inject the field in this class and this is a non-static
        // method
        if (((accessFlags & Opcodes.ACC_STATIC) == 0) &&
                getRecompiler().useInjectedMembers(getClassName())) {

            // load this.tag
            injectThisLoad();
            getInjector().visitFieldInsn(Opcodes.GETFIELD, injectedTagClass, TAG_FIELD.getName(),
                    TAG_FIELD.getDescriptor());

            // if tag == null fetch it through the trampoline
            getInjector().saveFrame();
            getInjector().visitInsn(Opcodes.DUP);
            Label processTag = new Label();
            getInjector().visitJumpInsn(Opcodes.IFNONNULL, processTag);
            getInjector().visitInsn(Opcodes.POP);
            // tag returning trampoline
            injectThisLoad();
            getInjector().visitMethodInsn(Opcodes.INVOKESTATIC, TAG_TRAMPOLINE_CLASS, "getTag",
                    TAG_TRAMPOLINE_DESCRIPTOR, false);
            // With typed hook signatures the field is declared as Tag, so the trampoline's Object
            // result must be cast to keep both branches the same type.
            if (getRecompiler().useTypedHookSignatures()) {
                getInjector().visitTypeInsn(Opcodes.CHECKCAST, TAG_CLASS);
            }
            // load branch
            getInjector().visitSavedFrame(processTag);
        } else {
            getInjector().visitInsn(Opcodes.ACONST_NULL);
        }
    }
}
