package valvirel.core.lexer.html;

import valvirel.core.lexer.DataWrapper;
import valvirel.core.lexer.LexerStack;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.StreamingLexer;

/**
 * Comment is a string.
 *
 * A comment consists of the following parts (in order): o the string "<!--"; o optionally, text, with the additional
 * restriction that the text must not start with a single U+003E GREATER-THAN SIGN character, must not start with a
 * U+002D HYPHEN-MINUS U+003E GREATER-THAN SIGN character sequence, must not contain two consecutive U+002D HYPHEN-MINUS
 * characters, and must not end with a U+002D HYPHEN-MINUS character; and o the string "-->".
 *
 * Comments end with either "--!>" or "-->".
 *
 * Example: <!-- --!> -->
 */
public final class HtmlCommentLexer extends StreamingLexer{
	public static final String START_OF_COMMENT = "<!--";
	public static final int START_OF_COMMENT_LENGTH = START_OF_COMMENT.length();

	public static final String END_OF_COMMENT = "-->";
	public static final int END_OF_COMMENT_LENGTH = END_OF_COMMENT.length();
	private static final char END_OF_COMMENT_CHAR0 = END_OF_COMMENT.charAt(0);

	/**
	 * Bang comment end also terminates a comment.
	 */
	private static final String END_OF_BANG_COMMENT = "--!>";
	private static final int END_OF_BANG_COMMENT_LENGTH = END_OF_BANG_COMMENT.length();

	private final LexerStack lexerStack;

	HtmlCommentLexer(LexerStack lexerStack){
		this.lexerStack = lexerStack;
	}

	@Override
	public Result lex(DataWrapper dataWrapper){
		int offset = dataWrapper.offset;
		int end = dataWrapper.end;

		while(offset < end){
			// Every terminator begins with '-', so only those positions are checked.
			offset = dataWrapper.indexOf(END_OF_COMMENT_CHAR0, offset);

			// No '-' is left, so the whole chunk is comment. The lexer stays loaded.
			if(offset < 0){
				dataWrapper.offset = end;
				return Result.PASS;
			}

			// Length check
			if(offset + END_OF_COMMENT_LENGTH > end){
				return incompleteAtOffset(dataWrapper, offset);
			}

			// Check end of comment := "-->"
			if(dataWrapper.charAt(offset + 1) == '-'){
				char c = dataWrapper.charAt(offset + 2);

				if(c == '>'){
					return fullMatchEndOfComment(dataWrapper, offset + END_OF_COMMENT_LENGTH);
				}else if(c == '!'){
					if(offset + 3 < end){
						if(dataWrapper.charAt(offset + 3) == '>'){
							return fullMatchEndOfComment(dataWrapper, offset + END_OF_BANG_COMMENT_LENGTH);
						}
					}else{
						return incompleteAtOffset(dataWrapper, offset);
					}

					// "--!" not followed by '>' is skipped as a whole.
					offset += 3;
					continue;
				}
			}

			// A '-' with no match advances by one, so "--->" still matches at its second '-'.
			offset++;
		}

		dataWrapper.offset = end;
		return Result.PASS;
	}

	private Result incompleteAtOffset(DataWrapper dataWrapper, int offset){
		dataWrapper.offset = offset;
		return Result.INCOMPLETE;
	}

	private Result fullMatchEndOfComment(DataWrapper dataWrapper, int offset){
		// Moves past the terminator, then returns to the lexer below.
		dataWrapper.offset = offset;

		return lexerStack.unloadLexer(this, dataWrapper);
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
