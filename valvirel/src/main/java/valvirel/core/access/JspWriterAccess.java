/*
 * Exposes the JspWriter output calls as instance methods that take the writer as Object: buffer
 * control, print and println in each primitive, array, String and Object form, write and append.
 * Each wrapper forwards its arguments unchanged to its own MegamorphicMethod field. The descriptor
 * string in that field, not the Java parameter type, decides which JspWriter overload runs. The
 * shared instance sits in a static slot that install fills and get returns.
 */
package valvirel.core.access;

import java.io.IOException;

import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MegamorphicMethod;

/**
 * Calls javax.servlet.jsp.JspWriter methods by descriptor, so the class works without the JSP API
 * on its classpath; each handle resolves against the loader of the writer it is called on.
 */
@SuppressWarnings("UnusedDeclaration")
public class JspWriterAccess extends Access {

  @KeepClassMember
  private static JspWriterAccess access;

  /**
   * checkInstall gets the current slot value, so it must run before the assignment overwrites it.
   */
  public static void install(JspWriterAccess access) {
    Access.checkInstall(JspWriterAccess.access, access);
    JspWriterAccess.access = access;
  }

  /**
   * Null until install has run.
   */
  public static JspWriterAccess get() {
    return access;
  }

  //void clear()
  final MegamorphicMethod clear
      = new MegamorphicMethod("javax/servlet/jsp/JspWriter.clear()V");

  /**
   * JspWriter.clear discards the buffer but throws IOException if the buffer has already been
   * flushed; clearBuffer below discards without that check.
   */
  public void clear(Object instance) throws IOException {
    clear.invoke(instance);
  }

  //void clearBuffer()
  final MegamorphicMethod clearBuffer
      = new MegamorphicMethod("javax/servlet/jsp/JspWriter.clearBuffer()V");

  /**
   * Discards buffered output without the already-flushed check that clear makes.
   */
  public void clearBuffer(Object instance) throws IOException {
    clearBuffer.invoke(instance);
  }

  //void close()
  final MegamorphicMethod close
      = new MegamorphicMethod("javax/servlet/jsp/JspWriter.close()V");

  /**
   * JspWriter.close flushes the stream before closing it.
   */
  public void close(Object instance) throws IOException {
    close.invoke(instance);
  }

  //void flush()
  final MegamorphicMethod flush
      = new MegamorphicMethod("javax/servlet/jsp/JspWriter.flush()V");

  /**
   * Pushes buffered output on to the underlying stream.
   */
  public void flush(Object instance) throws IOException {
    flush.invoke(instance);
  }

  //void newLine()
  final MegamorphicMethod newLine
      = new MegamorphicMethod("javax/servlet/jsp/JspWriter.newLine()V");

  public void newLine(Object instance) throws IOException {
    newLine.invoke(instance);
  }

  //int getBufferSize()
  final MegamorphicMethod getBufferSize
      = new MegamorphicMethod("javax/servlet/jsp/JspWriter.getBufferSize()I");

  /**
   * JspWriter reports 0 here for an unbuffered writer.
   */
  public int getBufferSize(Object instance) {
    return getBufferSize.invokeInt(instance);
  }

  //int getRemaining()
  final MegamorphicMethod getRemaining
      = new MegamorphicMethod("javax/servlet/jsp/JspWriter.getRemaining()I");

  /**
   * Returns the unused space left in the buffer, or 0 when the writer is unbuffered.
   */
  public int getRemaining(Object instance) {
    return getRemaining.invokeInt(instance);
  }

  //boolean isAutoFlush()
  final MegamorphicMethod isAutoFlush
      = new MegamorphicMethod("javax/servlet/jsp/JspWriter.isAutoFlush()Z");

  /**
   * Tells whether the writer flushes on its own when the buffer fills, instead of throwing
   * IOException on overflow.
   */
  public boolean isAutoFlush(Object instance) {
    return isAutoFlush.invokeBoolean(instance);
  }

  //void print(boolean b)
  final MegamorphicMethod print_Boolean
      = new MegamorphicMethod("javax/servlet/jsp/JspWriter.print(Z)V");

  public void print(Object instance, boolean b) throws IOException {
    print_Boolean.invoke(instance, b);
  }

  //void print(char c)
  final MegamorphicMethod print_Char
      = new MegamorphicMethod("javax/servlet/jsp/JspWriter.print(C)V");

  /**
   * The Java parameter is the boxed Character, yet the descriptor (C)V still selects print(char)
   * on the writer.
   */
  public void print(Object instance, Character c) throws IOException {
    print_Char.invoke(instance, c);
  }

  //void print(int i)
  final MegamorphicMethod print_Int
      = new MegamorphicMethod("javax/servlet/jsp/JspWriter.print(I)V");

  public void print(Object instance, int i) throws IOException {
    print_Int.invoke(instance, i);
  }

  //void print(long l)
  final MegamorphicMethod print_Long
      = new MegamorphicMethod("javax/servlet/jsp/JspWriter.print(J)V");

  public void print(Object instance, long l) throws IOException {
    print_Long.invoke(instance, l);
  }

  //void print(float f)
  final MegamorphicMethod print_Float
      = new MegamorphicMethod("javax/servlet/jsp/JspWriter.print(F)V");

  public void print(Object instance, float f) throws IOException {
    print_Float.invoke(instance, f);
  }

  //void print(double d)
  final MegamorphicMethod print_Double
      = new MegamorphicMethod("javax/servlet/jsp/JspWriter.print(D)V");

  public void print(Object instance, double d) throws IOException {
    print_Double.invoke(instance, d);
  }

  //void print(char[] s)
  final MegamorphicMethod print_CharArray
      = new MegamorphicMethod("javax/servlet/jsp/JspWriter.print([C)V");

  /**
   * JspWriter.print(char[]) throws NullPointerException when s is null, while print(String) below
   * writes the text null for a null string.
   */
  public void print(Object instance, char[] s) throws IOException {
    print_CharArray.invoke(instance, s);
  }

  //void print(String s)
  final MegamorphicMethod print_String
      = new MegamorphicMethod("javax/servlet/jsp/JspWriter.print(Ljava/lang/String;)V");

  public void print(Object instance, String s) throws IOException {
    print_String.invoke(instance, s);
  }

  //void print(Object obj)
  final MegamorphicMethod print_Object
      = new MegamorphicMethod("javax/servlet/jsp/JspWriter.print(Ljava/lang/Object;)V");

  /**
   * The Object form prints String.valueOf(obj), so a null object prints as null.
   */
  public void print(Object instance, Object obj) throws IOException {
    print_Object.invoke(instance, obj);
  }

  //void println()
  final MegamorphicMethod println
      = new MegamorphicMethod("javax/servlet/jsp/JspWriter.println()V");

  /**
   * Writes only the line separator.
   */
  public void println(Object instance) throws IOException {
    println.invoke(instance);
  }

  //void println(boolean b)
  final MegamorphicMethod println_Boolean
      = new MegamorphicMethod("javax/servlet/jsp/JspWriter.println(Z)V");

  public void println(Object instance, boolean b) throws IOException {
    println_Boolean.invoke(instance, b);
  }

  //void println(char c)
  final MegamorphicMethod println_Char
      = new MegamorphicMethod("javax/servlet/jsp/JspWriter.println(C)V");

  /**
   * As with print, the boxed Character parameter still reaches println(char) through its (C)V
   * descriptor.
   */
  public void println(Object instance, Character c) throws IOException {
    println_Char.invoke(instance, c);
  }

  //void println(int i)
  final MegamorphicMethod println_Int
      = new MegamorphicMethod("javax/servlet/jsp/JspWriter.println(I)V");

  public void println(Object instance, int i) throws IOException {
    println_Int.invoke(instance, i);
  }

  //void println(long l)
  final MegamorphicMethod println_Long
      = new MegamorphicMethod("javax/servlet/jsp/JspWriter.println(J)V");

  public void println(Object instance, long l) throws IOException {
    println_Long.invoke(instance, l);
  }

  //void println(float f)
  final MegamorphicMethod println_Float
      = new MegamorphicMethod("javax/servlet/jsp/JspWriter.println(F)V");

  public void println(Object instance, float f) throws IOException {
    println_Float.invoke(instance, f);
  }

  //void println(double d)
  final MegamorphicMethod println_Double
      = new MegamorphicMethod("javax/servlet/jsp/JspWriter.println(D)V");

  public void println(Object instance, double d) throws IOException {
    println_Double.invoke(instance, d);
  }

  //void println(char[] s)
  final MegamorphicMethod println_CharArray
      = new MegamorphicMethod("javax/servlet/jsp/JspWriter.println([C)V");

  public void println(Object instance, char[] s) throws IOException {
    println_CharArray.invoke(instance, s);
  }

  //void println(String s)
  final MegamorphicMethod println_String
      = new MegamorphicMethod("javax/servlet/jsp/JspWriter.println(Ljava/lang/String;)V");

  public void println(Object instance, String s) throws IOException {
    println_String.invoke(instance, s);
  }

  //void println(Object obj)
  final MegamorphicMethod println_Object
      = new MegamorphicMethod("javax/servlet/jsp/JspWriter.println(Ljava/lang/Object;)V");

  /**
   * Prints String.valueOf(obj) and then ends the line.
   */
  public void println(Object instance, Object obj) throws IOException {
    println_Object.invoke(instance, obj);
  }

  //void write(int c)
  final MegamorphicMethod write_Int
      = new MegamorphicMethod("javax/servlet/jsp/JspWriter.write(I)V");

  /**
   * Writer.write(int) writes only the low 16 bits of c; for example, 0x10041 writes the character
   * A (0x0041).
   */
  public void write(Object instance, int c) throws IOException {
    write_Int.invoke(instance, c);
  }

  //void write(char[] cbuf)
  final MegamorphicMethod write_CharArray
      = new MegamorphicMethod("javax/servlet/jsp/JspWriter.write([C)V");

  public void write(Object instance, char[] cbuf) throws IOException {
    write_CharArray.invoke(instance, cbuf);
  }

  //void write(char[] cbuf, int off, int len)
  final MegamorphicMethod write_CharArrayIntInt
      = new MegamorphicMethod("javax/servlet/jsp/JspWriter.write([CII)V");

  /**
   * Writes len chars starting at off; off 2 with len 3 writes cbuf[2], cbuf[3] and cbuf[4].
   */
  public void write(Object instance, char[] cbuf, int off, int len) throws IOException {
    write_CharArrayIntInt.invoke(instance, cbuf, off, len);
  }

  //void write(String str)
  final MegamorphicMethod write_String
      = new MegamorphicMethod("javax/servlet/jsp/JspWriter.write(Ljava/lang/String;)V");

  public void write(Object instance, String str) throws IOException {
    write_String.invoke(instance, str);
  }

  //void write(String str, int off, int len)
  final MegamorphicMethod write_StringIntInt
      = new MegamorphicMethod("javax/servlet/jsp/JspWriter.write(Ljava/lang/String;II)V");

  /**
   * Uses the same off and len rule as the char array form: "hello" with off 1 and len 3 writes
   * "ell".
   */
  public void write(Object instance, String str, int off, int len) throws IOException {
    write_StringIntInt.invoke(instance, str, off, len);
  }

  //Writer append(CharSequence csq)
  final MegamorphicMethod append_CharSequence
      = new MegamorphicMethod("javax/servlet/jsp/JspWriter.append(Ljava/lang/CharSequence;)Ljava/io/Writer;");

  /**
   * Returns the writer's own result as Object, which under the Writer.append contract is the
   * writer itself; a null csq appends the four characters null.
   */
  public Object append(Object instance, CharSequence csq) throws IOException {
    return append_CharSequence.invoke(instance, csq);
  }

  //Writer append(CharSequence csq, int start, int end)
  final MegamorphicMethod append_CharSequenceIntInt
      = new MegamorphicMethod("javax/servlet/jsp/JspWriter.append(Ljava/lang/CharSequence;II)Ljava/io/Writer;");

  /**
   * end is exclusive: csq "hello" with start 1 and end 3 appends "el".
   */
  public Object append(Object instance, CharSequence csq, int start, int end) throws IOException {
    return append_CharSequenceIntInt.invoke(instance, csq, start, end);
  }

  //Writer append(char c)
  final MegamorphicMethod append_Char
      = new MegamorphicMethod("javax/servlet/jsp/JspWriter.append(C)Ljava/io/Writer;");

  /**
   * The char argument is primitive here, unlike the Character parameters of print and println, and
   * the descriptor (C)Ljava/io/Writer; matches it.
   */
  public Object append(Object instance, char c) throws IOException {
    return append_Char.invoke(instance, c);
  }
}
