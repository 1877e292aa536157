/*
 * Top-level HTML lexer that sits at the base of its own lexer stack and hands each stretch of
 * input to whichever lexer is loaded on top. When it is on top itself, it classifies the next
 * token. It then either skips content up to the next '<' or loads the tag, comment, bogus comment
 * or doctype lexer, which unload themselves when they finish. Start tags, tag names and close tags
 * go to the registered consumers in list order, and the first non-PASS result stops lexing and is
 * returned. The factory adds the CSRF consumer first and then puts the XSS verifier at index 0, so
 * the verifier runs before the CSRF consumer.
 */
package valvirel.core.lexer.html;

import drlvm.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import valvirel.core.jaf.XSSHTMLRule;
import valvirel.core.jaf.csrf.CSRFInjector;
import valvirel.core.jaf.xss.XssBackend;
import valvirel.core.lexer.DataWrapper;
import valvirel.core.lexer.LexerStack;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.StreamingLexer;
import valvirel.core.lexer.html.consumer.CsrfConsumer;
import valvirel.core.lexer.html.consumer.HtmlTagConsumer;
import valvirel.core.lexer.html.consumer.HtmlTagConsumersStore;
import valvirel.core.lexer.html.consumer.SafeTagXssConsumer;
import valvirel.core.lexer.html.consumer.StrictXssConsumer;
import valvirel.core.lexer.html.token.HtmlDocumentSyntaxToken;
import valvirel.core.lexer.html.token.HtmlTagToken;
import valvirel.core.tainting.TaintSource;

@Inaccessible
public final class HtmlDocumentLexer extends StreamingLexer
        implements HtmlTagConsumersStore{
	private final Set<TaintSource> taintSources;
	private final LexerStack lexerStack;
	private final HtmlTagLexer defaultTagLexer;
	private final HtmlDocTypeLexer docTypeLexer;
	private final HtmlCommentLexer commentLexer;
	private final HtmlBogusCommentLexer bogusCommentLexer;

	/**
	 * Call order matters: a consumer that returns non-PASS keeps the later consumers from seeing
	 * that tag.
	 */
	private final ArrayList<HtmlTagConsumer> consumers;

	public static HtmlDocumentLexer createHtmlDocumentLexer(CSRFInjector csrfInjector, String uri, Set<TaintSource> taintSources){
		HtmlDocumentLexer htmlDocumentLexer = new HtmlDocumentLexer(taintSources);
		htmlDocumentLexer.registerCsrfInjector(csrfInjector);

		XSSHTMLRule xssRuleForUri = XssBackend.getXssRuleForUriOrDefault(uri);
		// A null rule counts as safe injection disabled, which selects the strict verifier.
		boolean safeInjectionEnabled = xssRuleForUri != null && xssRuleForUri.isSafeInjectionEnabled();
		htmlDocumentLexer.registerTagVerifier(safeInjectionEnabled);

		return htmlDocumentLexer;
	}

	HtmlDocumentLexer(Set<TaintSource> taintSources){
		this.taintSources = taintSources;
		lexerStack = new LexerStack();

		// Loaded before any sub-lexer exists so this lexer is the stack's base, the one
		// getLoadedLexer returns whenever no sub-lexer is on top.
		lexerStack.loadLexer(this, null);
		defaultTagLexer = new HtmlTagLexer(lexerStack, this);
		consumers = new ArrayList<HtmlTagConsumer>(2);
		docTypeLexer = new HtmlDocTypeLexer(lexerStack);
		commentLexer = new HtmlCommentLexer(lexerStack);
		bogusCommentLexer = new HtmlBogusCommentLexer(lexerStack);
	}

	@Override
	public Result lex(DataWrapper dataWrapper){
		Result result;

		// Runs at least once, then repeats while each step passes and input remains; an
		// INCOMPLETE, modified or mutation result ends the loop at once and goes back to
		// StreamingLexer.
		do{
			StreamingLexer lexer = lexerStack.getLoadedLexer();

			if(lexer == this){
				HtmlDocumentSyntaxToken syntaxToken = HtmlDocumentSyntaxTokenSelector.identify(dataWrapper);

				result = parseNextToken(syntaxToken, dataWrapper);
			}else{
				result = lexer.lex(dataWrapper);
			}
		}while(result.pass && dataWrapper.available() > 0);

		return result;
	}

	@Override
	public final Result loaded(LexerStack lexerStack, DataWrapper dataWrapper){
		return Result.PASS;
	}

	@Override
	public final Result unloaded(LexerStack lexerStack, DataWrapper dataWrapper){
		return Result.PASS;
	}

	/**
	 * Returns the live list, so changes made through it alter which consumers run.
	 */
	public List<HtmlTagConsumer> getHtmlTagConsumers(){
		return consumers;
	}

	private Result parseNextToken(HtmlDocumentSyntaxToken syntaxToken, DataWrapper dataWrapper){
		switch(syntaxToken){
			case START_TAG:
				return loadStartTagLexer(dataWrapper);
			case CONTENT:
				return parseContent(dataWrapper);
			case END_TAG:
				return loadEndTagLexer(dataWrapper);
			case COMMENT:
				return loadCommentLexer(dataWrapper);
			case BOGUS_COMMENT:
				return loadBogusCommentLexer(dataWrapper);
			case DOCTYPE:
				return loadDocTypeLexer(dataWrapper);
			default:
				// Any other token is reported INCOMPLETE, so StreamingLexer buffers the data from
				// the current offset.
				return Result.INCOMPLETE;
		}
	}

	private Result loadBogusCommentLexer(DataWrapper dataWrapper){
		return lexerStack.loadLexer(bogusCommentLexer, dataWrapper);
	}

	private Result loadCommentLexer(DataWrapper dataWrapper){
		return lexerStack.loadLexer(commentLexer, dataWrapper);
	}

	private Result loadDocTypeLexer(DataWrapper dataWrapper){
		return lexerStack.loadLexer(docTypeLexer, dataWrapper);
	}

	/**
	 * Parses html data until the next start tag, or end, of data (checks for '<' character).
	 */
	private Result parseContent(DataWrapper dataWrapper){
		// The search starts one past the current character, so each call consumes at least one
		// character and the lex loop keeps moving.
		int offset = dataWrapper.offset + 1;
		int nextOffset = dataWrapper.indexOf('<', offset);

		dataWrapper.offset = nextOffset >= 0 ? nextOffset : dataWrapper.end;

		return Result.PASS;
	}

	private Result loadEndTagLexer(DataWrapper dataWrapper){
		int startOffset = dataWrapper.offset;

		/* Could be tagname, whitespace, '/', '>' */
		int endOffset = parseTagName(dataWrapper, 2);

		// Start 2 skips "</"; for "</b>" at offset 0 the name ends at the '>' at index 3. A
		// missing end returns before the offset moves, so the whole tag from its '<' is buffered.
		if(endOffset == -1){
			return Result.INCOMPLETE;
		}

		int tagEndOffset = HtmlTagLexer.skipEndOfTag(dataWrapper, endOffset);

		if(tagEndOffset == -1){
			return Result.INCOMPLETE;
		}

		// Call registered consumers
		for(HtmlTagConsumer consumer : consumers){
			// Consumers see the whole close tag, from its '<' to the end offset found by
			// skipEndOfTag.
			Result result = consumer.consumeCloseTag(dataWrapper, startOffset, tagEndOffset);

			if(!result.pass){
				return result;
			}
		}

		// Only the name is consumed here; the tag lexer lexes the rest of the tag from the end of
		// the name.
		dataWrapper.offset = endOffset;

		return lexerStack.loadLexer(defaultTagLexer, dataWrapper);
	}

	private Result loadStartTagLexer(DataWrapper dataWrapper){
		int offset = dataWrapper.offset;

		for(HtmlTagConsumer consumer : consumers){
			// Called before the tag name is parsed, while the offset is still at the tag's '<'.
			Result result = consumer.consumeStartTag(dataWrapper, offset);

			if(!result.pass){
				return result;
			}
		}

		/* Could be tagname, whitespace, '/', '>' */
		offset = parseTagName(dataWrapper, 1);

		if(offset == -1){
			return Result.INCOMPLETE;
		}

		// The name starts after '<': for "<a href" at offset 0 this is 1, and parseTagName stops
		// at the space at index 2.
		int tagDataStartOffset = dataWrapper.offset + 1;
		HtmlTagToken htmlTagToken = HtmlTagToken.getHtmlTagToken(dataWrapper, tagDataStartOffset, offset);
		// Set before the tag-name consumers run, so the token is current by the time they are
		// called.
		defaultTagLexer.setActiveTagToken(htmlTagToken);

		// Call registered consumers
		for(HtmlTagConsumer consumer : consumers){
			Result result = consumer.consumeTagName(dataWrapper, tagDataStartOffset, offset);

			if(!result.pass){
				return result;
			}
		}

		dataWrapper.offset = offset;

		return lexerStack.loadLexer(defaultTagLexer, dataWrapper);
	}

	/**
	 * @return offset of the end of the tag name, or -1 if it is not found
	 */
	private static int parseTagName(DataWrapper dataWrapper, int start){
		int offset = start + dataWrapper.offset;

		int end = dataWrapper.end;

		char ch;

		while(offset < end){
			// Every character that is not one of the delimiters below is part of the name, whether
			// it sorts above or below '>'.
			if((ch = dataWrapper.charAt(offset)) > '>'){
				// ch > '>': nbsp, other ascii printed chars, or other chars
				offset++;
			}else if(ch == '>' /* GREATER-THAN SIGN*/ || ch == ' ' /* SPACE */ || ch == '/' /* SOLIDUS */ || ch == '\t' /* TAB */
					|| ch == '\n' /* NEW LINE */ || ch == '\r' /* RETURN */ || ch == '\f' /* FORM FEED */){
				// Returns the delimiter's index without consuming it.
				return offset;
			}else{
				offset++;
			}
		}

		// The data ended inside the name; both callers turn this into INCOMPLETE.
		return -1;
	}

	void registerTagVerifier(boolean enableSafeInjection){
		StrictXssConsumer consumer;

		// SafeTagXssConsumer is held in a StrictXssConsumer variable, so it is a subclass of it.
		if(enableSafeInjection){
			consumer = new SafeTagXssConsumer(defaultTagLexer, taintSources);
		}else{
			consumer = new StrictXssConsumer(defaultTagLexer, taintSources);
		}

		// Always add to index 0!
		consumers.add(0, consumer);
	}

	void registerCsrfInjector(CSRFInjector csrfInjector){
		if(csrfInjector == null){
			// Accept null value
			return;
		}

		CsrfConsumer csrfConsumer = new CsrfConsumer(defaultTagLexer, csrfInjector);

		if(consumers.isEmpty()){
			consumers.add(csrfConsumer);
		}else{
			// Inserted before the last entry: [verifier] becomes [csrf, verifier], while an empty
			// list just gets csrf.
			int indexToAdd = consumers.size() - 1;
			consumers.add(indexToAdd, csrfConsumer);
		}
	}

	public HtmlTagToken getActiveTagToken(){
		// The token held by the tag lexer, which loadStartTagLexer sets for each start tag it
		// parses.
		return defaultTagLexer.getActiveTagToken();
	}
}
