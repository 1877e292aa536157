/*
 * Wraps PrintWriter for callers that hold the writer as Object. Public methods are called directly
 * after a cast. The private autoFlush field and the protected setError and clearError are reached
 * through FieldAccess and MethodAccess handles named by descriptor. The error flag that setError
 * and clearError change here is the same one checkError reads.
 */
package valvirel.core.access;

import java.io.PrintWriter;

import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;

/**
 * This class holds some methods of
 * {@link PrintWriter}; like PrintWriter itself, none of them throws IOException.
 */
@SuppressWarnings("UnusedDeclaration")
public class PrintWriterAccess extends Access {

  @KeepClassMember
  private static PrintWriterAccess access;

  /**
   * checkInstall receives the previous slot value, so it must run before the assignment.
   */
  public static void install(PrintWriterAccess access) {
    Access.checkInstall(PrintWriterAccess.access, access);
    PrintWriterAccess.access = access;
  }

  public static PrintWriterAccess get() {
    return access;
  }

  //private final boolean autoFlush
  final FieldAccess<Boolean> autoFlush = new FieldAccess<Boolean>("java/io/PrintWriter.autoFlush");

  /**
   * PrintWriter has no public getter for autoFlush, hence the field read; when it is true,
   * println, printf and format flush after writing.
   */
  public boolean autoFlush(Object writer) {
    return autoFlush.getBoolean(writer);
  }

  //protected void setError()
  final MethodAccess<Void> setError = new MethodAccess<Void>("java/io/PrintWriter.setError()V");

  /**
   * setError and clearError are protected on PrintWriter, so they are reached by handle; after
   * setError, checkError returns true until clearError runs.
   */
  public void setError(Object writer) {
    setError.invoke(writer);
  }

  //protected void clearError()
  final MethodAccess<Void> clearError = new MethodAccess<Void>("java/io/PrintWriter.clearError()V");

  public void clearError(Object writer) {
    clearError.invoke(writer);
  }

  /**
   * checkError flushes the stream first, then reports the error flag.
   */
  public boolean checkError(Object writer) {
    return ((PrintWriter) writer).checkError();
  }

  public void flush(Object writer) {
    ((PrintWriter) writer).flush();
  }

  public void close(Object writer) {
    ((PrintWriter) writer).close();
  }

  /**
   * As in Writer, only the low 16 bits of c are written.
   */
  public void write(Object writer, int c) {
    ((PrintWriter) writer).write(c);
  }

  public void write(Object writer, char[] cbuf, int off, int len) {
    ((PrintWriter) writer).write(cbuf, off, len);
  }

  public void write(Object writer, char[] cbuf) {
    ((PrintWriter) writer).write(cbuf);
  }

  /**
   * Writes len chars starting at off: "hello" with off 1 and len 3 writes "ell".
   */
  public void write(Object writer, String s, int off, int len) {
    ((PrintWriter) writer).write(s, off, len);
  }

  public void write(Object writer, String s) {
    ((PrintWriter) writer).write(s);
  }

  public void print(Object writer, boolean b) {
    ((PrintWriter) writer).print(b);
  }

  public void print(Object writer, char c) {
    ((PrintWriter) writer).print(c);
  }

  public void print(Object writer, int i) {
    ((PrintWriter) writer).print(i);
  }

  public void print(Object writer, long l) {
    ((PrintWriter) writer).print(l);
  }

  public void print(Object writer, float f) {
    ((PrintWriter) writer).print(f);
  }

  public void print(Object writer, double d) {
    ((PrintWriter) writer).print(d);
  }

  /**
   * PrintWriter.print(char[]) throws NullPointerException for a null array, while print(String)
   * writes null for a null string.
   */
  public void print(Object writer, char[] s) {
    ((PrintWriter) writer).print(s);
  }

  public void print(Object writer, String s) {
    ((PrintWriter) writer).print(s);
  }

  public void print(Object writer, Object obj) {
    ((PrintWriter) writer).print(obj);
  }

  /**
   * With no argument, println writes the line separator, and it flushes when autoFlush is set.
   */
  public void println(Object writer) {
    ((PrintWriter) writer).println();
  }

  public void println(Object writer, boolean b) {
    ((PrintWriter) writer).println(b);
  }

  public void println(Object writer, char c) {
    ((PrintWriter) writer).println(c);
  }

  public void println(Object writer, int i) {
    ((PrintWriter) writer).println(i);
  }

  public void println(Object writer, long l) {
    ((PrintWriter) writer).println(l);
  }

  public void println(Object writer, float f) {
    ((PrintWriter) writer).println(f);
  }

  public void println(Object writer, double d) {
    ((PrintWriter) writer).println(d);
  }

  public void println(Object writer, char[] s) {
    ((PrintWriter) writer).println(s);
  }

  public void println(Object writer, String s) {
    ((PrintWriter) writer).println(s);
  }

  public void println(Object writer, Object obj) {
    ((PrintWriter) writer).println(obj);
  }

  public Object append(Object writer, CharSequence csq) {
    return ((PrintWriter) writer).append(csq);
  }

  /**
   * end is exclusive: "hello" with start 1 and end 3 appends "el"; a null csq is treated as
   * "null".
   */
  public Object append(Object writer, CharSequence csq, int start, int end) {
    return ((PrintWriter) writer).append(csq, start, end);
  }

  public Object append(Object writer, char c) {
    return ((PrintWriter) writer).append(c);
  }
}
