/*
 * Routes every hooked output call of the WebLogic servlet output stream to one shared
 * implementation. Each static hook names the JVM descriptor of the method it covers. It takes the
 * tag and the stream ahead of that method's own arguments and forwards all of them unchanged to
 * the abstract method of the same shape on impl, returning its result as is. impl is the first
 * subclass instance constructed, and every hook dereferences it, so one must be built before any
 * hooked call arrives. The hooks add no logic of their own, so the choice between redirecting and
 * proceeding rests with the subclass.
 */
package valvirel.core.trampolines;

import java.io.IOException;

import valvirel.core.recompiler.EnterHookFor;

/**
 * Enter hooks on the output methods of the WebLogic servlet output stream. A stream handed out in
 * place of a verified one is an uninitialized instance whose tag references the verifier; the
 * implementation sends such calls to the verifier and returns, and lets every other call proceed.
 * Each hook takes the tag and the stream first and returns the action for the hooked method.
 */
public abstract class WeblogicServletOutputStreamTrampoline extends BootstrapTrampoline {
  /**
   * Shared by all hooks and written only by the constructor. It is never cleared, so it keeps the
   * first registered instance for the life of the class.
   */
  private static WeblogicServletOutputStreamTrampoline impl;

  /**
   * Registration is a side effect of construction, so a subclass needs no separate call to become
   * active.
   */
  protected WeblogicServletOutputStreamTrampoline() {
    // Only the first instance registers; later subclass instances are built but never reached
    // through the hooks.
    if (impl == null) {
      impl = this;
    }
  }

  /**
   * Receives the int argument exactly as it was passed to write, with no narrowing to a byte at
   * this layer.
   */
  protected abstract Object writeImpl(Object tag, Object stream, int b) throws IOException;
  protected abstract Object writeImpl(Object tag, Object stream, byte[] b) throws IOException;
  /**
   * off and len reach the implementation unchecked; nothing here tests them against the array's
   * length.
   */
  protected abstract Object writeImpl(Object tag, Object stream, byte[] b, int off, int len) throws IOException;
  /**
   * Each print overload has a println twin below with the same argument type, plus a no-argument
   * println, so a subclass covers seven print shapes and eight println shapes.
   */
  protected abstract Object printImpl(Object tag, Object stream, boolean b) throws IOException;
  protected abstract Object printImpl(Object tag, Object stream, char c) throws IOException;
  protected abstract Object printImpl(Object tag, Object stream, int i) throws IOException;
  protected abstract Object printImpl(Object tag, Object stream, long l) throws IOException;
  protected abstract Object printImpl(Object tag, Object stream, float f) throws IOException;
  protected abstract Object printImpl(Object tag, Object stream, double d) throws IOException;
  /**
   * The String may be null; it is passed through without a check.
   */
  protected abstract Object printImpl(Object tag, Object stream, String s) throws IOException;
  protected abstract Object printlnImpl(Object tag, Object stream) throws IOException;
  protected abstract Object printlnImpl(Object tag, Object stream, boolean b) throws IOException;
  protected abstract Object printlnImpl(Object tag, Object stream, char c) throws IOException;
  protected abstract Object printlnImpl(Object tag, Object stream, int i) throws IOException;
  protected abstract Object printlnImpl(Object tag, Object stream, long l) throws IOException;
  protected abstract Object printlnImpl(Object tag, Object stream, float f) throws IOException;
  protected abstract Object printlnImpl(Object tag, Object stream, double d) throws IOException;
  protected abstract Object printlnImpl(Object tag, Object stream, String s) throws IOException;
  /**
   * flush and close take nothing beyond the tag and the stream, the same shape as the no-argument
   * println.
   */
  protected abstract Object flushImpl(Object tag, Object stream) throws IOException;
  protected abstract Object closeImpl(Object tag, Object stream) throws IOException;

  @EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.write(I)V")
  public static Object write(Object tag, Object stream, int b) throws IOException {
    return impl.writeImpl(tag, stream, b);
  }

  @EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.write([B)V")
  public static Object write(Object tag, Object stream, byte[] b) throws IOException {
    return impl.writeImpl(tag, stream, b);
  }

  /**
   * [BII reads as byte[], int, int, so off and len follow the array in the same order as in the
   * hooked method.
   */
  @EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.write([BII)V")
  public static Object write(Object tag, Object stream, byte[] b, int off, int len) throws IOException {
    return impl.writeImpl(tag, stream, b, off, len);
  }

  /**
   * Z is the JVM code for boolean, and C is the code for char in the next hook; below, J is long,
   * F is float and D is double.
   */
  @EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.print(Z)V")
  public static Object print(Object tag, Object stream, boolean b) throws IOException {
    return impl.printImpl(tag, stream, b);
  }

  @EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.print(C)V")
  public static Object print(Object tag, Object stream, char c) throws IOException {
    return impl.printImpl(tag, stream, c);
  }

  @EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.print(I)V")
  public static Object print(Object tag, Object stream, int i) throws IOException {
    return impl.printImpl(tag, stream, i);
  }

  @EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.print(J)V")
  public static Object print(Object tag, Object stream, long l) throws IOException {
    return impl.printImpl(tag, stream, l);
  }

  @EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.print(F)V")
  public static Object print(Object tag, Object stream, float f) throws IOException {
    return impl.printImpl(tag, stream, f);
  }

  @EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.print(D)V")
  public static Object print(Object tag, Object stream, double d) throws IOException {
    return impl.printImpl(tag, stream, d);
  }

  /**
   * Object types appear as L...; in descriptors, so this hook covers print(String) and not an
   * overload taking Object.
   */
  @EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.print(Ljava/lang/String;)V")
  public static Object print(Object tag, Object stream, String s) throws IOException {
    return impl.printImpl(tag, stream, s);
  }

  /**
   * ()V has no arguments, so only the tag and the stream are passed on.
   */
  @EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.println()V")
  public static Object println(Object tag, Object stream) throws IOException {
    return impl.printlnImpl(tag, stream);
  }

  @EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.println(Z)V")
  public static Object println(Object tag, Object stream, boolean b) throws IOException {
    return impl.printlnImpl(tag, stream, b);
  }

  @EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.println(C)V")
  public static Object println(Object tag, Object stream, char c) throws IOException {
    return impl.printlnImpl(tag, stream, c);
  }

  @EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.println(I)V")
  public static Object println(Object tag, Object stream, int i) throws IOException {
    return impl.printlnImpl(tag, stream, i);
  }

  @EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.println(J)V")
  public static Object println(Object tag, Object stream, long l) throws IOException {
    return impl.printlnImpl(tag, stream, l);
  }

  @EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.println(F)V")
  public static Object println(Object tag, Object stream, float f) throws IOException {
    return impl.printlnImpl(tag, stream, f);
  }

  @EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.println(D)V")
  public static Object println(Object tag, Object stream, double d) throws IOException {
    return impl.printlnImpl(tag, stream, d);
  }

  @EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.println(Ljava/lang/String;)V")
  public static Object println(Object tag, Object stream, String s) throws IOException {
    return impl.printlnImpl(tag, stream, s);
  }

  @EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.flush()V")
  public static Object flush(Object tag, Object stream) throws IOException {
    return impl.flushImpl(tag, stream);
  }

  /**
   * close is routed the same way as writes, so the implementation decides whether the real close
   * runs.
   */
  @EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.close()V")
  public static Object close(Object tag, Object stream) throws IOException {
    return impl.closeImpl(tag, stream);
  }
}
