/*
 * Feeds input to a subclass's lex(DataWrapper) in chunks and carries over any tail that the
 * subclass reports as INCOMPLETE. Each String call is wrapped in one reused wrapper. If nothing is
 * buffered, the subclass lexes that input directly; otherwise the buffered tail is joined with the
 * new input first. An INCOMPLETE result copies the unlexed rest into the buffer and any other
 * result clears it, so calls must arrive in stream order on one instance.
 */
package valvirel.core.lexer;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.tainting.TaintData;
import valvirel.core.utils.ArraysUtils;
import valvirel.core.utils.UnsafeUtils;

/**
 * Lexers may lex data or wait for data - the class is transparent.
 */
public abstract class StreamingLexer{
	/**
	 * Reused for every String call; wrap resets its bounds, modified flag and taint data, so
	 * nothing that must outlive a call may keep pointing at it.
	 */
	private StringDataWrapper stringWrapper = StringDataWrapper.newStringDataWrapper();
	/**
	 * Unlexed tail left by the last INCOMPLETE result; null when nothing is pending.
	 */
	private DataWrapper bufferDataWrapper;

	/**
	 * Lexes {@code data} optimally - wraps data into {@link StringDataWrapper} without copying data.
	 *
	 * @param data {@code String} to lex
	 * @param offset start offset
	 * @param length length
	 * @param taintData data taint data array.
	 * @return {@code Result}
	 */
	public final Result lex(String data, int offset, int length, TaintData[] taintData){
		int expectedLength = offset + length;
		int dataLength = data.length();

		// Empty input, or a range that runs past the string's end, is not lexed and leaves any
		// buffered tail untouched.
		if(dataLength <= 0 || expectedLength > dataLength){
			return Result.PASS;
		}

		DataWrapper dataWrapper = stringWrapper.wrap(data, offset, expectedLength, taintData);
		return consumeResult(dataWrapper);
	}

	private Result consumeResult(DataWrapper dataWrapper){
		try{
			if(bufferDataWrapper == null){
				Result result = lex(dataWrapper);

				// Unchanged text that lexed fully needs no buffer handling, and the buffer is
				// already null on this path.
				if(result.pass && !dataWrapper.modified){
					return result;
				}

				return checkResult(dataWrapper, result);
			}

			return lexWithBufferedData(dataWrapper);
		}catch(Throwable throwable){
			return lexFailed(dataWrapper, throwable);
		}
	}

	private Result lexFailed(DataWrapper dataWrapper, Throwable throwable){
		if(BuiltInSelfTest.LEXING.isEnabled()){
			BuiltInSelfTest.LEXING.fail(throwable);
		}
		// A self-test failure is reported first, then the throwable is passed to
		// UnsafeUtils.throwException and what that returns is thrown.
		throw UnsafeUtils.throwException(throwable);
	}

	private Result checkResult(DataWrapper dataWrapper, Result result){
		if(result.incomplete){
			// The tail from offset to end is saved, and any text before offset goes back as a
			// partial result.
			bufferData(dataWrapper);
			return getCompletedData(dataWrapper, result);
		}

		if(result.pass && dataWrapper.modified){
			result = Result.makeModified(dataWrapper);
		}

		clearBuffer();
		return result;
	}

	private Result getCompletedData(DataWrapper dataWrapper, Result result){
		// Example: start 0 and offset 5 give a result covering the five lexed characters; if
		// nothing was lexed, INCOMPLETE is returned as is.
		if(dataWrapper.offset - dataWrapper.start > 0){
			result = Result.getPartialCompleted(dataWrapper, dataWrapper.start, dataWrapper.offset);
		}

		return result;
	}

	private Result lexWithBufferedData(DataWrapper dataWrapper){
		dataWrapper = appendToBufferedData(dataWrapper);

		return checkResult(dataWrapper, lex(dataWrapper));
	}

	private void bufferData(DataWrapper dataWrapper){
		// Text and taints are copied into a fresh wrapper because stringWrapper is rewrapped on
		// the next call.
		String modifiedData = dataWrapper.toString(dataWrapper.offset, dataWrapper.end);

		TaintData[] taintData = dataWrapper.getTaintData();
		if(taintData != null){
			taintData = ArraysUtils.copyOfRange(taintData, dataWrapper.offset, dataWrapper.end);
		}

		bufferDataWrapper = StringDataWrapper.newStringDataWrapper()
											 .wrap(modifiedData, 0, modifiedData.length(), taintData);
	}

	private DataWrapper appendToBufferedData(DataWrapper dataWrapper){
		if(bufferDataWrapper != null){
			String bufferedData = bufferDataWrapper.toString(bufferDataWrapper.offset, bufferDataWrapper.end);
			// Example: buffered "-" and new input "->" give "-->", and the new input's taints are
			// copied from index 1, just after the buffered length.
			String modifiedData = bufferedData.concat(dataWrapper.toString(dataWrapper.offset, dataWrapper.end));

			TaintData[] mixedTaintData = null;
			if(bufferDataWrapper.getTaintData() != null || dataWrapper.getTaintData() != null){
				mixedTaintData = new TaintData[modifiedData.length()];

				TaintData[] bdwTaintData = bufferDataWrapper.getTaintData();
				if(bdwTaintData != null){
					System.arraycopy(bdwTaintData, bufferDataWrapper.offset, mixedTaintData, 0, bufferDataWrapper.end - bufferDataWrapper.offset);
				}

				TaintData[] dwTaintData = dataWrapper.getTaintData();
				if(dwTaintData != null){
					System.arraycopy(dwTaintData, dataWrapper.offset, mixedTaintData, bufferedData.length(), dataWrapper.end - dataWrapper.offset);
				}
			}

			dataWrapper = StringDataWrapper.newStringDataWrapper()
										   .wrap(modifiedData, 0, modifiedData.length(), mixedTaintData);

			// Marked modified because the lexed text is no longer the caller's input, so
			// checkResult turns a passing result into a modified one.
			dataWrapper.modified = true;
		}

		return dataWrapper;
	}

	private void clearBuffer(){
		bufferDataWrapper = null;
	}


	/**
	 * Lexes data.
	 * @param dataWrapper data to lex.
	 * @return a {@code Result} object which represents the result of the lexing operation.
	 */
	public abstract Result lex(DataWrapper dataWrapper);


	public abstract Result loaded(LexerStack lexerStack, DataWrapper dataWrapper);

	public abstract Result unloaded(LexerStack lexerStack, DataWrapper dataWrapper);
}
