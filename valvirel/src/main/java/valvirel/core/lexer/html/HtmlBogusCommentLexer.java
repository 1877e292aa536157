/*
 * Skips a bogus comment up to the first '>' inside the current bounds, then unloads itself from
 * the lexer stack. If there is no '>', it consumes all the input and passes, so it stays loaded
 * for the next chunk. It never returns INCOMPLETE.
 */
package valvirel.core.lexer.html;

import valvirel.core.lexer.DataWrapper;
import valvirel.core.lexer.LexerStack;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.StreamingLexer;

final class HtmlBogusCommentLexer extends StreamingLexer{
	private static final String END_OF_BOGUS_COMMENT = ">";
	private static final int END_OF_BOGUS_COMMENT_LENGTH = END_OF_BOGUS_COMMENT.length();
	private static final char END_OF_BOGUS_COMMENT_CHAR0 = END_OF_BOGUS_COMMENT.charAt(0);
	private final LexerStack lexerStack;

	HtmlBogusCommentLexer(LexerStack lexerStack){
		this.lexerStack = lexerStack;
	}

	@Override
	public Result lex(DataWrapper dataWrapper){
		int offset = dataWrapper.offset;
		int end = dataWrapper.end;

		if(offset < end){
			int commentEnd = dataWrapper.indexOf(END_OF_BOGUS_COMMENT_CHAR0, offset);

			if(commentEnd >= 0 && commentEnd < end){
				// Offset moves one past the '>' so the closing character counts as part of the
				// comment.
				dataWrapper.offset = commentEnd + 1;

				return lexerStack.unloadLexer(this, dataWrapper);
			}
		}

		dataWrapper.offset = end;
		return Result.PASS;
	}

	@Override
	public final Result loaded(LexerStack lexerStack, DataWrapper dataWrapper){
		return Result.PASS;
	}

	@Override
	public final Result unloaded(LexerStack lexerStack, DataWrapper dataWrapper){
		return Result.PASS;
	}
}
