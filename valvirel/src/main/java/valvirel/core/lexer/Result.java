package valvirel.core.lexer;

import drlvm.unsafe.Inaccessible;

import valvirel.core.config.BuildInfo;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.tainting.TaintData;

/**
 * Represents the result of lexing.
 */
@Inaccessible
public class Result{
	/**
	 * Read once when the class loads; it only gates the debug logging in syntaxMutation.
	 */
	private static final boolean DEBUG_BUILD = BuildInfo.isDebugBuild();

	public static final Result PASS = new Result(true, false){
		@Override
		public String toString(){
			return "PASS";
		}
	};

	public static final Result INCOMPLETE = new Result(false, true){
		@Override
		public String toString(){
			return "INCOMPLETE";
		}
	};

	public final boolean pass;
	public final boolean incomplete;

	private final boolean syntaxMutation;
	private final DataWrapper data;

	/**
	 * Only for the two constants: while PASS is built both are null, and while INCOMPLETE is built
	 * only INCOMPLETE is null. After that, every call throws.
	 */
	private Result(boolean pass, boolean incomplete){
		if(PASS != null && INCOMPLETE != null){
			throw new IllegalStateException("Already initialized!");
		}

		// Exactly one of pass and incomplete must be set.
		if(pass && incomplete || !pass & !incomplete){
			throw new IllegalArgumentException("Should be either pass or incomplete!");
		}

		this.pass = pass;
		this.incomplete = incomplete;

		this.syntaxMutation = false;
		this.data = null;
	}

	/**
	 * Results built here have both pass and incomplete false. A caller reads them through
	 * isSyntaxMutation or isModified.
	 */
	private Result(boolean syntaxMutation, DataWrapper data){
		this.pass = false;
		this.incomplete = false;

		this.syntaxMutation = syntaxMutation;
		this.data = data;
	}

	public final boolean isSyntaxMutation(){
		return syntaxMutation;
	}

	/**
	 * A result is modified only when it carries data and is not a syntax mutation.
	 */
	public final boolean isModified(){
		return data != null && !syntaxMutation;
	}

	public String getLexedData(){
		if(data != null){
			return data.getLexedData();
		}

		return null;
	}

	public TaintData[] getTaintData(){
		if(data == null){
			return null;
		}

		return data.getTaintData();
	}
	
	@Override
	public String toString(){
		StringBuilder stringBuilder = new StringBuilder().append(isModified()? "MODIFIED[" : "SYNTAX_MUTATION[")
														.append(data == null? "null" : data.toString(data.offset, data.end))
														.append(']');
		
		if(data != null){
			stringBuilder.append(" ")
						 .append(data.debugString());
		}
		
		return stringBuilder.toString();
	}

	/**
	 * Constructs {@link Result} which contains data {@code data} cloned of data pointed by {@code offset}.
	 * @param data data to clone
	 * @param offset offset of cloned data
	 * @return {@link Result} with set field {@code syntaxMutation} to {@code true}
	 */
	public static Result syntaxMutation(DataWrapper data, int offset){
		// The clone lets moving its offset leave the caller's wrapper as it was.
		DataWrapper clone = data.clone();
		clone.offset = offset;

		if (DEBUG_BUILD) {
			VMLog.debug(LogCategory.XSS,"Syntax mutation found");
			VMLog.debugWithTrace(LogCategory.XSS, new Throwable(data.debugString()));
		}
		
		return new Result(true, clone);
	}

	/**
	 * Constructs {@link Result} which contains data {@code data} cloned of data pointed by {@code start} to {@code
	 * offset}.
	 * @param data data to clone
	 * @param start offset inside data to clone
	 * @param offset offset inside data to clone
	 * @return {@link Result} with set field {@code pass} to {@code false} and field {@code incomplete} to {@code false}
	 */
	/* package-private */ static Result getPartialCompleted(DataWrapper data, int start, int offset){
		// Clones because the caller has already buffered the rest of this wrapper. The clone keeps
		// the lexed prefix from start to offset.
		DataWrapper clone = data.clone();
		clone.setBounds(start, offset, start);

		return new Result(false, clone);
	}

	/* package-private */ static Result makeModified(DataWrapper data){
		 // Narrows the given wrapper in place; nothing is cloned.
		 data.setBounds(data.start, data.offset, data.start);

		return new Result(false, data);
	}

	public static Result makeNotMutationWithClonedData(Result result){
		return new Result(false, result.data);
	}
}
