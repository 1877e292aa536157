/*
 * Skips a doctype declaration up to the first '>' found from the current offset, then unloads
 * itself from the lexer stack. If no '>' is found, all the input is consumed with PASS and the
 * lexer stays loaded for the next chunk. Its load and unload hooks do nothing.
 */
package valvirel.core.lexer.html;

import valvirel.core.lexer.DataWrapper;
import valvirel.core.lexer.LexerStack;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.StreamingLexer;

final class HtmlDocTypeLexer extends StreamingLexer{
	/* package-private */ static final String START_OF_DOCTYPE = "<!DOCTYPE";
	/* package-private */ static final int START_OF_DOCTYPE_LENGTH = START_OF_DOCTYPE.length();

	private static final String END_OF_DOCTYPE = ">";
	private static final int END_OF_DOCTYPE_LENGTH = END_OF_DOCTYPE.length();
	private static final char END_OF_DOCTYPE_CHAR0 = END_OF_DOCTYPE.charAt(0);

	private final LexerStack lexerStack;

	HtmlDocTypeLexer(LexerStack lexerStack){
		this.lexerStack = lexerStack;
	}

	@Override
	public Result lex(DataWrapper dataWrapper){
		int offset = dataWrapper.offset;
		int end = dataWrapper.end;

		if(offset < end){
			int docTypeEnd = dataWrapper.indexOf(END_OF_DOCTYPE_CHAR0, offset);

			if(docTypeEnd >= 0){
				// The offset lands just after the '>', where the lexer below resumes.
				dataWrapper.offset = docTypeEnd + END_OF_DOCTYPE_LENGTH;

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
