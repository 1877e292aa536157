package valvirel.core.servlet;

import drlvm.unsafe.Inaccessible;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.EnumSet;

import valvirel.core.config.BuildInfo;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.jaf.XSSHTMLRule;
import valvirel.core.jaf.csrf.CSRFHttpMethod;
import valvirel.core.jaf.csrf.CSRFInjector;
import valvirel.core.jaf.csrf.CsrfStpBackend;
import valvirel.core.jaf.xss.XssBackend;
import valvirel.core.jaf.xss.XssException;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.html.HtmlCommentLexer;
import valvirel.core.lexer.html.HtmlDocumentLexer;
import valvirel.core.tainting.TaintBackend;
import valvirel.core.tainting.TaintSource;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.StreamUtils;
import valvirel.core.utils.StringUtils;

/**
 * HTML content lexing helper class.
 */
@Inaccessible
final class HtmlLexerHandle {

	/**
	 * Debug logging below is gated by this constant, so release builds never build the messages or
	 * stack traces.
	 */
	private static final boolean DEBUG = BuildInfo.isDebugBuild();

	private static final LogCategory LOG_CATEGORY = LogCategory.HTTP;

	// --- Startup flags ---

	/**
	 * Kills http body buffering and perform lexing character by character.
	 */
	static final boolean BUFFERLESS_LEXING = Flag.getBoolean("oceanic.BufferlessLexing");

	/**
	 * Disables lexing of byte write updates.
	 */
	private static final boolean DISABLE_BYTE_LEXING = Flag.getBoolean("oceanic.DisableByteLexing");

	/**
	 * Disables lexing of strings with non-ASCII chars.
	 */
	private static final boolean DISABLE_NON_ASCII_LEXING =
		Flag.getBoolean("oceanic.DisableNonAsciiLexing");

	/**
	 * Encoding of byte arrays before lexing.
	 */
	private static final Charset BYTE_ENCODING_CHARSET;
	static {
		// Falls back to the platform default charset when the flag is not given; a bad charset
		// name throws here and fails class initialization.
		BYTE_ENCODING_CHARSET = Flag.isSpecifiedByUser("oceanic.HtmlLexerByteEncoding")
			? Charset.forName(Flag.getValue("oceanic.HtmlLexerByteEncoding"))
			: Charset.defaultCharset();
	}

	/**
	 * Optional log file for writing stack traces about disabled lexing.
	 */
	private static final PrintWriter NON_ASCII_LEXING_LOG;
	static {
		// If the file cannot be opened the log stays null, and verifyString then skips writing the
		// non-ASCII traces.
		PrintWriter logWriter = null;
		try {
			final String logName = Flag.getValue("oceanic.LogFileNonAsciiLexing");
			if(logName != null) {
				logWriter = new PrintWriter(new FileWriter(logName));
			}
		} catch (IOException e) {
			VMLog.debug(LogCategory.XSS, "Failed to create NON_ASCII_LEXING_LOG");
		}
		NON_ASCII_LEXING_LOG = logWriter;
	}

	private static final CsrfStpBackend CSRF_STP_BACKEND = new CsrfStpBackend();

	// --- XSS rule constants ---

	private static final String HTML_IDENTIFIER = "<HTML";

	private static final String DOCTYPE_IDENTIFIER = "<!DOCTYPE";

	private static final String DOCTYPE_HTML_IDENTIFIER = "HTML";

	/**
	 * The max {@link #identifierBuffer} length.
	 */
	private static final int MAX_IDENTIFIER_BUFFER_SIZE = 1024;

	/**
	 * Access to the String(byte[], int, int, Charset) constructor, used when available to decode bytes with
	 * {@link #BYTE_ENCODING_CHARSET}.
	 */
	private static final ConstructorAccess<String> NEW_STRING_WITH_ENCODING =
		new ConstructorAccess<String>(BuiltInSelfTest.REFLECTION, "java/lang/String.<init>([BIILjava/nio/charset/Charset;)V");
	/**
	 * Looked up once, so verifyBytes can fall back to the default-charset String constructor
	 * without probing on every write.
	 */
	private static final boolean NEW_STRING_WITH_ENCODING_SUPPORTED =
		NEW_STRING_WITH_ENCODING.isSupported();

	// --- Fields ---

	/**
	 * Enables HTML detection and lexing if verification is globally enabled.
	 */
	private boolean isHtmlLexingEnabled;

	/**
	 * Taint data sources for string lexing.
	 */
	private EnumSet<TaintSource> taintSources;

	/**
	 * The HTML lexer. If not instantiated it means that we have not yet received enough input to determine that we are
	 * verifying an HTML page.
	 */
	private HtmlDocumentLexer htmlLexer;

	/**
	 * Indicates if the beginning of an HTML document was identified.
	 */
	private boolean isHtmlContentIdentified;

	/**
	 * Holds the result of the first detected attack.
	 * 
	 * @see XssException
	 */
	private Result syntaxMutation;

	private CSRFInjector csrfInjector;

	/**
	 * The URI as seen by the application, including application-specific prefix. Needed to retrieve the corresponding
	 * CSRF and XSS rules.
	 */
	private String httpRequestURI;

	/**
	 * Buffer used in combination with the ignored whitespace and html comments list for identifying an HTML document
	 * beginning. This way we support the uncommon use of writing the document beginning tags in strict ordering of
	 * character writes followed by all the optionally surrounding comments and whitespace characters.
	 */
	private StringBuilder identifierBuffer;

	private boolean headerSent;

	// --- Methods ---

	static HtmlLexerHandle createVerifier(final String contentType) {
		// The CSRF injector must exist before forceEnableVerification, because the lexer is
		// created with whatever csrfInjector holds at that moment. A non-empty content type skips
		// HTML sniffing and starts lexing at once.
		final HtmlLexerHandle htmlLexerHandle = new HtmlLexerHandle();
		if (CsrfStpBackend.isRuleEnabled()) {
			htmlLexerHandle.setupCSRFInjector();
		}
		if(!StringUtils.isNullOrEmpty(contentType)) {
			htmlLexerHandle.forceEnableVerification();
		}
		return htmlLexerHandle;
	}

	private HtmlLexerHandle() {
		init();
	}

	/**
	 * Resets per-request state. The current request URI selects the XSS rule whose taint sources
	 * are used, with the defaults when no rule is returned. This is the only shown place that
	 * turns lexing back on after disableVerification.
	 */
	final void init() {
		this.htmlLexer = null;
		this.identifierBuffer = null;

		// Get the application-specific URI.
		this.httpRequestURI = ServletServiceEvent.getCurrentHttpRequestURI();

		// Use the corresponding XSS rule if present and initialize taint sources to this rule's values.
		this.isHtmlLexingEnabled = true;
		final XSSHTMLRule xssRule = XssBackend.getXssRuleForUriOrDefault(this.httpRequestURI);
		if (xssRule != null) {
			this.taintSources = xssRule.getTaintSources();
		} else {
			this.taintSources = TaintSource.DEFAULT_SOURCES;
		}

		this.isHtmlContentIdentified = false;
		this.syntaxMutation = null;
	}

	/**
	 * Marking the content as identified while dropping the lexer makes isLexerEnabled answer false
	 * at once, and forceEnableVerification refuses to start again.
	 */
	final void disableVerification() {
		this.isHtmlLexingEnabled = false;
		this.isHtmlContentIdentified = true;
		this.htmlLexer = null;
		this.identifierBuffer = null;
		if (DEBUG) {
			VMLog.debugWithTrace(LOG_CATEGORY, "Disabled the HTML verifier");
		}
	}

	/**
	 * Only the first byte buffer is inspected; headerSent is set even when it is not compressed,
	 * so later writes skip the check.
	 */
	private void disableVerificationIfCompressed(final byte[] buffer) {
		if(!headerSent) {
			this.headerSent = true;
			if(StreamUtils.isGZIPCompressed(buffer)) {
				if(DEBUG) {
					VMLog.debug(LOG_CATEGORY, "Disabled the HTML verifier. GZIP output was found.");
				}
				disableVerification();
			}
		}
	}

	/**
	 * Refused once sniffing has decided or verification is off, and also while input is buffered,
	 * since a lexer started now would never see the buffered beginning.
	 */
	private final void forceEnableVerification() {
		if (!isHtmlLexingEnabled || isHtmlContentIdentified) {
			if (DEBUG) {
				VMLog
					.debugWithTrace(LogCategory.XSS, "Verification has been disabled but there was an attempt to re-enable it which was denied");
			}
			return;
		}
		if(identifierBuffer != null) {
			return;
		}
		this.isHtmlContentIdentified = true;
		this.htmlLexer = HtmlDocumentLexer.createHtmlDocumentLexer(csrfInjector, httpRequestURI, taintSources);
		this.identifierBuffer = null;
	}

	/**
	 * Without a lexer, input still counts as verifiable until sniffing has reached a decision.
	 */
	private boolean isVerificationEnabled() {
		if(!isHtmlLexingEnabled) {
			return false;
		} else if(htmlLexer != null) {
			return true;
		} else {
			// We haven't identified if this is an HTML doc so we must account for buffered input
			return !isHtmlContentIdentified;
		}
	}

	/**
	 * The first undecided write is scanned in place; later ones are appended to identifierBuffer
	 * and the whole buffer is rescanned. A write that is only whitespace before any buffering is
	 * dropped and never reaches the lexer.
	 */
	private synchronized boolean isLexerEnabled(final String string, final int offset, int length) {
		if (isHtmlContentIdentified) {
			return this.htmlLexer != null;
		}
		// We don't have a full HTML identifier
		final int bufferLen;
		final String haystack;
		final int needleStartIndex;
		final int needleEndIndex;
		if(identifierBuffer == null) {
			// Make sure we actually have more data
			needleEndIndex = offset + length;
			needleStartIndex = skipWhitespace(string, offset, needleEndIndex);
			if(needleStartIndex == needleEndIndex) {
				return false;
			}
			haystack = string;
			bufferLen = 0; // Just that we don't need a conditional later
		} else {
			bufferLen = identifierBuffer.length();
			// Capping by the string length doesn't work as a StringBuilder has a larger size internally to avoid
			// extensive reallocations and resizes.
			// If the input is part of a larger presentation of the actual html document this can bloat system memory.
			if(bufferLen + length > MAX_IDENTIFIER_BUFFER_SIZE) {
				// Example: with 1000 chars buffered and a 100-char write, only 24 are appended,
				// keeping the buffer at 1024.
				length = MAX_IDENTIFIER_BUFFER_SIZE - bufferLen;
			}
			// Note that the StringBuilder container does not have the corresponding offset
			identifierBuffer.append(string, offset, offset + length);
			haystack = identifierBuffer.toString();
			needleStartIndex = 0;
			needleEndIndex = haystack.length();
		}
		// Check to see if we have received a definitive HTML document identifier from the input
		final boolean htmlContent = isHtmlContent(haystack, needleStartIndex, needleEndIndex);
		// Both a match and a definite miss set this flag, the miss through disableVerification, so
		// htmlContent tells them apart. An unset flag means more input is needed.
		if(isHtmlContentIdentified) {
			if(!htmlContent) {
				disableVerification();
				return false;
			}
			// Init lexer
			this.htmlLexer = HtmlDocumentLexer.createHtmlDocumentLexer(csrfInjector, httpRequestURI, taintSources);
			if(identifierBuffer != null) {
				// We now send the beginning of the html document to the lexer
				final String buffered = identifierBuffer.substring(0, bufferLen);
				// Monitors are reentrant, so this nested call re-enters isLexerEnabled and returns
				// true early. The buffered prefix is lexed before the caller lexes the current
				// write, which keeps the output order.
				verifyString(buffered, 0, buffered.length());
				identifierBuffer = null;
			}
			return true; // Buffered identifier was processed, now verifying this string
		}
		if(identifierBuffer == null) {
			// A first write of 1024 chars or more that is still undecided is never buffered, and
			// verification stops.
			if(length >= MAX_IDENTIFIER_BUFFER_SIZE) {
				// No point in adding to the buffer
				disableVerification();
				return false;
			}
			identifierBuffer = new StringBuilder(MAX_IDENTIFIER_BUFFER_SIZE);
			identifierBuffer.append(string, offset, offset + length);
		} else if(identifierBuffer.length() >= MAX_IDENTIFIER_BUFFER_SIZE) {
			// We have provided enough input and have not identified an HTML document beginning
			disableVerification();
		}
		return false;
	}

	/**
	 * True only on a match, case-insensitive, after optional whitespace and comments. False means
	 * either undecided or verification disabled.
	 */
	private boolean isHtmlContent(final String haystack, int historyPosition, final int endPosition) {
		historyPosition = skipWhitespace(haystack, historyPosition, endPosition);
		if(historyPosition == endPosition) {
			// Only whitespace received so far. Still possible we might get more.
			return false;
		}
		// First it must be a comment, internal document tag or other whitespace content.
		if(haystack.charAt(historyPosition) != '<') {
			disableVerification();
			return false;
		}
		// An unterminated comment leaves the decision open, so later input can complete it.
		while(haystack.regionMatches(true, historyPosition, "<!--", 0, HtmlCommentLexer.START_OF_COMMENT_LENGTH)) {
			// Just skip the comment, no internal processing as we don't need the delegation tree for lexing
			// Comments can have anything except the end of comment marker.
			historyPosition = haystack.indexOf("-->", historyPosition + HtmlCommentLexer.START_OF_COMMENT_LENGTH);
			if(historyPosition < 0) {
				return false;
			}
			historyPosition += HtmlCommentLexer.END_OF_COMMENT_LENGTH;
			historyPosition = skipWhitespace(haystack, historyPosition, endPosition);
			if(historyPosition == endPosition) {
				return false;
			}
		}
		// Prefix match only, so any tag name starting with "html" also counts.
		if(haystack.regionMatches(true, historyPosition, HTML_IDENTIFIER, 0, HTML_IDENTIFIER.length())) {
			// Quick filter to look for internal html tags which assume the document has an html type.
			// It will present us with either the correct beginning of the document or a false positive.
			this.isHtmlContentIdentified = true;
			return true;
		}
		if(haystack.regionMatches(true, historyPosition, DOCTYPE_IDENTIFIER, 0, DOCTYPE_IDENTIFIER.length())) {
			historyPosition = skipWhitespace(haystack, historyPosition + DOCTYPE_IDENTIFIER.length(), endPosition);
			if(historyPosition == endPosition) {
				return false;
			}
			if(haystack.regionMatches(true, historyPosition, DOCTYPE_HTML_IDENTIFIER, 0, DOCTYPE_HTML_IDENTIFIER.length())) {
				this.isHtmlContentIdentified = true;
				return true;
			}
			// Example: after "<!DOCTYPE " the text "xml" is three chars, short of "HTML", so the
			// code waits. "xml>" has four chars and settles it as not HTML.
			if(historyPosition + DOCTYPE_HTML_IDENTIFIER.length() <= endPosition) {
				// We received more data than the doctype html tag so the content is clearly not html
				disableVerification();
			}
			return false;
		}
		// The same rule applies to "<!DOCTYPE": "<body" waits, while nine or more chars that match
		// neither prefix disable verification.
		if(historyPosition + DOCTYPE_IDENTIFIER.length() <= endPosition) {
			// We received more data than the doctype declaration and it is clearly not an html doc
			disableVerification();
		}
		return false; // no content identified
	}

	private int skipWhitespace(final String haystack, int haystackIndex, final int endIndex) {
		while(haystackIndex < endIndex && Character.isWhitespace(haystack.charAt(haystackIndex))) {
			++haystackIndex;
		}
		return haystackIndex;
	}

	/**
	 * Returns PASS when lexing is off or still undecided. An XssException records its result and
	 * stops verification. Any other failure also stops verification and lets the output pass.
	 */
	private Result verifyString(final String string, final int offset, final int length) {
		if (!isVerificationEnabled() || !isLexerEnabled(string, offset, length)) {
			return Result.PASS;
		}
		// Once the flag is set, any non-ASCII string ends verification for the rest of the
		// response.
		if (DISABLE_NON_ASCII_LEXING && !StringUtils.isAllASCII(string)) {
			if (NON_ASCII_LEXING_LOG != null) {
				NON_ASCII_LEXING_LOG.write("\n" + new Date().toGMTString() + "\n");
				new Throwable("Skipped lexing of non-ascii string").printStackTrace(NON_ASCII_LEXING_LOG);
				NON_ASCII_LEXING_LOG.write("\n" + string);
				NON_ASCII_LEXING_LOG.flush();
			}
			disableVerification();
			return Result.PASS;
		}
		try {
			if (this.syntaxMutation == null) {
				// Taint data is looked up for the whole string, while the lexer gets the offset
				// and length.
				final Result lexerResult = this.htmlLexer.lex(string, offset, length, TaintBackend.getTaintData(string));
				return XssBackend.verify(this.httpRequestURI, lexerResult, string, offset, length);
			}
			// rule violation
			return this.syntaxMutation;
		} catch (XssException xssException) {
			this.syntaxMutation = xssException.getResult();
			disableVerification();
			return this.syntaxMutation;
		} catch (Throwable t) {
			if (BuiltInSelfTest.SERVLET.isEnabled()) {
				BuiltInSelfTest.SERVLET.fail(t);
			}
			disableVerification();
			return Result.PASS;
		}
	}

	private Result verifyChars(final char[] buffer, final int offset, final int length) {
		// The copied range starts at zero, so the offsets passed on are rebased.
		final String string = new String(buffer, offset, length);
		return verifyString(string, 0, string.length());
	}

	private Result verifyBytes(final byte[] buffer, final int offset, final int length) {
		disableVerificationIfCompressed(buffer);
		if (DISABLE_BYTE_LEXING) {
			return Result.PASS;
		}
		final String string;
		if (NEW_STRING_WITH_ENCODING_SUPPORTED) {
			// Each write is decoded on its own, so a multi-byte character split across two writes
			// is not decoded as one character.
			string = NEW_STRING_WITH_ENCODING.newInstance(buffer, offset, length, BYTE_ENCODING_CHARSET);
		} else {
			string = new String(buffer, offset, length);
		}
		if (DEBUG) {
			VMLog.debug(LogCategory.XSS, "Verifying byte[] (" + BYTE_ENCODING_CHARSET + "): " + string);
		}
		return verifyString(string, 0, string.length());
	}

	private Result verifySequence(final CharSequence sequence, final int offset, final int length) {
		return verifyString(sequence.toString(), offset, length - offset);
	}

	public Result verify(final char single) {
		return verifyChars(new char[] {single}, 0, 1);
	}

	public Result verify(final char[] buffer) {
		if (buffer != null) {
			return verifyChars(buffer, 0, buffer.length);
		}
		return Result.PASS;
	}

	public Result verify(final char[] buffer, final int offset, final int length) {
		if (buffer != null) {
			return verifyChars(buffer, offset, length);
		}
		return Result.PASS;
	}

	public Result verify(final String string) {
		if (string != null) {
			return verifyString(string, 0, string.length());
		}
		return Result.PASS;
	}

	public Result verify(final String string, final int offset, final int length) {
		if (string != null) {
			return verifyString(string, offset, length);
		}
		return Result.PASS;
	}

	public Result verify(final byte single) {
		if (DISABLE_BYTE_LEXING) {
			return Result.PASS;
		}
		return verifyBytes(new byte[] {single}, 0, 1);
	}

	public Result verify(final byte[] bytes) {
		if (!DISABLE_BYTE_LEXING && bytes != null) {
			return verifyBytes(bytes, 0, bytes.length);
		}
		return Result.PASS;
	}

	public Result verify(final byte[] bytes, final int offset, final int length) {
		if (!DISABLE_BYTE_LEXING && bytes != null) {
			return verifyBytes(bytes, offset, length);
		}
		return Result.PASS;
	}

	public Result verify(final CharSequence sequence) {
		if (sequence != null) {
			return verifySequence(sequence, 0, sequence.length());
		}
		return Result.PASS;
	}

	public Result verify(final CharSequence sequence, final int offset, final int length) {
		if (sequence != null) {
			return verifySequence(sequence, offset, length);
		}
		return Result.PASS;
	}

	private void setupCSRFInjector() {
		// Token values and the request URL are read from the current request state once, when the
		// handle is created.
		final String getStateValue = (String) ServletServiceEvent.getCurrentStateValue(CSRFHttpMethod.GET.tokenKey());
		final String postStateValue = (String) ServletServiceEvent.getCurrentStateValue(CSRFHttpMethod.POST.tokenKey());
		final String url = (String) ServletServiceEvent.getCurrentStateValue("X-Obnonex-Request-URL");

		csrfInjector = new CSRFInjector(CSRF_STP_BACKEND, getStateValue, postStateValue, url);
	}
}
