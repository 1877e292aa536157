/*
 * Splits member symbols of the form `class.member(descriptor)` into class, member and descriptor
 * parts, and, when a self-test is active, checks that method descriptors parse and name object
 * types as `L...;`. The first '.' separates class from member, so the class part must use '/'
 * separators; `getClassName` turns those into dots.
 */
package valvirel.core.utils;

import org.objectweb.asm.Type;

import valvirel.core.config.BuiltInSelfTest;

public final class DescriptorVerifier {
	/**
	 * An enabled REFLECTION self-test turns checking on for every type; otherwise the given type's
	 * own flag decides, and null means off.
	 */
	private static boolean isTestingEnabled(BuiltInSelfTest bistType) {
		if (BuiltInSelfTest.REFLECTION.isEnabled()) {
			// Over-ride any type.
			return true;
		}
		return (bistType != null) ? bistType.isEnabled() : false;
	}

	/**
	 * Parses the descriptor part of the symbol with ASM and tests each argument type and the
	 * return type. Any parse or split failure is reported through `bistType` instead of escaping.
	 */
	public static void testMethodDescriptor(BuiltInSelfTest bistType, String methodSymbol) {
		if (! isTestingEnabled(bistType)) {
			return;
		}
		try {
			String descriptor = getMethodDescriptor(methodSymbol);
			Type[] argumentTypes = Type.getArgumentTypes(descriptor);
			for (Type t : argumentTypes) {
				testType(bistType, methodSymbol, t);
			}
			Type returnType = Type.getReturnType(descriptor);
			testType(bistType, methodSymbol, returnType);
		}
		catch (Throwable e) {
			bistType.fail(e, "invalid descriptor '" + methodSymbol + "'");
		}
	}

	public static void testFieldDescriptor(BuiltInSelfTest bistType, String fieldSymbol) {
		if (! isTestingEnabled(bistType)) {
			return;
		}
		try {
			getClassName(fieldSymbol);
			getFieldName(fieldSymbol);
		}
		catch (Throwable e) {
			bistType.fail(e, "invalid descriptor '" + fieldSymbol + "'");
		}
	}

	/**
	 * Strips array dimensions first, so `[[Ljava/lang/String;` is checked as `Ljava/lang/String;`.
	 * Primitive types need no check.
	 */
	private static void testType(BuiltInSelfTest bistType, String methodSymbol, Type t) {
		while (t.getSort() == Type.ARRAY) {
			t = t.getElementType();
		}
		if (t.getSort() == Type.OBJECT) {
			String descriptor = t.getDescriptor();
			if (! (descriptor.startsWith("L") && descriptor.endsWith(";"))) {
				bistType.fail("invalid descriptor '" + methodSymbol + "'");
			}
		}
	}

	public static String getFieldName(String fieldSymbol) {
		return substring(fieldSymbol, dotIndex(fieldSymbol) + 1, fieldSymbol.length());
	}

	/**
	 * The '.' must exist and must not be the first character, so ".x" is rejected as having no
	 * class part.
	 */
	private static int dotIndex(String fieldSymbol) {
		int dotIndex = fieldSymbol.indexOf('.');
		if (dotIndex > 0) {
			return dotIndex;
		}
		throw BuiltInSelfTest.REFLECTION.failIfEnabledWithThrow(fieldSymbol);
	}

	private static int descIndex(String methodSymbol) {
		int descIndex = methodSymbol.indexOf('(');
		if (descIndex > 0) {
			return descIndex;
		}
		throw BuiltInSelfTest.REFLECTION.failIfEnabledWithThrow(methodSymbol);
	}

	private static String substring(String str, int beginIndex, int endIndex) {
		if ((beginIndex< 0) && (beginIndex >= endIndex))  {
			throw BuiltInSelfTest.REFLECTION.failIfEnabledWithThrow(str);
		}
		return str.substring(beginIndex, endIndex);
	}

	/**
	 * Takes the text between the first '.' and the '('. For example, "java/lang/String.length()I"
	 * gives "length", `getMethodDescriptor` gives "()I", and `getClassName` gives
	 * "java.lang.String".
	 */
	public static String getMethodName(String methodSymbol) {
		return substring(methodSymbol, dotIndex(methodSymbol) + 1, descIndex(methodSymbol));
	}

	public static String getMethodDescriptor(String methodSymbol) {
		return substring(methodSymbol, descIndex(methodSymbol), methodSymbol.length());
	}

	public static String getClassName(String methodSymbol) {
		// If caller class is missing then the symbol is busted.
		int callerIndex = methodSymbol.indexOf('.');
		if (callerIndex < 0) {
			throw BuiltInSelfTest.REFLECTION.failIfEnabledWithThrow(methodSymbol);
		}
		return substring(methodSymbol, 0, callerIndex).replace('/', '.');
	}
}
