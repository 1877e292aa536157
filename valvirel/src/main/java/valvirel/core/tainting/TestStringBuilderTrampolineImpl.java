/*
 * Checks a tainting-aware StringBuilder implementation against the plain JDK StringBuilder. Each
 * overridden operation first computes a reference result with the ordinary StringBuilder call on a
 * private copy of the receiver. It then forwards the same call to taintImpl, compares the two with
 * TaintDebugger.testEquals, and returns the delegate's result, so the program keeps running on the
 * delegate's output. Construction expects getImpl() to already return this instance, and test()
 * must install the delegate once before any operation is routed here. Failures raised by the
 * delegate or by the comparison are rethrown through TaintDebugger.testFailed.
 */
package valvirel.core.tainting;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.trampolines.FastStringBuilderTrampoline;

public final class TestStringBuilderTrampolineImpl
		extends FastStringBuilderTrampoline
{
	/**
	 * Delegate under test, null until test() supplies it; every method here calls it inside its
	 * try block, so a call made before test() ends in a NullPointerException that is reported
	 * through testFailed.
	 */
	CommonStringBuilderTrampolineImpl taintImpl;

	public TestStringBuilderTrampolineImpl ()
	{
		// The trampoline must already report this object as its active implementation when it is
		// constructed; otherwise the tainting self-test is failed with a generic message.
		if( getImpl() != this ) {
			BuiltInSelfTest.TAINTING.fail( "testing error" );
		}
		ConsoleLogger.warning( "tainted java.lang.StringBuilder testing is enabled" );
	}

	public final void test ( CommonStringBuilderTrampolineImpl taintImpl )
	{
		// The delegate is accepted only while the field is still null; calling test() again after
		// it has been set fails the self-test.
		if( this.taintImpl != null ) {
			BuiltInSelfTest.TAINTING.fail( "testing error" );
		}
		this.taintImpl = taintImpl;
	}

	/**
	 * Reference results are built on a fresh copy because StringBuilder mutators change their
	 * receiver; applying the operation to o itself would apply it twice once the delegate also ran
	 * on o.
	 */
	private static StringBuilder copy ( StringBuilder o )
	{
		return new StringBuilder( o );
	}

	protected StringBuilder append_StringImpl ( StringBuilder o, String str )
	{
		// The reference is computed before the try, so if the plain JDK append throws, that
		// exception propagates unwrapped and the delegate is never called; for example o "ab" and
		// str "cd" give "abcd", and a null str gives "abnull".
		StringBuilder expectedValue = copy( o ).append( str );
		try {
			// The delegate receives the caller's own o, not the copy, so its result reflects what
			// the delegate does to the real builder.
			StringBuilder actualValue = taintImpl.append_StringImpl( o, str );
			TaintDebugger.testEquals( expectedValue, actualValue );
			return actualValue;
		} catch( Throwable t ) {
			throw TaintDebugger.testFailed( t );
		}
	}

	protected StringBuilder append_StringBuilderImpl ( StringBuilder o, StringBuilder str )
	{
		StringBuilder expectedValue = copy( o ).append( str );
		try {
			StringBuilder actualValue = taintImpl.append_StringBuilderImpl( o, str );
			TaintDebugger.testEquals( expectedValue, actualValue );
			return actualValue;
		} catch( Throwable t ) {
			throw TaintDebugger.testFailed( t );
		}
	}

	protected StringBuilder append_StringBufferImpl ( StringBuilder o, StringBuffer str )
	{
		StringBuilder expectedValue = copy( o ).append( str );
		try {
			StringBuilder actualValue = taintImpl.append_StringBufferImpl( o, str );
			TaintDebugger.testEquals( expectedValue, actualValue );
			return actualValue;
		} catch( Throwable t ) {
			throw TaintDebugger.testFailed( t );
		}
	}

	protected StringBuilder append_CharSequenceImpl ( StringBuilder o, CharSequence str )
	{
		StringBuilder expectedValue = copy( o ).append( str );
		try {
			StringBuilder actualValue = taintImpl.append_CharSequenceImpl( o, str );
			TaintDebugger.testEquals( expectedValue, actualValue );
			return actualValue;
		} catch( Throwable t ) {
			throw TaintDebugger.testFailed( t );
		}
	}

	protected StringBuilder append_CharSequenceImpl ( StringBuilder o, CharSequence str, int start, int end )
	{
		// This resolves to append(CharSequence, int, int), with start inclusive and end exclusive:
		// o "ab", str "xyz", start 1, end 3 gives "abyz".
		StringBuilder expectedValue = copy( o ).append( str, start, end );
		try {
			StringBuilder actualValue = taintImpl.append_CharSequenceImpl( o, str, start, end );
			TaintDebugger.testEquals( expectedValue, actualValue );
			return actualValue;
		} catch( Throwable t ) {
			throw TaintDebugger.testFailed( t );
		}
	}

	public StringBuilder append_StringImpl ( StringBuilder o, String str, int offset, int len )
	{
		// A String argument with two ints also resolves to the JDK append(CharSequence, int, int)
		// overload, so offset and len act as start and end indices: o "ab", str "xyz", offset 1,
		// len 3 gives "abyz".
		StringBuilder expectedValue = copy( o ).append( str, offset, len );
		try {
			StringBuilder actualValue = taintImpl.append_StringImpl( o, str, offset, len );
			TaintDebugger.testEquals( expectedValue, actualValue );
			return actualValue;
		} catch( Throwable t ) {
			throw TaintDebugger.testFailed( t );
		}
	}

	public StringBuilder append_StringBuilderImpl ( StringBuilder o, StringBuilder str, int offset, int len )
	{
		// The same append(CharSequence, int, int) overload is used here, so offset is the first
		// index copied from str and len the exclusive end index.
		StringBuilder expectedValue = copy( o ).append( str, offset, len );
		try {
			StringBuilder actualValue = taintImpl.append_StringBuilderImpl( o, str, offset, len );
			TaintDebugger.testEquals( expectedValue, actualValue );
			return actualValue;
		} catch( Throwable t ) {
			throw TaintDebugger.testFailed( t );
		}
	}

	protected StringBuilder append_StringBufferImpl ( StringBuilder o, StringBuffer str, int offset, int len )
	{
		// As with the StringBuilder source, offset and len are passed to append(CharSequence, int,
		// int) and act as start and end indices into str.
		StringBuilder expectedValue = copy( o ).append( str, offset, len );
		try {
			StringBuilder actualValue = taintImpl.append_StringBufferImpl( o, str, offset, len );
			TaintDebugger.testEquals( expectedValue, actualValue );
			return actualValue;
		} catch( Throwable t ) {
			throw TaintDebugger.testFailed( t );
		}
	}

	protected StringBuilder append_charArrayImpl ( StringBuilder o, char[] str )
	{
		StringBuilder expectedValue = copy( o ).append( str );
		try {
			StringBuilder actualValue = taintImpl.append_charArrayImpl( o, str );
			TaintDebugger.testEquals( expectedValue, actualValue );
			return actualValue;
		} catch( Throwable t ) {
			throw TaintDebugger.testFailed( t );
		}
	}

	protected StringBuilder append_charArrayImpl ( StringBuilder o, char[] str, int offset, int len )
	{
		// Here the char[] overload is chosen, so offset and len really are a start index and a
		// count: str {'x','y','z'}, offset 1, len 2 appends "yz".
		StringBuilder expectedValue = copy( o ).append( str, offset, len );
		try {
			StringBuilder actualValue = taintImpl.append_charArrayImpl( o, str, offset, len );
			TaintDebugger.testEquals( expectedValue, actualValue );
			return actualValue;
		} catch( Throwable t ) {
			throw TaintDebugger.testFailed( t );
		}
	}

	protected StringBuilder append_booleanImpl ( StringBuilder o, boolean str )
	{
		// The reference appends the text "true" or "false", so the delegate's result must contain
		// those exact characters.
		StringBuilder expectedValue = copy( o ).append( str );
		try {
			StringBuilder actualValue = taintImpl.append_booleanImpl( o, str );
			TaintDebugger.testEquals( expectedValue, actualValue );
			return actualValue;
		} catch( Throwable t ) {
			throw TaintDebugger.testFailed( t );
		}
	}

	protected StringBuilder append_charImpl ( StringBuilder o, char str )
	{
		StringBuilder expectedValue = copy( o ).append( str );
		try {
			StringBuilder actualValue = taintImpl.append_charImpl( o, str );
			TaintDebugger.testEquals( expectedValue, actualValue );
			return actualValue;
		} catch( Throwable t ) {
			throw TaintDebugger.testFailed( t );
		}
	}

	protected StringBuilder append_intImpl ( StringBuilder o, int str )
	{
		// The reference uses the decimal text of the int, so -7 appended to "ab" gives "ab-7".
		StringBuilder expectedValue = copy( o ).append( str );
		try {
			StringBuilder actualValue = taintImpl.append_intImpl( o, str );
			TaintDebugger.testEquals( expectedValue, actualValue );
			return actualValue;
		} catch( Throwable t ) {
			throw TaintDebugger.testFailed( t );
		}
	}

	protected StringBuilder append_longImpl ( StringBuilder o, long str )
	{
		StringBuilder expectedValue = copy( o ).append( str );
		try {
			StringBuilder actualValue = taintImpl.append_longImpl( o, str );
			TaintDebugger.testEquals( expectedValue, actualValue );
			return actualValue;
		} catch( Throwable t ) {
			throw TaintDebugger.testFailed( t );
		}
	}

	protected StringBuilder append_floatImpl ( StringBuilder o, float str )
	{
		// The reference uses the standard float-to-text form, so 1.0f appended to "x" gives
		// "x1.0".
		StringBuilder expectedValue = copy( o ).append( str );
		try {
			StringBuilder actualValue = taintImpl.append_floatImpl( o, str );
			TaintDebugger.testEquals( expectedValue, actualValue );
			return actualValue;
		} catch( Throwable t ) {
			throw TaintDebugger.testFailed( t );
		}
	}

	protected StringBuilder append_doubleImpl ( StringBuilder o, double str )
	{
		StringBuilder expectedValue = copy( o ).append( str );
		try {
			StringBuilder actualValue = taintImpl.append_doubleImpl( o, str );
			TaintDebugger.testEquals( expectedValue, actualValue );
			return actualValue;
		} catch( Throwable t ) {
			throw TaintDebugger.testFailed( t );
		}
	}

	protected StringBuilder appendCodePointImpl ( StringBuilder o, int codePoint )
	{
		// A supplementary code point such as 0x1F600 adds a surrogate pair, so the reference grows
		// by two chars; an invalid code point throws here, before the delegate runs.
		StringBuilder expectedValue = copy( o ).appendCodePoint( codePoint );
		try {
			StringBuilder actualValue = taintImpl.appendCodePointImpl( o, codePoint );
			TaintDebugger.testEquals( expectedValue, actualValue );
			return actualValue;
		} catch( Throwable t ) {
			throw TaintDebugger.testFailed( t );
		}
	}

	protected StringBuilder deleteImpl ( StringBuilder o, int start, int end )
	{
		// The JDK delete clamps an end past the length, so "abc" with start 1 and end 10 gives
		// "a"; a negative start or a start greater than end throws before the delegate is called.
		StringBuilder expectedValue = copy( o ).delete( start, end );
		try {
			StringBuilder actualValue = taintImpl.deleteImpl( o, start, end );
			TaintDebugger.testEquals( expectedValue, actualValue );
			return actualValue;
		} catch( Throwable t ) {
			throw TaintDebugger.testFailed( t );
		}
	}

	protected StringBuilder deleteCharAtImpl ( StringBuilder o, int index )
	{
		// An index outside the current contents throws from the reference call, outside the try,
		// so such a failure is not wrapped by testFailed.
		StringBuilder expectedValue = copy( o ).deleteCharAt( index );
		try {
			StringBuilder actualValue = taintImpl.deleteCharAtImpl( o, index );
			TaintDebugger.testEquals( expectedValue, actualValue );
			return actualValue;
		} catch( Throwable t ) {
			throw TaintDebugger.testFailed( t );
		}
	}

	protected StringBuilder replace_StringImpl ( StringBuilder o, int start, int end, String str )
	{
		// Characters from start up to end are replaced by str, for example "abcd" with start 1,
		// end 3 and "X" gives "aXd".
		StringBuilder expectedValue = copy( o ).replace( start, end, str );
		try {
			StringBuilder actualValue = taintImpl.replace_StringImpl( o, start, end, str );
			TaintDebugger.testEquals( expectedValue, actualValue );
			return actualValue;
		} catch( Throwable t ) {
			throw TaintDebugger.testFailed( t );
		}
	}

	protected StringBuilder insert_charArrayImpl ( StringBuilder o, int index, char[] str, int offset, int len )
	{
		// This char[] insert takes a real offset and count: "ab" with index 1, {'x','y','z'},
		// offset 0, len 2 gives "axyb".
		StringBuilder expectedValue = copy( o ).insert( index, str, offset, len );
		try {
			StringBuilder actualValue = taintImpl.insert_charArrayImpl( o, index, str, offset, len );
			TaintDebugger.testEquals( expectedValue, actualValue );
			return actualValue;
		} catch( Throwable t ) {
			throw TaintDebugger.testFailed( t );
		}
	}

	protected StringBuilder insert_StringImpl ( StringBuilder o, int offset, String str )
	{
		// A null str is inserted as the text "null" by the reference, so "ab" at offset 1 becomes
		// "anullb".
		StringBuilder expectedValue = copy( o ).insert( offset, str );
		try {
			StringBuilder actualValue = taintImpl.insert_StringImpl( o, offset, str );
			TaintDebugger.testEquals( expectedValue, actualValue );
			return actualValue;
		} catch( Throwable t ) {
			throw TaintDebugger.testFailed( t );
		}
	}

	protected StringBuilder insert_charArrayImpl ( StringBuilder o, int offset, char[] str )
	{
		StringBuilder expectedValue = copy( o ).insert( offset, str );
		try {
			StringBuilder actualValue = taintImpl.insert_charArrayImpl( o, offset, str );
			TaintDebugger.testEquals( expectedValue, actualValue );
			return actualValue;
		} catch( Throwable t ) {
			throw TaintDebugger.testFailed( t );
		}
	}

	/**
	 * In this overload the builder being changed arrives as offset and the insert position as
	 * index; both are passed to the copy and to the delegate in that order.
	 */
	protected StringBuilder insert_CharSequenceImpl ( StringBuilder offset, int index, CharSequence str )
	{
		StringBuilder expectedValue = copy( offset ).insert( index, str );
		try {
			StringBuilder actualValue = taintImpl.insert_CharSequenceImpl( offset, index, str );
			TaintDebugger.testEquals( expectedValue, actualValue );
			return actualValue;
		} catch( Throwable t ) {
			throw TaintDebugger.testFailed( t );
		}
	}

	protected StringBuilder insert_StringBuilderImpl ( StringBuilder o, int offset, StringBuilder str )
	{
		StringBuilder expectedValue = copy( o ).insert( offset, str );
		try {
			StringBuilder actualValue = taintImpl.insert_StringBuilderImpl( o, offset, str );
			TaintDebugger.testEquals( expectedValue, actualValue );
			return actualValue;
		} catch( Throwable t ) {
			throw TaintDebugger.testFailed( t );
		}
	}

	protected StringBuilder insert_StringBufferImpl ( StringBuilder o, int offset, StringBuffer str )
	{
		StringBuilder expectedValue = copy( o ).insert( offset, str );
		try {
			StringBuilder actualValue = taintImpl.insert_StringBufferImpl( o, offset, str );
			TaintDebugger.testEquals( expectedValue, actualValue );
			return actualValue;
		} catch( Throwable t ) {
			throw TaintDebugger.testFailed( t );
		}
	}

	protected StringBuilder insert_CharSequenceImpl ( StringBuilder o, int offset, CharSequence str, int start, int end )
	{
		StringBuilder expectedValue = copy( o ).insert( offset, str, start, end );
		try {
			StringBuilder actualValue = taintImpl.insert_CharSequenceImpl( o, offset, str, start, end );
			TaintDebugger.testEquals( expectedValue, actualValue );
			return actualValue;
		} catch( Throwable t ) {
			throw TaintDebugger.testFailed( t );
		}
	}

	protected StringBuilder insert_StringImpl ( StringBuilder o, int offset, String str, int len, int idx )
	{
		// This resolves to insert(int, CharSequence, int, int), so len and idx are the start and
		// exclusive end of the slice of str inserted at offset: "ab", offset 1, "xyz", 0, 2 gives
		// "axyb".
		StringBuilder expectedValue = copy( o ).insert( offset, str, len, idx );
		try {
			StringBuilder actualValue = taintImpl.insert_StringImpl( o, offset, str, len, idx );
			TaintDebugger.testEquals( expectedValue, actualValue );
			return actualValue;
		} catch( Throwable t ) {
			throw TaintDebugger.testFailed( t );
		}
	}

	protected StringBuilder insert_StringBuilderImpl ( StringBuilder o, int dstOffset, StringBuilder src,
	                                                   int srcOffset, int srcCount )
	{
		// The JDK overload used here is insert(int, CharSequence, int, int), so srcCount is taken
		// as the exclusive end index in src rather than a count.
		StringBuilder expectedValue = copy( o ).insert( dstOffset, src, srcOffset, srcCount );
		try {
			StringBuilder actualValue = taintImpl.insert_StringBuilderImpl( o, dstOffset, src, srcOffset, srcCount );
			TaintDebugger.testEquals( expectedValue, actualValue );
			return actualValue;
		} catch( Throwable t ) {
			throw TaintDebugger.testFailed( t );
		}
	}

	protected StringBuilder insert_StringBufferImpl ( StringBuilder o, int offset, StringBuffer str,
	                                                  int strOffset, int strLen )
	{
		// Like the StringBuilder variant, strOffset and strLen are passed as the start and
		// exclusive end of the inserted slice of str.
		StringBuilder expectedValue = copy( o ).insert( offset, str, strOffset, strLen );
		try {
			StringBuilder actualValue = taintImpl.insert_StringBufferImpl( o, offset, str, strOffset, strLen );
			TaintDebugger.testEquals( expectedValue, actualValue );
			return actualValue;
		} catch( Throwable t ) {
			throw TaintDebugger.testFailed( t );
		}
	}

	protected StringBuilder insert_booleanImpl ( StringBuilder o, int offset, boolean str )
	{
		StringBuilder expectedValue = copy( o ).insert( offset, str );
		try {
			StringBuilder actualValue = taintImpl.insert_booleanImpl( o, offset, str );
			TaintDebugger.testEquals( expectedValue, actualValue );
			return actualValue;
		} catch( Throwable t ) {
			throw TaintDebugger.testFailed( t );
		}
	}

	protected StringBuilder insert_charImpl ( StringBuilder o, int offset, char str )
	{
		StringBuilder expectedValue = copy( o ).insert( offset, str );
		try {
			StringBuilder actualValue = taintImpl.insert_charImpl( o, offset, str );
			TaintDebugger.testEquals( expectedValue, actualValue );
			return actualValue;
		} catch( Throwable t ) {
			throw TaintDebugger.testFailed( t );
		}
	}

	protected StringBuilder insert_intImpl ( StringBuilder o, int offset, int str )
	{
		// The int is inserted as decimal text, so "ab" with offset 1 and 42 gives "a42b".
		StringBuilder expectedValue = copy( o ).insert( offset, str );
		try {
			StringBuilder actualValue = taintImpl.insert_intImpl( o, offset, str );
			TaintDebugger.testEquals( expectedValue, actualValue );
			return actualValue;
		} catch( Throwable t ) {
			throw TaintDebugger.testFailed( t );
		}
	}

	protected StringBuilder insert_longImpl ( StringBuilder o, int offset, long str )
	{
		StringBuilder expectedValue = copy( o ).insert( offset, str );
		try {
			StringBuilder actualValue = taintImpl.insert_longImpl( o, offset, str );
			TaintDebugger.testEquals( expectedValue, actualValue );
			return actualValue;
		} catch( Throwable t ) {
			throw TaintDebugger.testFailed( t );
		}
	}

	protected StringBuilder insert_floatImpl ( StringBuilder o, int offset, float str )
	{
		StringBuilder expectedValue = copy( o ).insert( offset, str );
		try {
			StringBuilder actualValue = taintImpl.insert_floatImpl( o, offset, str );
			TaintDebugger.testEquals( expectedValue, actualValue );
			return actualValue;
		} catch( Throwable t ) {
			throw TaintDebugger.testFailed( t );
		}
	}

	protected StringBuilder insert_doubleImpl ( StringBuilder o, int offset, double str )
	{
		StringBuilder expectedValue = copy( o ).insert( offset, str );
		try {
			StringBuilder actualValue = taintImpl.insert_doubleImpl( o, offset, str );
			TaintDebugger.testEquals( expectedValue, actualValue );
			return actualValue;
		} catch( Throwable t ) {
			throw TaintDebugger.testFailed( t );
		}
	}

	protected StringBuilder reverseImpl ( StringBuilder o )
	{
		// The JDK reverse keeps each surrogate pair in its original order, so the delegate must
		// treat such a pair as one unit to match.
		StringBuilder expectedValue = copy( o ).reverse();
		try {
			StringBuilder actualValue = taintImpl.reverseImpl( o );
			TaintDebugger.testEquals( expectedValue, actualValue );
			return actualValue;
		} catch( Throwable t ) {
			throw TaintDebugger.testFailed( t );
		}
	}

	public String toStringImpl ( StringBuilder o )
	{
		// No reference copy is prepared: the returned String is compared directly against o, which
		// toString leaves unchanged.
		try {
			String value = taintImpl.toStringImpl( o );
			TaintDebugger.testEquals( o, value );
			return value;
		} catch( Throwable e ) {
			throw TaintDebugger.testFailed( e );
		}
	}

	protected String substringImpl ( StringBuilder o, int start, int end )
	{
		// substring does not modify o, so the reference can be taken from o itself without a copy.
		String expectedValue = o.substring( start, end );
		try {
			String actualValue = taintImpl.substringImpl( o, start, end );
			TaintDebugger.testEquals( expectedValue, actualValue );
			return actualValue;
		} catch( Throwable t ) {
			throw TaintDebugger.testFailed( t );
		}
	}

	protected CharSequence subSequenceImpl ( StringBuilder o, int start, int end )
	{
		// On a StringBuilder the reference subSequence is a String with the chars from start up to
		// end, which the delegate's CharSequence is compared against.
		CharSequence expectedValue = o.subSequence( start, end );
		try {
			CharSequence actualValue = taintImpl.subSequenceImpl( o, start, end );
			TaintDebugger.testEquals( expectedValue, actualValue );
			return actualValue;
		} catch( Throwable t ) {
			throw TaintDebugger.testFailed( t );
		}
	}

	protected String substringImpl ( StringBuilder o, int start )
	{
		String expectedValue = o.substring( start );
		try {
			String actualValue = taintImpl.substringImpl( o, start );
			TaintDebugger.testEquals( expectedValue, actualValue );
			return actualValue;
		} catch( Throwable t ) {
			throw TaintDebugger.testFailed( t );
		}
	}

	protected void setCharAtImpl ( StringBuilder o, int index, char value )
	{
		// These void operations return nothing, so the check compares the reference copy with o
		// itself after the delegate has changed it in place.
		StringBuilder expected = copy( o );
		expected.setCharAt( index, value );
		try {
			taintImpl.setCharAtImpl( o, index, value );
			TaintDebugger.testEquals( expected, o );
		} catch( Throwable t ) {
			throw TaintDebugger.testFailed( t );
		}
	}

	protected void setLengthImpl ( StringBuilder o, int length )
	{
		StringBuilder expected = copy( o );
		expected.setLength( length );
		try {
			taintImpl.setLengthImpl( o, length );
			TaintDebugger.testEquals( expected, o );
		} catch( Throwable t ) {
			throw TaintDebugger.testFailed( t );
		}
	}

	protected void trimToSizeImpl ( StringBuilder o )
	{
		StringBuilder expected = copy( o );
		// trimToSize changes only capacity, so the comparison checks that the delegate left the
		// contents as they were.
		expected.trimToSize();
		try {
			taintImpl.trimToSizeImpl( o );
			TaintDebugger.testEquals( expected, o );
		} catch( Throwable t ) {
			throw TaintDebugger.testFailed( t );
		}
	}
}
