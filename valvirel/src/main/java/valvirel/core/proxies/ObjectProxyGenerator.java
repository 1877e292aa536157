package valvirel.core.proxies;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import valvirel.core.env.ClassLoaderSupport;
import valvirel.core.env.NSLRSupport;

/**
 * Generates with ASM the class of an object proxy: a subclass of the proxied type that also
 * implements the exposed interfaces and ObjectProxyImpl. Each overridable method of the type and
 * of the interfaces that an {@link ObjectProxyMethod} of the proxy stands for is overridden to
 * forward its arguments to that proxy method; every other method is inherited unchanged.
 * Instances are allocated without running a constructor, so the class declares none, and the
 * factory writes the proxy into the field named by getProxyField.
 */
final class ObjectProxyGenerator {
	/**
	 * The factory looks this field up by name on the generated class and writes it through Unsafe.
	 */
	private static final String PROXY_FIELD = "proxy";
	private static final String OBJECT_PROXY_DESCRIPTOR = Type.getDescriptor(ObjectProxy.class);
	private static final String OBJECT_PROXY_IMPL = Type.getInternalName(ObjectProxyImpl.class);

	/**
	 * Numbers the generated classes, which are named after the proxy class, e.g.
	 * "valvirel/core/security/io/SecureReaderProxy$Proxy3".
	 */
	private static final AtomicInteger PROXY_COUNT = new AtomicInteger();

	private final ClassLoader loader;
	private final Class proxyType;
	private final String proxyTypeName;
	private final String proxyName;
	private final byte[] proxyCode;

	ObjectProxyGenerator(ClassLoader loader, Class type, Class[] interfaces, ObjectProxy proxy) {
		this.loader = loader;
		this.proxyType = proxy.getClass();
		this.proxyTypeName = Type.getInternalName(proxyType);
		// The counter is shared by all generators, so names stay distinct even when one proxy
		// class is generated for several loaders.
		this.proxyName = proxyTypeName + "$Proxy" + PROXY_COUNT.incrementAndGet();
		this.proxyCode = generate(type, interfaces);
	}

	/**
	 * Internal name of the generated class.
	 */
	String getProxyName() {
		return proxyName;
	}

	byte[] getProxyCode() {
		return proxyCode;
	}

	/**
	 * Name of the instance field, typed ObjectProxy, that holds the proxy.
	 */
	String getProxyField() {
		return PROXY_FIELD;
	}

	private byte[] generate(Class type, Class[] interfaces) {
		// An interface type gets Object as superclass and is implemented like the exposed ones.
		String superName = type.isInterface() ? "java/lang/Object" : Type.getInternalName(type);
		List<String> interfaceNames = new ArrayList<String>();
		// Interface order is the proxied type if it is an interface, then the exposed interfaces,
		// then ObjectProxyImpl.
		if (type.isInterface()) {
			interfaceNames.add(Type.getInternalName(type));
		}
		if (interfaces != null) {
			for (Class superInterface : interfaces) {
				interfaceNames.add(Type.getInternalName(superInterface));
			}
		}
		interfaceNames.add(OBJECT_PROXY_IMPL);

		// Straight-line code only, so no stack map frames are needed.
		ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		cw.visit(Opcodes.V1_6, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SUPER, proxyName, null,
			superName, interfaceNames.toArray(new String[interfaceNames.size()]));
		// Private and never written by generated code; only the factory sets it.
		cw.visitField(Opcodes.ACC_PRIVATE, PROXY_FIELD, OBJECT_PROXY_DESCRIPTOR, null, null).visitEnd();

		generateGetProxy(cw);

		Method[] proxyMethods = getProxyMethods();
		for (Method target : getOverridableMethods(type, interfaces).values()) {
			Method proxyMethod = findProxyMethod(target, proxyMethods);
			if (proxyMethod != null) {
				generateForward(cw, target, proxyMethod);
			}
		}

		cw.visitEnd();
		return cw.toByteArray();
	}

	private void generateGetProxy(ClassWriter cw) {
		MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC, "getProxy", "()" + OBJECT_PROXY_DESCRIPTOR, null, null);
		mv.visitCode();
		mv.visitVarInsn(Opcodes.ALOAD, 0);
		mv.visitFieldInsn(Opcodes.GETFIELD, proxyName, PROXY_FIELD, OBJECT_PROXY_DESCRIPTOR);
		mv.visitInsn(Opcodes.ARETURN);
		mv.visitMaxs(0, 0);
		mv.visitEnd();
	}

	/**
	 * Emits target's override: load the proxy, pass every argument on and return the result cast to
	 * the target's return type.
	 */
	private void generateForward(ClassWriter cw, Method target, Method proxyMethod) {
		Class[] exceptionTypes = target.getExceptionTypes();
		String[] exceptions = new String[exceptionTypes.length];
		for (int index = 0; index < exceptionTypes.length; ++index) {
			exceptions[index] = Type.getInternalName(exceptionTypes[index]);
		}
		// The override keeps the target's visibility, public or protected.
		int access = target.getModifiers() & (Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED);

		// The override declares the target's checked exceptions, so the proxy method may throw
		// them through.
		MethodVisitor mv = cw.visitMethod(access, target.getName(), Type.getMethodDescriptor(target), null, exceptions);
		mv.visitCode();
		mv.visitVarInsn(Opcodes.ALOAD, 0);
		mv.visitFieldInsn(Opcodes.GETFIELD, proxyName, PROXY_FIELD, OBJECT_PROXY_DESCRIPTOR);
		// The field is typed ObjectProxy, so a proxy of any other class fails here instead of being
		// called as the wrong type.
		mv.visitTypeInsn(Opcodes.CHECKCAST, proxyTypeName);

		// Slot 0 holds this; long and double take two slots, e.g. parameters (int, long, Object)
		// load from slots 1, 2 and 4.
		int slot = 1;
		for (Class targetParam : target.getParameterTypes()) {
			Type paramType = Type.getType(targetParam);
			// The opcode is picked by parameter type: ILOAD, LLOAD, FLOAD, DLOAD or ALOAD.
			mv.visitVarInsn(paramType.getOpcode(Opcodes.ILOAD), slot);
			slot += paramType.getSize();
		}
		mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, proxyTypeName, proxyMethod.getName(),
			Type.getMethodDescriptor(proxyMethod), false);

		Class targetReturn = target.getReturnType();
		// A cast is added only when the proxy's result is not already assignable; primitive
		// results match exactly through isCallable.
		if (!targetReturn.isPrimitive() && !targetReturn.isAssignableFrom(proxyMethod.getReturnType())) {
			mv.visitTypeInsn(Opcodes.CHECKCAST, Type.getInternalName(targetReturn));
		}
		// A void return type yields RETURN.
		mv.visitInsn(Type.getType(targetReturn).getOpcode(Opcodes.IRETURN));
		mv.visitMaxs(0, 0);
		mv.visitEnd();
	}

	private Method[] getProxyMethods() {
		List<Method> proxyMethods = new ArrayList<Method>();
		// Only public methods, inherited ones included, can be proxy methods.
		for (Method method : proxyType.getMethods()) {
			if (method.getAnnotation(ObjectProxyMethod.class) != null) {
				proxyMethods.add(method);
			}
		}
		return proxyMethods.toArray(new Method[proxyMethods.size()]);
	}

	/**
	 * Collects the methods a subclass in another package can override, keyed by name and
	 * descriptor; the most derived declaration of each wins, so a method made final on the way down
	 * is left out.
	 */
	private static Map<String, Method> getOverridableMethods(Class type, Class[] interfaces) {
		Map<String, Method> declared = new LinkedHashMap<String, Method>();
		// Classes are added from the type upward before any interface, and the first entry for a
		// key is kept, so a class's declaration hides the interface's.
		for (Class clazz = type; clazz != null; clazz = clazz.getSuperclass()) {
			addDeclaredMethods(declared, clazz);
		}
		for (Class clazz = type; clazz != null; clazz = clazz.getSuperclass()) {
			addInterfaceMethods(declared, clazz.getInterfaces());
		}
		if (interfaces != null) {
			addInterfaceMethods(declared, interfaces);
		}

		Map<String, Method> overridable = new LinkedHashMap<String, Method>();
		for (Map.Entry<String, Method> entry : declared.entrySet()) {
			int modifiers = entry.getValue().getModifiers();
			// Package-private methods are left out along with static, final and private ones.
			if ((modifiers & (Modifier.STATIC | Modifier.FINAL | Modifier.PRIVATE)) == 0
				&& (modifiers & (Modifier.PUBLIC | Modifier.PROTECTED)) != 0) {
				overridable.put(entry.getKey(), entry.getValue());
			}
		}
		return overridable;
	}

	private static void addInterfaceMethods(Map<String, Method> declared, Class[] interfaces) {
		for (Class superInterface : interfaces) {
			addDeclaredMethods(declared, superInterface);
			addInterfaceMethods(declared, superInterface.getInterfaces());
		}
	}

	private static void addDeclaredMethods(Map<String, Method> declared, Class clazz) {
		for (Method method : clazz.getDeclaredMethods()) {
			String key = method.getName() + Type.getMethodDescriptor(method);
			if (!declared.containsKey(key)) {
				declared.put(key, method);
			}
		}
	}

	/**
	 * A proxy method listing the target's name and descriptor wins; otherwise, among the unlisted
	 * proxy methods of the same name that accept the target's parameters and can return its result,
	 * the one with the most identical parameter types is taken.
	 */
	private Method findProxyMethod(Method target, Method[] proxyMethods) {
		// The descriptor is decoded first, so it is compared with the listed entries in the same
		// form.
		String nameAndDescriptor = target.getName() + getDecodedDescriptor(target);
		Method best = null;
		int bestScore = -1;

		for (Method proxyMethod : proxyMethods) {
			String[] listed = proxyMethod.getAnnotation(ObjectProxyMethod.class).value();
			if (listed.length != 0) {
				for (String entry : listed) {
					if (entry.equals(nameAndDescriptor) && isCallable(target, proxyMethod)) {
						return proxyMethod;
					}
				}
			} else if (proxyMethod.getName().equals(target.getName()) && isCallable(target, proxyMethod)) {
				int score = countIdenticalParameters(target, proxyMethod);
				// Ties keep the earlier proxy method, since only a higher score replaces it.
				if (score > bestScore) {
					best = proxyMethod;
					bestScore = score;
				}
			}
		}
		return best;
	}

	/**
	 * For application classes the reflected descriptor is decoded against the proxy's loader before
	 * it is compared with the listed descriptors.
	 */
	private String getDecodedDescriptor(Method target) {
		String descriptor = Type.getMethodDescriptor(target);
		if (ClassLoaderSupport.isApplicationLoader(target.getDeclaringClass().getClassLoader())) {
			descriptor = NSLRSupport.decodeDescriptor(loader, descriptor);
		}
		return descriptor;
	}

	/**
	 * Primitive parameters and results must match exactly, and a reference result must be of
	 * reference type too, since it is cast. A reference parameter must be accepted by the proxy
	 * method as it is.
	 */
	private static boolean isCallable(Method target, Method proxyMethod) {
		Class[] targetParams = target.getParameterTypes();
		Class[] proxyParams = proxyMethod.getParameterTypes();
		if (targetParams.length != proxyParams.length) {
			return false;
		}
		for (int index = 0; index < targetParams.length; ++index) {
			if (targetParams[index].isPrimitive() || proxyParams[index].isPrimitive()) {
				if (targetParams[index] != proxyParams[index]) {
					return false;
				}
			} else if (!proxyParams[index].isAssignableFrom(targetParams[index])) {
				return false;
			}
		}

		Class targetReturn = target.getReturnType();
		Class proxyReturn = proxyMethod.getReturnType();
		if (targetReturn.isPrimitive() || proxyReturn.isPrimitive()) {
			return targetReturn == proxyReturn;
		}
		// A reference result is not checked here; the cast in the override throws
		// ClassCastException at call time if it does not fit.
		return true;
	}

	private static int countIdenticalParameters(Method target, Method proxyMethod) {
		Class[] targetParams = target.getParameterTypes();
		Class[] proxyParams = proxyMethod.getParameterTypes();
		int count = 0;
		// The lengths are equal here because isCallable has already compared them.
		for (int index = 0; index < targetParams.length; ++index) {
			if (targetParams[index] == proxyParams[index]) {
				++count;
			}
		}
		return count;
	}
}
