/*
 * Declares static entry points bound by their EnterHookFor descriptors to the output methods of
 * WebLogic's JspWriterImpl, and forwards each one to an abstract instance method of a single
 * implementation. The first subclass instance constructed is stored in impl and serves every hook
 * from then on. Every hook reads impl without a null check, so that instance must exist before any
 * hooked writer method runs. Each hook passes the tag and the writer first, then the hooked
 * method's own arguments in order, and returns whatever action the implementation gives.
 */
package valvirel.core.trampolines;

import java.io.IOException;
import java.nio.ByteBuffer;

import valvirel.core.recompiler.EnterHookFor;

/**
 * Enter hooks on the output methods of the WebLogic JSP writer. A writer handed out in place of a
 * verified one is an uninitialized instance whose tag references the verifier; the implementation
 * sends such calls to the verifier and returns, and lets every other call proceed. Each hook takes
 * the tag and the writer first and returns the action for the hooked method.
 */
public abstract class WeblogicJspWriterTrampoline extends BootstrapTrampoline {
  /**
   * Only the first subclass constructed is kept; later subclasses still construct but are never
   * called through these hooks.
   */
  private static WeblogicJspWriterTrampoline impl;

  protected WeblogicJspWriterTrampoline() {
    // The null check keeps the first instance, so constructing a second subclass does not redirect
    // hooks already in use.
    if (impl == null) {
      impl = this;
    }
  }

  /**
   * There is one abstract method per hook. Overloads are told apart by their parameter types,
   * which mirror the hooked method's descriptor after the tag and writer.
   */
  protected abstract Object newLineImpl(Object tag, Object writer) throws IOException;
  protected abstract Object printImpl(Object tag, Object writer, boolean b) throws IOException;
  protected abstract Object printImpl(Object tag, Object writer, char c) throws IOException;
  protected abstract Object printImpl(Object tag, Object writer, int i) throws IOException;
  protected abstract Object printImpl(Object tag, Object writer, long l) throws IOException;
  protected abstract Object printImpl(Object tag, Object writer, float f) throws IOException;
  protected abstract Object printImpl(Object tag, Object writer, double d) throws IOException;
  /**
   * The char[] and Object overloads must stay distinct: a char[] argument resolves statically to
   * this one, and without it print([C) would land in the Object overload.
   */
  protected abstract Object printImpl(Object tag, Object writer, char[] s) throws IOException;
  protected abstract Object printImpl(Object tag, Object writer, String s) throws IOException;
  protected abstract Object printImpl(Object tag, Object writer, Object obj) throws IOException;
  protected abstract Object printlnImpl(Object tag, Object writer) throws IOException;
  protected abstract Object printlnImpl(Object tag, Object writer, boolean b) throws IOException;
  protected abstract Object printlnImpl(Object tag, Object writer, char c) throws IOException;
  protected abstract Object printlnImpl(Object tag, Object writer, int i) throws IOException;
  protected abstract Object printlnImpl(Object tag, Object writer, long l) throws IOException;
  protected abstract Object printlnImpl(Object tag, Object writer, float f) throws IOException;
  protected abstract Object printlnImpl(Object tag, Object writer, double d) throws IOException;
  protected abstract Object printlnImpl(Object tag, Object writer, char[] s) throws IOException;
  protected abstract Object printlnImpl(Object tag, Object writer, String s) throws IOException;
  protected abstract Object printlnImpl(Object tag, Object writer, Object obj) throws IOException;
  /**
   * Same Java parameter shape as printImpl(int), but a different method: it is reached from the
   * write(I)V hook rather than print(I)V.
   */
  protected abstract Object writeImpl(Object tag, Object writer, int c) throws IOException;
  protected abstract Object writeImpl(Object tag, Object writer, char[] cbuf) throws IOException;
  protected abstract Object writeImpl(Object tag, Object writer, char[] cbuf, int off, int len) throws IOException;
  protected abstract Object writeImpl(Object tag, Object writer, String str) throws IOException;
  protected abstract Object writeImpl(Object tag, Object writer, String str, int off, int len) throws IOException;
  /**
   * The byte-array and ByteBuffer writes carry an encoding name as their last argument.
   */
  protected abstract Object writeImpl(Object tag, Object writer, byte[] b, String encoding) throws IOException;
  protected abstract Object writeImpl(Object tag, Object writer, ByteBuffer buffer, String encoding) throws IOException;
  protected abstract Object setInitCharacterEncodingImpl(Object tag, Object writer, String defaultCharEnc, boolean ignoreHeader) throws IOException;
  protected abstract Object clearImpl(Object tag, Object writer) throws IOException;
  protected abstract Object clearBufferImpl(Object tag, Object writer) throws IOException;
  protected abstract Object flushImpl(Object tag, Object writer) throws IOException;
  protected abstract Object closeImpl(Object tag, Object writer) throws IOException;
  /**
   * These three getters serve hooked methods that return a value, so the action they give must
   * carry a result of the hooked type.
   */
  protected abstract Object getBufferSizeImpl(Object tag, Object writer) throws IOException;
  protected abstract Object getRemainingImpl(Object tag, Object writer) throws IOException;
  protected abstract Object isAutoFlushImpl(Object tag, Object writer) throws IOException;

  /**
   * Descriptor ()V means no arguments and a void result; the writer parameter is the receiver of
   * the hooked call.
   */
  @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.newLine()V")
  public static Object newLine(Object tag, Object writer) throws IOException {
    return impl.newLineImpl(tag, writer);
  }

  /**
   * Z is the JVM descriptor letter for boolean, so this hook takes a boolean after the tag and
   * writer.
   */
  @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.print(Z)V")
  public static Object print(Object tag, Object writer, boolean b) throws IOException {
    return impl.printImpl(tag, writer, b);
  }

  @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.print(C)V")
  public static Object print(Object tag, Object writer, char c) throws IOException {
    return impl.printImpl(tag, writer, c);
  }

  @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.print(I)V")
  public static Object print(Object tag, Object writer, int i) throws IOException {
    return impl.printImpl(tag, writer, i);
  }

  /**
   * J stands for long; F and D below stand for float and double.
   */
  @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.print(J)V")
  public static Object print(Object tag, Object writer, long l) throws IOException {
    return impl.printImpl(tag, writer, l);
  }

  @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.print(F)V")
  public static Object print(Object tag, Object writer, float f) throws IOException {
    return impl.printImpl(tag, writer, f);
  }

  @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.print(D)V")
  public static Object print(Object tag, Object writer, double d) throws IOException {
    return impl.printImpl(tag, writer, d);
  }

  /**
   * [C is char[]. The parameter must be declared char[] here, or the static call to printImpl
   * would pick another overload.
   */
  @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.print([C)V")
  public static Object print(Object tag, Object writer, char[] s) throws IOException {
    return impl.printImpl(tag, writer, s);
  }

  @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.print(Ljava/lang/String;)V")
  public static Object print(Object tag, Object writer, String s) throws IOException {
    return impl.printImpl(tag, writer, s);
  }

  /**
   * Ljava/lang/Object; matches only the Object-typed print, not the String or char[] ones, which
   * have their own descriptors and hooks.
   */
  @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.print(Ljava/lang/Object;)V")
  public static Object print(Object tag, Object writer, Object obj) throws IOException {
    return impl.printImpl(tag, writer, obj);
  }

  /**
   * println()V takes no value and only ends the line; it maps to the two-argument printlnImpl.
   */
  @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.println()V")
  public static Object println(Object tag, Object writer) throws IOException {
    return impl.printlnImpl(tag, writer);
  }

  @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.println(Z)V")
  public static Object println(Object tag, Object writer, boolean b) throws IOException {
    return impl.printlnImpl(tag, writer, b);
  }

  @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.println(C)V")
  public static Object println(Object tag, Object writer, char c) throws IOException {
    return impl.printlnImpl(tag, writer, c);
  }

  @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.println(I)V")
  public static Object println(Object tag, Object writer, int i) throws IOException {
    return impl.printlnImpl(tag, writer, i);
  }

  @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.println(J)V")
  public static Object println(Object tag, Object writer, long l) throws IOException {
    return impl.printlnImpl(tag, writer, l);
  }

  @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.println(F)V")
  public static Object println(Object tag, Object writer, float f) throws IOException {
    return impl.printlnImpl(tag, writer, f);
  }

  @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.println(D)V")
  public static Object println(Object tag, Object writer, double d) throws IOException {
    return impl.printlnImpl(tag, writer, d);
  }

  @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.println([C)V")
  public static Object println(Object tag, Object writer, char[] s) throws IOException {
    return impl.printlnImpl(tag, writer, s);
  }

  @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.println(Ljava/lang/String;)V")
  public static Object println(Object tag, Object writer, String s) throws IOException {
    return impl.printlnImpl(tag, writer, s);
  }

  @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.println(Ljava/lang/Object;)V")
  public static Object println(Object tag, Object writer, Object obj) throws IOException {
    return impl.printlnImpl(tag, writer, obj);
  }

  /**
   * write(I)V takes a character code as an int.
   */
  @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.write(I)V")
  public static Object write(Object tag, Object writer, int c) throws IOException {
    return impl.writeImpl(tag, writer, c);
  }

  @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.write([C)V")
  public static Object write(Object tag, Object writer, char[] cbuf) throws IOException {
    return impl.writeImpl(tag, writer, cbuf);
  }

  /**
   * [CII is a char[] followed by two ints, offset then length, passed on in that order.
   */
  @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.write([CII)V")
  public static Object write(Object tag, Object writer, char[] cbuf, int off, int len) throws IOException {
    return impl.writeImpl(tag, writer, cbuf, off, len);
  }

  @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.write(Ljava/lang/String;)V")
  public static Object write(Object tag, Object writer, String str) throws IOException {
    return impl.writeImpl(tag, writer, str);
  }

  @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.write(Ljava/lang/String;II)V")
  public static Object write(Object tag, Object writer, String str, int off, int len) throws IOException {
    return impl.writeImpl(tag, writer, str, off, len);
  }

  /**
   * [BLjava/lang/String; is a byte array followed by an encoding name.
   */
  @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.write([BLjava/lang/String;)V")
  public static Object write(Object tag, Object writer, byte[] b, String encoding) throws IOException {
    return impl.writeImpl(tag, writer, b, encoding);
  }

  /**
   * Same order as the byte-array form: the buffer first, then the encoding name.
   */
  @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.write(Ljava/nio/ByteBuffer;Ljava/lang/String;)V")
  public static Object write(Object tag, Object writer, ByteBuffer buffer, String encoding) throws IOException {
    return impl.writeImpl(tag, writer, buffer, encoding);
  }

  /**
   * (Ljava/lang/String;Z)V takes the default encoding name, then the boolean ignoreHeader.
   */
  @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.setInitCharacterEncoding(Ljava/lang/String;Z)V")
  public static Object setInitCharacterEncoding(Object tag, Object writer, String defaultCharEnc, boolean ignoreHeader) throws IOException {
    return impl.setInitCharacterEncodingImpl(tag, writer, defaultCharEnc, ignoreHeader);
  }

  @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.clear()V")
  public static Object clear(Object tag, Object writer) throws IOException {
    return impl.clearImpl(tag, writer);
  }

  @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.clearBuffer()V")
  public static Object clearBuffer(Object tag, Object writer) throws IOException {
    return impl.clearBufferImpl(tag, writer);
  }

  /**
   * flush and close are hooked like the output calls, so with the implementation shown a
   * substituted writer never reaches its own flush or close body.
   */
  @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.flush()V")
  public static Object flush(Object tag, Object writer) throws IOException {
    return impl.flushImpl(tag, writer);
  }

  @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.close()V")
  public static Object close(Object tag, Object writer) throws IOException {
    return impl.closeImpl(tag, writer);
  }

  @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.getBufferSize()I")
  public static Object getBufferSize(Object tag, Object writer) throws IOException {
    return impl.getBufferSizeImpl(tag, writer);
  }

  @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.getRemaining()I")
  public static Object getRemaining(Object tag, Object writer) throws IOException {
    return impl.getRemainingImpl(tag, writer);
  }

  /**
   * ()Z returns a boolean, carried the same way.
   */
  @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.isAutoFlush()Z")
  public static Object isAutoFlush(Object tag, Object writer) throws IOException {
    return impl.isAutoFlushImpl(tag, writer);
  }
}
