/*
 * Wraps a servlet output stream so that text and bytes pass through an HTML lexer before they
 * reach the stream. Each print, println and write call first feeds its text form to the verifier
 * held by ServletOutputVerifier. It calls the real stream only when checkResult reports the data
 * as allowed; otherwise the base class may already have written a lexed replacement, held the data
 * back, or closed the stream. Methods that exist only on ServletOutputStream are reached through
 * MegamorphicMethod handles, while write, flush and close go straight through the OutputStream
 * cast.
 */
package valvirel.core.servlet;

import java.io.IOException;
import java.io.OutputStream;

import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.lexer.Result;
import valvirel.core.proxies.ObjectProxyMethod;
import valvirel.core.utils.CharacterUtils;
import valvirel.core.utils.MegamorphicMethod;
import valvirel.core.utils.UnsafeUtils;

public final class ServletOutputStreamProxy extends ServletOutputVerifier{
  /**
   * Each handle names a ServletOutputStream method by its JVM descriptor and is invoked with sos
   * as receiver, because sos is typed only as OutputStream and cannot call these methods directly.
   */
  private static final MegamorphicMethod isReady =
    new MegamorphicMethod<>("javax/servlet/ServletOutputStream.isReady()Z");
  
  private static final MegamorphicMethod setWriteListener =
    new MegamorphicMethod<>("javax/servlet/ServletOutputStream.setWriteListener(Ljavax/servlet/WriteListener;)V");
  
  private static final MegamorphicMethod printBoolean =
    new MegamorphicMethod<>("javax/servlet/ServletOutputStream.print(Z)V");
  
  private static final MegamorphicMethod printChar =
    new MegamorphicMethod<>("javax/servlet/ServletOutputStream.print(C)V");
  
  private static final MegamorphicMethod printDouble =
    new MegamorphicMethod<>("javax/servlet/ServletOutputStream.print(D)V");
  
  private static final MegamorphicMethod printFloat =
    new MegamorphicMethod<>("javax/servlet/ServletOutputStream.print(F)V");
  
  private static final MegamorphicMethod printInt =
    new MegamorphicMethod<>("javax/servlet/ServletOutputStream.print(I)V");
  
  private static final MegamorphicMethod printLong =
    new MegamorphicMethod<>("javax/servlet/ServletOutputStream.print(J)V");
  
  private static final MegamorphicMethod printString =
    new MegamorphicMethod<>("javax/servlet/ServletOutputStream.print(Ljava/lang/String;)V");
  
  private static final MegamorphicMethod println =
    new MegamorphicMethod<>("javax/servlet/ServletOutputStream.println()V");
  
  private static final MegamorphicMethod printlnBoolean =
    new MegamorphicMethod<>("javax/servlet/ServletOutputStream.println(Z)V");
  
  private static final MegamorphicMethod printlnChar =
    new MegamorphicMethod<>("javax/servlet/ServletOutputStream.println(C)V");
  
  private static final MegamorphicMethod printlnDouble =
    new MegamorphicMethod<>("javax/servlet/ServletOutputStream.println(D)V");
  
  private static final MegamorphicMethod printlnFloat =
    new MegamorphicMethod<>("javax/servlet/ServletOutputStream.println(F)V");
  
  private static final MegamorphicMethod printlnInt =
    new MegamorphicMethod<>("javax/servlet/ServletOutputStream.println(I)V");
  
  private static final MegamorphicMethod printlnLong =
    new MegamorphicMethod<>("javax/servlet/ServletOutputStream.println(J)V");
  
  private static final MegamorphicMethod printlnString =
    new MegamorphicMethod<>("javax/servlet/ServletOutputStream.println(Ljava/lang/String;)V");
  
  /**
   * CRLF is handed to the base class as the line separator, so both verifyLineSeparator and the
   * separator written after a modified println value use this two-character sequence.
   */
  private static final String CRLF = "\r\n";
  
  private final OutputStream sos;
  
  ServletOutputStreamProxy(String verifierName, Object sos){
    super(verifierName, sos, "javax.servlet.ServletOutputStream", CRLF);
    // The cast throws ClassCastException when the target is not an OutputStream, so the proxy
    // cannot be built around anything else.
    this.sos = (OutputStream) sos;
  }
  
  @Override
  protected void writeString(String s){
    try{
      // A null string is written as the four characters "null", the same text the print methods
      // verify for a null argument.
      if(s == null){
        s = "null";
      }
      int len = s.length();
      for(int i = 0; i < len; i++){
        char c = s.charAt(i);
        // OutputStream.write(int) keeps only the low eight bits, so each char becomes exactly one
        // byte.
        sos.write(c);
      }
    }catch(IOException ex){
      // The override cannot declare IOException, so the exception is handed unwrapped to
      // UnsafeUtils.throwException.
      UnsafeUtils.throwException(ex);
    }
  }
  
  @Override
  protected CheckedResult checkResult(Result res, boolean lf){
    // The base class has already closed the stream on a denial; here the denial is also turned
    // into a new IOException passed to UnsafeUtils.throwException, which is why the verify helpers
    // declare IOException.
    CheckedResult cr = super.checkResult(res, lf);
    if(cr.isDenied()){
      UnsafeUtils.throwException(new IOException());
    }
    return cr;
  }
  
  @Override
  protected void closeWriterOrStream(){
    try{
      // Called by the base class when the lexer reports a syntax mutation; a failing close is only
      // logged, so the denial path itself does not fail.
      sos.close();
    }catch(Exception ex){
      VMLog.debug(LogCategory.SERVLET, ex);
    }
  }
  
  @Override
  public Object getServletOutput(){
    return sos;
  }
  
  /**
   * Proxies {@link javax.servlet.ServletOutputStream#isReady()}.
   */
  @ObjectProxyMethod
  public boolean isReady(){
    return isReady.invokeBoolean(sos);
  }
  
  /**
   * Proxies {@link javax.servlet.ServletOutputStream#print(boolean)}.
   */
  @ObjectProxyMethod
  public void print(boolean b) throws IOException{
    // Booleans and numbers are verified as their String.valueOf text, e.g. print(1.5) feeds "1.5"
    // to the lexer, and the real print runs only when that text is allowed.
    if(verify(String.valueOf(b))){
      printBoolean.invoke(sos, b);
    }
  }
  
  /**
   * Proxies {@link javax.servlet.ServletOutputStream#print(char)}.
   */
  @ObjectProxyMethod
  public void print(char c) throws IOException{
    if(verify(c)){
      printChar.invoke(sos, CharacterUtils.valueOf(c));
    }
  }
  
  /**
   * Proxies {@link javax.servlet.ServletOutputStream#print(double)}.
   */
  @ObjectProxyMethod
  public void print(double d) throws IOException{
    if(verify(String.valueOf(d))){
      printDouble.invoke(sos, d);
    }
  }
  
  /**
   * Proxies {@link javax.servlet.ServletOutputStream#print(float)}.
   */
  @ObjectProxyMethod
  public void print(float f) throws IOException{
    if(verify(String.valueOf(f))){
      printFloat.invoke(sos, f);
    }
  }
  
  /**
   * Proxies {@link javax.servlet.ServletOutputStream#print(int)}.
   */
  @ObjectProxyMethod
  public void print(int i) throws IOException{
    if(verify(String.valueOf(i))){
      printInt.invoke(sos, i);
    }
  }
  
  /**
   * Proxies {@link javax.servlet.ServletOutputStream#print(long)}.
   */
  @ObjectProxyMethod
  public void print(long l) throws IOException{
    if(verify(String.valueOf(l))){
      printLong.invoke(sos, l);
    }
  }
  
  /**
   * Proxies {@link javax.servlet.ServletOutputStream#print(java.lang.String)}.
   */
  @ObjectProxyMethod
  public void print(String s) throws IOException{
    // For a null string the lexer sees "null", matching what writeString emits for null.
    if(verify(String.valueOf(s))){
      printString.invoke(sos, s);
    }
  }
  
  /**
   * Proxies {@link javax.servlet.ServletOutputStream#println()}.
   */
  @ObjectProxyMethod
  public void println() throws IOException{
    // The separator checked is CRLF; when it is not allowed the underlying println is skipped
    // entirely.
    if(verifyLineSeparator()){
      println.invoke(sos);
    }
  }
  
  /**
   * Proxies {@link javax.servlet.ServletOutputStream#println(boolean)}.
   */
  @ObjectProxyMethod
  public void println(boolean b) throws IOException{
    // verifyln checks the value and then the CRLF after it, so println(true) is forwarded only
    // when both are allowed, unless the base class already wrote a lexed replacement together with
    // its separator.
    if(verifyln(String.valueOf(b))){
      printlnBoolean.invoke(sos, b);
    }
  }
  
  /**
   * Proxies {@link javax.servlet.ServletOutputStream#println(char)}.
   */
  @ObjectProxyMethod
  public void println(char c) throws IOException{
    if(verifyln(c)){
      printlnChar.invoke(sos, CharacterUtils.valueOf(c));
    }
  }
  
  /**
   * Proxies {@link javax.servlet.ServletOutputStream#println(double)}.
   */
  @ObjectProxyMethod
  public void println(double d) throws IOException{
    if(verifyln(String.valueOf(d))){
      printlnDouble.invoke(sos, d);
    }
  }
  
  /**
   * Proxies {@link javax.servlet.ServletOutputStream#println(float)}.
   */
  @ObjectProxyMethod
  public void println(float f) throws IOException{
    if(verifyln(String.valueOf(f))){
      printlnFloat.invoke(sos, f);
    }
  }
  
  /**
   * Proxies {@link javax.servlet.ServletOutputStream#println(int)}.
   */
  @ObjectProxyMethod
  public void println(int i) throws IOException{
    if(verifyln(String.valueOf(i))){
      printlnInt.invoke(sos, i);
    }
  }
  
  /**
   * Proxies {@link javax.servlet.ServletOutputStream#println(long)}.
   */
  @ObjectProxyMethod
  public void println(long l) throws IOException{
    if(verifyln(String.valueOf(l))){
      printlnLong.invoke(sos, l);
    }
  }
  
  /**
   * Proxies {@link javax.servlet.ServletOutputStream#println(java.lang.String)}.
   */
  @ObjectProxyMethod
  public void println(String s) throws IOException{
    if(verifyln(String.valueOf(s))){
      printlnString.invoke(sos, s);
    }
  }
  
  /**
   * Proxies {@link javax.servlet.ServletOutputStream#setWriteListener(javax.servlet.WriteListener)}.
   */
  @ObjectProxyMethod("setWriteListener(Ljavax/servlet/WriteListener;)V")
  public void setWriteListener(Object writeListener){
    // The listener is typed as Object and forwarded without any verification.
    setWriteListener.invoke(sos, writeListener);
  }
  
  /**
   * Proxies {@link javax.servlet.ServletOutputStream#write(byte[])}.
   */
  @ObjectProxyMethod
  public void write(byte[] b) throws IOException{
    // Byte arrays are verified as raw bytes and then written directly through the OutputStream
    // reference.
    if(verify(b)){
      sos.write(b);
    }
  }
  
  /**
   * Proxies {@link javax.servlet.ServletOutputStream#write(byte[],int,int)}.
   */
  @ObjectProxyMethod
  public void write(byte[] b, int off, int len) throws IOException{
    if(verify(b, off, len)){
      sos.write(b, off, len);
    }
  }
  
  /**
   * Proxies {@link javax.servlet.ServletOutputStream#write(int)}.
   */
  @ObjectProxyMethod
  public void write(int b) throws IOException{
    // The int is cast to char for verification, so only its low 16 bits are lexed, while the
    // stream still receives the original int.
    if(verify((char) b)){
      sos.write(b);
    }
  }
  
  /**
   * Proxies {@link javax.servlet.ServletOutputStream#flush()}.
   */
  @ObjectProxyMethod
  public void flush() throws IOException{
    // Flushing produces no new data, so it bypasses the verifier.
    sos.flush();
  }
  
  /**
   * Proxies {@link javax.servlet.ServletOutputStream#close()}.
   */
  @ObjectProxyMethod
  public void close() throws IOException{
    // Verification is switched off before the stream is closed; closeWriterOrStream, used on a
    // syntax mutation, closes without doing this.
    verifier.disableVerification();
    sos.close();
  }
  
  private boolean verify(String s) throws IOException{
    // NO_NEWLINE tells checkResult not to append a separator after a modified value, because plain
    // print adds none.
    return checkResult(verifier.verify(s), NO_NEWLINE).isAllowed();
  }
  
  private boolean verify(char c) throws IOException{
    return checkResult(verifier.verify(c), NO_NEWLINE).isAllowed();
  }
  
  private boolean verify(byte[] b) throws IOException{
    return checkResult(verifier.verify(b), NO_NEWLINE).isAllowed();
  }
  
  private boolean verify(byte[] b, int off, int len) throws IOException{
    return checkResult(verifier.verify(b, off, len), NO_NEWLINE).isAllowed();
  }
  
  @Override
  protected boolean verifyLineSeparator(){
    // The separator goes through checkResult with NO_NEWLINE, so a modified separator is written
    // once and not followed by a second one.
    return checkResult(verifier.verify(CRLF), NO_NEWLINE).isAllowed();
  }
  
  private boolean verifyln(String s) throws IOException{
    // Both verifyln overloads lex the value first and leave the separator step to the base-class
    // verifyln.
    return verifyln(verifier.verify(s));
  }
  
  private boolean verifyln(char c) throws IOException{
    return verifyln(verifier.verify(c));
  }
}
