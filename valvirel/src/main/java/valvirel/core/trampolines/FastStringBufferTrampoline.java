/*
 * Routes calls aimed at StringBuffer methods according to the taint state of the buffer and its
 * operands. Most hooks carry an InvokeHookFor annotation naming a StringBuffer method descriptor
 * and take the receiver as their first parameter. They lock that buffer and ask
 * TaintTrampoline.impl whether the operands are untainted. If so, they run the ordinary
 * StringBuffer method; otherwise they hand the same arguments to the matching abstract Impl method
 * on the shared instance. That instance lives in a static field filled by the first subclass
 * constructed, so one must be built before any call takes the tainted path.
 */
package valvirel.core.trampolines;

import java.io.IOException;

import valvirel.core.recompiler.InvokeHookFor;

/**
 * Subclasses supply the Impl methods, receiving the buffer as dest; the static hooks return each
 * Impl result unchanged to their caller, so an Impl must produce what that caller expects from the
 * hooked StringBuffer method.
 */
public abstract class FastStringBufferTrampoline extends BootstrapTrampoline {
    /**
     * Shared implementation read by the static hooks whenever they take the tainted path; it stays
     * null until a subclass is constructed, and the constructor only writes it while it is null,
     * so it is set at most once.
     */
    private static FastStringBufferTrampoline impl;

    /**
     * Later instances, even of another subclass, do not replace the registered one; they still
     * reach the shared instance through getImpl rather than acting through themselves.
     */
    protected FastStringBufferTrampoline() {
        // The first instance created becomes the shared implementation.
        if (impl == null) {
            impl = this;
        }
    }

    /**
     * Lets subclasses reach the registered instance, which is a different object from this
     * whenever more than one instance has been constructed.
     */
    protected final FastStringBufferTrampoline getImpl() {
        return impl;
    }

    /**
     * Each Impl method mirrors one StringBuffer operation and is reached from the hook of the same
     * shape once the taint check has not reported the operands untainted; the hooks that lock have
     * already taken dest's monitor by then.
     */
    protected abstract StringBuffer append_StringImpl(StringBuffer dest, String src);
    protected abstract StringBuffer append_StringBuilderImpl(StringBuffer dest, StringBuilder src);
    protected abstract StringBuffer append_StringBufferImpl(StringBuffer dest, StringBuffer src);
    protected abstract StringBuffer append_CharSequenceImpl(StringBuffer dest, CharSequence src);
    protected abstract StringBuffer append_CharSequenceImpl(StringBuffer dest, CharSequence src, int start, int end);
    protected abstract StringBuffer append_StringImpl(StringBuffer dest, String src, int start, int end);
    protected abstract StringBuffer append_StringBuilderImpl(StringBuffer dest, StringBuilder src, int start, int end) ;
    protected abstract StringBuffer append_StringBufferImpl(StringBuffer dest, StringBuffer src, int start, int end);
    protected abstract StringBuffer append_charArrayImpl(StringBuffer dest, char[] chars);
    protected abstract StringBuffer append_charArrayImpl(StringBuffer dest, char[] chars, int offset, int length);
    protected abstract StringBuffer append_booleanImpl(StringBuffer dest, boolean b);
    protected abstract StringBuffer append_charImpl(StringBuffer dest, char c);
    protected abstract StringBuffer append_intImpl(StringBuffer dest, int i);
    protected abstract StringBuffer append_longImpl(StringBuffer dest, long lng);
    protected abstract StringBuffer append_floatImpl(StringBuffer dest, float f);
    protected abstract StringBuffer append_doubleImpl(StringBuffer dest, double d);
    protected abstract StringBuffer appendCodePointImpl(StringBuffer dest, int codePoint);
    protected abstract StringBuffer deleteImpl(StringBuffer dest, int start, int end);
    protected abstract StringBuffer deleteCharAtImpl(StringBuffer dest, int index);
    protected abstract StringBuffer replace_StringImpl(StringBuffer dest, int start, int end, String str);
    protected abstract StringBuffer insert_charArrayImpl(StringBuffer dest, int index, char[] str, int offset,  int str_len);
    protected abstract StringBuffer insert_StringImpl(StringBuffer dest, int dstOffset, String src);
    protected abstract StringBuffer insert_charArrayImpl(StringBuffer dest, int index, char[] str);
    protected abstract StringBuffer insert_CharSequenceImpl(StringBuffer dest, int dstOffset, CharSequence src);
    protected abstract StringBuffer insert_StringBuilderImpl(StringBuffer dest, int dstOffset, StringBuilder src);
    protected abstract StringBuffer insert_StringBufferImpl(StringBuffer dest, int dstOffset, StringBuffer src);
    protected abstract StringBuffer insert_CharSequenceImpl(StringBuffer dest, int dstOffset, CharSequence src, int start, int end);
    protected abstract StringBuffer insert_StringImpl(StringBuffer dest, int dstOffset, String src, int start, int end);
    protected abstract StringBuffer insert_StringBuilderImpl(StringBuffer dest, int dstOffset, StringBuilder src, int start, int end);
    protected abstract StringBuffer insert_StringBufferImpl(StringBuffer dest, int dstOffset, StringBuffer src, int start, int end);
    protected abstract StringBuffer insert_booleanImpl(StringBuffer dest, int offset, boolean b);
    protected abstract StringBuffer insert_charImpl(StringBuffer dest, int offset, char c);
    protected abstract StringBuffer insert_intImpl(StringBuffer dest, int offset, int i) ;
    protected abstract StringBuffer insert_longImpl(StringBuffer dest, int offset, long l) ;
    protected abstract StringBuffer insert_floatImpl(StringBuffer dest, int offset, float f) ;
    protected abstract StringBuffer insert_doubleImpl(StringBuffer dest, int offset, double d);
    protected abstract StringBuffer reverseImpl(StringBuffer sb);
    /**
     * Read operations such as toString, substring and subSequence also have Impl forms, so a
     * tainted buffer is handed to the subclass even when nothing in it changes.
     */
    protected abstract String toStringImpl(StringBuffer sb);
    protected abstract String substringImpl(StringBuffer dest, int start, int end);
    protected abstract CharSequence subSequenceImpl(StringBuffer dest, int start, int end);
    protected abstract String substringImpl(StringBuffer dest, int start);
    protected abstract void setCharAtImpl(StringBuffer dest, int index, char c);
    protected abstract void setLengthImpl(StringBuffer dest, int newLength);
    protected abstract void trimToSizeImpl(StringBuffer dest);

    @InvokeHookFor(method = "java/lang/StringBuffer.append(Ljava/lang/Object;)Ljava/lang/StringBuffer;")
    public static StringBuffer append_Object(StringBuffer dest, Object src) {
        // The object is first turned into text by FastStringTrampoline.valueOf, so the result goes
        // through the same String taint check as a direct String append; the conversion runs
        // before dest is locked, and only the append happens under the monitor inside
        // append_String.
        return append_String(dest, FastStringTrampoline.valueOf(src));
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.insert(ILjava/lang/Object;)Ljava/lang/StringBuffer;")
    public static StringBuffer insert_Object(StringBuffer dest, int index, Object src) {
        // Same conversion as append_Object, then the insert goes through insert_String and its
        // String taint check.
        return insert_String(dest, index, FastStringTrampoline.valueOf(src));
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.append(Ljava/lang/String;)Ljava/lang/StringBuffer;")
    public static StringBuffer append_String(StringBuffer dest, String src) {
        // Holding dest's monitor across both the taint query and the write keeps other threads'
        // StringBuffer calls, which synchronize on the same object, from changing the buffer
        // between the two.
        synchronized (dest) {
            // A null src skips the taint query and goes to dest.append(null), which appends the
            // four characters null. Otherwise, if isNotTainted(src, dest) returns true, appending
            // x to ab gives abx through the plain method and impl is never consulted.
            return (src == null || TaintTrampoline.impl.isNotTainted(src, dest)) ? dest.append(src) : impl.append_StringImpl(dest, src);
        }
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.append(Ljava/lang/StringBuilder;)Ljava/lang/StringBuffer;")
    public static StringBuffer append_StringBuilder(StringBuffer dest, StringBuilder src) {
        synchronized (dest) {
            // Same rule as the String overload: a null src or an untainted pair uses the plain
            // append, anything else goes to append_StringBuilderImpl.
            return (src == null || TaintTrampoline.impl.isNotTainted(src, dest)) ? dest.append(src) : impl.append_StringBuilderImpl(dest, src);
        }
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.append(Ljava/lang/StringBuffer;)Ljava/lang/StringBuffer;")
    public static StringBuffer append_StringBuffer(StringBuffer dest, StringBuffer src) {
        synchronized (dest) {
            return (src == null || TaintTrampoline.impl.isNotTainted(dest, src)) ? dest.append(src) : impl.append_StringBufferImpl(dest, src);
        }
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.append(Ljava/lang/CharSequence;)Ljava/lang/StringBuffer;")
    public static StringBuffer append_CharSequence(StringBuffer dest, CharSequence src) {
        synchronized (dest) {
            // A null src skips the type dispatch and reaches the plain append at the end, which
            // appends null as text.
            if (src != null) {
                // Dispatch compares exact classes with ==; String, StringBuilder and StringBuffer
                // are final, so an instance of any of them always matches its own branch.
                Class clazz = src.getClass();
                // Example: a StringBuilder holding ab goes to append_StringBuilder; the String
                // branch goes to append_String, which locks dest again, and since monitors are
                // reentrant that nested synchronized block does not block.
                if (TaintTrampoline.STRING_CLASS == clazz)
                    return append_String(dest, (String) src);
                else if (TaintTrampoline.STRING_BUILDER_CLASS == clazz)
                    return append_StringBuilder(dest, (StringBuilder) src);
                else if (TaintTrampoline.STRING_BUFFER_CLASS == clazz)
                    return append_StringBuffer(dest, (StringBuffer) src);
                else {
                    // For any other CharSequence only dest is passed to the taint query; src
                    // itself is not checked here, and an untainted dest drops through to the plain
                    // append below.
                    if (TaintTrampoline.impl.isTainted(dest))
                        return impl.append_CharSequenceImpl(dest, src);
                }
            }

            // Reached for a null src and for other CharSequence types when dest is untainted.
            return dest.append(src);
        }
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.append(Ljava/lang/CharSequence;II)Ljava/lang/StringBuffer;")
    public static StringBuffer append_CharSequence(StringBuffer dest, CharSequence src, int start, int end) {
        // Same dispatch as the two-argument overload, with start and end passed through unchanged
        // to whichever path runs.
        synchronized (dest) {
            if (src != null) {
                Class clazz = src.getClass();
                if (TaintTrampoline.STRING_CLASS == clazz)
                    return append_String(dest, (String) src, start, end);
                else if (TaintTrampoline.STRING_BUILDER_CLASS == clazz)
                    return append_StringBuilder(dest, (StringBuilder) src, start, end);
                else if (TaintTrampoline.STRING_BUFFER_CLASS == clazz)
                    return append_StringBuffer(dest, (StringBuffer) src, start, end);
                else {
                    if (TaintTrampoline.impl.isTainted(dest))
                        return impl.append_CharSequenceImpl(dest, src, start, end);
                }
            }

            // On this plain path StringBuffer checks the range and throws
            // IndexOutOfBoundsException for a negative start, start greater than end, or end past
            // the source length; a null src with start 0 and end 2 appends nu, the first two
            // characters of null.
            return dest.append(src, start, end);
        }
    }

    /**
     * Carries no annotation and takes no lock of its own; the range dispatch in
     * append_CharSequence reaches it with dest's monitor already held.
     */
    public static final StringBuffer append_String(StringBuffer dest, String src, int start, int end) {
        return (src == null || TaintTrampoline.impl.isNotTainted(src, dest)) ? dest.append(src, start, end) : impl.append_StringImpl(dest, src, start, end);
    }

    /**
     * Like the String range overload, it has no lock of its own and relies on the caller's monitor
     * when reached from append_CharSequence.
     */
    public static final StringBuffer append_StringBuilder(StringBuffer dest, StringBuilder src, int start, int end) {
        return (src == null || TaintTrampoline.impl.isNotTainted(src, dest)) ? dest.append(src, start, end) : impl.append_StringBuilderImpl(dest, src, start, end);
    }

    public static final StringBuffer append_StringBuffer(StringBuffer dest, StringBuffer src, int start, int end) {
        // Mirrors the StringBuilder range overload, with both buffers passed to the taint query.
        return (src == null || TaintTrampoline.impl.isNotTainted(dest, src)) ? dest.append(src, start, end) : impl.append_StringBufferImpl(dest, src, start, end);
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.append([C)Ljava/lang/StringBuffer;")
    public static StringBuffer append_charArray(StringBuffer dest, char[] str) {
        synchronized (dest) {
            // str is not passed to the taint query, so only dest decides which path runs.
            return TaintTrampoline.impl.isNotTainted(dest) ? dest.append(str) : impl.append_charArrayImpl(dest, str);
        }
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.append([CII)Ljava/lang/StringBuffer;")
    public static StringBuffer append_charArray(StringBuffer dest, char[] str, int offset, int len) {
        synchronized (dest) {
            // offset and len pass through unchanged; on the plain path, values outside the array
            // make StringBuffer throw IndexOutOfBoundsException.
            return TaintTrampoline.impl.isNotTainted(dest) ? dest.append(str, offset, len) : impl.append_charArrayImpl(dest, str, offset, len);
        }
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.append(Z)Ljava/lang/StringBuffer;")
    public static StringBuffer append_boolean(StringBuffer dest, boolean b) {
        synchronized (dest) {
            // This and the following primitive overloads pass only dest to the taint query; for
            // example append_int(dest, 42) with an untainted dest appends the two characters 42
            // through dest.append(int).
            return TaintTrampoline.impl.isNotTainted(dest) ? dest.append(b) : impl.append_booleanImpl(dest, b);
        }
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.append(C)Ljava/lang/StringBuffer;")
    public static StringBuffer append_char(StringBuffer dest, char c) {
        synchronized (dest) {
            return TaintTrampoline.impl.isNotTainted(dest) ? dest.append(c) : impl.append_charImpl(dest, c);
        }
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.append(I)Ljava/lang/StringBuffer;")
    public static StringBuffer append_int(StringBuffer dest, int i) {
        synchronized (dest) {
            return TaintTrampoline.impl.isNotTainted(dest) ? dest.append(i) : impl.append_intImpl(dest, i);
        }
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.append(J)Ljava/lang/StringBuffer;")
    public static StringBuffer append_long(StringBuffer dest, long lng) {
        synchronized (dest) {
            return TaintTrampoline.impl.isNotTainted(dest) ? dest.append(lng) : impl.append_longImpl(dest, lng);
        }
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.append(F)Ljava/lang/StringBuffer;")
    public static StringBuffer append_float(StringBuffer dest, float f) {
        synchronized (dest) {
            return TaintTrampoline.impl.isNotTainted(dest) ? dest.append(f) : impl.append_floatImpl(dest, f);
        }
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.append(D)Ljava/lang/StringBuffer;")
    public static StringBuffer append_double(StringBuffer dest, double d) {
        synchronized (dest) {
            return TaintTrampoline.impl.isNotTainted(dest) ? dest.append(d) : impl.append_doubleImpl(dest, d);
        }
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.appendCodePoint(I)Ljava/lang/StringBuffer;")
    public static StringBuffer appendCodePoint(StringBuffer dest, int codePoint) {
        synchronized (dest) {
            // On the plain path a code point at or above 0x10000 is stored as a surrogate pair, so
            // the buffer grows by two chars rather than one.
            return TaintTrampoline.impl.isNotTainted(dest) ? dest.appendCodePoint(codePoint) : impl.appendCodePointImpl(dest, codePoint);
        }
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.delete(II)Ljava/lang/StringBuffer;")
    public static StringBuffer delete(StringBuffer dest, int start, int end) {
        synchronized (dest) {
            // The plain delete clamps end to the buffer length, so delete(2, 100) on a five-char
            // buffer removes three chars; deleteImpl receives the raw, unclamped values.
            return TaintTrampoline.impl.isNotTainted(dest) ? dest.delete(start, end) : impl.deleteImpl(dest, start, end);
        }
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.deleteCharAt(I)Ljava/lang/StringBuffer;")
    public static StringBuffer deleteCharAt(StringBuffer dest, int index) {
        synchronized (dest) {
            // On the plain path index must lie from 0 to length minus one, or StringBuffer throws
            // StringIndexOutOfBoundsException.
            return TaintTrampoline.impl.isNotTainted(dest) ? dest.deleteCharAt(index) : impl.deleteCharAtImpl(dest, index);
        }
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.replace(IILjava/lang/String;)Ljava/lang/StringBuffer;")
    public static StringBuffer replace_String(StringBuffer dest, int start, int end, String str) {
        synchronized (dest) {
            // A null str skips the taint query and takes the plain replace; otherwise str and dest
            // are checked together, as in append_String.
            return (str == null || TaintTrampoline.impl.isNotTainted(str, dest)) ? dest.replace(start, end, str) : impl.replace_StringImpl(dest, start, end, str);
        }
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.insert(I[CII)Ljava/lang/StringBuffer;")
    public static StringBuffer insert_charArray(StringBuffer dest, int index, char[] str, int offset,  int str_len) {
        synchronized (dest) {
            // Only dest is queried; the offset and str_len range within str is passed unchanged to
            // whichever path runs.
            return TaintTrampoline.impl.isNotTainted(dest) ? dest.insert(index, str, offset, str_len) : impl.insert_charArrayImpl(dest, index, str, offset, str_len);
        }
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.insert(ILjava/lang/String;)Ljava/lang/StringBuffer;")
    public static StringBuffer insert_String(StringBuffer dest, int dstOffset, String src) {
        synchronized (dest) {
            // With a null src the plain insert puts the four characters null at dstOffset, and
            // impl is not consulted.
            return (src == null || TaintTrampoline.impl.isNotTainted(src, dest)) ? dest.insert(dstOffset, src) : impl.insert_StringImpl(dest, dstOffset, src);
        }
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.insert(I[C)Ljava/lang/StringBuffer;")
    public static StringBuffer insert_charArray(StringBuffer dest, int index, char[] str) {
        synchronized (dest) {
            // As with the char array append, the array is not queried and only dest decides the
            // path.
            return TaintTrampoline.impl.isNotTainted(dest) ? dest.insert(index, str) : impl.insert_charArrayImpl(dest, index, str);
        }
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.insert(ILjava/lang/CharSequence;)Ljava/lang/StringBuffer;")
    public static StringBuffer insert_CharSequence(StringBuffer dest, int dstOffset, CharSequence src) {
        synchronized (dest) {
            // Mirrors append_CharSequence: exact-class dispatch to the three typed overloads, and
            // for any other CharSequence only dest's taint decides.
            if (src != null) {
                Class clazz = src.getClass();
                if (TaintTrampoline.STRING_CLASS == clazz)
                    return insert_String(dest, dstOffset, (String) src);
                else if (TaintTrampoline.STRING_BUILDER_CLASS == clazz)
                    return insert_StringBuilder(dest, dstOffset, (StringBuilder) src);
                else if (TaintTrampoline.STRING_BUFFER_CLASS == clazz)
                    return insert_StringBuffer(dest, dstOffset, (StringBuffer) src);
                else {
                    if (TaintTrampoline.impl.isTainted(dest))
                        return impl.insert_CharSequenceImpl(dest, dstOffset, src);
                }
            }

            // Reached for a null src or for another CharSequence type with dest untainted; a null
            // src inserts null as text.
            return dest.insert(dstOffset, src);
        }
    }

    /**
     * Has no lock of its own; when reached from insert_CharSequence it runs under dest's monitor.
     */
    public static StringBuffer insert_StringBuilder(StringBuffer dest, int dstOffset, StringBuilder src) {
        return (src == null || TaintTrampoline.impl.isNotTainted(src, dest)) ? dest.insert(dstOffset, src) : impl.insert_StringBuilderImpl(dest, dstOffset, src);
    }

    public static StringBuffer insert_StringBuffer(StringBuffer dest, int dstOffset, StringBuffer src) {
        // Same shape as the StringBuilder overload, with both buffers passed to the taint query.
        return (src == null || TaintTrampoline.impl.isNotTainted(dest, src)) ? dest.insert(dstOffset, src) : impl.insert_StringBufferImpl(dest, dstOffset, src);
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.insert(ILjava/lang/CharSequence;II)Ljava/lang/StringBuffer;")
    public static StringBuffer insert_CharSequence(StringBuffer dest, int dstOffset, CharSequence src, int start, int end) {
        synchronized (dest) {
            if (src != null) {
                Class clazz = src.getClass();
                if (TaintTrampoline.STRING_CLASS == clazz)
                    return insert_String(dest, dstOffset, (String) src, start, end);
                else if (TaintTrampoline.STRING_BUILDER_CLASS == clazz)
                    return insert_StringBuilder(dest, dstOffset, (StringBuilder) src, start, end);
                else if (TaintTrampoline.STRING_BUFFER_CLASS == clazz)
                    return insert_StringBuffer(dest, dstOffset, (StringBuffer) src, start, end);
                else {
                    if (TaintTrampoline.impl.isTainted(dest))
                        return impl.insert_CharSequenceImpl(dest, dstOffset, src, start, end);
                }
            }

            // The plain insert treats a null src as the text null, so insert(0, null, 1, 3) puts
            // ul at the front.
            return dest.insert(dstOffset, src, start, end);
        }
    }

    public static StringBuffer insert_String(StringBuffer dest, int dstOffset, String src, int start, int end) {
        // No lock of its own; the range form of insert_CharSequence holds dest's monitor when it
        // calls here.
        return (src == null || TaintTrampoline.impl.isNotTainted(src, dest)) ? dest.insert(dstOffset, src, start, end) : impl.insert_StringImpl(dest, dstOffset, src, start, end);
    }

    public static StringBuffer insert_StringBuilder(StringBuffer dest, int dstOffset, StringBuilder src, int start, int end) {
        return (src == null || TaintTrampoline.impl.isNotTainted(src, dest)) ? dest.insert(dstOffset, src, start, end) : impl.insert_StringBuilderImpl(dest, dstOffset, src, start, end);
    }

    public static StringBuffer insert_StringBuffer(StringBuffer dest, int dstOffset, StringBuffer src, int start, int end) {
        return (src == null || TaintTrampoline.impl.isNotTainted(dest, src)) ? dest.insert(dstOffset, src, start, end) : impl.insert_StringBufferImpl(dest, dstOffset, src, start, end);
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.insert(IZ)Ljava/lang/StringBuffer;")
    public static StringBuffer insert_boolean(StringBuffer dest, int offset, boolean b) {
        synchronized (dest) {
            // This and the following primitive inserts pass only dest to the taint query, as the
            // primitive appends do.
            return TaintTrampoline.impl.isNotTainted(dest) ? dest.insert(offset, b) : impl.insert_booleanImpl(dest, offset, b);
        }
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.insert(IC)Ljava/lang/StringBuffer;")
    public static StringBuffer insert_char(StringBuffer dest, int offset, char c) {
        synchronized (dest) {
            return TaintTrampoline.impl.isNotTainted(dest) ? dest.insert(offset, c) : impl.insert_charImpl(dest, offset, c);
        }
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.insert(II)Ljava/lang/StringBuffer;")
    public static StringBuffer insert_int(StringBuffer dest, int offset, int i) {
        synchronized (dest) {
            return TaintTrampoline.impl.isNotTainted(dest) ? dest.insert(offset, i) : impl.insert_intImpl(dest, offset, i);
        }
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.insert(IJ)Ljava/lang/StringBuffer;")
    public static StringBuffer insert_long(StringBuffer dest, int offset, long l) {
        synchronized (dest) {
            return TaintTrampoline.impl.isNotTainted(dest) ? dest.insert(offset, l) : impl.insert_longImpl(dest, offset, l);
        }
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.insert(IF)Ljava/lang/StringBuffer;")
    public static StringBuffer insert_float(StringBuffer dest, int offset, float f) {
        synchronized (dest) {
            return TaintTrampoline.impl.isNotTainted(dest) ? dest.insert(offset, f) : impl.insert_floatImpl(dest, offset, f);
        }
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.insert(ID)Ljava/lang/StringBuffer;")
    public static StringBuffer insert_double(StringBuffer dest, int offset, double d) {
        synchronized (dest) {
            return TaintTrampoline.impl.isNotTainted(dest) ? dest.insert(offset, d) : impl.insert_doubleImpl(dest, offset, d);
        }
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.reverse()Ljava/lang/StringBuffer;")
    public static StringBuffer reverse(StringBuffer sb) {
        synchronized (sb) {
            // The plain reverse keeps each surrogate pair in order instead of swapping its two
            // halves.
            return TaintTrampoline.impl.isNotTainted(sb) ? sb.reverse() : impl.reverseImpl(sb);
        }
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.toString()Ljava/lang/String;")
    public static String toString(StringBuffer sb) {
        synchronized (sb) {
            // Even a pure read goes through the check, so a tainted buffer's string comes from
            // toStringImpl rather than from StringBuffer.toString.
            return TaintTrampoline.impl.isNotTainted(sb) ? sb.toString() : impl.toStringImpl(sb);
        }
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.substring(II)Ljava/lang/String;")
    public static String substring(StringBuffer dest, int start, int end) {
        synchronized (dest) {
            // Plain path throws StringIndexOutOfBoundsException when start is negative, start
            // exceeds end, or end exceeds the length.
            return TaintTrampoline.impl.isNotTainted(dest) ? dest.substring(start, end) : impl.substringImpl(dest, start, end);
        }
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.subSequence(II)Ljava/lang/CharSequence;")
    public static CharSequence subSequence(StringBuffer dest, int start, int end) {
        synchronized (dest) {
            // Range rules match substring(start, end); substringImpl and subSequenceImpl are
            // separate Impl methods, so a subclass may answer each differently.
            return TaintTrampoline.impl.isNotTainted(dest) ? dest.subSequence(start, end) : impl.subSequenceImpl(dest, start, end);
        }
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.substring(I)Ljava/lang/String;")
    public static String substring(StringBuffer dest, int start) {
        synchronized (dest) {
            // Equivalent on the plain path to substring(start, length()).
            return TaintTrampoline.impl.isNotTainted(dest) ? dest.substring(start) : impl.substringImpl(dest, start);
        }
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.setCharAt(IC)V")
    public static void setCharAt(StringBuffer dest, int index, char c) {
        synchronized (dest) {
            // The void hooks use if and else in place of the conditional expression because there
            // is no value to return.
            if (TaintTrampoline.impl.isNotTainted(dest))
                dest.setCharAt(index, c);
            else
                impl.setCharAtImpl(dest, index, c);
        }
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.setLength(I)V")
    public static void setLength(StringBuffer dest, int newLength) {
        synchronized (dest) {
            // On the plain path growing pads with null characters, shrinking drops the tail, and a
            // negative newLength throws IndexOutOfBoundsException.
            if (TaintTrampoline.impl.isNotTainted(dest))
                dest.setLength(newLength);
            else
                impl.setLengthImpl(dest, newLength);
        }
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.trimToSize()V")
    public static void trimToSize(StringBuffer dest) {
        synchronized (dest) {
            // trimToSize has no argument to query, so dest's taint alone selects the path.
            if (TaintTrampoline.impl.isNotTainted(dest))
                dest.trimToSize();
            else
                impl.trimToSizeImpl(dest);
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    // Appendable methods
    //////////////////////////////////////////////////////////////////////////////

    @InvokeHookFor(method = "java/lang/StringBuffer.append(C)Ljava/lang/Appendable;")
    public static Appendable Appendable_append_char(StringBuffer dest, char c) throws IOException {
        // Covers the Appendable-typed descriptor: it locks dest and defers to the
        // StringBuffer-typed hook, whose own lock re-enters the same monitor; the throws clause
        // matches Appendable although the delegate declares no checked exception.
        synchronized (dest) { return append_char(dest, c); }
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.append(Ljava/lang/CharSequence;II)Ljava/lang/Appendable;")
    public static Appendable Appendable_append_CharSequence(StringBuffer dest, CharSequence src, int start, int end) throws IOException {
        // Defers to the range form of append_CharSequence, so the exact-class dispatch and range
        // rules above apply unchanged.
        synchronized (dest) { return append_CharSequence(dest, src, start, end); }
    }

    @InvokeHookFor(method = "java/lang/StringBuffer.append(Ljava/lang/CharSequence;)Ljava/lang/Appendable;")
    public static Appendable Appendable_append_CharSequence(StringBuffer dest, CharSequence src) throws IOException {
        // Defers to the two-argument append_CharSequence; the StringBuffer it returns is handed
        // back typed as Appendable.
        synchronized (dest) { return append_CharSequence(dest, src); }
    }
}
