/*
 * Cross-checks a tainting String implementation against the plain java.lang.String methods. Each
 * overridden trampoline method first computes the reference result. It then calls the same method
 * on the stored CommonStringTrampolineImpl, compares the two with TaintDebugger.testEquals and
 * returns the delegate's result, so callers get the delegate's output while any mismatch is
 * reported. The delegate must be installed through test() before any override runs. Otherwise the
 * call on the null field fails inside the try block and goes through TaintDebugger.testFailed.
 */
package valvirel.core.tainting;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.trampolines.FastStringTrampoline;

public class TestStringTrampolineImpl extends FastStringTrampoline {

	/**
	 * Delegate under test; it stays null until test() is called.
	 */
	CommonStringTrampolineImpl taintImpl;

	/**
	 * The instance must be the one that getImpl() reports; if another implementation is active,
	 * the tainting self-test is marked failed with a testing error.
	 */
	public TestStringTrampolineImpl() {
		if (this.getImpl() != this) {
			BuiltInSelfTest.TAINTING.fail("testing error");
		}
		ConsoleLogger.warning("tainted java.lang.String testing is enabled");
	}

	/**
	 * Installs the delegate. Calling it while a delegate is already set reports a testing error
	 * through BuiltInSelfTest.TAINTING.
	 */
	public final void test(CommonStringTrampolineImpl taintImpl) {
		if (this.taintImpl != null) {
			BuiltInSelfTest.TAINTING.fail("testing error");
		}
		this.taintImpl = taintImpl;
	}

	@Override
	protected final java.lang.String replace_CharSequenceImpl(java.lang.String _this, java.lang.CharSequence target, java.lang.CharSequence replacement) {
		// The reference value is computed outside the try block, so an exception from the plain
		// String call, such as an out-of-range index, reaches the caller unchanged. Only
		// exceptions from the delegate or from the comparison become a test failure. Every
		// override below keeps this same order.
		java.lang.String expected = _this.replace(target, replacement);
		try {
			java.lang.String ret2 = taintImpl.replace_CharSequenceImpl(_this, target, replacement);
			TaintDebugger.testEquals(expected, ret2);
			return ret2;
		} catch (Throwable exc) {
			throw TaintDebugger.testFailed(exc);
		}
	}

	@Override
	protected final java.lang.String replace_StringImpl(java.lang.String _this, java.lang.CharSequence target, java.lang.String replacement) {
		java.lang.String expected = _this.replace(target, replacement);
		try {
			java.lang.String ret2 = taintImpl.replace_StringImpl(_this, target, replacement);
			TaintDebugger.testEquals(expected, ret2);
			return ret2;
		} catch (Throwable exc) {
			throw TaintDebugger.testFailed(exc);
		}
	}

	@Override
	protected final java.lang.String replace_StringBuilderImpl(java.lang.String _this, java.lang.CharSequence target, java.lang.StringBuilder replacement) {
		java.lang.String expected = _this.replace(target, replacement);
		try {
			java.lang.String ret2 = taintImpl.replace_StringBuilderImpl(_this, target, replacement);
			TaintDebugger.testEquals(expected, ret2);
			return ret2;
		} catch (Throwable exc) {
			throw TaintDebugger.testFailed(exc);
		}
	}

	@Override
	protected final java.lang.String replace_StringBufferImpl(java.lang.String _this, java.lang.CharSequence target, java.lang.StringBuffer replacement) {
		java.lang.String expected = _this.replace(target, replacement);
		try {
			java.lang.String ret2 = taintImpl.replace_StringBufferImpl(_this, target, replacement);
			TaintDebugger.testEquals(expected, ret2);
			return ret2;
		} catch (Throwable exc) {
			throw TaintDebugger.testFailed(exc);
		}
	}

	@Override
	protected final java.lang.CharSequence subSequenceImpl(java.lang.String _this, int begin, int end) {
		// The delegate may return any CharSequence; it is compared with what the String itself
		// returns for the same range.
		java.lang.CharSequence expected = _this.subSequence(begin, end);
		try {
			java.lang.CharSequence ret2 = taintImpl.subSequenceImpl(_this, begin, end);
			TaintDebugger.testEquals(expected, ret2);
			return ret2;
		} catch (Throwable exc) {
			throw TaintDebugger.testFailed(exc);
		}
	}

	@Override
	protected final java.lang.String substringImpl(java.lang.String _this, int beginIndex) {
		java.lang.String expected = _this.substring(beginIndex);
		try {
			java.lang.String ret2 = taintImpl.substringImpl(_this, beginIndex);
			TaintDebugger.testEquals(expected, ret2);
			return ret2;
		} catch (Throwable exc) {
			throw TaintDebugger.testFailed(exc);
		}
	}

	@Override
	protected final java.lang.String substringImpl(java.lang.String _this, int beginIndex, int endIndex) {
		java.lang.String expected = _this.substring(beginIndex, endIndex);
		try {
			java.lang.String ret2 = taintImpl.substringImpl(_this, beginIndex, endIndex);
			TaintDebugger.testEquals(expected, ret2);
			return ret2;
		} catch (Throwable exc) {
			throw TaintDebugger.testFailed(exc);
		}
	}

	@Override
	protected final java.lang.String concatImpl(java.lang.String _this, java.lang.String str) {
		java.lang.String expected = _this.concat(str);
		try {
			java.lang.String ret2 = taintImpl.concatImpl(_this, str);
			TaintDebugger.testEquals(expected, ret2);
			return ret2;
		} catch (Throwable exc) {
			throw TaintDebugger.testFailed(exc);
		}
	}

	@Override
	protected final java.lang.String replaceImpl(java.lang.String _this, char a, char b) {
		java.lang.String expected = _this.replace(a, b);
		try {
			java.lang.String ret2 = taintImpl.replaceImpl(_this, a, b);
			TaintDebugger.testEquals(expected, ret2);
			return ret2;
		} catch (Throwable exc) {
			throw TaintDebugger.testFailed(exc);
		}
	}

	@Override
	protected final java.lang.String replaceFirstImpl(java.lang.String _this, java.lang.String a, java.lang.String b) {
		// Both sides treat a as a regular expression and b as a regex replacement, so the delegate
		// must match regex semantics, including group references such as $1 in the replacement.
		java.lang.String expected = _this.replaceFirst(a, b);
		try {
			java.lang.String ret2 = taintImpl.replaceFirstImpl(_this, a, b);
			TaintDebugger.testEquals(expected, ret2);
			return ret2;
		} catch (Throwable exc) {
			throw TaintDebugger.testFailed(exc);
		}
	}

	@Override
	protected final java.lang.String replaceAllImpl(java.lang.String _this, java.lang.String a, java.lang.String b) {
		// As with replaceFirst, the reference and the delegate both interpret a as a regex, so
		// every match is replaced on both sides before the results are compared.
		java.lang.String expected = _this.replaceAll(a, b);
		try {
			java.lang.String ret2 = taintImpl.replaceAllImpl(_this, a, b);
			TaintDebugger.testEquals(expected, ret2);
			return ret2;
		} catch (Throwable exc) {
			throw TaintDebugger.testFailed(exc);
		}
	}

	@Override
	protected final java.lang.String[] splitImpl(java.lang.String _this, java.lang.String regex, int limit) {
		// The limit changes the array length. For example, "a,b,,".split(",", -1) yields four
		// elements, while a limit of 2 yields "a" and "b,,", so the delegate must follow the same
		// limit rules.
		java.lang.String[] expected = _this.split(regex, limit);
		try {
			java.lang.String[] ret2 = taintImpl.splitImpl(_this, regex, limit);
			TaintDebugger.testEquals(expected, ret2);
			return ret2;
		} catch (Throwable exc) {
			throw TaintDebugger.testFailed(exc);
		}
	}

	@Override
	protected final java.lang.String[] splitImpl(java.lang.String _this, java.lang.String regex) {
		// Without a limit, trailing empty strings are dropped. For example, "a,b,,".split(",")
		// yields only "a" and "b", and the delegate's array must match element by element.
		java.lang.String[] expected = _this.split(regex);
		try {
			java.lang.String[] ret2 = taintImpl.splitImpl(_this, regex);
			TaintDebugger.testEquals(expected, ret2);
			return ret2;
		} catch (Throwable exc) {
			throw TaintDebugger.testFailed(exc);
		}
	}

	@Override
	protected final java.lang.String trimImpl(java.lang.String _this) {
		java.lang.String expected = _this.trim();
		try {
			java.lang.String ret2 = taintImpl.trimImpl(_this);
			TaintDebugger.testEquals(expected, ret2);
			return ret2;
		} catch (Throwable exc) {
			throw TaintDebugger.testFailed(exc);
		}
	}

	@Override
	protected final java.lang.String toLowerCaseImpl(java.lang.String _this) {
		// The reference goes through RI_toLowerCase rather than calling String directly, so a
		// subclass can supply a different expected value. The default uses the JVM default locale.
		java.lang.String expected = RI_toLowerCase(_this);
		try {
			java.lang.String ret2 = taintImpl.toLowerCaseImpl(_this);
			TaintDebugger.testEquals(expected, ret2);
			return ret2;
		} catch (Throwable exc) {
			throw TaintDebugger.testFailed(exc);
		}
	}

	@Override
	protected final java.lang.String toUpperCaseImpl(java.lang.String _this) {
		java.lang.String expected = RI_toUpperCase(_this);
		try {
			java.lang.String ret2 = taintImpl.toUpperCaseImpl(_this);
			TaintDebugger.testEquals(expected, ret2);
			return ret2;
		} catch (Throwable exc) {
			throw TaintDebugger.testFailed(exc);
		}
	}

	@Override
	protected final java.lang.String toLowerCaseImpl(java.lang.String _this, Object locale) {
		// The locale arrives typed as Object and is passed unchanged to both the reference method
		// and the delegate; only the reference method checks its type.
		java.lang.String expected = RI_toLowerCase(_this, locale);
		try {
			java.lang.String ret2 = taintImpl.toLowerCaseImpl(_this, locale);
			TaintDebugger.testEquals(expected, ret2);
			return ret2;
		} catch (Throwable exc) {
			throw TaintDebugger.testFailed(exc);
		}
	}

	@Override
	protected final java.lang.String toUpperCaseImpl(java.lang.String _this, Object locale) {
		java.lang.String expected = RI_toUpperCase(_this, locale);
		try {
			java.lang.String ret2 = taintImpl.toUpperCaseImpl(_this, locale);
			TaintDebugger.testEquals(expected, ret2);
			return ret2;
		} catch (Throwable exc) {
			throw TaintDebugger.testFailed(exc);
		}
	}

	/**
	 * Reference implementations used to build the expected values. Unlike the overrides above,
	 * they are protected and not final, so subclasses may replace them.
	 */
	protected java.lang.String RI_toLowerCase(java.lang.String _this) {
		return _this.toLowerCase();
	}

	protected java.lang.String RI_toUpperCase(java.lang.String _this) {
		return _this.toUpperCase();
	}

	/**
	 * The locale is checked to be a java.util.Locale before the cast, and a mismatch is reported
	 * through TaintDebugger.testFailed with a fixed message.
	 */
	protected java.lang.String RI_toLowerCase(java.lang.String _this, Object locale) {
		if (!(locale instanceof java.util.Locale)) {
			TaintDebugger.testFailed("param is not instanceof Locale");
		}
		return _this.toLowerCase((java.util.Locale) locale);
	}

	/**
	 * Same check as the lower-case variant, applied before upper-casing with the given Locale.
	 */
	protected java.lang.String RI_toUpperCase(java.lang.String _this, Object locale) {
		if (!(locale instanceof java.util.Locale)) {
			TaintDebugger.testFailed("param is not instanceof Locale");
		}
		return _this.toUpperCase((java.util.Locale) locale);
	}

}
