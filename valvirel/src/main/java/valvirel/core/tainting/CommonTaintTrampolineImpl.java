/*
 * Forwards each taint query of TaintTrampoline to the static TaintBackend and each testEquals
 * check to TaintDebugger, adding no logic of its own. All these methods are final, so subclasses
 * cannot route the calls elsewhere and supply only the constructor arguments and whatever else
 * TaintTrampoline leaves open.
 */
package valvirel.core.tainting;

import valvirel.core.trampolines.TaintTrampoline;

/**
 * Capsule d'appels deleguant directement vers la classe TaintBackend.
 */
public abstract class CommonTaintTrampolineImpl extends TaintTrampoline {

	/**
	 * The four arguments go unchanged to TaintTrampoline's constructor.
	 */
	protected CommonTaintTrampolineImpl(int start, int end, int rate, boolean v) {
		super(start, end, rate, v);
	}


	@Override
	protected final void clearTaintData(String s) {
		// Removes whatever taint TaintBackend holds for s.
		TaintBackend.clearTaintData(s);
	}

	@Override
	protected final boolean isTainted(String s) {
		return TaintBackend.isTainted(s);
	}

	@Override
	protected final boolean isTainted(StringBuilder s) {
		return TaintBackend.isTainted(s);
	}

	@Override
	protected final boolean isTainted(StringBuffer s) {
		return TaintBackend.isTainted(s);
	}


	@Override
	protected final boolean isNotTainted(String s) {
		return TaintBackend.isNotTainted(s);
	}

	@Override
	protected final boolean isNotTainted(StringBuilder s) {
		return TaintBackend.isNotTainted(s);
	}

	@Override
	protected final boolean isNotTainted(StringBuffer s) {
		return TaintBackend.isNotTainted(s);
	}

	@Override
	protected final boolean isNotTainted(String s1, String s2) {
		// The two-argument overloads ask TaintBackend about both objects in one call, across
		// String, StringBuilder and StringBuffer pairings.
		return TaintBackend.isNotTainted(s1, s2);
	}

	@Override
	protected final boolean isNotTainted(String s1, StringBuilder s2) {
		return TaintBackend.isNotTainted(s1, s2);
	}

	@Override
	protected final boolean isNotTainted(String s1, StringBuffer s2) {
		return TaintBackend.isNotTainted(s1, s2);
	}

	@Override
	protected final boolean isNotTainted(StringBuilder s1, StringBuffer s2) {
		return TaintBackend.isNotTainted(s1, s2);
	}

	@Override
	protected final boolean isNotTainted(StringBuilder s1, StringBuilder s2) {
		return TaintBackend.isNotTainted(s1, s2);
	}

	@Override
	protected final boolean isNotTainted(StringBuffer s1, StringBuffer s2) {
		return TaintBackend.isNotTainted(s1, s2);
	}


	@Override
	protected final void testEquals(String s, String taintedString) {
		// Each testEquals overload passes its two values to TaintDebugger in the order received.
		TaintDebugger.testEquals(s, taintedString);
	}

	@Override
	protected final void testEquals(CharSequence s, CharSequence taintedString) {
		TaintDebugger.testEquals(s, taintedString);
	}

	@Override
	protected final void testEquals(String[] ss, String[] taintedStrings) {
		TaintDebugger.testEquals(ss, taintedStrings);
	}

	@Override
	protected final void testEquals(StringBuffer s, StringBuffer taintedString) {
		TaintDebugger.testEquals(s, taintedString);
	}

	@Override
	protected final void testEquals(StringBuilder s, StringBuilder taintedString) {
		TaintDebugger.testEquals(s, taintedString);
	}

	@Override
	protected final void testEquals(StringBuffer buffer, String s) {
		TaintDebugger.testEquals(buffer, s);
	}

	@Override
	protected final void testEquals(StringBuilder builder, String s) {
		TaintDebugger.testEquals(builder, s);
	}

}
