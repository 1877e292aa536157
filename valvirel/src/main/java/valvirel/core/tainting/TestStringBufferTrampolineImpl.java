/*
 * Checks a tainting StringBuffer implementation against plain StringBuffer behaviour. Each
 * operation hook first computes an expected result by running the standard StringBuffer method on
 * a copy, or directly on the buffer when the method does not change it. It then forwards the same
 * arguments to the implementation registered through test() and compares the two with
 * TaintDebugger.testEquals. It returns the delegate's result, and any Throwable raised during
 * delegation or comparison is turned into TaintDebugger.testFailed's exception and rethrown.
 * test() must be called before any hook runs, because every hook dereferences taintImpl.
 */
package valvirel.core.tainting;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.trampolines.FastStringBufferTrampoline;

public final class TestStringBufferTrampolineImpl extends FastStringBufferTrampoline {
    /**
     * Delegate under test; it stays null until test() assigns it, and test() allows only one
     * assignment.
     */
    CommonStringBufferTrampolineImpl taintImpl;

    /**
     * Built as the active trampoline; if the superclass's getImpl() does not return this instance,
     * the tainting self-test is marked failed before the warning is logged.
     */
    public TestStringBufferTrampolineImpl() {
        if(getImpl() != this) BuiltInSelfTest.TAINTING.fail("testing error");

        ConsoleLogger.warning("tainted java.lang.StringBuffer testing is enabled");
    }

    /**
     * Registers the implementation to verify. A second call finds the field already set and
     * reports a self-test failure instead of replacing the delegate.
     */
    public final void test(CommonStringBufferTrampolineImpl taintImpl) {
        if(this.taintImpl != null) BuiltInSelfTest.TAINTING.fail("testing error");
        this.taintImpl = taintImpl;
    }

    // plain copy used to compute the expected result
    private static StringBuffer copy(final StringBuffer buffer) {
        // The copy holds the same characters but is a separate object, so the expected operation
        // leaves the caller's buffer untouched for the delegate.
        return new StringBuffer(buffer);
    }

    @Override
    protected StringBuffer append_StringImpl(final StringBuffer buffer, final String str) {
        // The expected value is computed before delegating, because the delegate receives the same
        // buffer and may change it. With buffer "ab" and str "c" the expected result is "abc";
        // with str null, StringBuffer appends the four characters "null", giving "abnull".
        final StringBuffer ur = copy(buffer).append(str);
        try {
            // The delegate's exceptions and comparison failures are caught below. Exceptions from
            // the expected computation above are not inside the try block, so they propagate
            // unchanged.
            final StringBuffer test = this.taintImpl.append_StringImpl(buffer, str);
            TaintDebugger.testEquals(ur, test);
            return test;
        } catch(final Throwable th) {
            throw TaintDebugger.testFailed(th);
        }
    }

    @Override
    protected StringBuffer append_StringBuilderImpl(final StringBuffer buffer, final StringBuilder str) {
        // A null StringBuilder is appended as "null" by the standard method, so the delegate must
        // produce the same text for that case.
        final StringBuffer ur = copy(buffer).append(str);
        try {
            final StringBuffer test = this.taintImpl.append_StringBuilderImpl(buffer, str);
            TaintDebugger.testEquals(ur, test);
            return test;
        } catch(final Throwable th) {
            throw TaintDebugger.testFailed(th);
        }
    }

    @Override
    protected StringBuffer append_StringBufferImpl(final StringBuffer buffer, final StringBuffer str) {
        // Appending the buffer's own content is possible when str is the same object as buffer;
        // the expected side then reads the original, unmodified argument.
        final StringBuffer ur = copy(buffer).append(str);
        try {
            final StringBuffer test = this.taintImpl.append_StringBufferImpl(buffer, str);
            TaintDebugger.testEquals(ur, test);
            return test;
        } catch(final Throwable th) {
            throw TaintDebugger.testFailed(th);
        }
    }

    @Override
    protected StringBuffer append_CharSequenceImpl(final StringBuffer buffer, final CharSequence str) {
        // Resolves to StringBuffer.append(CharSequence), where a null sequence also becomes the
        // text "null".
        final StringBuffer ur = copy(buffer).append(str);
        try {
            final StringBuffer test = this.taintImpl.append_CharSequenceImpl(buffer, str);
            TaintDebugger.testEquals(ur, test);
            return test;
        } catch(final Throwable th) {
            throw TaintDebugger.testFailed(th);
        }
    }

    @Override
    protected StringBuffer append_CharSequenceImpl(final StringBuffer buffer, final CharSequence s, final int start, final int end) {
        // Here start and end are indices, not a length. For s "hello", start 1 and end 3 append
        // "el". Bad bounds throw IndexOutOfBoundsException from the copy before the delegate runs.
        final StringBuffer ur = copy(buffer).append(s, start, end);
        try {
            final StringBuffer test = this.taintImpl.append_CharSequenceImpl(buffer, s, start, end);
            TaintDebugger.testEquals(ur, test);
            return test;
        } catch(final Throwable th) {
            throw TaintDebugger.testFailed(th);
        }
    }

    @Override
    protected StringBuffer append_StringImpl(final StringBuffer buffer, final String str, final int offset, final int len) {
        // StringBuffer has no append(String, int, int), so this call binds to append(CharSequence,
        // int, int). The expected value therefore treats offset and len as start and end: "hello",
        // 1, 3 yields "el".
        final StringBuffer ur = copy(buffer).append(str, offset, len);
        try {
            final StringBuffer test = this.taintImpl.append_StringImpl(buffer, str, offset, len);
            TaintDebugger.testEquals(ur, test);
            return test;
        } catch(final Throwable th) {
            throw TaintDebugger.testFailed(th);
        }
    }

    @Override
    protected StringBuffer append_StringBuilderImpl(final StringBuffer buffer, final StringBuilder str, final int offset, final int len) {
        // Binds to append(CharSequence, int, int) as well, so the two ints act as start and end
        // indices on the StringBuilder.
        final StringBuffer ur = copy(buffer).append(str, offset, len);
        try {
            final StringBuffer test = this.taintImpl.append_StringBuilderImpl(buffer, str, offset, len);
            TaintDebugger.testEquals(ur, test);
            return test;
        } catch(final Throwable th) {
            throw TaintDebugger.testFailed(th);
        }
    }

    @Override
    protected StringBuffer append_StringBufferImpl(final StringBuffer buffer, final StringBuffer str, final int offset, final int len) {
        // Same overload as the other sequence variants: offset and len are read as start and end
        // positions in str.
        final StringBuffer ur = copy(buffer).append(str, offset, len);
        try {
            final StringBuffer test = this.taintImpl.append_StringBufferImpl(buffer, str, offset, len);
            TaintDebugger.testEquals(ur, test);
            return test;
        } catch(final Throwable th) {
            throw TaintDebugger.testFailed(th);
        }
    }

    @Override
    protected StringBuffer append_charArrayImpl(final StringBuffer buffer, final char[] str) {
        // A null array makes the expected computation throw NullPointerException outside the try
        // block, so the delegate is never called.
        final StringBuffer ur = copy(buffer).append(str);
        try {
            final StringBuffer test = this.taintImpl.append_charArrayImpl(buffer, str);
            TaintDebugger.testEquals(ur, test);
            return test;
        } catch(final Throwable th) {
            throw TaintDebugger.testFailed(th);
        }
    }

    @Override
    protected StringBuffer append_charArrayImpl(final StringBuffer buffer, final char[] str, final int offset, final int len) {
        // For char arrays the standard overload really takes an offset and a count. For
        // {'a','b','c','d'}, offset 1 and len 2, "bc" is appended.
        final StringBuffer ur = copy(buffer).append(str, offset, len);
        try {
            final StringBuffer test = this.taintImpl.append_charArrayImpl(buffer, str, offset, len);
            TaintDebugger.testEquals(ur, test);
            return test;
        } catch(final Throwable th) {
            throw TaintDebugger.testFailed(th);
        }
    }

    @Override
    protected StringBuffer append_booleanImpl(final StringBuffer buffer, final boolean b) {
        // Expected text is "true" or "false" appended after the current content.
        final StringBuffer ur = copy(buffer).append(b);
        try {
            final StringBuffer test = this.taintImpl.append_booleanImpl(buffer, b);
            TaintDebugger.testEquals(ur, test);
            return test;
        } catch(final Throwable th) {
            throw TaintDebugger.testFailed(th);
        }
    }

    @Override
    protected StringBuffer append_charImpl(final StringBuffer buffer, final char c) {
        final StringBuffer ur = copy(buffer).append(c);
        try {
            final StringBuffer test = this.taintImpl.append_charImpl(buffer, c);
            TaintDebugger.testEquals(ur, test);
            return test;
        } catch(final Throwable th) {
            throw TaintDebugger.testFailed(th);
        }
    }

    @Override
    protected StringBuffer append_intImpl(final StringBuffer buffer, final int i) {
        // The decimal form is appended, including the sign: buffer "x" with i = -42 expects
        // "x-42".
        final StringBuffer ur = copy(buffer).append(i);
        try {
            final StringBuffer test = this.taintImpl.append_intImpl(buffer, i);
            TaintDebugger.testEquals(ur, test);
            return test;
        } catch(final Throwable th) {
            throw TaintDebugger.testFailed(th);
        }
    }

    @Override
    protected StringBuffer append_longImpl(final StringBuffer buffer, final long l) {
        // Long values are appended in full. Long.MIN_VALUE adds 20 characters, so the delegate
        // must not truncate.
        final StringBuffer ur = copy(buffer).append(l);
        try {
            final StringBuffer test = this.taintImpl.append_longImpl(buffer, l);
            TaintDebugger.testEquals(ur, test);
            return test;
        } catch(final Throwable th) {
            throw TaintDebugger.testFailed(th);
        }
    }

    @Override
    protected StringBuffer append_floatImpl(final StringBuffer buffer, final float f) {
        // The expected text uses Float.toString formatting: 1.0f appends "1.0", not "1".
        final StringBuffer ur = copy(buffer).append(f);
        try {
            final StringBuffer test = this.taintImpl.append_floatImpl(buffer, f);
            TaintDebugger.testEquals(ur, test);
            return test;
        } catch(final Throwable th) {
            throw TaintDebugger.testFailed(th);
        }
    }

    @Override
    protected StringBuffer append_doubleImpl(final StringBuffer buffer, final double d) {
        // Double formatting follows Double.toString. For example, 1e10 appends "1.0E10".
        final StringBuffer ur = copy(buffer).append(d);
        final StringBuffer test = this.taintImpl.append_doubleImpl(buffer, d);
        TaintDebugger.testEquals(ur, test);
        return test;
    }

    @Override
    protected StringBuffer appendCodePointImpl(final StringBuffer buffer, final int codePoint) {
        // A supplementary code point such as 0x1F600 adds two chars, a surrogate pair. An invalid
        // code point throws IllegalArgumentException from the copy before delegation.
        final StringBuffer ur = copy(buffer).appendCodePoint(codePoint);
        try {
            final StringBuffer test = this.taintImpl.appendCodePointImpl(buffer, codePoint);
            TaintDebugger.testEquals(ur, test);
            return test;
        } catch(final Throwable th) {
            throw TaintDebugger.testFailed(th);
        }
    }

    @Override
    protected StringBuffer deleteImpl(final StringBuffer buffer, final int start, final int end) {
        // An end past the length is clamped. "abc" with start 1 and end 10 expects "a". A start
        // greater than end throws from the copy.
        final StringBuffer ur = copy(buffer).delete(start, end);
        try {
            final StringBuffer test = this.taintImpl.deleteImpl(buffer, start, end);
            TaintDebugger.testEquals(ur, test);
            return test;
        } catch(final Throwable th) {
            throw TaintDebugger.testFailed(th);
        }
    }

    @Override
    protected StringBuffer deleteCharAtImpl(final StringBuffer buffer, final int index) {
        // Removes exactly one char. Index 1 on "abc" gives "ac". An index outside 0..length-1
        // throws StringIndexOutOfBoundsException here, before the delegate runs.
        final StringBuffer ur = copy(buffer).deleteCharAt(index);
        try {
            final StringBuffer test = this.taintImpl.deleteCharAtImpl(buffer, index);
            TaintDebugger.testEquals(ur, test);
            return test;
        } catch(final Throwable th) {
            throw TaintDebugger.testFailed(th);
        }
    }

    @Override
    protected StringBuffer replace_StringImpl(final StringBuffer buffer, final int start, final int end, final String str) {
        // The range [start, end) is replaced, with end clamped to the length. "abcd" with 1, 3 and
        // "X" gives "aXd". Start and end equal inserts without removing anything.
        final StringBuffer ur = copy(buffer).replace(start, end, str);
        try {
            final StringBuffer test = this.taintImpl.replace_StringImpl(buffer, start, end, str);
            TaintDebugger.testEquals(ur, test);
            return test;
        } catch(final Throwable th) {
            throw TaintDebugger.testFailed(th);
        }
    }

    @Override
    protected StringBuffer insert_charArrayImpl(final StringBuffer buffer, final int index, final char[] str, final int offset, final int len) {
        // Inserts len chars of str starting at offset, at position index. Into "ad" at index 1
        // with {'b','c'}, 0 and 2, the result is "abcd".
        final StringBuffer ur = copy(buffer).insert(index, str, offset, len);
        try {
            final StringBuffer test = this.taintImpl.insert_charArrayImpl(buffer, index, str, offset, len);
            TaintDebugger.testEquals(ur, test);
            return test;
        } catch(final Throwable th) {
            throw TaintDebugger.testFailed(th);
        }
    }

    @Override
    protected StringBuffer insert_StringImpl(final StringBuffer buffer, final int offset, final String str) {
        // Offset may equal the length, which appends. A null String inserts "null".
        final StringBuffer ur = copy(buffer).insert(offset, str);
        try {
            final StringBuffer test = this.taintImpl.insert_StringImpl(buffer, offset, str);
            TaintDebugger.testEquals(ur, test);
            return test;
        } catch(final Throwable th) {
            throw TaintDebugger.testFailed(th);
        }
    }

    @Override
    protected StringBuffer insert_charArrayImpl(final StringBuffer buffer, final int offset, final char[] str) {
        // Inserts the whole array at offset. A null array throws outside the try block.
        final StringBuffer ur = copy(buffer).insert(offset, str);
        try {
            final StringBuffer test = this.taintImpl.insert_charArrayImpl(buffer, offset, str);
            TaintDebugger.testEquals(ur, test);
            return test;
        } catch(final Throwable th) {
            throw TaintDebugger.testFailed(th);
        }
    }

    @Override
    protected StringBuffer insert_CharSequenceImpl(final StringBuffer buffer, final int index, final CharSequence s) {
        // A null sequence is inserted as "null", matching the String variant.
        final StringBuffer ur = copy(buffer).insert(index, s);
        try {
            final StringBuffer test = this.taintImpl.insert_CharSequenceImpl(buffer, index, s);
            TaintDebugger.testEquals(ur, test);
            return test;
        } catch(final Throwable th) {
            throw TaintDebugger.testFailed(th);
        }
    }

    @Override
    protected StringBuffer insert_StringBuilderImpl(final StringBuffer buffer, final int offset, final StringBuilder str) {
        // Resolves to insert(int, CharSequence), so the builder's current characters are inserted
        // at offset.
        final StringBuffer ur = copy(buffer).insert(offset, str);
        try {
            final StringBuffer test = this.taintImpl.insert_StringBuilderImpl(buffer, offset, str);
            TaintDebugger.testEquals(ur, test);
            return test;
        } catch(final Throwable th) {
            throw TaintDebugger.testFailed(th);
        }
    }

    @Override
    protected StringBuffer insert_StringBufferImpl(final StringBuffer buffer, final int offset, final StringBuffer str) {
        // The argument buffer is inserted through the CharSequence overload. If str is the same
        // object as buffer, the copy reads its unchanged original content.
        final StringBuffer ur = copy(buffer).insert(offset, str);
        try {
            final StringBuffer test = this.taintImpl.insert_StringBufferImpl(buffer, offset, str);
            TaintDebugger.testEquals(ur, test);
            return test;
        } catch(final Throwable th) {
            throw TaintDebugger.testFailed(th);
        }
    }

    @Override
    protected StringBuffer insert_CharSequenceImpl(final StringBuffer buffer, final int offset, final CharSequence s, final int start, final int end) {
        // Start and end index into s, and offset indexes into the buffer. Inserting "hello" with 1
        // and 3 at offset 0 of "X" gives "elX".
        final StringBuffer ur = copy(buffer).insert(offset, s, start, end);
        try {
            final StringBuffer test = this.taintImpl.insert_CharSequenceImpl(buffer, offset, s, start, end);
            TaintDebugger.testEquals(ur, test);
            return test;
        } catch(final Throwable th) {
            throw TaintDebugger.testFailed(th);
        }
    }

    @Override
    protected StringBuffer insert_StringImpl(final StringBuffer buffer, final int offset, final String str, final int str_offset, final int len) {
        // StringBuffer has no insert(int, String, int, int), so this binds to insert(int,
        // CharSequence, int, int). str_offset and len are therefore start and end indices into
        // str.
        final StringBuffer ur = copy(buffer).insert(offset, str, str_offset, len);
        try {
            final StringBuffer test = this.taintImpl.insert_StringImpl(buffer, offset, str, str_offset, len);
            TaintDebugger.testEquals(ur, test);
            return test;
        } catch(final Throwable th) {
            throw TaintDebugger.testFailed(th);
        }
    }

    @Override
    protected StringBuffer insert_StringBuilderImpl(final StringBuffer buffer, final int offset, final StringBuilder str, final int str_offset, final int len) {
        // Uses the same CharSequence overload, so str_offset and len are read as start and end
        // positions in the builder.
        final StringBuffer ur = copy(buffer).insert(offset, str, str_offset, len);
        try {
            final StringBuffer test = this.taintImpl.insert_StringBuilderImpl(buffer, offset, str, str_offset, len);
            TaintDebugger.testEquals(ur, test);
            return test;
        } catch(final Throwable th) {
            throw TaintDebugger.testFailed(th);
        }
    }

    @Override
    protected StringBuffer insert_StringBufferImpl(final StringBuffer buffer, final int offset, final StringBuffer str, final int str_offset, final int len) {
        // Again the CharSequence overload, so str_offset and len act as start and end indices in
        // the argument buffer.
        final StringBuffer ur = copy(buffer).insert(offset, str, str_offset, len);
        try {
            final StringBuffer test = this.taintImpl.insert_StringBufferImpl(buffer, offset, str, str_offset, len);
            TaintDebugger.testEquals(ur, test);
            return test;
        } catch(final Throwable th) {
            throw TaintDebugger.testFailed(th);
        }
    }

    @Override
    protected StringBuffer insert_booleanImpl(final StringBuffer buffer, final int offset, final boolean b) {
        // Inserts "true" or "false" at offset. An offset beyond the length throws from the copy.
        final StringBuffer ur = copy(buffer).insert(offset, b);
        try {
            final StringBuffer test = this.taintImpl.insert_booleanImpl(buffer, offset, b);
            TaintDebugger.testEquals(ur, test);
            return test;
        } catch(final Throwable th) {
            throw TaintDebugger.testFailed(th);
        }
    }

    @Override
    protected StringBuffer insert_charImpl(final StringBuffer buffer, final int offset, final char c) {
        // A single char is inserted. Offset 0 on "bc" with 'a' gives "abc".
        final StringBuffer ur = copy(buffer).insert(offset, c);
        try {
            final StringBuffer test = this.taintImpl.insert_charImpl(buffer, offset, c);
            TaintDebugger.testEquals(ur, test);
            return test;
        } catch(final Throwable th) {
            throw TaintDebugger.testFailed(th);
        }
    }

    @Override
    protected StringBuffer insert_intImpl(final StringBuffer buffer, final int offset, final int i) {
        // Inserts the decimal text, so -7 at offset 1 in "ab" gives "a-7b".
        final StringBuffer ur = copy(buffer).insert(offset, i);
        try {
            final StringBuffer test = this.taintImpl.insert_intImpl(buffer, offset, i);
            TaintDebugger.testEquals(ur, test);
            return test;
        } catch(final Throwable th) {
            throw TaintDebugger.testFailed(th);
        }
    }

    @Override
    protected StringBuffer insert_longImpl(final StringBuffer buffer, final int offset, final long l) {
        // Same as the int variant, but uses Long.toString formatting.
        final StringBuffer ur = copy(buffer).insert(offset, l);
        try {
            final StringBuffer test = this.taintImpl.insert_longImpl(buffer, offset, l);
            TaintDebugger.testEquals(ur, test);
            return test;
        } catch(final Throwable th) {
            throw TaintDebugger.testFailed(th);
        }
    }

    @Override
    protected StringBuffer insert_floatImpl(final StringBuffer buffer, final int offset, final float f) {
        // Uses Float.toString text, for instance "NaN" or "Infinity" for special values.
        final StringBuffer ur = copy(buffer).insert(offset, f);
        try {
            final StringBuffer test = this.taintImpl.insert_floatImpl(buffer, offset, f);
            TaintDebugger.testEquals(ur, test);
            return test;
        } catch(final Throwable th) {
            throw TaintDebugger.testFailed(th);
        }
    }

    @Override
    protected StringBuffer insert_doubleImpl(final StringBuffer buffer, final int offset, final double d) {
        // Uses Double.toString text, so the delegate must match the exponent notation for large
        // and small magnitudes.
        final StringBuffer ur = copy(buffer).insert(offset, d);
        try {
            final StringBuffer test = this.taintImpl.insert_doubleImpl(buffer, offset, d);
            TaintDebugger.testEquals(ur, test);
            return test;
        } catch(final Throwable th) {
            throw TaintDebugger.testFailed(th);
        }
    }

    @Override
    protected StringBuffer reverseImpl(final StringBuffer buffer) {
        // The standard reverse keeps surrogate pairs in order, so the delegate's reversal must do
        // the same for supplementary characters.
        final StringBuffer ur = copy(buffer).reverse();
        try {
            final StringBuffer test = this.taintImpl.reverseImpl(buffer);
            TaintDebugger.testEquals(ur, test);
            return test;
        } catch(final Throwable th) {
            throw TaintDebugger.testFailed(th);
        }
    }

    @Override
    protected String toStringImpl(final StringBuffer buffer) {
        try {
            // No copy is needed because toString does not change the buffer, so the buffer itself
            // is passed as the expected value.
            final String test = this.taintImpl.toStringImpl(buffer);
            TaintDebugger.testEquals(buffer, test);
            return test;
        } catch(final Throwable th) {
            throw TaintDebugger.testFailed(th);
        }
    }

    @Override
    protected String substringImpl(final StringBuffer buffer, final int start, final int end) {
        // substring does not modify the buffer, so the expected value is taken directly from it.
        // Invalid bounds throw before the delegate is called.
        final String ur = buffer.substring(start, end);
        try {
            final String test = this.taintImpl.substringImpl(buffer, start, end);
            TaintDebugger.testEquals(ur, test);
            return test;
        } catch(final Throwable th) {
            throw TaintDebugger.testFailed(th);
        }
    }

    @Override
    protected CharSequence subSequenceImpl(final StringBuffer buffer, final int start, final int end) {
        // Computed directly on the buffer, as with substring. "abcd" with 1 and 3 gives "bc".
        final CharSequence ur = buffer.subSequence(start, end);
        try {
            final CharSequence test = this.taintImpl.subSequenceImpl(buffer, start, end);
            TaintDebugger.testEquals(ur, test);
            return test;
        } catch(final Throwable th) {
            throw TaintDebugger.testFailed(th);
        }
    }

    @Override
    protected String substringImpl(final StringBuffer buffer, final int start) {
        // Takes everything from start to the end. A start equal to the length yields the empty
        // string.
        final String ur = buffer.substring(start);
        try {
            final String test = this.taintImpl.substringImpl(buffer, start);
            TaintDebugger.testEquals(ur, test);
            return test;
        } catch(final Throwable th) {
            throw TaintDebugger.testFailed(th);
        }
    }

    @Override
    protected void setCharAtImpl(final StringBuffer buffer, final int index, final char ch) {
        // The method returns nothing, so the expected state is built on a copy and then compared
        // with the caller's buffer after the delegate has modified it in place.
        final StringBuffer ur = copy(buffer);
        // An index outside 0..length-1 throws here, before the delegate can touch the buffer.
        ur.setCharAt(index, ch);
        try {
            this.taintImpl.setCharAtImpl(buffer, index, ch);
            TaintDebugger.testEquals(ur, buffer);
        } catch(final Throwable th) {
            throw TaintDebugger.testFailed(th);
        }
    }

    @Override
    protected void setLengthImpl(final StringBuffer buffer, final int newLength) {
        final StringBuffer ur = copy(buffer);
        ur.setLength(newLength);
        try {
            this.taintImpl.setLengthImpl(buffer, newLength);
            // The comparison targets the argument buffer because the delegate's only observable
            // output is the change it makes to that buffer.
            TaintDebugger.testEquals(ur, buffer);
        } catch(final Throwable th) {
            throw TaintDebugger.testFailed(th);
        }
    }

    @Override
    protected void trimToSizeImpl(final StringBuffer buffer) {
        // trimToSize changes only the capacity, so the expected content equals the original
        // characters and the comparison checks that the delegate left them unchanged.
        final StringBuffer ur = copy(buffer);
        ur.trimToSize();
        try {
            this.taintImpl.trimToSizeImpl(buffer);
            TaintDebugger.testEquals(ur, buffer);
        } catch(final Throwable th) {
            throw TaintDebugger.testFailed(th);
        }
    }
}
