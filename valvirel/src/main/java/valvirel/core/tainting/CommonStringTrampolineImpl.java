/*
 * Taint-propagating versions of java.lang.String operations, overriding the *Impl hooks of
 * FastStringTrampoline. Each method computes the ordinary String result and attaches a TaintData
 * array to it, sliced, shifted or rebuilt from the source's per-character taint; an untainted
 * source gets the plain JDK result. Case mapping, substring and concat reuse the JDK result and
 * copy taint onto it. Char replace and trim build a new String over a copy of the backing storage,
 * using the char, Latin1 or UTF-16 layout reported by StringUtils. The copy and new*String helpers
 * at the end are where taint is attached to a result.
 */
package valvirel.core.tainting;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import valvirel.core.trampolines.FastStringBuilderTrampoline;
import valvirel.core.trampolines.FastStringTrampoline;
import valvirel.core.utils.StringUtils;

/**
 * Implementation du module de tainting pour les specs impactees par le coding du String.
 */
public class CommonStringTrampolineImpl extends FastStringTrampoline {


	/**
	 * When the installed implementation is a TestStringTrampolineImpl, it is handed this new
	 * instance to test; otherwise construction does nothing more.
	 */
	public CommonStringTrampolineImpl() {
		if (getImpl() instanceof TestStringTrampolineImpl) {
			((TestStringTrampolineImpl) getImpl()).test(this);
		}
	}

	/*
	 * *****************************************************************************************************************
	 * Samples de base de tainting, couvrant la plupart des methodes elementaires de String.
	 */


	@Override
	protected String toLowerCaseImpl(String s) {
		// Untainted input takes the plain JDK call, so no taint array is built for it.
		if (TaintBackend.isNotTainted(s)) {
			return s.toLowerCase();
		}
		String result = toLowerCaseCommon(s);
		return result;
	}

	@Override
	protected String toUpperCaseImpl(String s) {
		if (TaintBackend.isNotTainted(s)) {
			return s.toUpperCase();
		}
		String result = toUpperCaseCommon(s);
		return result;
	}


	@Override
	protected String toLowerCaseImpl(String s, Object locale) {
		// The locale arrives as Object and is cast here; a null locale is sent to the plain JDK
		// call, not to the taint-copying path.
		Locale l = (Locale) locale;
		if (TaintBackend.isNotTainted(s) || l == null) {
			return s.toLowerCase(l);
		}
		String result = toLowerCaseCommon(s, l);
		return result;
	}

	@Override
	protected String toUpperCaseImpl(String s, Object locale) {
		Locale l = (Locale) locale;
		if (TaintBackend.isNotTainted(s) || l == null) {
			return s.toUpperCase(l);
		}
		String result = toUpperCaseCommon(s, l);
		return result;
	}


	/**
	 * Taint is copied index for index, which lines up only when case mapping keeps the length; a
	 * result of a different length is returned with no taint attached.
	 */
	private static String toLowerCaseCommon(String s, Locale l) {
		String lc = s.toLowerCase(l);

		int count = s.length();
		if (count != lc.length()) {
			return lc;
		}

		// An empty string has no taint entries to carry, so copy is skipped.
		if (count > 0) {
			copy(s, 0, count, lc);
		}

		return lc;
	}

	/**
	 * Example of the length guard: "straße" upper-cased is "STRASSE", 6 chars against 7, so the
	 * result comes back untainted.
	 */
	private static String toUpperCaseCommon(String s, Locale l) {
		String uc = s.toUpperCase(l);

		int count = s.length();
		if (count != uc.length()) {
			return uc;
		}

		if (count > 0) {
			copy(s, 0, count, uc);
		}

		return uc;
	}


	/**
	 * Same as the locale variant but with default-locale mapping; the length check protects the
	 * same index alignment.
	 */
	private static String toLowerCaseCommon(String s) {
		String lc = s.toLowerCase();

		int count = s.length();
		if (count != lc.length()) {
			return lc;
		}

		if (count > 0) {
			copy(s, 0, count, lc);
		}

		return lc;
	}

	private static String toUpperCaseCommon(String s) {
		String uc = s.toUpperCase();

		int count = s.length();
		if (count != uc.length()) {
			return uc;
		}

		if (count > 0) {
			copy(s, 0, count, uc);
		}

		return uc;
	}

	@Override
	protected final String replace_CharSequenceImpl(final String s, final CharSequence target, final CharSequence replace) {
		// With any null argument the call goes straight to String.replace, so the JDK's own
		// behaviour for nulls applies.
		if (s == null || target == null || replace == null) {
			return s.replace(target, replace);
		}

		// Dispatch compares exact classes, so a String, StringBuilder or StringBuffer replacement
		// goes to its own overload and any other CharSequence type goes through the Pattern below.
		final Class clazz = replace.getClass();

		if (TaintBackend.STRING_CLASS == clazz) {
			return replace_StringImpl(s, target, (String) replace);
		}

		if (TaintBackend.STRING_BUILDER_CLASS == clazz) {
			return replace_StringBuilderImpl(s, target, (StringBuilder) replace);
		}

		if (TaintBackend.STRING_BUFFER_CLASS == clazz) {
			return replace_StringBufferImpl(s, target, (StringBuffer) replace);
		}

		// Pattern.LITERAL and quoteReplacement make target and replacement act as plain text,
		// giving the same text as String.replace.
		return Pattern
				.compile(target.toString(), Pattern.LITERAL)
				.matcher(s)
				.replaceAll(Matcher.quoteReplacement(replace.toString()));
	}

	@Override
	protected final String replace_StringImpl(final String s, final CharSequence target, final String replace) {
		if (s == null || target == null || replace == null) {
			return s.replace(target, replace);
		}

		int sl = s.length();
		String targ = target.toString();

		// An empty target is found at index 0, so it never takes this early return and reaches the
		// branch below.
		int j = s.indexOf(targ, 0);
		if (j == -1) {
			return s;
		}

		// An empty target inserts the replacement before every char and once at the end: s = "ab",
		// replace = "-" gives "-a-b-", and sl + replace.length() * (sl + 1) = 2 + 1 * 3 = 5 is
		// exactly that length.
		if ("".equals(targ)) {
			StringBuilder buf = new StringBuilder(sl + replace.length() * (sl + 1));
			FastStringBuilderTrampoline.append_String(buf, replace);
			for (int i = 0; i < sl; ++i) {
				FastStringBuilderTrampoline.append_String(buf, s, i, i + 1);
				FastStringBuilderTrampoline.append_String(buf, replace);
			}
			return FastStringBuilderTrampoline.toString(buf);
		}

		// The capacity is only a starting size; the builder grows when several matches make the
		// result longer.
		StringBuilder buf = new StringBuilder(sl + replace.length());
		int np = 0;
		int tl = target.length();
		// Each pass appends the text between the previous match end np and the match at j, then
		// the replacement; np jumps past the whole target so matches never overlap, e.g. "aaa"
		// with target "aa" is replaced once and keeps the final "a".
		do {
			FastStringBuilderTrampoline.append_String(buf, s, np, j);
			FastStringBuilderTrampoline.append_String(buf, replace);
			np = j + tl;
		} while ((j = s.indexOf(targ, np)) != -1);
		// The tail after the last match is appended even when it is empty.
		FastStringBuilderTrampoline.append_String(buf, s, np, sl);
		return FastStringBuilderTrampoline.toString(buf);
	}

	/**
	 * StringBuilder and StringBuffer replacements use plain String.replace, with no taint handling
	 * in this class.
	 */
	@Override
	protected final String replace_StringBuilderImpl(final String s, final CharSequence target, StringBuilder replace) {
		return s.replace(target, replace);
	}

	@Override
	protected final String replace_StringBufferImpl(final String s, final CharSequence target, StringBuffer replace) {
		return s.replace(target, replace);
	}

	@Override
	protected final String substringImpl(final String s, final int index) {
		// The substring starts at index of s, so the taint slice is taken from the same offset; an
		// empty result gets no taint.
		String r = s.substring(index);

		int count = r.length();
		if (count > 0) {
			copy(s, index, count, r);
		}
		return r;
	}

	@Override
	protected final String substringImpl(final String s, final int index, final int length) {
		String r = s.substring(index, length);

		// The third argument is used as the end index, so count is end minus start: substring(s,
		// 2, 5) copies 3 taint entries starting at 2.
		int count = length - index;
		if (count > 0) {
			copy(s, index, count, r);
		}
		return r;
	}

	@Override
	protected final CharSequence subSequenceImpl(final String s, final int start, final int end) {
		// String.subSequence returns a substring, so the cast holds and the result receives taint
		// the same way as in substringImpl.
		String r = (String) s.subSequence(start, end);

		int count = end - start;
		if (count > 0) {
			copy(s, start, count, r);
		}
		return r;
	}

	@Override
	protected final String concatImpl(final String s1, final String s2) {
		final String s3 = s1.concat(s2);

		final int l3;
		// The result keeps s1's taint in its first s1.length() slots and s2's taint shifted by
		// s1.length(): s1 = "ab", s2 = "cd" puts s2's entries at slots 2 and 3 of a 4-slot array.
		if ((l3 = s3.length()) > 0) {
			final TaintData[] taintSource1 = TaintBackend.getTaintData(s1);
			final TaintData[] taintSource2 = TaintBackend.getTaintData(s2);
			// When neither part is tainted the result is left with no taint array.
			if (taintSource1 != null || taintSource2 != null) {
				final TaintData[] taintDest = TaintBackend.copyOf(taintSource1, 0, l3);

				if (taintSource2 != null) {
					TaintBackend.copy(taintSource2, 0, taintDest, s1.length(), s2.length(), l3);
				}

				TaintBackend.setTaintDataDeprecated(s3, taintDest);
			}
		}

		return s3;
	}

	/**
	 * Determine si la regex simple propose, sur une convention de nommage classique pour ses arguments,
	 * qu'elle est a prendre au pied du mot.
	 * C'est a dire simplement une recherche d'occurrence(s) dans la chaine, sans jeu d'expression rationnelle.
	 * Lorsque c'est effectivement le cas, on renvoie un pattern corrige de la regex
	 * telle qu'elle aurait du etre demandee par l'appelant (ce qui peut etre le pattern d'origine)
	 * si le litteral doit matcher d'une facon ou d'une autre, sinon on renvoi null.
	 * Une regex nulle ou vide est renvoyee telle quelle.
	 * Les caracteres qui figurent une expression rationnelle doivent etre backslashees
	 * pour figurer dans le litteral, et etre exclus du range de caracteres de la methode.<p/>
	 * Pour plus de details sur les expressions rationnelles :<br>
	 * http://docs.oracle.com/javase/7/docs/api/java/util/regex/Pattern.html#sum
	 */
	private static String makeLiteralRegex(String regex) {
		if (regex == null) {
			return regex;
		}

		int ln = regex.length();

		if (ln == 0) {
			return regex;
		}

		char ch = regex.charAt(0);

		// A single char that is neither a regex metacharacter nor a surrogate half matches only
		// itself, so it is returned unchanged.
		if (ln == 1 &&
				".$|()[{^?*+\\".indexOf(ch) == -1 &&
				(ch < Character.MIN_HIGH_SURROGATE || ch > Character.MAX_LOW_SURROGATE)) {
			return regex;
		}

		if (ln == 2 &&
				ch == '\\') {
			ch = regex.charAt(1);
			// Each ((ch - lo) | (hi - ch)) < 0 test is true only when ch lies outside [lo, hi], so
			// a backslash followed by a char outside 0-9, a-z and A-Z is a literal escape; for a
			// backslash then '.', ch is below '0' and "." is returned.
			if (((ch - '0') | ('9' - ch)) < 0 &&
					((ch - 'a') | ('z' - ch)) < 0 &&
					((ch - 'A') | ('Z' - ch)) < 0 &&
					(ch < Character.MIN_HIGH_SURROGATE || ch > Character.MAX_LOW_SURROGATE)) {
				return FastStringTrampoline.substring(regex, 1);
			}
		}

		// Longer regexes, or escapes of letters and digits, are left to the full regex engine.
		return null;
	}

	/**
	 * Determine si la chaine de remplacement (remplacement dans le pattern d'une regex) propose,
	 * sur une convention de nommage classique pour ses arguments,
	 * que son contenu saisit est a prendre au pied du mot.
	 * Autrement dit si elle ne contient ni $ ni \.
	 */
	private static boolean isLiteralReplacement(String regex) {
		// Both '$' and '\' carry group-reference or escape meaning in Matcher replacements, so
		// only strings free of them can be inserted verbatim.
		if (regex.indexOf('\\') >= 0 || regex.indexOf('$') >= 0) {
			return false;
		}

		return true;
	}





	/*
	 * *****************************************************************************************************************
	 * Methodes touchant explicitement au coding du String.
	 */


	@Override
	protected final String replaceImpl(final String s, final char oldChar, final char newChar) {
		final TaintData[] taint;
		// Only a tainted string takes the rebuilding path; otherwise the JDK replace result is
		// returned.
		if (s != null && (taint = TaintBackend.getTaintData(s)) != null) {
			// No-op replacements return s itself, which keeps its existing taint.
			if (oldChar == newChar) {
				return s;
			}

			// The first match index is passed on so each rebuild loop starts there without
			// searching again.
			int firstMatch = s.indexOf(oldChar, 0);
			if (firstMatch == -1) {
				return s;
			}

			// StringUtils.CHAR_CODED_STRING selects between the char[]-backed and byte[]-backed
			// String layouts.
			if (StringUtils.CHAR_CODED_STRING) {
				return replaceImplChar(taint, s, oldChar, newChar, firstMatch);
			}

			return replaceImplByte(taint, s, oldChar, newChar, firstMatch);
		}
		return s.replace(oldChar, newChar);
	}

	/**
	 * Remplacement sur coding byte : si s et newChar sont tous deux Latin1, on reste en Latin1.
	 * Sinon on passe en UTF-16, en inflatant s au prealable s'il est code en Latin1.
	 */
	private static String replaceImplByte(final TaintData[] srcTaint, String s, final char oldChar, final char newChar, final int i) {
		final boolean oldIsLatin1 = StringUtils.isLatin1Coded(s);
		// A Latin1 result needs both s and newChar to fit Latin1; when newChar does not, a Latin1
		// s is inflated first, and a UTF-16 s with a Latin1 newChar also stays on the UTF-16 path.
		if (StringUtils.isLatin1Coded(newChar)) {
			if (oldIsLatin1) {
				return replaceImplLatin1(srcTaint, s, oldChar, newChar, i);
			}
		}
		else if (oldIsLatin1) {
			s = StringUtils.inflate(s);
		}

		return replaceImplUtf16(srcTaint, s, oldChar, newChar, i);
	}

	private static String replaceImplLatin1(final TaintData[] srcTaint, final String s, final char oldChar, final char newChar, int i) {
		int o;
		int sl;

		o = StringUtils.getOffset(s);
		sl = s.length();

		// Copies sl bytes from the string's offset o into a fresh array; replaced positions get
		// null taint because the new char does not come from s, while all other positions keep the
		// source taint.
		byte[] newBytes = new byte[sl];
		System.arraycopy(StringUtils.getByteValue(s), o, newBytes, 0, newBytes.length);
		TaintData[] newTaint = TaintBackend.copyOf(srcTaint, 0, sl);

		// The do-while runs at least once, which holds because callers pass the index of a known
		// match; i++ resumes the search just after the char replaced.
		do {
			StringUtils.putLatin1Char(newBytes, i, newChar);
			newTaint[i] = null;
			i++;
		} while ((i = s.indexOf(oldChar, i)) != -1);

		return newLatin1String(newBytes, 0, sl, newTaint);
	}

	private static String replaceImplUtf16(final TaintData[] srcTaint, final String s, final char oldChar, final char newChar, int i) {
		int sl = s.length();

		byte[] s_value = StringUtils.getByteValue(s);
		// The whole backing byte array is copied from position 0, and its char slots are rewritten
		// through putUtf16Char at char indexes.
		byte[] newBytes = new byte[s_value.length];
		System.arraycopy(s_value, 0, newBytes, 0, s_value.length);
		TaintData[] newTaint = TaintBackend.copyOf(srcTaint, 0, sl);

		do {
			StringUtils.putUtf16Char(newBytes, i, newChar);
			newTaint[i] = null;
			i++;
		} while ((i = s.indexOf(oldChar, i)) != -1);

		return newUtf16String(newBytes, 0, sl, newTaint);
	}

	/**
	 * Remplacement sur coding char : copie des chars de la chaine d'origine, puis remplacement des occurrences,
	 * le tainting des caracteres remplaces etant efface.
	 */
	private static String replaceImplChar(final TaintData[] srcTaint, final String s, final char oldChar, final char newChar, int i) {
		int o;
		int sl;

		o = StringUtils.getOffset(s);
		sl = s.length();

		// Same scheme on the char[] layout: sl chars copied from offset o, each match overwritten
		// and its taint cleared.
		char[] newChars = new char[sl];
		System.arraycopy(StringUtils.getCharValue(s), o, newChars, 0, newChars.length);
		TaintData[] newTaint = TaintBackend.copyOf(srcTaint, 0, sl);

		do {
			newChars[i] = newChar;
			newTaint[i] = null;
			i++;
		} while ((i = s.indexOf(oldChar, i)) != -1);

		return newString(newChars, 0, sl, newTaint);
	}





	/*
	 * *****************************************************************************************************************
	 * Methodes vehiculant leur tainting par passage a StringBuilder intermediaire.
	 */


	@Override
	protected final String replaceFirstImpl(String s, String oldStr, String newStr) {
		// Null arguments go to the JDK call unchanged.
		if (oldStr == null || newStr == null) {
			return s.replaceFirst(oldStr, newStr);
		}

		String oldStrNaive = makeLiteralRegex(oldStr);
		// The literal fast path needs a regex that reduces to plain text and a replacement without
		// '$' or '\'; anything else is handled by Matcher.replaceFirst.
		if (oldStrNaive == null || !isLiteralReplacement(newStr)) {
			Pattern pattern = Pattern.compile(oldStr);
			Matcher matcher = pattern.matcher(s);
			return matcher.replaceFirst(newStr);
		}

		// Example: s = "a.b", oldStr a backslash followed by '.', newStr "-" becomes a search for
		// ".", finds i = 1 and builds "a" + "-" + "b".
		int i = s.indexOf(oldStrNaive, 0);

		// No match returns s itself with its taint.
		if (i == -1) {
			return s;
		}

		int sl = s.length();

		StringBuilder sb = new StringBuilder(sl + newStr.length());
		FastStringBuilderTrampoline.append_String(sb, s, 0, i);
		FastStringBuilderTrampoline.append_String(sb, newStr);
		FastStringBuilderTrampoline.append_String(sb, s, i + oldStrNaive.length(), sl);

		return FastStringBuilderTrampoline.toString(sb);
	}


	@Override
	protected final String replaceAllImpl(String s, String oldStr, String newStr) {
		if (oldStr == null || newStr == null) {
			return s.replaceAll(oldStr, newStr);
		}

		String oldStrNaive = makeLiteralRegex(oldStr);
		if (oldStrNaive == null || !isLiteralReplacement(newStr)) {
			Pattern pattern = Pattern.compile(oldStr);
			Matcher matcher = pattern.matcher(s);
			return matcher.replaceAll(newStr);
		}

		// The reduced literal goes to replace_StringImpl, so an empty regex inserts newStr before
		// every char and at the end: "ab" with "" and "-" gives "-a-b-".
		return replace_StringImpl(s, oldStrNaive, newStr);
	}





	/*
	 * *****************************************************************************************************************
	 * Callee method containers.
	 */


	@Override
	protected final String[] splitImpl(final String s, final String regex, final int limit) {
		// Untainted input, or a null argument, takes the JDK split.
		if (s == null || regex == null || TaintBackend.getTaintData(s) == null) {
			return s.split(regex, limit);
		}

		char ch = 0;
		// Same one- or two-char test as makeLiteralRegex: when it passes, ch is a single literal
		// delimiter and the string is cut by indexOf; otherwise Pattern.split does the work.
		if (((regex.length() == 1 &&
				".$|()[{^?*+\\".indexOf(ch = regex.charAt(0)) == -1) ||
				(regex.length() == 2 &&
						regex.charAt(0) == '\\' &&
						(((ch = regex.charAt(1)) - '0') | ('9' - ch)) < 0 &&
						((ch - 'a') | ('z' - ch)) < 0 &&
						((ch - 'A') | ('Z' - ch)) < 0)) &&
				(ch < Character.MIN_HIGH_SURROGATE ||
						ch > Character.MAX_LOW_SURROGATE)) {
			int off = 0;
			int next = 0;
			boolean limited = limit > 0;
			ArrayList<String> list = new ArrayList<String>();
			while ((next = s.indexOf(ch, off)) != -1) {
				// With limit > 0 at most limit - 1 delimiters are cut and the last piece takes the
				// rest: "a,b,c" with limit 2 gives "a" and "b,c".
				if (!limited || list.size() < limit - 1) {
					list.add(substring(s, off, next));
					off = next + 1;
				}
				else {    // last one
					list.add(substring(s, off, s.length()));
					off = s.length();
					break;
				}
			}

			// If no match was found, return this
			if (off == 0) {
				// The single element is s itself, so its taint is kept.
				return new String[]{s};
			}

			// Add remaining segment
			if (!limited || list.size() < limit) {
				list.add(substring(s, off, s.length()));
			}

			// Construct result
			int resultSize = list.size();
			// limit == 0 drops trailing empty pieces: "a,b,," split on ',' first yields "a", "b",
			// "", "" and ends as "a", "b"; a negative limit keeps them.
			if (limit == 0) {
				while (resultSize > 0 && ((String) list.get(resultSize - 1)).length() == 0) {
					resultSize--;
				}
			}
			String[] result = new String[resultSize];
			String[] ret = list.subList(0, resultSize).toArray(result);

			return ret;
		}
		else {
			return Pattern.compile(regex).split(s, limit);
		}
	}

	@Override
	protected final String[] splitImpl(final String s, final String regex) {
		if (s == null || regex == null || TaintBackend.getTaintData(s) == null) {
			return s.split(regex);
		}

		// Tainted input goes through the three-argument split with limit 0, which is what
		// String.split(regex) means.
		return split(s, regex, 0);
	}


	@Override
	protected final String trimImpl(final String s) {
		final TaintData[] srcTaint;

		// Untainted strings use the JDK trim.
		if ((srcTaint = TaintBackend.getTaintData(s)) == null) {
			return s.trim();
		}

		// The trim variant follows the String layout in use: char[] backing, or byte[] backing in
		// Latin1 or UTF-16.
		if (StringUtils.CHAR_CODED_STRING) {
			return trimImplChar(s, srcTaint);
		}
		else if (StringUtils.isLatin1Coded(s)) {
			return trimImplLatin1(s, srcTaint);
		}
		else {
			return trimImplUtf16(s, srcTaint);
		}
	}

	/**
	 * Implementation de trim() sur bitoniveau Latin1.
	 */
	private static String trimImplLatin1(final String s, final TaintData[] srcTaint) {
		byte[] value = StringUtils.getByteValue(s);
		int offset = StringUtils.getOffset(s);

		// st and len are absolute indexes into the backing array, starting at the string's offset;
		// any char up to ' ' counts as whitespace at either end.
		int st = offset;
		int last = offset + s.length() - 1;
		int len = last;

		while ((st <= len) && (StringUtils.getLatin1Char(value, st) <= ' ')) {
			st++;
		}
		while ((len >= st) && (StringUtils.getLatin1Char(value, len) <= ' ')) {
			len--;
		}
		// Nothing trimmed returns s itself with its taint.
		if (st == offset && len == last) {
			return s;
		}

		// count is 0 for an all-whitespace string: "   " at offset 0 ends with st = 3 and len = 2,
		// so the empty result gets no taint.
		int count = len - st + 1;
		TaintData[] taintData = null;

		if (count > 0) {
			// The taint array is indexed from the start of the string, not of the backing array,
			// so the offset is subtracted: "  ab " at offset 0 gives st = 2, len = 3 and copies
			// taint slots 2 and 3.
			taintData = TaintBackend.copyOf(srcTaint, st - offset, count);
		}

		return newLatin1String(value, st, count, taintData);
	}

	/**
	 * Implementation de trim() sur bitoniveau UTF-16.
	 */
	private static String trimImplUtf16(final String s, final TaintData[] srcTaint) {
		byte[] value = StringUtils.getByteValue(s);
		int offset = StringUtils.getOffset(s);

		int st = offset;
		int last = offset + s.length() - 1;
		int len = last;

		// Same scan as the Latin1 variant, with chars read through getUtf16Char.
		while ((st <= len) && (StringUtils.getUtf16Char(value, st) <= ' ')) {
			st++;
		}
		while ((len >= st) && (StringUtils.getUtf16Char(value, len) <= ' ')) {
			len--;
		}
		if (st == offset && len == last) {
			return s;
		}

		int count = len - st + 1;
		TaintData[] taintData = null;

		if (count > 0) {
			taintData = TaintBackend.copyOf(srcTaint, st - offset, count);
		}

		return newUtf16String(value, st, count, taintData);
	}

	/**
	 * Implementation de trim() sur bitoniveau char.
	 */
	private static String trimImplChar(final String s, final TaintData[] srcTaint) {
		char[] value = StringUtils.getCharValue(s);
		int offset = StringUtils.getOffset(s);

		int st = offset;
		int last = offset + s.length() - 1;
		int len = last;

		// Same scan directly over the char[] backing array.
		while ((st <= len) && (value[st] <= ' ')) {
			st++;
		}
		while ((len >= st) && (value[len] <= ' ')) {
			len--;
		}
		if (st == offset && len == last) {
			return s;
		}

		int count = len - st + 1;
		TaintData[] taintData = null;

		if (count > 0) {
			taintData = TaintBackend.copyOf(srcTaint, st - offset, count);
		}

		return newString(value, st, count, taintData);
	}





	/*
	 * *****************************************************************************************************************
	 * Transverse generic methods.
	 */


	/**
	 * Replication du tainting sur une chaine resultant d'une autre.
	 */
	protected static void copy(final String source, final int from, final int count, String target) {
		TaintData[] sourceTaint;

		// Taint is set on target only when source has taint; otherwise target is left as it is.
		if ((sourceTaint = TaintBackend.getTaintData(source)) != null) {
			TaintData[] targetTaint = TaintBackend.copyOf(sourceTaint, from, count);
			TaintBackend.setTaintDataDeprecated(target, targetTaint);
		}
	}

	/**
	 * Replication du tainting sur une chaine depuis un builder.
	 */
	protected static void copy(final StringBuilder buffer, final int from, final int count, final String target) {
		TaintData[] sourceTaint;

		// Same as the String version, reading the taint held for a StringBuilder.
		if ((sourceTaint = TaintBackend.getTaintData(buffer)) != null) {
			TaintData[] targetTaint = TaintBackend.copyOf(sourceTaint, from, count);
			TaintBackend.setTaintDataDeprecated(target, targetTaint);
		}
	}

	/**
	 * Replication du tainting sur une chaine depuis un buffer.
	 */
	protected static void copy(final StringBuffer buffer, final int from, final int count, final String target) {
		TaintData[] sourceTaint;

		// Same as the String version, reading the taint held for a StringBuffer.
		if ((sourceTaint = TaintBackend.getTaintData(buffer)) != null) {
			TaintData[] targetTaint = TaintBackend.copyOf(sourceTaint, from, count);
			TaintBackend.setTaintDataDeprecated(target, targetTaint);
		}
	}

	/**
	 * Creation d'une nouvelle instance tainted de chaine chars-inclus sur bitoniveau char.
	 */
	protected static String newString(final char[] value, final int off, final int len, final TaintData[] taint) {
		// The string is built over len chars of value from off, then taint is attached; trim
		// passes null taint when the result is empty.
		String newString = StringUtils.newString(value, off, len);
		TaintBackend.setTaintDataDeprecated(newString, taint);

		return newString;
	}

	/**
	 * Creation d'une nouvelle instance tainted de chaine chars-inclus sur bitoniveau Latin1.
	 */
	protected static String newLatin1String(final byte[] value, final int off, final int len, final TaintData[] taint) {
		// Latin1 counterpart: the string covers len bytes of value from off.
		String newString = StringUtils.newLatin1String(value, off, len);
		TaintBackend.setTaintDataDeprecated(newString, taint);

		return newString;
	}

	/**
	 * Creation d'une nouvelle instance tainted de chaine chars-inclus sur bitoniveau UTF-16.
	 */
	protected static String newUtf16String(final byte[] value, final int off, final int len, final TaintData[] taint) {
		// UTF-16 counterpart: off and len are char positions in the byte array.
		String newString = StringUtils.newUtf16String(value, off, len);
		TaintBackend.setTaintDataDeprecated(newString, taint);

		return newString;
	}

}
