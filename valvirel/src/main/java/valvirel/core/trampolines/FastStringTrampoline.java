/*
 * Hook methods that stand in for java.lang.String calls, as named by each @InvokeHookFor
 * descriptor, with the receiver passed as the first argument. Each hook asks TaintTrampoline.impl
 * whether its inputs are tainted. If they are not, it runs the ordinary String method; otherwise
 * it calls the matching abstract method on the shared impl instance. The case-conversion hooks
 * skip the check and always call impl. The first subclass constructed becomes impl, so one must
 * exist before any hook takes an impl path.
 */
package valvirel.core.trampolines;

import valvirel.core.recompiler.InvokeHookFor;

public abstract class FastStringTrampoline extends BootstrapTrampoline {
	/**
	 * Literals are already pooled, so this is the pooled "null" instance that valueOf returns for
	 * a null argument.
	 */
	private static final String NULL_STRING = "null".intern();
	
	/**
	 * Shared by every static hook, which reads it without any check for null.
	 */
	private static FastStringTrampoline impl;
	
	protected FastStringTrampoline() {
		// Only the first instance registers itself; later instances leave impl unchanged, so
		// getImpl on any instance returns that first one.
		if (impl == null) {
			impl = this;
		}
	}
	
	protected final FastStringTrampoline getImpl() {
		return impl;
	}
	
	/**
	 * Taint-aware counterparts of the hooks below. They receive the receiver string first,
	 * followed by the original call's arguments.
	 */
	protected abstract String replace_CharSequenceImpl(String string, CharSequence target, CharSequence replacement);
	protected abstract String replace_StringImpl(String string, CharSequence target, String replacement);
	protected abstract String replace_StringBuilderImpl(String string, CharSequence target, StringBuilder replacement);
	protected abstract String replace_StringBufferImpl(String string, CharSequence target, StringBuffer replacement);
	protected abstract CharSequence subSequenceImpl(String string, int beginIndex, int endIndex);
	protected abstract String substringImpl(String string, int beginIndex);
	protected abstract String substringImpl(String string, int beginIndex, int endIndex);
	protected abstract String concatImpl(String string, String str);
	protected abstract String replaceImpl(String string, char oldChar, char newChar);
	protected abstract String replaceFirstImpl(String string, String regex, String replacement);
	protected abstract String replaceAllImpl(String string, String regex, String replacement);
	protected abstract String[] splitImpl(String string, String regex, int limit);
	protected abstract String[] splitImpl(String string, String regex);
	protected abstract String trimImpl(String string);
	protected abstract String toLowerCaseImpl(String string);
	protected abstract String toUpperCaseImpl(String string);
	/**
	 * The locale arrives typed as Object, although the hooked descriptor takes a java.util.Locale.
	 */
	protected abstract String toLowerCaseImpl(String string, Object locale);
	protected abstract String toUpperCaseImpl(String string, Object locale);
	
	@InvokeHookFor(method="java/lang/String.valueOf(Ljava/lang/Object;)Ljava/lang/String;")
	public static String valueOf(Object o) {
		// Non-null values are converted through TaintTrampoline.toString rather than o.toString().
		if (o != null) {
			return TaintTrampoline.toString(o);
		}
		
		return NULL_STRING;
	}
	
	@InvokeHookFor(method="java/lang/String.replace(Ljava/lang/CharSequence;Ljava/lang/CharSequence;)Ljava/lang/String;")
	public static String replace_CharSequence(String string, CharSequence target, CharSequence replacement) {
		if (replacement != null) {
			// If this is a specific subclass, use the specific implementation
			Class c = replacement.getClass();
			if (TaintTrampoline.STRING_CLASS == c) {
				return replace_String(string, target, (String)replacement);
			} else if (TaintTrampoline.STRING_BUILDER_CLASS == c) {
				return replace_StringBuilder(string, target, (StringBuilder)replacement);
			} else if (TaintTrampoline.STRING_BUFFER_CLASS == c) {
				return replace_StringBuffer(string, target, (StringBuffer)replacement);
			}
			
			// For any other CharSequence type, only the receiver's taint is consulted.
			if (TaintTrampoline.impl.isTainted(string)) {
				return impl.replace_CharSequenceImpl(string, target, replacement);
			}
		}
		
		// A null replacement also ends here, where String.replace throws NullPointerException.
		return string.replace(target, replacement);
	}
	
	/**
	 * Reached from replace_CharSequence rather than hooked directly. The impl path requires a
	 * non-null replacement and a failing two-argument isNotTainted check.
	 */
	public static String replace_String(String string, CharSequence target, String replacement) {
		if (replacement != null && !TaintTrampoline.impl.isNotTainted(string, replacement)) {
			return impl.replace_StringImpl(string, target, replacement);
		} else {
			return string.replace(target, replacement);
		}
	}
	
	public static String replace_StringBuilder(String string, CharSequence target, StringBuilder replacement) {
		if (replacement != null && !TaintTrampoline.impl.isNotTainted(string, replacement)) {
			return impl.replace_StringBuilderImpl(string, target, replacement);
		} else {
			return string.replace(target, replacement);
		}
	}
	
	public static String replace_StringBuffer(String string, CharSequence target, StringBuffer replacement) {
		if (replacement != null && !TaintTrampoline.impl.isNotTainted(string, replacement)) {
			return impl.replace_StringBufferImpl(string, target, replacement);
		} else {
			return string.replace(target, replacement);
		}
	}
	
	@InvokeHookFor(method="java/lang/String.subSequence(II)Ljava/lang/CharSequence;")
	public static CharSequence subSequence(String string, int beginIndex, int endIndex) {
		// Only the receiver's taint decides the path, since the indices carry no taint.
		if (TaintTrampoline.impl.isNotTainted(string)) {
			return string.subSequence(beginIndex, endIndex);
		}
		
		return impl.subSequenceImpl(string, beginIndex, endIndex);
	}
	
	@InvokeHookFor(method="java/lang/String.substring(I)Ljava/lang/String;")
	public static String substring(String string, int beginIndex) {
		if (TaintTrampoline.impl.isNotTainted(string)) {
			return string.substring(beginIndex);
		}
		
		return impl.substringImpl(string, beginIndex);
	}
	
	@InvokeHookFor(method="java/lang/String.substring(II)Ljava/lang/String;")
	public static String substring(String string, int beginIndex, int endIndex) {
		if (TaintTrampoline.impl.isNotTainted(string)) {
			return string.substring(beginIndex, endIndex);
		}
		
		return impl.substringImpl(string, beginIndex, endIndex);
	}
	
	@InvokeHookFor(method="java/lang/String.concat(Ljava/lang/String;)Ljava/lang/String;")
	public static String concat(String string, String str) {
		// A null str skips the taint check and reaches String.concat, which throws
		// NullPointerException as the unhooked call would.
		if (str != null && !TaintTrampoline.impl.isNotTainted(string, str)) {
			return impl.concatImpl(string, str);
		} else {
			return string.concat(str);
		}
	}
	
	@InvokeHookFor(method="java/lang/String.replace(CC)Ljava/lang/String;")
	public static String replace(String string, char oldChar, char newChar) {
		if (TaintTrampoline.impl.isNotTainted(string)) {
			return string.replace(oldChar, newChar);
		}
		
		return impl.replaceImpl(string, oldChar, newChar);
	}
	
	@InvokeHookFor(method="java/lang/String.replaceFirst(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;")
	public static String replaceFirst(String string, String regex, String replacement) {
		// The same pattern as concat: a null replacement falls through to String.replaceFirst and
		// its own null handling.
		if (replacement != null && !TaintTrampoline.impl.isNotTainted(string, replacement)) {
			return impl.replaceFirstImpl(string, regex, replacement);
		} else {
			return string.replaceFirst(regex, replacement);
		}
	}
	
	@InvokeHookFor(method="java/lang/String.replaceAll(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;")
	public static String replaceAll(String string, String regex, String replacement) {
		// The regex is never checked for taint; only the receiver and the replacement are.
		if (replacement != null && !TaintTrampoline.impl.isNotTainted(string, replacement)) {
			return impl.replaceAllImpl(string, regex, replacement);
		} else {
			return string.replaceAll(regex, replacement);
		}
	}
	
	@InvokeHookFor(method="java/lang/String.split(Ljava/lang/String;I)[Ljava/lang/String;")
	public static String[] split(String string, String regex, int limit) {
		// Taint on the regex is not considered; a tainted receiver alone selects splitImpl.
		if (TaintTrampoline.impl.isNotTainted(string)) {
			return string.split(regex, limit);
		}
		
		return impl.splitImpl(string, regex, limit);
	}
	
	@InvokeHookFor(method="java/lang/String.split(Ljava/lang/String;)[Ljava/lang/String;")
	public static String[] split(String string, String regex) {
		if (TaintTrampoline.impl.isNotTainted(string)) {
			return string.split(regex);
		}
		
		return impl.splitImpl(string, regex);
	}
	
	@InvokeHookFor(method="java/lang/String.trim()Ljava/lang/String;")
	public static String trim(String string) {
		if (TaintTrampoline.impl.isNotTainted(string)) {
			return string.trim();
		}
		
		return impl.trimImpl(string);
	}
	
	@InvokeHookFor(method="java/lang/String.intern()Ljava/lang/String;")
	public static String intern(String string) {
		// Clearing taint before interning means that, if this instance becomes the pooled one, it
		// carries no taint into later lookups of the same text. A null string skips the clear and
		// then throws on intern().
		if (string != null) {
			TaintTrampoline.impl.clearTaintData(string);
		}
		
		String interned = string.intern();
		
		// When the pool already held a different instance, that instance is cleared as well, so
		// neither object is left with taint data after the call.
		if (interned != string) {
			TaintTrampoline.impl.clearTaintData(interned);
		}
		
		return interned;
	}
	
	@InvokeHookFor(method="java/lang/String.toLowerCase()Ljava/lang/String;")
	public static String toLowerCase(String string) {
		// There is no isNotTainted shortcut here, so impl handles untainted strings too.
		return impl.toLowerCaseImpl(string);
	}
	
	@InvokeHookFor(method="java/lang/String.toUpperCase()Ljava/lang/String;")
	public static String toUpperCase(String string) {
		return impl.toUpperCaseImpl(string);
	}
	
	@InvokeHookFor(method="java/lang/String.toLowerCase(Ljava/util/Locale;)Ljava/lang/String;")
	public static String toLowerCase(String string, Object locale) {
		return impl.toLowerCaseImpl(string, locale);
	}
	
	@InvokeHookFor(method="java/lang/String.toUpperCase(Ljava/util/Locale;)Ljava/lang/String;")
	public static String toUpperCase(String string, Object locale) {
		return impl.toUpperCaseImpl(string, locale);
	}
}
