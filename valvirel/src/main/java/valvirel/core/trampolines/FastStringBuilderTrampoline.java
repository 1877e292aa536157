/*
 * Routes rewritten StringBuilder calls through static hooks that choose between the plain JDK
 * operation and a taint-aware one. Each annotated static method takes the builder as its first
 * argument, followed by the original parameters. It asks TaintTrampoline.impl whether the builder,
 * and for string-like arguments the argument too, is untainted; if so it simply calls the same
 * method on the builder. Otherwise it hands the call to the matching abstract ...Impl method on
 * the shared static impl, which a concrete subclass supplies by being the first one constructed.
 * CharSequence and Object entry points first narrow their argument to the typed String,
 * StringBuilder or StringBuffer paths, and the Appendable-typed hooks at the end forward to the
 * same methods.
 */
package valvirel.core.trampolines;

import java.io.IOException;

import valvirel.core.recompiler.InvokeHookFor;

/**
 * Concrete subclasses supply the ...Impl methods, but the static hooks never use an instance
 * passed in; every tainted branch calls through impl, so a subclass instance must exist before the
 * first tainted call arrives.
 */
public abstract class FastStringBuilderTrampoline extends BootstrapTrampoline {

	/**
	 * Single delegate shared by all subclasses because it is static; it is set once by the
	 * constructor and not cleared anywhere here, so instances constructed later do not replace it.
	 */
	protected static FastStringBuilderTrampoline impl;
	
	protected FastStringBuilderTrampoline() {
		
		// the first instance created becomes the shared implementation
		if (impl==null) {
			impl=this;
		}
	}
	
	/**
	 * Returns the shared delegate rather than this, so an instance constructed after the first one
	 * still forwards to the first.
	 */
	protected final FastStringBuilderTrampoline getImpl() {
		return impl;
	}

	/**
	 * Each ...Impl mirrors one StringBuilder method with the builder moved to the first parameter.
	 * They run only after a static hook has found taint, and whatever they return is handed
	 * straight back to the rewritten caller in place of the JDK call's result.
	 */
	protected abstract StringBuilder append_StringImpl(StringBuilder sb, String str);	
	
	protected abstract StringBuilder append_StringBuilderImpl(StringBuilder sb, StringBuilder str);	

	protected abstract StringBuilder append_StringBufferImpl(StringBuilder sb, StringBuffer str);
	
	protected abstract StringBuilder append_CharSequenceImpl(StringBuilder sb, CharSequence str);
	
	protected abstract StringBuilder append_CharSequenceImpl(StringBuilder sb, CharSequence str, int start, int end);
	
	/**
	 * This overload and the ranged StringBuilder one below are public, unlike most siblings, so
	 * they can be called from outside the subclass hierarchy and package.
	 */
	public abstract StringBuilder append_StringImpl(StringBuilder sb, String str, int start, int end);	
	
	public abstract StringBuilder append_StringBuilderImpl(StringBuilder sb, StringBuilder str, int start, int end);	

	protected abstract StringBuilder append_StringBufferImpl(StringBuilder sb, StringBuffer str, int start, int end);	
		
	protected abstract StringBuilder append_charArrayImpl(StringBuilder sb, char[] str);	

	protected abstract StringBuilder append_charArrayImpl(StringBuilder sb, char[] str, int offset,int len);	

	protected abstract StringBuilder append_booleanImpl(StringBuilder sb, boolean b);	
	
	protected abstract StringBuilder append_charImpl(StringBuilder sb, char c);	
	
	protected abstract StringBuilder append_intImpl(StringBuilder sb, int i);	
	
	protected abstract StringBuilder append_longImpl(StringBuilder sb, long l);	

	protected abstract StringBuilder append_floatImpl(StringBuilder sb, float f);	
	
	protected abstract StringBuilder append_doubleImpl(StringBuilder sb, double d);	

	protected abstract StringBuilder appendCodePointImpl(StringBuilder sb, int codePoint);	
	
	protected abstract StringBuilder deleteImpl(StringBuilder sb, int start, int end);	

	protected abstract StringBuilder deleteCharAtImpl(StringBuilder sb, int index);	

	protected abstract StringBuilder replace_StringImpl(StringBuilder sb, int start, int end, String str);	
	
	protected abstract StringBuilder insert_charArrayImpl(StringBuilder sb, int index, char[] str, int offset, int len);	

	protected abstract StringBuilder insert_StringImpl(StringBuilder sb, int offset, String str);	

	protected abstract StringBuilder insert_charArrayImpl(StringBuilder sb, int offset, char[] str);	
	
	protected abstract StringBuilder insert_CharSequenceImpl(StringBuilder sb, int dstOffset, CharSequence s);

	protected abstract StringBuilder insert_StringBuilderImpl(StringBuilder sb, int dstOffset, StringBuilder str);	

	protected abstract StringBuilder insert_StringBufferImpl(StringBuilder sb, int dstOffset, StringBuffer str);	

	protected abstract StringBuilder insert_CharSequenceImpl(StringBuilder sb, int dstOffset, CharSequence s, int start, int end);

	protected abstract StringBuilder insert_StringImpl(StringBuilder sb, int dstOffset, String str, int start, int end);	

	protected abstract StringBuilder insert_StringBuilderImpl(StringBuilder sb, int dstOffset, StringBuilder str, int start, int end);	

	protected abstract StringBuilder insert_StringBufferImpl(StringBuilder sb, int dstOffset, StringBuffer str, int start, int end);	

	protected abstract StringBuilder insert_booleanImpl(StringBuilder sb, int offset, boolean b);	

	protected abstract StringBuilder insert_charImpl(StringBuilder sb, int offset, char c);	

	protected abstract StringBuilder insert_intImpl(StringBuilder sb, int offset, int i);	

	protected abstract StringBuilder insert_longImpl(StringBuilder sb, int offset, long l);	

	protected abstract StringBuilder insert_floatImpl(StringBuilder sb, int offset, float f);	

	protected abstract StringBuilder insert_doubleImpl(StringBuilder sb, int offset, double d);	

	protected abstract StringBuilder reverseImpl(StringBuilder sb);	

	/**
	 * Public like the two ranged append overloads; its result becomes the String the caller of
	 * StringBuilder.toString receives when the builder is tainted.
	 */
	public abstract String toStringImpl(StringBuilder sb);	

	protected abstract String substringImpl(StringBuilder sb, int start, int end);	

	protected abstract CharSequence subSequenceImpl(StringBuilder sb, int start, int end);	

	protected abstract String substringImpl(StringBuilder sb, int start);	
	
	protected abstract void setCharAtImpl(StringBuilder sb, int index, char ch);	

	protected abstract void setLengthImpl(StringBuilder sb, int length);

	protected abstract void trimToSizeImpl(StringBuilder sb);
	
	/**
	 * Object arguments are first turned into a String by FastStringTrampoline.valueOf and then
	 * take the String path, so the taint check sees the converted text rather than the object
	 * itself.
	 */
	@InvokeHookFor(method="java/lang/StringBuilder.append(Ljava/lang/Object;)Ljava/lang/StringBuilder;")
	public static StringBuilder append_Object(StringBuilder sb, Object obj) {
		return append_String(sb, FastStringTrampoline.valueOf(obj));
	}

	/**
	 * Same conversion as append_Object, then the String insert path at dstOffset.
	 */
	@InvokeHookFor(method="java/lang/StringBuilder.insert(ILjava/lang/Object;)Ljava/lang/StringBuilder;")
    public static StringBuilder insert_Object(StringBuilder sb, int dstOffset, Object obj) {
		return insert_String(sb, dstOffset, FastStringTrampoline.valueOf(obj));
	}

	/**
	 * A null string skips the taint check and goes to sb.append, which appends the four characters
	 * null; otherwise the string and builder are checked together, and only when that check fails
	 * does the shared impl take over.
	 */
	@InvokeHookFor(method="java/lang/StringBuilder.append(Ljava/lang/String;)Ljava/lang/StringBuilder;")
	public static StringBuilder append_String(StringBuilder sb, String str) {
		if ((str==null) || TaintTrampoline.impl.isNotTainted(str, sb)) {
			return sb.append(str);
		}
		
		return impl.append_StringImpl(sb,str);
	}

	@InvokeHookFor(method="java/lang/StringBuilder.append(Ljava/lang/StringBuilder;)Ljava/lang/StringBuilder;")
	public static StringBuilder append_StringBuilder(StringBuilder sb, StringBuilder str) {
		if ((str==null) || TaintTrampoline.impl.isNotTainted(str, sb)) {
			return sb.append(str);
		}
		
		return impl.append_StringBuilderImpl(sb,str);
	}

	@InvokeHookFor(method="java/lang/StringBuilder.append(Ljava/lang/StringBuffer;)Ljava/lang/StringBuilder;")
	public static StringBuilder append_StringBuffer(StringBuilder sb, StringBuffer str) {
		if (str==null || TaintTrampoline.impl.isNotTainted(sb,str)) {
			return sb.append(str);
		}
		
		return impl.append_StringBufferImpl(sb,str);
	}

	/**
	 * Dispatches by exact runtime class so that String, StringBuilder and StringBuffer get their
	 * typed overloads and the check that includes the argument. Any other CharSequence, for
	 * example a CharBuffer, skips all three branches and is judged by the builder alone: a tainted
	 * sb sends it to the impl, otherwise sb.append runs.
	 */
	@InvokeHookFor(method="java/lang/StringBuilder.append(Ljava/lang/CharSequence;)Ljava/lang/StringBuilder;")
	public static StringBuilder append_CharSequence(StringBuilder sb, CharSequence str) {
		
		if (str!=null) {
			Class clazz=str.getClass();
			
			// Comparison is by class identity, so only the exact class held in each constant
			// matches; the casts below rely on that match.
			if (TaintTrampoline.STRING_CLASS==clazz) {
				return append_String(sb, (String)str);
			}
			
			if (TaintTrampoline.STRING_BUILDER_CLASS==clazz) {
				return append_StringBuilder(sb, (StringBuilder)str);
			}

			if (TaintTrampoline.STRING_BUFFER_CLASS==clazz) {
				return append_StringBuffer(sb, (StringBuffer)str);
			}
			
			// Only the builder is passed to this check; the argument's own taint is not consulted
			// for these other CharSequence types.
			if (TaintTrampoline.impl.isTainted(sb)) {
				return impl.append_CharSequenceImpl(sb,str);
			}
		}

		// Reached for a null argument, which StringBuilder appends as the four characters null,
		// and for other CharSequences when the builder is untainted.
		return sb.append(str);
	}
	
	/**
	 * Same dispatch as the two-argument form, with start and end carried into the typed overloads
	 * below, which are not hooks themselves and exist to receive the range.
	 */
	@InvokeHookFor(method="java/lang/StringBuilder.append(Ljava/lang/CharSequence;II)Ljava/lang/StringBuilder;")
	public static StringBuilder append_CharSequence(StringBuilder sb, CharSequence str, int start, int end) {
		
		if (str!=null) {
			Class clazz=str.getClass();
			
			if (TaintTrampoline.STRING_CLASS==clazz) {
				return append_String(sb, (String)str, start, end);
			}
			
			if (TaintTrampoline.STRING_BUILDER_CLASS==clazz) {
				return append_StringBuilder(sb, (StringBuilder)str, start, end);
			}

			if (TaintTrampoline.STRING_BUFFER_CLASS==clazz) {
				return append_StringBuffer(sb, (StringBuffer)str, start, end);
			}
			
			if (TaintTrampoline.impl.isTainted(sb)) {
				return impl.append_CharSequenceImpl(sb,str, start, end);
			}
		}

		return sb.append(str, start, end);
	}
	
	/**
	 * The range is not checked here, so bounds errors come from sb.append or the impl. A null str
	 * resolves to append(CharSequence, int, int), which treats it as the text null: with start 0
	 * and end 2 it appends nu.
	 */
	public final static StringBuilder append_String(StringBuilder sb, String str,int start, int end) {
		if ((str==null) || TaintTrampoline.impl.isNotTainted(str, sb)) {
			return sb.append(str,start, end);
		}
		
		return impl.append_StringImpl(sb,str,start,end);
	}

	/**
	 * Reached from the ranged CharSequence dispatcher when the runtime class matches the
	 * StringBuilder constant; the range passes through unchanged.
	 */
	public final static StringBuilder append_StringBuilder(StringBuilder sb, StringBuilder str,int start, int end) {
		if ((str==null) || TaintTrampoline.impl.isNotTainted(sb, str)) {
			return sb.append(str,start, end);
		}
		
		return impl.append_StringBuilderImpl(sb,str,start,end);
	}

	/**
	 * Ranged StringBuffer counterpart, reached from the same dispatcher; a null str follows the
	 * plain append path.
	 */
	public final static StringBuilder append_StringBuffer(StringBuilder sb, StringBuffer str,int start, int end) {
		if ((str==null) || TaintTrampoline.impl.isNotTainted(sb, str)) {
			return sb.append(str,start, end);
		}
		
		return impl.append_StringBufferImpl(sb,str,start,end);
	}

	/**
	 * For char arrays and primitives there is no string-like argument to test, so only the
	 * builder's taint state decides between the StringBuilder call and the impl.
	 */
	@InvokeHookFor(method="java/lang/StringBuilder.append([C)Ljava/lang/StringBuilder;")
	public static StringBuilder append_charArray(StringBuilder sb, char[] str) {
		if (TaintTrampoline.impl.isNotTainted(sb)) {
			return sb.append(str);
		}
		
		return impl.append_charArrayImpl(sb,str);
	}

	@InvokeHookFor(method="java/lang/StringBuilder.append([CII)Ljava/lang/StringBuilder;")
	public static StringBuilder append_charArray(StringBuilder sb, char[] str, int offset, int len) {
		if (TaintTrampoline.impl.isNotTainted(sb)) {
			return sb.append(str, offset, len);
		}
		
		return impl.append_charArrayImpl(sb,str, offset, len);
	}

	/**
	 * Same builder-only rule as append_charArray; the value is passed unchanged to whichever side
	 * handles it.
	 */
	@InvokeHookFor(method="java/lang/StringBuilder.append(Z)Ljava/lang/StringBuilder;")
	public static StringBuilder append_boolean(StringBuilder sb, boolean b) {
		if (TaintTrampoline.impl.isNotTainted(sb)) {
			return sb.append(b);
		}
		
		return impl.append_booleanImpl(sb,b);
	}

	@InvokeHookFor(method="java/lang/StringBuilder.append(C)Ljava/lang/StringBuilder;")
	public static StringBuilder append_char(StringBuilder sb, char c) {
		if (TaintTrampoline.impl.isNotTainted(sb)) {
			return sb.append(c);
		}
		
		return impl.append_charImpl(sb,c);
	}

	@InvokeHookFor(method="java/lang/StringBuilder.append(I)Ljava/lang/StringBuilder;")
	public static StringBuilder append_int(StringBuilder sb, int i) {
		if (TaintTrampoline.impl.isNotTainted(sb)) {
			return sb.append(i);
		}
		
		return impl.append_intImpl(sb,i);
	}

	@InvokeHookFor(method="java/lang/StringBuilder.append(J)Ljava/lang/StringBuilder;")
	public static StringBuilder append_long(StringBuilder sb, long l) {
		if (TaintTrampoline.impl.isNotTainted(sb)) {
			return sb.append(l);
		}
		
		return impl.append_longImpl(sb,l);
	}

	@InvokeHookFor(method="java/lang/StringBuilder.append(F)Ljava/lang/StringBuilder;")
	public static StringBuilder append_float(StringBuilder sb, float f) {
		if (TaintTrampoline.impl.isNotTainted(sb)) {
			return sb.append(f);
		}
		
		return impl.append_floatImpl(sb,f);
	}
	
	@InvokeHookFor(method="java/lang/StringBuilder.append(D)Ljava/lang/StringBuilder;")
	public static StringBuilder append_double(StringBuilder sb, double d) {
		if (TaintTrampoline.impl.isNotTainted(sb)) {
			return sb.append(d);
		}
		
		return impl.append_doubleImpl(sb,d);
	}

	/**
	 * The code point is passed on unchanged; a supplementary code point adds two chars to the
	 * builder on either path.
	 */
	@InvokeHookFor(method="java/lang/StringBuilder.appendCodePoint(I)Ljava/lang/StringBuilder;")
	public static StringBuilder appendCodePoint(StringBuilder sb, int codePoint) {
		if (TaintTrampoline.impl.isNotTainted(sb)) {
			return sb.appendCodePoint(codePoint);
		}
		
		return impl.appendCodePointImpl(sb,codePoint);
	}
		
	/**
	 * Even though delete only removes characters, a tainted builder still goes to the impl, so
	 * removals as well as additions reach it.
	 */
	@InvokeHookFor(method="java/lang/StringBuilder.delete(II)Ljava/lang/StringBuilder;")
	public static StringBuilder delete(StringBuilder sb, int start, int end) {
		if (TaintTrampoline.impl.isNotTainted(sb)) {
			return sb.delete(start,end);
		}
		
		return impl.deleteImpl(sb,start,end);
	}
	
	@InvokeHookFor(method="java/lang/StringBuilder.deleteCharAt(I)Ljava/lang/StringBuilder;")
	public static StringBuilder deleteCharAt(StringBuilder sb, int index) {
		if (TaintTrampoline.impl.isNotTainted(sb)) {
			return sb.deleteCharAt(index);
		}
		
		return impl.deleteCharAtImpl(sb,index);
	}

	/**
	 * A null replacement string bypasses both the check and the impl, so sb.replace alone decides
	 * how null is handled.
	 */
	@InvokeHookFor(method="java/lang/StringBuilder.replace(IILjava/lang/String;)Ljava/lang/StringBuilder;")
	public static StringBuilder replace_String(StringBuilder sb, int start, int end, String str) {
		if ((str==null) || TaintTrampoline.impl.isNotTainted(str, sb)) {
			return sb.replace(start, end, str);
		}
		
		return impl.replace_StringImpl(sb, start, end, str);
	}
	
	/**
	 * index is the insertion point in the builder, while offset and len select the slice of str,
	 * matching StringBuilder.insert(int, char[], int, int).
	 */
	@InvokeHookFor(method="java/lang/StringBuilder.insert(I[CII)Ljava/lang/StringBuilder;")
	public static StringBuilder insert_charArray(StringBuilder sb, int index, char[] str, int offset, int len) {
		if (TaintTrampoline.impl.isNotTainted(sb)) {
			return sb.insert(index,str,offset,len);
		}
		
		return impl.insert_charArrayImpl(sb,index,str,offset,len);
	}
	
	/**
	 * Also the target of insert_Object, so objects inserted into a builder get the same
	 * string-plus-builder check as plain strings.
	 */
	@InvokeHookFor(method="java/lang/StringBuilder.insert(ILjava/lang/String;)Ljava/lang/StringBuilder;")
	public static StringBuilder insert_String(StringBuilder sb, int offset, String str) {

		if ((str==null) || TaintTrampoline.impl.isNotTainted(str,sb)) {
			return sb.insert(offset, str);
		}
		
		return impl.insert_StringImpl(sb, offset, str);
	}

	@InvokeHookFor(method="java/lang/StringBuilder.insert(I[C)Ljava/lang/StringBuilder;")
	public static StringBuilder insert_charArray(StringBuilder sb, int offset, char[] str) {

		if (TaintTrampoline.impl.isNotTainted(sb)) {
			return sb.insert(offset, str);
		}
		
		return impl.insert_charArrayImpl(sb, offset, str);
	}

	/**
	 * Mirrors append_CharSequence: exact-class matches go to the typed insert overloads at
	 * dstOffset, and other CharSequences reach the impl only when the builder itself is tainted.
	 */
	@InvokeHookFor(method="java/lang/StringBuilder.insert(ILjava/lang/CharSequence;)Ljava/lang/StringBuilder;")
	public static StringBuilder insert_CharSequence(StringBuilder sb, int dstOffset, CharSequence s) {
		if (s != null) {
			Class clazz=s.getClass();
			
			if (TaintTrampoline.STRING_CLASS==clazz) {
				return insert_String(sb, dstOffset, (String)s);
			}

			if (TaintTrampoline.STRING_BUILDER_CLASS==clazz) {
				return insert_StringBuilder(sb, dstOffset, (StringBuilder)s);
			}

			if (TaintTrampoline.STRING_BUFFER_CLASS==clazz) {
				return insert_StringBuffer(sb, dstOffset, (StringBuffer)s);
			}

			if (TaintTrampoline.impl.isTainted(sb)) {
				return impl.insert_CharSequenceImpl(sb,dstOffset, s);
			}
		}

		// With a null s, StringBuilder inserts the four characters null at dstOffset.
		return sb.insert(dstOffset, s);
	}

	/**
	 * Not a hook itself; reached through insert_CharSequence when the runtime class matches the
	 * StringBuilder constant.
	 */
	public static StringBuilder insert_StringBuilder(StringBuilder sb, int dstOffset, StringBuilder str) {
		if ((str==null) || TaintTrampoline.impl.isNotTainted(str, sb)) {
			return sb.insert(dstOffset, str);
		}
		
		return impl.insert_StringBuilderImpl(sb, dstOffset, str);
	}

	/**
	 * Reached through insert_CharSequence for the StringBuffer constant; a null str follows the
	 * plain insert path.
	 */
	public static StringBuilder insert_StringBuffer(StringBuilder sb, int dstOffset, StringBuffer str) {
		if ((str==null) || TaintTrampoline.impl.isNotTainted(sb, str)) {
			return sb.insert(dstOffset, str);
		}
		
		return impl.insert_StringBufferImpl(sb, dstOffset, str);
	}

	/**
	 * Example: inserting the String "abcdef" with start 1 and end 4 at dstOffset 2 into "XY"
	 * matches the String class and goes to the ranged insert_String; if that check passes,
	 * sb.insert yields "XYbcd".
	 */
	@InvokeHookFor(method="java/lang/StringBuilder.insert(ILjava/lang/CharSequence;II)Ljava/lang/StringBuilder;")
	public static StringBuilder insert_CharSequence(StringBuilder sb, int dstOffset, CharSequence s,int start, int end) {
		if (s != null) {
			Class clazz=s.getClass();
			
			if (TaintTrampoline.STRING_CLASS==clazz) {
				return insert_String(sb, dstOffset, (String)s,start,end);
			}

			if (TaintTrampoline.STRING_BUILDER_CLASS==clazz) {
				return insert_StringBuilder(sb, dstOffset, (StringBuilder)s,start,end);
			}

			if (TaintTrampoline.STRING_BUFFER_CLASS==clazz) {
				return insert_StringBuffer(sb, dstOffset, (StringBuffer)s,start,end);
			}

			if (TaintTrampoline.impl.isTainted(sb)) {
				return impl.insert_CharSequenceImpl(sb,dstOffset, s,start,end);
			}
		}

		return sb.insert(dstOffset, s,start,end);
	}
	
	/**
	 * Like the two-argument insert_String, but start and end first select characters of str, which
	 * are then inserted at offset.
	 */
	public static StringBuilder insert_String(StringBuilder sb, int offset, String str, int start, int end) {

		if ((str==null) || TaintTrampoline.impl.isNotTainted(str,sb)) {
			return sb.insert(offset, str,start,end);
		}
		
		return impl.insert_StringImpl(sb, offset, str,start,end);
	}

	/**
	 * Ranged StringBuilder insert, reached from the ranged insert_CharSequence dispatcher.
	 */
	public static StringBuilder insert_StringBuilder(StringBuilder sb, int dstOffset, StringBuilder str,int start, int end) {
		if ((str==null) || TaintTrampoline.impl.isNotTainted(str, sb)) {
			return sb.insert(dstOffset, str,start,end);
		}
		
		return impl.insert_StringBuilderImpl(sb, dstOffset, str,start, end);
	}

	/**
	 * Ranged StringBuffer insert, reached from the same dispatcher.
	 */
	public static StringBuilder insert_StringBuffer(StringBuilder sb, int dstOffset, StringBuffer str,int start, int end) {
		if ((str==null) || TaintTrampoline.impl.isNotTainted(sb, str)) {
			return sb.insert(dstOffset, str,start,end);
		}
		
		return impl.insert_StringBufferImpl(sb, dstOffset, str,start,end);
	}

	/**
	 * As with the primitive appends, only the builder is checked; offset is passed through
	 * unchanged to either side.
	 */
	@InvokeHookFor(method="java/lang/StringBuilder.insert(IZ)Ljava/lang/StringBuilder;")
	public static StringBuilder insert_boolean(StringBuilder sb, int offset, boolean b) {
		
		if (TaintTrampoline.impl.isNotTainted(sb)) {
			return sb.insert(offset, b);
		}
		
		return impl.insert_booleanImpl(sb, offset, b);		
	}
	
	@InvokeHookFor(method="java/lang/StringBuilder.insert(IC)Ljava/lang/StringBuilder;")
	public static StringBuilder insert_char(StringBuilder sb, int offset, char c) {
		
		if (TaintTrampoline.impl.isNotTainted(sb)) {
			return sb.insert(offset, c);
		}
		
		return impl.insert_charImpl(sb, offset, c);		
	}
	
	@InvokeHookFor(method="java/lang/StringBuilder.insert(II)Ljava/lang/StringBuilder;")
	public static StringBuilder insert_int(StringBuilder sb, int offset, int i) {
		
		if (TaintTrampoline.impl.isNotTainted(sb)) {
			return sb.insert(offset, i);
		}
		
		return impl.insert_intImpl(sb, offset, i);		
	}
	
	@InvokeHookFor(method="java/lang/StringBuilder.insert(IJ)Ljava/lang/StringBuilder;")
	public static StringBuilder insert_long(StringBuilder sb, int offset, long l) {
		
		if (TaintTrampoline.impl.isNotTainted(sb)) {
			return sb.insert(offset, l);
		}
		
		return impl.insert_longImpl(sb, offset, l);		
	}
	
	@InvokeHookFor(method="java/lang/StringBuilder.insert(IF)Ljava/lang/StringBuilder;")
	public static StringBuilder insert_float(StringBuilder sb, int offset, float f) {
		
		if (TaintTrampoline.impl.isNotTainted(sb)) {
			return sb.insert(offset, f);
		}
		
		return impl.insert_floatImpl(sb, offset, f);		
	}
	
	@InvokeHookFor(method="java/lang/StringBuilder.insert(ID)Ljava/lang/StringBuilder;")
	public static StringBuilder insert_double(StringBuilder sb, int offset, double d) {
		
		if (TaintTrampoline.impl.isNotTainted(sb)) {
			return sb.insert(offset, d);
		}
		
		return impl.insert_doubleImpl(sb, offset, d);		
	}

	/**
	 * Reversal keeps the length but reorders characters, and on a tainted builder it is routed to
	 * the impl like the other mutations.
	 */
	@InvokeHookFor(method="java/lang/StringBuilder.reverse()Ljava/lang/StringBuilder;")
	public static StringBuilder reverse(StringBuilder sb) {

		if (TaintTrampoline.impl.isNotTainted(sb)) {
			return sb.reverse();
		}
		
		return impl.reverseImpl(sb);
	}

	/**
	 * A String leaving a tainted builder is whatever toStringImpl returns, not the result of
	 * StringBuilder.toString.
	 */
	@InvokeHookFor(method="java/lang/StringBuilder.toString()Ljava/lang/String;")
	public static String toString(StringBuilder sb) {

		if (TaintTrampoline.impl.isNotTainted(sb)) {
			return sb.toString();
		}
		
		return impl.toStringImpl(sb);
	}
	
	/**
	 * This overload, subSequence and the one-argument substring all hand derived text to the impl
	 * when the builder is tainted; the one-argument form uses its own substringImpl overload that
	 * takes only start.
	 */
	@InvokeHookFor(method="java/lang/StringBuilder.substring(II)Ljava/lang/String;")
	public static String substring(StringBuilder sb, int start, int end) {
		if (TaintTrampoline.impl.isNotTainted(sb)) {
			return sb.substring(start,end);
		}
		
		return impl.substringImpl(sb, start, end);
	}

	@InvokeHookFor(method="java/lang/StringBuilder.subSequence(II)Ljava/lang/CharSequence;")
	public static CharSequence subSequence(StringBuilder sb, int start, int end) {
		if (TaintTrampoline.impl.isNotTainted(sb)) {
			return sb.subSequence(start, end);
		}
		
		return impl.subSequenceImpl(sb, start, end);
	}

	@InvokeHookFor(method="java/lang/StringBuilder.substring(I)Ljava/lang/String;")
	public static String substring(StringBuilder sb, int start) {
		if (TaintTrampoline.impl.isNotTainted(sb)) {
			return sb.substring(start);
		}
		
		return impl.substringImpl(sb, start);
	}
	
	/**
	 * Void methods cannot return the builder, so each untainted branch needs an explicit return.
	 */
	@InvokeHookFor(method="java/lang/StringBuilder.setCharAt(IC)V")
	public static void setCharAt(StringBuilder sb, int index, char ch) {
		if (TaintTrampoline.impl.isNotTainted(sb)) {
			sb.setCharAt(index,ch);
			// Without this return an untainted call would fall through and run setCharAtImpl as
			// well, applying the operation a second time through the impl.
			return;
		}
		
		impl.setCharAtImpl(sb, index, ch);
	}
	
	/**
	 * Shrinking or growing, where StringBuilder.setLength pads growth with null characters, goes
	 * to the impl when the builder is tainted.
	 */
	@InvokeHookFor(method="java/lang/StringBuilder.setLength(I)V")
	public static void setLength(StringBuilder sb, int length) {
		if (TaintTrampoline.impl.isNotTainted(sb)) {
			sb.setLength(length);
			return;
		}
		
		impl.setLengthImpl(sb, length);
	}
	
	/**
	 * Only capacity changes here, not content, yet a tainted builder is still routed to
	 * trimToSizeImpl.
	 */
	@InvokeHookFor(method="java/lang/StringBuilder.trimToSize()V")
	public static void trimToSize(StringBuilder sb) {
		if (TaintTrampoline.impl.isNotTainted(sb)) {
			sb.trimToSize();
			return;
		}
		
		impl.trimToSizeImpl(sb);
	}
	
	// appendables
	
	@InvokeHookFor(method="java/lang/StringBuilder.append(C)Ljava/lang/Appendable;")
	public static Appendable Appendable_append_char(StringBuilder sb, char c) throws IOException {
		// Calls made through the Appendable return-type descriptor land here and forward to the
		// StringBuilder-typed hook; the IOException clause only mirrors the Appendable
		// declaration, since none of the forwarded calls declares it.
		return append_char(sb,c);
	}

	/**
	 * Forwards to the ranged CharSequence dispatcher, so the same class-based routing and range
	 * handling apply.
	 */
	@InvokeHookFor(method="java/lang/StringBuilder.append(Ljava/lang/CharSequence;II)Ljava/lang/Appendable;")
	public static Appendable Appendable_append_CharSequence(StringBuilder sb, CharSequence csq, int start, int end) throws IOException {
		return append_CharSequence(sb,csq,start,end);
	}
	
	/**
	 * Forwards to the two-argument CharSequence dispatcher; a null csq therefore appends the text
	 * null.
	 */
	@InvokeHookFor(method="java/lang/StringBuilder.append(Ljava/lang/CharSequence;)Ljava/lang/Appendable;")
	public static Appendable Appendable_append_CharSequence(StringBuilder sb, CharSequence csq) throws IOException {
		return append_CharSequence(sb,csq);
	}
}
