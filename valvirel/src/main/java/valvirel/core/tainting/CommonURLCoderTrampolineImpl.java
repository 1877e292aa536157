/*
 * Carries taint across URL encoding and decoding. Each hook receives the source string together
 * with the result the plain coder already produced, and returns that result with taint mapped onto
 * it by URLCoderTainter. An untainted source returns the result untouched, and a result equal to
 * the source returns the source instance, so its taint stays. When mapping throws, the exception
 * goes to BuiltInSelfTest.TAINTING.failIfEnabled and the untainted result is returned.
 */
package valvirel.core.tainting;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.trampolines.URLCoderTrampoline;

/**
 * Implementation commune specificatoire pour URLCoder.
 */
public class CommonURLCoderTrampolineImpl extends URLCoderTrampoline {


	/**
	 * Package-private, non-final hooks around TaintBackend, used by all four methods below.
	 */
	TaintData[] getTaintData(String s) {
		return TaintBackend.getTaintData(s);
	}

	String newTaintedString(String s, TaintData[] taint) {
		return TaintBackend.newTaintedString(s, taint);
	}

	@Override
	protected String URLEncoder_encodeImpl(String s, String charsetName, String encodedString) {
		TaintData[] sourceTaint;

		if ((sourceTaint = getTaintData(s)) == null) {
			return encodedString;
		}

		if (s.equals(encodedString)) {
			return s;
		}

		try {
			TaintData[] taint = URLCoderTainter.propagateTaintingFromPlainToEncode(sourceTaint, s, encodedString, charsetName);
			return newTaintedString(encodedString, taint);
		} catch (Exception e) {
			BuiltInSelfTest.TAINTING.failIfEnabled(e);
		}

		return encodedString;
	}

	@Override
	protected String URLDecoder_decodeImpl(String s, String charsetName, String decodedString) {
		TaintData[] sourceTaint;

		if ((sourceTaint = getTaintData(s)) == null) {
			return decodedString;
		}

		if (s.equals(decodedString)) {
			return s;
		}

		try {
			TaintData[] taint = URLCoderTainter.propagateTaintingFromEncodeToDecode(sourceTaint, s, decodedString, charsetName);
			return newTaintedString(decodedString, taint);
		} catch (Exception e) {
			BuiltInSelfTest.TAINTING.failIfEnabled(e);
		}

		return decodedString;
	}


	@Override
	protected String ParseUtil_encodePathImpl(String s, boolean flag, String encoded) {
		TaintData[] sourceTaint;

		if ((sourceTaint = getTaintData(s)) == null) {
			return encoded;
		}

		if (s.equals(encoded)) {
			return s;
		}

		try {
			// The ParseUtil paths map taint with the charset fixed to "UTF-8", not a
			// caller-supplied name.
			TaintData[] taint = URLCoderTainter.propagateTaintingFromPlainToEncode(sourceTaint, s, encoded, "UTF-8");
			return newTaintedString(encoded, taint);
		} catch (Exception e) {
			BuiltInSelfTest.TAINTING.failIfEnabled(e);
		}

		return encoded;
	}

	@Override
	protected String ParseUtil_decodeImpl(String s, String decoded) {
		TaintData[] sourceTaint;

		if ((sourceTaint = getTaintData(s)) == null) {
			return decoded;
		}

		if (s.equals(decoded)) {
			return s;
		}

		try {
			TaintData[] taint = URLCoderTainter.propagateTaintingFromEncodeToDecode(sourceTaint, s, decoded, "UTF-8");
			return newTaintedString(decoded, taint);
		} catch (Exception e) {
			BuiltInSelfTest.TAINTING.failIfEnabled(e);
		}

		return decoded;
	}

}
