package valvirel.core.security.sanitize;

import java.util.Arrays;
import java.util.EnumSet;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.jaf.sql.DatabaseVendor;
import valvirel.core.jaf.sql.QueryType;
import valvirel.core.jaf.sql.SQLSyntaxVerifier;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.html.HtmlDocumentLexer;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintDescription;
import valvirel.core.tainting.TaintSource;

/**
 * Classifies a request value by placing it where request data commonly ends up (HTML text, quoted
 * HTML attribute values, quoted SQL literals) and running the agent's own HTML lexer and SQL
 * syntax verifier over each context, with the value's characters marked as tainted:
 * <ul>
 * <li>ATTACK: the value starts a tag in HTML text; or it leaves a quoted HTML attribute and sets
 * an attribute ('='); or it leaves a quoted SQL literal and the query still lexes to its end with
 * SQL operators or comments from the value in it.</li>
 * <li>UNDETERMINED: the value leaves a quoted context otherwise (e.g. "O'Brien", which leaves an
 * SQL literal unterminated), an HTML context cannot be lexed to its end, or lexing fails.</li>
 * <li>SAFE: no context changes syntax.</li>
 * </ul>
 */
final class PayloadClassifier {

	private static final String[][] HTML_TEXT_CONTEXTS = {
			{"<p>", "</p>"},
	};

	private static final String[][] HTML_ATTRIBUTE_CONTEXTS = {
			{"<p title=\"", "\">p</p>"},
			{"<p title='", "'>p</p>"},
	};

	private static final String[][] SQL_LITERAL_CONTEXTS = {
			{"SELECT c FROM t WHERE c = '", "'"},
			{"SELECT c FROM t WHERE c = \"", "\""},
	};

	/**
	 * Characters that SQL syntax needs beyond words and quotes (operators, parentheses, statement
	 * separator, comment starts).
	 */
	private static final String SQL_SYNTAX_CHARACTERS = "=<>()|&+-*/%;#";

	/**
	 * MySQL with default settings: backslash escapes and double-quoted strings.
	 */
	private static final SQLSyntaxVerifier<?> SQL_VERIFIER =
			SQLSyntaxVerifier.SyntaxVerifierFactory.getSyntaxVerifier(DatabaseVendor.MYSQL, new String[0]);

	private static final EnumSet<TaintSource> SOURCES = EnumSet.of(TaintSource.HTTP_SERVLET);

	private static final TaintData VALUE_TAINT =
			new TaintData(TaintSource.HTTP_SERVLET, TaintDescription.fromLabel("Sanitized request value"));

	private PayloadClassifier() {
	}

	/**
	 * @param value a non-null value.
	 * @param uri   the request URI (selects the XSS rule's tag policy for the HTML lexer).
	 */
	static SanitizerResult classify(String value, String uri) {
		// An empty value cannot change the syntax of any context.
		if (value.length() == 0) {
			return SanitizerResult.SAFE;
		}
		SanitizerResult result = SanitizerResult.SAFE;
		try {
			for (String[] context : HTML_TEXT_CONTEXTS) {
				final Result lexed = lexHtml(context, value, uri);
				// A syntax change in text context is ATTACK at once, and the remaining contexts
				// are not tried.
				if (lexed.isSyntaxMutation()) {
					return SanitizerResult.ATTACK;
				}
				if (!lexed.pass) {
					result = SanitizerResult.UNDETERMINED;
				}
			}
			for (String[] context : HTML_ATTRIBUTE_CONTEXTS) {
				final Result lexed = lexHtml(context, value, uri);
				// Breaking out of the quote without '=' in the value is not ATTACK. The outcome
				// then depends on lexed.pass.
				if (lexed.isSyntaxMutation() && value.indexOf('=') >= 0) {
					return SanitizerResult.ATTACK;
				}
				if (!lexed.pass) {
					result = SanitizerResult.UNDETERMINED;
				}
			}
			for (String[] context : SQL_LITERAL_CONTEXTS) {
				final String sql = context[0] + value + context[1];
				final int start = context[0].length();
				// A null result means the value left this query's syntax unchanged, so this
				// context adds nothing.
				if (SQL_VERIFIER.verifyChars(sql, QueryType.STATEMENT, start, start + value.length()) == null) {
					continue;
				}
				// With the taint range past the end no token counts as tainted, so only a lexical
				// error can be reported.
				final boolean lexesToEnd =
						SQL_VERIFIER.verifyChars(sql, QueryType.STATEMENT, sql.length() + 1, sql.length() + 1) == null;
				if (lexesToEnd && containsSqlSyntax(value)) {
					return SanitizerResult.ATTACK;
				}
				// Any other change, such as a lone quote, marks UNDETERMINED, and the next context
				// is still checked.
				result = SanitizerResult.UNDETERMINED;
			}
		} catch (Throwable t) {
			BuiltInSelfTest.SERVLET.failIfEnabled(t);
			return SanitizerResult.UNDETERMINED;
		}
		return result;
	}

	private static Result lexHtml(String[] context, String value, String uri) {
		final String html = context[0] + value + context[1];
		final TaintData[] taintData = new TaintData[html.length()];
		// Only the value's positions are tainted, and the wrapper positions stay null. For
		// example, "<p>" with "ab" taints indices 3 and 4.
		Arrays.fill(taintData, context[0].length(), context[0].length() + value.length(), VALUE_TAINT);
		// A fresh lexer is built per call, and the uri selects its tag policy.
		return HtmlDocumentLexer.createHtmlDocumentLexer(null, uri, SOURCES).lex(html, 0, html.length(), taintData);
	}

	private static boolean containsSqlSyntax(String value) {
		for (int i = 0; i < value.length(); i++) {
			if (SQL_SYNTAX_CHARACTERS.indexOf(value.charAt(i)) >= 0) {
				return true;
			}
		}
		return false;
	}
}
