/*
 * Wraps a PrintWriter so every character-producing call passes through the HTML lexer from
 * ServletOutputVerifier before reaching the writer. Each write, print, println and append verifies
 * its text, then forwards through PrintWriterAccess only when checkResult allows it. Two flags
 * take the place of exceptions: a denial sets xssDenied and an I/O failure in format sets ioError.
 * After either is set, skipWrite drops every later write and checkError reports true. printf and
 * format all route into one synchronized format method that drives a cached Formatter aimed at
 * getImpl().
 */
package valvirel.core.servlet;

import java.io.IOException;
import java.io.InterruptedIOException;

import valvirel.core.access.FormatterAccess;
import valvirel.core.access.LocaleAccess;
import valvirel.core.access.PrintWriterAccess;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.lexer.Result;
import valvirel.core.proxies.ObjectProxyMethod;

public final class ServletPrintWriterProxy extends ServletOutputVerifier{
  private static final LogCategory LOG_CATEGORY = LogCategory.HTTP;
  
  private final Object pw;
  private boolean xssDenied;
  private boolean ioError;
  /**
   * Read once from the wrapped writer at construction; format uses it to decide whether to flush
   * after each call, as PrintWriter.format does.
   */
  private final boolean autoFlush;
  /**
   * Cached Formatter, guarded by synchronized(this) in format and rebuilt when the requested
   * locale object differs.
   */
  private Object formatter;
    
  ServletPrintWriterProxy(String verifierId, Object target){
    // PrintWriter.println writes the line.separator value, so the lexer is given the same
    // separator, falling back to "\n" when the property is unset.
    super(verifierId, target, "java/io/PrintWriter", System.getProperty("line.separator", "\n"));
    pw = target;
    autoFlush = PrintWriterAccess.get().autoFlush(pw);
  }
  
  @Override
  public Object getServletOutput(){
    return pw;
  }
  
  private boolean skipWrite(){
    // Neither flag is ever reset in this class, so once one is set every later write is dropped.
    return xssDenied || ioError;
  }
  
  @Override
  protected CheckedResult checkResult(Result res, boolean lf){
    CheckedResult cr = super.checkResult(res, lf);
    // Instead of throwing like the stream proxy, a denial is recorded so that skipWrite and
    // checkError reflect it.
    if(cr.isDenied()){
      xssDenied = true;
    }
    return cr;
  }
  
  @Override
  protected void closeWriterOrStream(){
    try{
      // Invoked by the base class on a syntax mutation; a failure here is only logged at debug
      // level under the HTTP category.
      PrintWriterAccess.get().close(pw);
    }catch(Exception ex){
      VMLog.debug(LOG_CATEGORY, ex);
    }
  }
  
  /**
   * Proxies {@link java.io.PrintWriter#flush()}.
   */
  @ObjectProxyMethod
  public void flush() throws IOException{
    PrintWriterAccess.get().flush(pw);
  }
  
  /**
   * Proxies {@link java.io.PrintWriter#close()}.
   */
  @ObjectProxyMethod
  public void close() throws IOException{
    // Verification is disabled before the writer is closed, so the lexer stops checking this
    // writer first.
    verifier.disableVerification();
    PrintWriterAccess.get().close(pw);
  }
  
  /**
   * Proxies {@link java.io.PrintWriter#checkError()}.
   */
  @ObjectProxyMethod
  public boolean checkError(){
    // Skipped writes after a denial or an I/O error are reported as an error.
    if(skipWrite()){
      return true;
    }
    return PrintWriterAccess.get().checkError(pw);
  }
  
  /**
   * Proxies {@link java.io.PrintWriter#clearError()}.
   */
  @ObjectProxyMethod
  public void clearError(){
    // Only the wrapped writer's flag is cleared; xssDenied and ioError are untouched, so
    // checkError still returns true after a denial.
    PrintWriterAccess.get().clearError(pw);
  }
  
  /**
   * Proxies {@link java.io.PrintWriter#write(int)}.
   */
  @ObjectProxyMethod
  public void write(int c){
    // skipWrite is tested first, so the && keeps the lexer from seeing text that will not be
    // written; the int is lexed as its low 16 bits through the char cast.
    if(!skipWrite() && verify((char) c)){
      PrintWriterAccess.get().write(pw, c);
    }
  }
  
  /**
   * Proxies {@link java.io.PrintWriter#write(char[],int,int)}.
   */
  @ObjectProxyMethod
  public void write(char[] cbuf, int off, int len){
    if(!skipWrite() && verify(cbuf, off, len)){
      PrintWriterAccess.get().write(pw, cbuf, off, len);
    }
  }
  
  /**
   * Proxies {@link java.io.PrintWriter#write(char[])}.
   */
  @ObjectProxyMethod
  public void write(char[] cbuf){
    if(!skipWrite() && verify(cbuf)){
      PrintWriterAccess.get().write(pw, cbuf);
    }
  }
  
  /**
   * Proxies {@link java.io.PrintWriter#write(java.lang.String,int,int)}.
   */
  @ObjectProxyMethod
  public void write(String s, int off, int len){
    if(!skipWrite() && verify(s, off, len)){
      PrintWriterAccess.get().write(pw, s, off, len);
    }
  }
  
  /**
   * Proxies {@link java.io.PrintWriter#write(java.lang.String)}.
   */
  @ObjectProxyMethod
  public void write(String s){
    // A null string is lexed as "null".
    if(!skipWrite() && verify(String.valueOf(s))){
      PrintWriterAccess.get().write(pw, s);
    }
  }
  
  /**
   * Proxies {@link java.io.PrintWriter#print(boolean)}.
   */
  @ObjectProxyMethod
  public void print(boolean b){
    if(!skipWrite() && verify(String.valueOf(b))){
      // Booleans and numbers are lexed as String.valueOf text, e.g. print(42) feeds "42", before
      // the real print is invoked.
      PrintWriterAccess.get().print(pw, b);
    }
  }
  
  /**
   * Proxies {@link java.io.PrintWriter#print(char)}.
   */
  @ObjectProxyMethod
  public void print(char c){
    if(!skipWrite() && verify(c)){
      PrintWriterAccess.get().print(pw, c);
    }
  }
  
  /**
   * Proxies {@link java.io.PrintWriter#print(int)}.
   */
  @ObjectProxyMethod
  public void print(int i){
    if(!skipWrite() && verify(String.valueOf(i))){
      PrintWriterAccess.get().print(pw, i);
    }
  }
  
  /**
   * Proxies {@link java.io.PrintWriter#print(long)}.
   */
  @ObjectProxyMethod
  public void print(long l){
    if(!skipWrite() && verify(String.valueOf(l))){
      PrintWriterAccess.get().print(pw, l);
    }
  }
  
  /**
   * Proxies {@link java.io.PrintWriter#print(float)}.
   */
  @ObjectProxyMethod
  public void print(float f){
    if(!skipWrite() && verify(String.valueOf(f))){
      PrintWriterAccess.get().print(pw, f);
    }
  }
  
  /**
   * Proxies {@link java.io.PrintWriter#print(double)}.
   */
  @ObjectProxyMethod
  public void print(double d){
    if(!skipWrite() && verify(String.valueOf(d))){
      PrintWriterAccess.get().print(pw, d);
    }
  }
  
  /**
   * Proxies {@link java.io.PrintWriter#print(char[])}.
   */
  @ObjectProxyMethod
  public void print(char[] s){
    if(!skipWrite() && verify(s)){
      PrintWriterAccess.get().print(pw, s);
    }
  }
  
  /**
   * Proxies {@link java.io.PrintWriter#print(java.lang.String)}.
   */
  @ObjectProxyMethod
  public void print(String s){
    if(!skipWrite() && verify(String.valueOf(s))){
      PrintWriterAccess.get().print(pw, s);
    }
  }
  
  /**
   * Proxies {@link java.io.PrintWriter#print(java.lang.Object)}.
   */
  @ObjectProxyMethod
  public void print(Object obj){
    // The object is lexed as String.valueOf(obj), so its toString runs during verification and
    // null is lexed as "null".
    if(!skipWrite() && verify(String.valueOf(obj))){
      PrintWriterAccess.get().print(pw, obj);
    }
  }
  
  /**
   * Proxies {@link java.io.PrintWriter#println()}.
   */
  @ObjectProxyMethod
  public void println(){
    // Only the separator is lexed; when it is not allowed the whole println is skipped.
    if(!skipWrite() && verifyLineSeparator()){
      PrintWriterAccess.get().println(pw);
    }
  }
  
  /**
   * Proxies {@link java.io.PrintWriter#println(boolean)}.
   */
  @ObjectProxyMethod
  public void println(boolean x){
    // verifyln lexes the value, then the separator unless the base class already wrote a lexed
    // replacement with its separator, and the real println runs only when the checks allow it.
    if(!skipWrite() && verifyln(String.valueOf(x))){
      PrintWriterAccess.get().println(pw, x);
    }
  }
  
  /**
   * Proxies {@link java.io.PrintWriter#println(char)}.
   */
  @ObjectProxyMethod
  public void println(char x){
    if(!skipWrite() && verifyln(x)){
      PrintWriterAccess.get().println(pw, x);
    }
  }
  
  /**
   * Proxies {@link java.io.PrintWriter#println(int)}.
   */
  @ObjectProxyMethod
  public void println(int x){
    if(!skipWrite() && verifyln(String.valueOf(x))){
      PrintWriterAccess.get().println(pw, x);
    }
  }
  
  /**
   * Proxies {@link java.io.PrintWriter#println(long)}.
   */
  @ObjectProxyMethod
  public void println(long x){
    if(!skipWrite() && verifyln(String.valueOf(x))){
      PrintWriterAccess.get().println(pw, x);
    }
  }
  
  /**
   * Proxies {@link java.io.PrintWriter#println(float)}.
   */
  @ObjectProxyMethod
  public void println(float x){
    if(!skipWrite() && verifyln(String.valueOf(x))){
      PrintWriterAccess.get().println(pw, x);
    }
  }
  
  /**
   * Proxies {@link java.io.PrintWriter#println(double)}.
   */
  @ObjectProxyMethod
  public void println(double x){
    if(!skipWrite() && verifyln(String.valueOf(x))){
      PrintWriterAccess.get().println(pw, x);
    }
  }
  
  /**
   * Proxies {@link java.io.PrintWriter#println(char[])}.
   */
  @ObjectProxyMethod
  public void println(char[] x){
    if(!skipWrite() && verifyln(x)){
      PrintWriterAccess.get().println(pw, x);
    }
  }
  
  /**
   * Proxies {@link java.io.PrintWriter#println(java.lang.String)}.
   */
  @ObjectProxyMethod
  public void println(String x){
    if(!skipWrite() && verifyln(String.valueOf(x))){
      PrintWriterAccess.get().println(pw, x);
    }
  }
  
  /**
   * Proxies {@link java.io.PrintWriter#println(java.lang.Object)}.
   */
  @ObjectProxyMethod
  public void println(Object obj){
    if(!skipWrite() && verifyln(String.valueOf(obj))){
      PrintWriterAccess.get().println(pw, obj);
    }
  }
  
  /**
   * Proxies {@link java.io.PrintWriter#printf(java.lang.String,java.lang.Object[])}.
   */
  @ObjectProxyMethod("printf(Ljava/lang/String;[Ljava/lang/Object;)Ljava/io/PrintWriter;")
  public Object printf(String format, Object... args){
    // The default locale is fetched on each call and passed to the shared format method.
    return format(LocaleAccess.get().getDefault(), format, args);
  }
  
  /**
   * Proxies {@link java.io.PrintWriter#printf(java.util.Locale,java.lang.String,java.lang.Object[])}.
   */
  @ObjectProxyMethod("printf(Ljava/util/Locale;Ljava/lang/String;[Ljava/lang/Object;)Ljava/io/PrintWriter;")
  public Object printf(Object l, String format, Object... args){
    return format(l, format, args);
  }
  
  /**
   * Proxies {@link java.io.PrintWriter#format(java.lang.String,java.lang.Object[])}.
   */
  @ObjectProxyMethod("format(Ljava/lang/String;[Ljava/lang/Object;)Ljava/io/PrintWriter;")
  public Object format(String format, Object... args){
    return format(LocaleAccess.get().getDefault(), format, args);
  }
  
  /**
   * Proxies {@link java.io.PrintWriter#format(java.util.Locale,java.lang.String,java.lang.Object[])}.
   */
  @ObjectProxyMethod("format(Ljava/util/Locale;Ljava/lang/String;[Ljava/lang/Object;)Ljava/io/PrintWriter;")
  public Object format(Object l, String format, Object... args){
    try{
      synchronized(this){
        // A new formatter writing to the proxy is needed when the locale changes.
        if(formatter == null || FormatterAccess.get().locale(formatter) != l){
          // Locales are compared by reference, so an equal but distinct Locale object also forces
          // a new formatter; the formatter writes to getImpl(), the object getVerifiedOutput
          // returns, rather than to pw.
          formatter = FormatterAccess.get().newFormatter(getImpl(), l);
        }
        FormatterAccess.get().format(formatter, l, format, args);
        if(autoFlush){
          PrintWriterAccess.get().flush(pw);
        }
      }
    }catch(Exception ex){
      // Like PrintWriter, format errors reach the caller, an interrupted write restores the
      // interrupt flag, and other I/O failures set the error flag.
      if(ex instanceof RuntimeException){
        throw (RuntimeException) ex;
      }
      if(ex instanceof InterruptedIOException){
        Thread.currentThread().interrupt();
      }
      else{
        // Besides setting the writer's own error flag, ioError makes skipWrite block every later
        // write and checkError report true.
        ioError = true;
        PrintWriterAccess.get().setError(pw);
      }
    }
    // getImpl() is returned for chaining even when formatting failed.
    return getImpl();
  }

  /**
   * Proxies {@link java.io.PrintWriter#append(java.lang.CharSequence)}.
   */
  @ObjectProxyMethod({"append(Ljava/lang/CharSequence;)Ljava/io/PrintWriter;",
      "append(Ljava/lang/CharSequence;)Ljava/io/Writer;",
      "append(Ljava/lang/CharSequence;)Ljava/lang/Appendable;"})
  public Object append(CharSequence csq){
    if(!skipWrite() && verify(csq)){
      PrintWriterAccess.get().append(pw, csq);
    }
    // getImpl() is returned whether or not the append was skipped, which fits the PrintWriter,
    // Writer and Appendable return types listed in the annotation.
    return getImpl();
  }

  /**
   * Proxies {@link java.io.PrintWriter#append(java.lang.CharSequence,int,int)}.
   */
  @ObjectProxyMethod({"append(Ljava/lang/CharSequence;II)Ljava/io/PrintWriter;",
      "append(Ljava/lang/CharSequence;II)Ljava/io/Writer;",
      "append(Ljava/lang/CharSequence;II)Ljava/lang/Appendable;"})
  public Object append(CharSequence csq, int start, int end){
    if(!skipWrite() && verify(csq, start, end)){
      PrintWriterAccess.get().append(pw, csq, start, end);
    }
    return getImpl();
  }

  /**
   * Proxies {@link java.io.PrintWriter#append(char)}.
   */
  @ObjectProxyMethod({"append(C)Ljava/io/PrintWriter;", "append(C)Ljava/io/Writer;",
      "append(C)Ljava/lang/Appendable;"})
  public Object append(char c){
    if(!skipWrite() && verify(c)){
      PrintWriterAccess.get().append(pw, c);
    }
    return getImpl();
  }

  private boolean verify(char c){
    return checkResult(verifier.verify(c), NO_NEWLINE).isAllowed();
  }

  private boolean verify(String s, int off, int len){
    // A null string is lexed as "null" with the given off and len.
    return checkResult(verifier.verify(String.valueOf(s), off, len), NO_NEWLINE).isAllowed();
  }

  private boolean verify(CharSequence csq){
    return checkResult(verifier.verify(csq), NO_NEWLINE).isAllowed();
  }

  private boolean verify(CharSequence csq, int start, int end){
    return checkResult(verifier.verify(csq, start, end), NO_NEWLINE).isAllowed();
  }

  private boolean verify(char[] s, int off, int len){
    return checkResult(verifier.verify(s, off, len), NO_NEWLINE).isAllowed();
  }

  private boolean verify(char[] s){
    return checkResult(verifier.verify(s), NO_NEWLINE).isAllowed();
  }
  
  @Override
  protected boolean verifyLineSeparator(){
    // The system line separator goes through checkResult with NO_NEWLINE, so a modified separator
    // is not followed by another one.
    return checkResult(verifier.verify(lineSeparator), NO_NEWLINE).isAllowed();
  }
  
  private boolean verifyln(String s){
    // These overloads leave the separator step to the base-class verifyln, which calls back into
    // verifyLineSeparator.
    return verifyln(verifier.verify(s));
  }
  
  private boolean verifyln(char c){
    return verifyln(verifier.verify(c));
  }
  
  private boolean verifyln(char[] cbuf){
    return verifyln(verifier.verify(cbuf));
  }
  
  @Override
  protected void writeString(String s){
    // Replacement text from checkResult is written straight to pw, so it does not pass through the
    // verifier again.
    PrintWriterAccess.get().write(pw, s);
  }
}
