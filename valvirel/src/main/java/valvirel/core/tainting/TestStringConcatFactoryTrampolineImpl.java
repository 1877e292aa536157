/*
 * Checks a tainting-aware string concatenation implementation against the plain concatenation
 * handle: each concat call computes the reference string from impl, forwards the same arguments to
 * taintImpl, compares the two through TaintDebugger.testEquals and returns the delegate's string.
 * Call-site creation is passed straight to the delegate without any check. As in the StringBuilder
 * checker, getImpl() must return this instance and test() installs the delegate once.
 */
package valvirel.core.tainting;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.StringConcatException;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.trampolines.StringConcatFactoryTrampoline;

public class TestStringConcatFactoryTrampolineImpl
		extends StringConcatFactoryTrampoline
{
	CommonStringConcatFactoryTrampoline taintImpl;

	public TestStringConcatFactoryTrampolineImpl ()
	{
		if( getImpl() != this ) {
			BuiltInSelfTest.TAINTING.fail( "testing error" );
		}
		ConsoleLogger.warning( "tainted java.lang.String testing is enabled" );
	}

	public final void test ( CommonStringConcatFactoryTrampoline taintImpl )
	{
		if( this.taintImpl != null ) {
			BuiltInSelfTest.TAINTING.fail( "testing error" );
		}
		this.taintImpl = taintImpl;
	}

	protected String concatWithConstantsImpl ( MethodHandle impl, String concat, Object[] args1, MethodType type,
	                                           Object[] args2 )
			throws Throwable
	{
		// invokeExact requires the handle's type to be exactly (Object[])String; the reference
		// call sits outside the try, so its failures propagate unwrapped and the delegate is not
		// called.
		String expectedValue = (String) impl.invokeExact( args2 );
		try {
			String actualValue = taintImpl.concatWithConstantsImpl( impl, concat, args1, type, args2 );
			TaintDebugger.testEquals( expectedValue, actualValue );
			return actualValue;
		} catch( Throwable t ) {
			throw TaintDebugger.testFailed( t );
		}
	}

	protected CallSite makeConcatWithConstantsImpl ( MethodHandles.Lookup lookup, String name, MethodType type,
	                                                 String concat, Object[] args )
			throws StringConcatException
	{
		// Call sites are forwarded with no comparison and no testFailed wrapping, so a
		// StringConcatException from the delegate reaches the caller unchanged.
		return taintImpl.makeConcatWithConstantsImpl( lookup, name, type, concat, args );
	}

	protected String concatImpl ( MethodHandle impl, MethodType type, Object[] args )
			throws Throwable
	{
		String expectedValue = (String) impl.invokeExact( args );
		try {
			String actualValue = taintImpl.concatImpl( impl, type, args );
			TaintDebugger.testEquals( expectedValue, actualValue );
			return actualValue;
		} catch( Throwable t ) {
			throw TaintDebugger.testFailed( t );
		}
	}

	protected CallSite makeConcatImpl ( MethodHandles.Lookup lookup, String name, MethodType type )
			throws StringConcatException
	{
		return taintImpl.makeConcatImpl( lookup, name, type );
	}
}
