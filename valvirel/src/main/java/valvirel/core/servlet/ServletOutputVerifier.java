/*
 * Shared base for the servlet output proxies: it creates one HTML lexer handle per proxy and turns
 * each lexer Result into a CheckedResult that tells the subclass whether to forward the original
 * write. Subclasses supply how replacement text is written, how their line separator is verified
 * and how the target is closed.
 */
package valvirel.core.servlet;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.lexer.Result;
import valvirel.core.proxies.ObjectProxy;

abstract class ServletOutputVerifier extends ObjectProxy{
  protected static final boolean ADD_NEWLINE = true;
  protected static final boolean NO_NEWLINE = false;
  
  /**
   * The lexer handle which is used to verify output data.
   */
  protected final HtmlLexerHandle verifier;
  
  protected final String lineSeparator;
  
  protected ServletOutputVerifier(String verifierId, Object target, String interfaceName, String[] requiredInterfaces,
      String lineSeparator){
    super(target, interfaceName, requiredInterfaces);
    verifier = HtmlLexerHandle.createVerifier(verifierId);
    this.lineSeparator = lineSeparator;
  }
  
  protected ServletOutputVerifier(String verifierId, Object target, String interfaceName, String lineSeparator){
    super(target, interfaceName);
    verifier = HtmlLexerHandle.createVerifier(verifierId);
    this.lineSeparator = lineSeparator;
  }
  
  protected abstract Object getServletOutput();
  
  public final Object getVerifiedOutput(){
    return getImpl();
  }
  
  protected abstract void writeString(String s);
  
  protected abstract boolean verifyLineSeparator();
  
  protected abstract void closeWriterOrStream();
  
  /**
   * Order matters: a passing result is forwarded; a syntax mutation closes the output and is
   * denied; bufferless lexing forwards everything else. A modified result is replaced by the lexed
   * text, plus the separator when lf is set, and reported as consumed; an incomplete one is
   * buffered.
   */
  protected CheckedResult checkResult(Result res, boolean lf){
    if(res.pass){
      return CheckedResult.ALLOWED;
    }
    if(res.isSyntaxMutation()){
      closeWriterOrStream();
      return CheckedResult.DENIED;
    }
    if(HtmlLexerHandle.BUFFERLESS_LEXING){
      return CheckedResult.ALLOWED;
    }
    else if(res.isModified()){
      // The lexed data replaces the original write.
      writeString(res.getLexedData());
      if(lf){
        if(verifyLineSeparator()){
          writeString(lineSeparator);
        }
      }
      return CheckedResult.CONSUMED;
    }
    else if(res.incomplete){
      return CheckedResult.BUFFERED;
    }
    BuiltInSelfTest.LEXING.failIfEnabled("this should never be reached");
    return CheckedResult.ALLOWED;
  }
  
  protected boolean verifyln(Result res){
    CheckedResult cr = checkResult(res, true);
    boolean result = true;
    // When consumed, checkResult already handled the separator because lf was true; otherwise the
    // separator is verified here even if the value was not allowed, since result is computed
    // before the && test.
    if(!cr.isConsumed()){
      result = verifyLineSeparator();
    }
    return cr.isAllowed() && result;
  }
}
