/*
 * Parses and checks a Java class file as an ASM ClassReader subclass, both when it is built and
 * while the recompiler later visits it. The constructor checks magic and version and reads the
 * this and super class names. It then either only records where each method's bytecode starts, for
 * exempt package prefixes or when verification is switched off, or walks interfaces, fields,
 * methods and class attributes, checking lengths, duplicates and constant-pool indexes. Both paths
 * fill codeIndices, which the getters and the verify* callbacks use to reach a method's code.
 * startVerifyCode and endVerifyCode bracket code visiting, switching failures from
 * ClassFormatError to VerifyError.
 */
package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

import org.objectweb.asm.Attribute;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;

import valvirel.core.config.BuildInfo;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.jaf.util.NonceGenerator;
import valvirel.core.utils.ArraysUtils;

/**
 * Mutable reader state (flags, labels array, peak values, lazily filled interfaces) is kept per
 * instance and changed by the overridden read methods during accept.
 */
@Inaccessible
public final class ClassReaderVerifier extends ClassReader
                                       implements Opcodes, AdditionalOpcodes {

  static final class InvalidLabel extends Label {
    private final int offset;
    private final Label[] labels;

    InvalidLabel(int offset, Label[] labels) {
      this.offset = offset;
      this.labels = labels;
    }

    @Override
    public String toString() {
      return "InvalidLabel{" +
        "offset=" + offset +
        ", labels=" + ArraysUtils.toString(labels) +
        '}';
    }
  }

  /**
   * Shared zero-length result, returned both for classes with no interfaces and by getInterfaces
   * before verifyInterfaces has run.
   */
  private static final String[] EMPTY_INTERFACES = new String[0];

  /**
   * Turns a dotted name into internal form plus a separator, e.g. "a.b.C" becomes "a/b/C: "; null
   * yields "" so messages never print "null".
   */
  private static String toClassNameOrEmpty(String className) {
    return className == null ? "" : className.replace('.', '/').concat(": ");
  }

  private static final boolean DEBUG_BUILD = BuildInfo.isDebugBuild();
  /**
   * Read once at class initialisation, so changing the flag later has no effect on readers built
   * afterwards.
   */
  private static final boolean NO_VERIFY = Flag.getBoolean("oceanic.NoVerify");
  /**
   * Matched by checkVerificationStatus only when the prefix is followed by '/' or '.', so
   * "javax/X" matches "javax" but not "java", and "javafx/X" matches none.
   */
  private static final String[] NO_VERIFY_PACKAGES =
    new String[]{"valvirel", "java", "sun", "javax"};

  /**
   * Offset of the magic number in b; getMinorVersion and getMajorVersion read at +4 and +6 from
   * it, and error dumps report it with classfileLength.
   */
  private final int magicIndex;
  private final int classfileLength;

  private final String className;
  private final String superClassName;
  /**
   * Null until verifyInterfaces runs; on the non-verifying path it is filled on first
   * getInterfaces call.
   */
  private String[] interfaces;

  private final boolean doVerification;
  /**
   * One slot per method, holding the absolute offset in b of that method's first bytecode byte,
   * i.e. Code attribute start + 14 (name 2, length 4, max_stack 2, max_locals 2, code_length 4).
   * Zero means no Code attribute was seen yet, which verifyCodeAttribute uses as its duplicate
   * test.
   */
  private int[] codeIndices;
  /**
   * Last labels array handed to readLabel; verifyOpcodeLabels scans it for branch targets that
   * fall inside an instruction.
   */
  private Label[] currentMethodLabels;
  /**
   * True only between startVerifyCode and endVerifyCode; accept, readClass and readLabel then
   * report VerifyError instead of ClassFormatError.
   */
  private boolean verifyingCode;
  /**
   * When true, readUTF8 throws on an index whose constant is not UTF8 instead of returning null.
   */
  private boolean verifyUtf8;
  /**
   * Set after the first dump so later errors from the same reader are not logged again.
   */
  private boolean isBadClassFile;
  /**
   * Largest max_stack and max_locals over every Code attribute passed to checkHighestMax.
   */
  private int peakMaxStack;
  private int peakMaxLocals;

  ClassReaderVerifier(
    ReentrantClassVisitor cv,
    String className,
    byte[] b, int off,
    int len
  ) {
    // verifyClassHeader runs as the super-constructor argument, so magic and version are rejected
    // before ASM parses the constant pool.
    super(verifyClassHeader(className, b, off, len), off, len);
    verifyUtf8 = false;
    isBadClassFile = false;
    this.magicIndex = off;
    this.classfileLength = len;

    // One buffer sized to the longest constant-pool string is reused for every name read below.
    char[] c = new char[super.getMaxStringLength()];

    // header is ASM's offset of access_flags, so this_class is at header+2 and super_class at
    // header+4.
    int offset = header + 2;
    // doVerification is still false here because it is assigned below, so these reads go straight
    // to ASM's readClass without the tag check.
    this.className = readClass(offset, c);
    offset += 2;
    this.superClassName = readClass(offset, c);

    // Decides, from the name read out of the file, whether the full format walk runs.
    doVerification = checkVerificationStatus(this.className);
    if (!doVerification) {
      computeCodeIndices(cv, c);
    } else {
      verifyClassFormat(cv, className, c, off + len);
    }
  }

  /**
   * Returns b unchanged so it can feed the super call; exempt names skip every check here.
   */
  private static byte[] verifyClassHeader(String name, byte[] b, int off, int len) {
    if (!checkVerificationStatus(name)) {
      return b;
    }
    // Fewer than 8 bytes cannot hold magic, minor and major version.
    if (len < 8) { // magic/major/minor size
      String msg = toClassNameOrEmpty(name);
      // UnsupportedClassVersionError extends ClassFormatError
      throw classFormatErrorDuringLoading(
        msg, "Incompatible magic value in class file " + msg, b, off, len);
    }
    int magic;
    // Assembles the four bytes big-endian; off advances so it ends just past the magic.
    magic = (b[off++] & 0xFF) << 24;
    magic |= (b[off++] & 0xFF) << 16;
    magic |= (b[off++] & 0xFF) << 8;
    magic |= b[off++] & 0xFF;
    if (magic != 0xCAFEBABE) {
      String msg = toClassNameOrEmpty(name);
      // Masking to long prints the magic unsigned, so a value with the top bit set does not appear
      // negative.
      throw classFormatErrorDuringLoading(
        msg, "Incompatible magic value " +
        (magic & 0xFFFFFFFFL) + " in class file" + msg, b, off, len);
    }

    int minorVersion;
    int majorVersion;
    // In the file the minor version comes before the major version.
    minorVersion = (b[off++] & 0xFF) << 8;
    minorVersion |= b[off++] & 0xFF;
    majorVersion = (b[off++] & 0xFF) << 8;
    majorVersion |= b[off++] & 0xFF;
    // ASM's V1_8 is 52, so major 52 is accepted and 53 or higher is rejected whatever the minor
    // version.
    if (majorVersion > Opcodes.V1_8) {
      throw new UnsupportedClassVersionError(
        toClassNameOrEmpty(name) + "Unsupported major.minor version " +
          majorVersion + '.' + minorVersion);
    }
    return b;
  }

  /**
   * False when verification is globally off or the name lies in an exempt package; a null name is
   * always verified.
   */
  private static boolean checkVerificationStatus(String name) {
    if (NO_VERIFY) {
      return false;
    }
    if (name == null) {
      return true;
    }
    for (String pn: NO_VERIFY_PACKAGES) {
      if (name.startsWith(pn)) {
        int nameLen = pn.length();
        if (name.length() >= nameLen + 1) {
          char ch = name.charAt(nameLen);
          if (ch == '/' || ch == '.') {
            return false;
          }
        }
      }
    }
    return true;
  }

  /**
   * Non-verifying path: records each method's code start and peak maxima and reports names and
   * descriptors to cv, without checking attribute contents. It may only run once per reader.
   */
  private void computeCodeIndices(ReentrantClassVisitor cv, char[] c) {
    if (codeIndices != null) {
      throw RecompilerError.invalidState();
    }

    int attributeCount;
    int index;
    int fieldSize;

    int offset;
    int itemCount;
    int attrSize;
    String attrName;

    // Skips the interface list: header+6 holds its count, then 2 bytes per entry. With 3
    // interfaces the fields count sits at header+6+6+2 = header+14.
    offset = header + 6 + readUnsignedShort(header + 6) * 2 + 2;
    itemCount = readUnsignedShort(offset);
    offset += 2;
    fieldSize = itemCount;
    // Each member_info is access, name, descriptor and attribute count, 2 bytes each, so
    // attributes begin 8 bytes in.
    while (fieldSize > 0) {
      cv.addMemberInfo(
        readUTF8(offset + 2, c),
        readUTF8(offset + 4, c));

      attributeCount = readUnsignedShort(offset + 6);
      offset += 8;
      while (attributeCount > 0) {
        // Every attribute has a 6-byte header (name index, 4-byte length) followed by length
        // bytes, which is how each one is skipped.
        attrSize = readInt(offset + 2);
        offset += 6 + attrSize;
        attributeCount--;
      }

      fieldSize--;
    }

    itemCount = readUnsignedShort(offset);
    offset += 2;

    codeIndices = new int[itemCount];

    index = 0;
    while (index < codeIndices.length) {
      cv.addMemberInfo(
        readUTF8(offset + 2, c),
        readUTF8(offset + 4, c));

      attributeCount = readUnsignedShort(offset + 6);
      offset += 8;
      while (attributeCount > 0) {
        // Attribute names are still required to resolve, even on this path.
        attrName = verifyAttributeNameIndex(offset, c);
        if (attrName.equals("Code")) {
          // Same +14 layout as verifyCodeAttribute, so the getters work identically on both paths.
          codeIndices[index] = offset + 8 + 6;
          checkHighestMax(offset);
        }
        attrSize = readInt(offset + 2);
        offset += 6 + attrSize;
        attributeCount--;
      }
      index++;
    }
  }

  /**
   * Returns, rather than throws, the Error for a failure during recompilation; built-in
   * ClassFormatError and VerifyError pass through unchanged, anything else becomes a generic
   * ClassFormatError whose cause is attached only in debug or self-test runs.
   */
  Error classFileErrorDuringRecompiling(Throwable cause) {
    String causeType;
    if (cause != null) {
      causeType = cause.getClass().getName();
    } else {
      causeType = "UNKNOWN";
    }
    logBadClassFile(
      causeType, getClassName(), cause,
      "classfile error during recompilation", b, magicIndex, classfileLength);
    // don't hide builtin errors
    if (cause instanceof ClassFormatError || cause instanceof VerifyError) {
      return (Error)cause;
    }
    ClassFormatError error = new ClassFormatError(
      "Error defining class" + (className != null ? ' ' + className : ""));
    if ((DEBUG_BUILD || BuiltInSelfTest.RECOMPILER.isEnabled()) && cause != null) {
      error.initCause(cause);
    }
    return error;
  }

  /**
   * Static counterpart for use before a reader exists; it logs on every call and passes through
   * only ClassFormatError causes.
   */
  static ClassFormatError classFileErrorDuringLoading(
    String className, Throwable cause, String desc,
    byte[] b, int off, int len
  ) {
    String causeType;
    if (cause != null) {
      causeType = cause.getClass().getName();
    } else {
      causeType = "UNKNOWN";
    }
    writeBadClassFileToLog(
      causeType, className, cause,
      desc != null ? desc : "classfile error during loading", b, off, len);
    // don't hide builtin errors
    if (cause instanceof ClassFormatError) {
      return (ClassFormatError)cause;
    }
    ClassFormatError error = new ClassFormatError(
      "Error defining class" + (className != null ? ' ' + className : ""));
    if ((DEBUG_BUILD || BuiltInSelfTest.RECOMPILER.isEnabled()) && cause != null) {
      error.initCause(cause);
    }
    return error;
  }

  ClassFormatError classFormatError(Exception cause) {
    return classFormatError(cause, null);
  }

  ClassFormatError classFormatError(String desc) {
    return classFormatError(null, desc);
  }

  /**
   * Always throws, so callers writing "throw classFormatError(...)" never reach their own throw.
   * desc goes only to the dump; the error message is just "Error defining class" plus the name.
   */
  ClassFormatError classFormatError(Exception cause, String desc) {
    logBadClassFile(
      ClassFormatError.class.getSimpleName(), className, cause,
      desc, b, magicIndex, classfileLength);
    ClassFormatError error = new ClassFormatError(
      "Error defining class" + (className != null ? ' ' + className : ""));
    if ((DEBUG_BUILD || BuiltInSelfTest.RECOMPILER.isEnabled()) && cause != null) {
      error.initCause(cause);
    }
    throw error;
  }

  /**
   * Wraps desc in a ClassFormatError, which classFileErrorDuringLoading then returns as is, so the
   * thrown message is desc itself.
   */
  static ClassFormatError classFormatErrorDuringLoading(
    String className, String desc,
    byte[] b, int off, int len
  ) {
    return classFileErrorDuringLoading(
      className, new ClassFormatError(desc), desc, b, off, len);
  }

  VerifyError verifyError(Exception cause) {
    return verifyError(cause, null);
  }

  VerifyError verifyError(String desc) {
    return verifyError(null, desc);
  }

  /**
   * Unlike classFormatError this returns the error; its message is desc, or the class name when
   * desc is null.
   */
  VerifyError verifyError(Exception cause, String desc) {
    logBadClassFile(
      VerifyError.class.getSimpleName(), className, cause,
      desc, b, magicIndex, classfileLength);
    VerifyError error = new VerifyError(desc != null ? desc : className);
    if ((DEBUG_BUILD || BuiltInSelfTest.RECOMPILER.isEnabled()) && cause != null) {
      error.initCause(cause);
    }
    return error;
  }

  private void logBadClassFile(
    String causeType, String className, Throwable cause, String desc,
    byte[] b, int off, int len
  ) {
    // Dumps only on the first error of this reader.
    if (!this.isBadClassFile) {
      writeBadClassFileToLog(
        causeType, className, cause, desc, b, off, len);
      this.isBadClassFile = true;
    }
  }

  /**
   * Does nothing outside debug builds; every Throwable from logging is swallowed so it cannot
   * replace the error being reported.
   */
  private static void writeBadClassFileToLog(
    String causeType, String className, Throwable cause, String desc,
    byte[] b, int off, int len
  ) {
    if (!DEBUG_BUILD) {
      return;
    }
    try {
      VMLog.error(LogCategory.VERIFIER, "VERIFIER DUMP...");
      VMLog.error(LogCategory.VERIFIER, "errorType=" + causeType);
      VMLog.error(LogCategory.VERIFIER, "className=" + className);
      VMLog.error(LogCategory.VERIFIER, "cause=" + cause);
      VMLog.error(LogCategory.VERIFIER, "desc=" + desc);
      if (cause == null) {
        // With no cause, a fresh exception still records the current call stack in the log.
        cause = new Exception("stack trace");
      }
      VMLog.error(LogCategory.VERIFIER, cause);
      VMLog.error(LogCategory.VERIFIER, "offset=" + off);
      VMLog.error(LogCategory.VERIFIER, "length=" + len);
      // Encodes the whole array b, not only the off..len slice that holds the class.
      VMLog.error(
        LogCategory.VERIFIER,
        "data...\n\n" + NonceGenerator.encodeToString(b) + "\n\n");
    } catch (Throwable unused) {
    }
  }

  /**
   * Each step returns the offset where the next section begins, so the order interfaces, fields,
   * methods, class attributes is required; the final offset must land exactly on off+len.
   */
  private void verifyClassFormat(
    ReentrantClassVisitor classVisitor,
    String className, char[] c, int endOffset
  ) {
    verifyUtf8 = true;
    // A null name here means this_class index 0; the caller's className parameter names the file
    // in the message.
    if (this.className == null) {
      throw classFormatError(
        "Invalid this class index in constant pool in class file " +
        className.replace('.', '/'));
    }

    int offset = verifyInterfaces(c);

    offset = verifyFields(classVisitor, offset, c);

    offset = verifyMethods(classVisitor, offset, c);

    if (verifyClassAttributes(offset, c) != endOffset) {
      throw classFormatError("??? we read past the end of the classfile");
    }

    verifyUtf8 = false;
  }

  /**
   * Each interface index goes through readClass, which in verifying mode rejects entries not
   * tagged as classes. Returns the offset of fields_count.
   */
  private int verifyInterfaces(char[] c) {
    int offset = header + 6;
    int size = readUnsignedShort(offset);
    if (size == 0) {
      interfaces = EMPTY_INTERFACES;
      offset += 2;
    } else {
      interfaces = new String[size];
      offset += 2;
      for (int i = 0; i < size; i++) {
        interfaces[i] = readClass(offset, c);
        offset += 2;
      }
    }
    return offset;
  }

  /**
   * Name index sits at +2 and descriptor at +4 of each field_info; attributes start at +6 with
   * their count.
   */
  private int verifyFields(ReentrantClassVisitor cv, int offset, char[] c) {
    int dataOffset;

    int itemCount = readUnsignedShort(offset);
    dataOffset = offset + 2;

    for (int i = 0; i < itemCount; i++) {
      cv.addMemberInfo(
        readUTF8(dataOffset + 2, c),
        readUTF8(dataOffset + 4, c));

      dataOffset = verifyFieldAttributes(dataOffset + 6, c, i);
    }
    return dataOffset;
  }

  /**
   * Only ConstantValue and the two type-annotation attributes are checked, for duplicates and, for
   * ConstantValue, content; others are skipped by their length.
   */
  private int verifyFieldAttributes(int offset, char[] c, int index) {
    boolean sawConstantValue = false;
    boolean sawRuntimeInvisibleAnnotations = false;
    boolean sawRuntimeVisibleAnnotations = false;

    int attributeCount = readUnsignedShort(offset);
    offset += 2;

    int attrSize;
    String attrName;

    for (int j = 0; j < attributeCount; j++) {
      attrSize = readInt(offset + 2);
      attrName = verifyAttributeNameIndex(offset, c);
      if (attrName.equals("ConstantValue")) {
        verifyConstantValueAttribute(offset, sawConstantValue);
        sawConstantValue = true;
      } else if (attrName.equals("RuntimeInvisibleTypeAnnotations")) {
        checkDuplicateAttribute(sawRuntimeInvisibleAnnotations, attrName);
        sawRuntimeInvisibleAnnotations = true;
      } else if (attrName.equals("RuntimeVisibleTypeAnnotations")) {
        checkDuplicateAttribute(sawRuntimeVisibleAnnotations, attrName);
        sawRuntimeVisibleAnnotations = true;
      } // else ignore
      offset += attrSize + 6;
    }
    return offset;
  }

  /**
   * ConstantValue must be exactly 2 bytes long and point to a non-zero index below the constant
   * pool count; e.g. with count 20, index 19 passes and 20 fails.
   */
  private void verifyConstantValueAttribute(int offset, boolean sawConstantValue) {
    checkDuplicateAttribute(sawConstantValue, "ConstantValue");

    int constantValueLength;
    int constantValueOffset;
    constantValueLength = super.readInt(offset + 2);
    if (constantValueLength != 2) {
      throw classFormatError(
        "Invalid ConstantValue field attribute length " +
        constantValueLength +
        " in class file " + className);
    }
    constantValueOffset = super.readUnsignedShort(offset + 6);
    if (constantValueOffset == 0 ||
        constantValueOffset >= super.getItemCount()) {
      throw classFormatError(
        "Bad initial value index " + constantValueOffset +
        " in ConstantValue attribute in class file " + className);
    }
  }

  /**
   * Allocates one zeroed codeIndices slot per method; verifyCodeAttribute fills the slot of a
   * method that has code.
   */
  private int verifyMethods(ReentrantClassVisitor cv, int offset, char[] c) {
    int dataOffset;
    int itemCount = readUnsignedShort(offset);

    codeIndices = new int[itemCount];

    dataOffset = offset + 2;
    for (int i = 0; i < codeIndices.length; i++) {
      cv.addMemberInfo(
        readUTF8(dataOffset + 2, c),
        readUTF8(dataOffset + 4, c));

      dataOffset = verifyMethodAttributes(dataOffset + 6, c, i);
    }
    return dataOffset;
  }

  /**
   * Code is checked in depth; Exceptions and the type-annotation attributes are only checked for
   * duplicates.
   */
  private int verifyMethodAttributes(int offset, char[] c, int index) {
    boolean sawExceptions = false;
    boolean sawRuntimeInvisibleAnnotations = false;
    boolean sawRuntimeVisibleAnnotations = false;
    int attributeCount = readUnsignedShort(offset);

    offset += 2;
    for (int j = 0; j < attributeCount; j++) {
      int attrSize = readInt(offset + 2);
      String attrName = verifyAttributeNameIndex(offset, c);
      if (attrName.equals("Code")) {
        verifyCodeAttribute(offset, c, index, attrSize);
      } else if (attrName.equals("Exceptions")) {
        checkDuplicateAttribute(sawExceptions, attrName);
        sawExceptions = true;
      } else if (attrName.equals("RuntimeInvisibleTypeAnnotations")) {
        checkDuplicateAttribute(sawRuntimeInvisibleAnnotations, attrName);
        sawRuntimeInvisibleAnnotations = true;
      } else if (attrName.equals("RuntimeVisibleTypeAnnotations")) {
        checkDuplicateAttribute(sawRuntimeVisibleAnnotations, attrName);
        sawRuntimeVisibleAnnotations = true;
      } // else ignore
      offset += attrSize + 6;
    }

    return offset;
  }

  /**
   * offset is the start of the Code attribute, so max_stack lies at +6 and max_locals at +8, past
   * the 6-byte attribute header.
   */
  private void checkHighestMax(int offset) {
    final int MAX_STACK = 6;
    final int MAX_LOCALS = 8;
    int max;
    max = readUnsignedShort(offset + MAX_STACK);
    if (max > peakMaxStack) {
      peakMaxStack = max;
    }
    max = readUnsignedShort(offset + MAX_LOCALS);
    if (max > peakMaxLocals) {
      peakMaxLocals = max;
    }
  }

  /**
   * end is where the attribute body must finish: attribute start + 6 header bytes +
   * attribute_length.
   */
  private void verifyCodeAttribute(int offset, char[] c, int index, int recSize) {
    int recOffset = offset + 6;
    int end = recOffset + recSize;
    int codeLength;
    checkDuplicateAttribute(codeIndices[index] != 0, "Code");
    // name, length, max_stack, max_locals, code_length
    final int HEADER_SIZE = 2 + 4 + 2 + 2 + 4;
    codeIndices[index] = offset + HEADER_SIZE;
    checkHighestMax(offset);
    // +10 skips name, length, max_stack and max_locals to reach code_length.
    offset += 10;
    codeLength = readInt(offset);
    offset += 4;
    offset += codeLength;
    offset = verifyExceptionTable(offset);
    int attributeCount = readUnsignedShort(offset);
    offset += 2;
    int attrSize;
    String attrName;

    int i = 0;
    while (i < attributeCount) {
      attrSize = readInt(offset + 2);
      attrName = verifyAttributeNameIndex(offset, c);
      if (attrName.equals("LineNumberTable")) {
        verifyLineNumberTableAttribute(offset, attrSize);
      } else if (attrName.equals("LocalVariableTable")) {
        // LocalVariableTable ranges are checked against this method's code_length.
        verifyLocalVariableTableAttribute(offset, codeLength);
      }
      offset += attrSize + 6;
      i++;
    }

    // The nested parts must fill attribute_length exactly; e.g. a 20-byte length whose parts span
    // 22 bytes fails here.
    if (offset != end) {
      throw classFormatError("Truncated class file " + className);
    }
  }

  /**
   * Each entry is 8 bytes: start_pc, end_pc, handler_pc, catch_type at +6. Only the range of
   * catch_type is checked, and 0 passes.
   */
  private int verifyExceptionTable(int offset) {
    int size = readUnsignedShort(offset);
    offset += 2;
    int index = 0;
    while (index < size) {
      int catchTypeIndex = readUnsignedShort(offset + 6);
      if (catchTypeIndex >= getItemCount()) {
        throw classFormatError(
          "Catch type in exception table has bad constant type" +
          " in class file " + className);
      }
      offset += 8;
      index++;
    }
    return offset;
  }

  /**
   * Body is a 2-byte count plus 4 bytes per entry, e.g. 3 entries need length 14.
   */
  private void verifyLineNumberTableAttribute(int offset, int recLen) {
    final int line_number_table_length = readUnsignedShort(offset + 6);
    if (2 + line_number_table_length * 4 != recLen) {
      throw classFormatError(
        "LineNumberTable attribute has wrong length in class file " + className);
    }
  }

  /**
   * Entries are 10 bytes; start_pc+length may equal code_length but not exceed it. With
   * code_length 10, start 4 length 6 passes and length 7 fails.
   */
  private void verifyLocalVariableTableAttribute(int offset, int code_length) {
    final int LV_PC_OFFSET = 0;
    final int LV_LENGTH_OFFSET = 2;
    final int local_variable_table_length = readUnsignedShort(offset + 6);
    offset += 8;
    final int iterations = local_variable_table_length;
    for (int i = 0; i < iterations; i++) {
      int start_pc = readUnsignedShort(offset + LV_PC_OFFSET);
      int length = readUnsignedShort(offset + LV_LENGTH_OFFSET);
      if (start_pc > code_length || start_pc + length > code_length) {
        throw classFormatError(
          "Invalid index in LocalVariableTable in class file " + className);
      }
      offset += 10;
    }
  }

  /**
   * A null result from readUTF8, from index 0 or an unreadable entry, becomes a ClassFormatError.
   */
  private String verifyAttributeNameIndex(int offset, char[] c) {
    String attrName = readUTF8(offset, c);
    if (attrName == null) {
      throw classFormatError(
        "Invalid attribute name index in class file " + className);
    }
    return attrName;
  }

  /**
   * BootstrapMethods and InnerClasses get content checks; the two type-annotation attributes are
   * only checked for duplicates.
   */
  private int verifyClassAttributes(int offset, char[] c) {
    int attributeCount = readUnsignedShort(offset);
    offset += 2;

    boolean sawBootstrapMethods = false;
    boolean sawInnerClasses = false;
    boolean sawRuntimeInvisibleAnnotations = false;
    boolean sawRuntimeVisibleAnnotations = false;
    int attrSize;
    String attrName;

    int i = 0;
    while (i < attributeCount) {
      attrSize = readInt(offset + 2);
      attrName = verifyAttributeNameIndex(offset, c);
      if (attrName.equals("BootstrapMethods")) {
        verifyBootstrapMethodsAttribute(offset, c, sawBootstrapMethods);
        sawBootstrapMethods = true;
      } else if (attrName.equals("InnerClasses")) {
        verifyInnerClassesAttribute(offset, c, sawInnerClasses);
        sawInnerClasses = true;
      } else if (attrName.equals("RuntimeInvisibleTypeAnnotations")) {
        checkDuplicateAttribute(sawRuntimeInvisibleAnnotations, attrName);
        sawRuntimeInvisibleAnnotations = true;
      } else if (attrName.equals("RuntimeVisibleTypeAnnotations")) {
        checkDuplicateAttribute(sawRuntimeVisibleAnnotations, attrName);
        sawRuntimeVisibleAnnotations = true;
      } // else ignore
      offset += attrSize + 6;
      i++;
    }

    return offset;
  }

  private void verifyBootstrapMethodsAttribute(
    int offset, char[] c, boolean sawBootstrapMethods
  ) {
    checkDuplicateAttribute(sawBootstrapMethods, "BootstrapMethods");
    int expected = 8;
    final int SIZE_TABLE_INDEX = expected - 2;
    // The method count sits right after the 6-byte header; entries start at offset+8.
    int numBootstrapMethods = readUnsignedShort(offset + SIZE_TABLE_INDEX);
    offset += expected;
    // Each entry is a method-ref index, an argument count and 2 bytes per argument index; only
    // indexes at or beyond the constant pool count are rejected.
    for (int i = 0; i < numBootstrapMethods; i++) {
      int bootstrapMethodRef = readUnsignedShort(offset);
      int constLen = 4;
      if (bootstrapMethodRef >= getItemCount()) {
        throw classFormatError("???? don't know which msg to yse here");
      }
      int numBootstrapArguments = readUnsignedShort(offset + 2);
      offset += constLen;
      for (int j = 0; j < numBootstrapArguments; j++) {
        int bootstrapArgumentRef = readUnsignedShort(offset);
        if (bootstrapArgumentRef >= getItemCount()) {
          throw classFormatError("??? what aboutt his one?");
        }
        offset += 2;
      }
    }
  }

  /**
   * Records are 8 bytes (inner class, outer class, inner name, flags), and every pair is compared,
   * so the check is quadratic in the record count.
   */
  private void verifyInnerClassesAttribute(
    int offset, char[] c, boolean sawInnerClasses
  ) {
    final String attrName = "InnerClasses";
    checkDuplicateAttribute(sawInnerClasses, attrName);
    final int RECORD_SIZE_SIZE_OF_TABLE = 8;
    int numberOfClasses = readUnsignedShort(offset + 6);
    int recordsOffset = offset += RECORD_SIZE_SIZE_OF_TABLE;
    int endOfTable =
      recordsOffset + (numberOfClasses * RECORD_SIZE_SIZE_OF_TABLE);
    while (recordsOffset < endOfTable) {
      // Read only for its checks: with verifyUtf8 set, an inner name index that is not a UTF8
      // constant throws.
      readUTF8(recordsOffset + 4, c); // innerNameIndex
      int innerClassIndex = readUnsignedShort(recordsOffset);
      int nextRecOffset = recordsOffset + RECORD_SIZE_SIZE_OF_TABLE;
      while (nextRecOffset < endOfTable) {
        // Two records naming the same inner class index are rejected.
        if (readUnsignedShort(nextRecOffset) == innerClassIndex) {
          throw classFormatError(
            "Duplicate entry in InnerClasses in class file " + className);
        }
        nextRecOffset += RECORD_SIZE_SIZE_OF_TABLE;
      }
      recordsOffset += RECORD_SIZE_SIZE_OF_TABLE;
    }
  }

  /**
   * Throws whenever the attribute was already seen.
   */
  private void checkDuplicateAttribute(
    boolean sawPassedAttribute, String attrName
  ) {
    if (sawPassedAttribute) {
      throw classFormatError(
        "Multiple " + attrName + " attributes in class file " + className);
    }
  }

  /** @see ClassReader#accept(ClassVisitor, Attribute[], int) */
  @Override
  public void accept(
    ClassVisitor cv,
    Attribute[] attrs,
    int flags
  ) {
    // RecompilerInterrupt passes through untouched; every other Exception becomes a VerifyError
    // while code is being verified and a ClassFormatError otherwise.
    try {
      super.accept(cv, attrs, flags);
    } catch (RecompilerInterrupt e) {
      throw e;
    } catch (Exception e) {
      if (verifyingCode) {
        throw verifyError(e);
      }
      throw classFormatError(e);
    }
  }

  /**
   * Indexed by method, valid only for a method whose Code attribute set its codeIndices slot.
   */
  public int getMaxStack(int methodIndex) {
    // max_stack is followed by max_locals (2 bytes) and code_length (4 bytes)
    return readUnsignedShort(codeIndices[methodIndex] - 8);
  }

  public int getMaxLocals(int methodIndex) {
    // max_locals and code_length take 6 bytes before the code, so code start - 6 is max_locals.
    int maxStack = 4 + 2;
    return readUnsignedShort(codeIndices[methodIndex] - maxStack);
  }

  public int getInstructionIndex(int methodIndex, int insnOffset) {
    // Absolute offset in b of a bytecode offset within the method.
    return codeIndices[methodIndex] + insnOffset;
  }

  public int getExceptionTableLength(int methodIndex) {
    return readUnsignedShort(getExceptionTableIndex(methodIndex));
  }

  /**
   * code_length sits in the 4 bytes before the code, and code start + code_length is where
   * exception_table_length begins.
   */
  private int getExceptionTableIndex(int methodIndex) {
    final int code_length = 4;
    int i = codeIndices[methodIndex];
    return i + readInt(i - code_length);
  }

  private int getExceptionTableValue(int methodIndex, int exIndex, int index) {
    int offset = getExceptionTableOffset(methodIndex, exIndex);
    return offset >= 0 ? readUnsignedShort(offset + index) : -1;
  }

  /**
   * Entries follow the 2-byte length, 8 bytes each; e.g. exIndex 2 is at length offset + 2 + 16.
   * Out-of-range indexes give -1.
   */
  private int getExceptionTableOffset(int methodIndex, int exIndex) {
    final int exception_table_length = 2;
    final int TRY_BLOCK_SIZE = 2 * 4;
    int endOffset = getExceptionTableIndex(methodIndex);
    int size = readUnsignedShort(endOffset);
    return exIndex >= 0 && exIndex < size
      ? endOffset + exception_table_length + (TRY_BLOCK_SIZE * exIndex)
      : -1;
  }

  public int getExceptionHandlerPC(int methodIndex, int exIndex) {
    // handler_pc is the third 2-byte field of an entry; an invalid exIndex yields -1.
    final int handler_pc = 4;
    return getExceptionTableValue(methodIndex, exIndex, handler_pc);
  }

  public int getPeakMaxStack() {
    return peakMaxStack;
  }

  public int getPeakMaxLocals() {
    return peakMaxLocals;
  }

  public int getMinorVersion() {
    return readUnsignedShort(magicIndex + 4);
  }

  public int getMajorVersion() {
    return readUnsignedShort(magicIndex + 6);
  }

  @Override
  public String getClassName() {
    return className;
  }

  @Override
  public String getSuperName() {
    return superClassName;
  }

  /**
   * On the non-verifying path interfaces stays null until here; a zero count returns the shared
   * empty array without filling the field.
   */
  @Override
  public String[] getInterfaces() {
    if (interfaces == null) {
      int m = readUnsignedShort(header + 6);
      if (m == 0) {
        return EMPTY_INTERFACES;
      } else {
        verifyInterfaces(new char[getMaxStringLength()]);
      }
    }
    return interfaces;
  }

  /**
   * In verifying mode labels are created as LabelVerifier so later branch and handler marks can be
   * recorded.
   */
  @Override
  protected Label readLabel(int offset, Label[] labels) {
    try {
      if (!doVerification) {
        return super.readLabel(offset, labels);
      }
      // Remembers the array for verifyOpcodeLabels.
      if (currentMethodLabels != labels) {
        currentMethodLabels = labels;
      }
      if (labels[offset] == null) {
        labels[offset] = new LabelVerifier(offset);
      }
      return labels[offset];
    } catch (ArrayIndexOutOfBoundsException e) {
      if (Flag.getBoolean("oceanic.SupportDynatrace")) {
        return new InvalidLabel(offset, labels);
      }
      if (verifyingCode) {
        throw verifyError("??? what is the message here??");
      } else {
        throw classFormatError("????  what about this one?");
      }

    }
  }

  /**
   * Returns null when ASM's read goes out of bounds instead of throwing.
   */
  private String readUTF8NoVerify(int offset, char[] buf) {
    try {
      return super.readUTF8(offset, buf);
    } catch (ArrayIndexOutOfBoundsException e) {
      return null;
    }
  }

  @Override
  public String readUTF8(int offset, char[] buf) {
    if (!doVerification) {
      return readUTF8NoVerify(offset, buf);
    }
    // offset points at a 2-byte constant-pool index; index 0 or offset 0 give null.
    int item = super.readUnsignedShort(offset);
    if (item == 0 || offset == 0) {
      return null;
    }
    // ASM's item offset points just past the tag byte, so -1 reaches the tag; a UTF8 entry has its
    // length at tag+1 and bytes at tag+3.
    int itemOffset = super.getItem(item) - 1;
    int tag = readByte(itemOffset);
    int UTF8_TAG = 1;
    if (tag == UTF8_TAG) {
      String str = super.readUTF8(offset, buf);
      int STR_LENGTH_OFFSET = 1;
      if (str != null) {
        int strLength = readUnsignedShort(itemOffset + STR_LENGTH_OFFSET);
        itemOffset += 3;
        // The raw bytes are checked by UTF8Verifier even though ASM already decoded them.
        if (!UTF8Verifier.verify(b, itemOffset, itemOffset + strLength)) {
          throw classFormatError("???? utf8 string is invalid");
        }
      }
      return str;
    } else {
      // A non-UTF8 constant is an error only while verifyUtf8 is set; otherwise null is returned.
      if (verifyUtf8) {
        throw classFormatError(
          "Bad constant type " + itemOffset + " in class file " + className);
      }
    }
    return null;
  }

  @Override
  public String readClass(int offset, char[] buf) {
    if (!doVerification) {
      return super.readClass(offset, buf);
    }
    // Index 0 gives null, which is how a missing super class reads.
    int item = readUnsignedShort(offset);
    if (item == 0) {
      return null;
    }
    int itemOffset = getItem(item) - 1;
    int tag;
    if (itemOffset != 0) {
      tag = readByte(itemOffset);
      int CLASS_TAG = 7;
      // Non-class tags fail with VerifyError during code verification and ClassFormatError
      // otherwise.
      if (tag != CLASS_TAG) {
        if (verifyingCode) {
          throw verifyError(
            "(class: " + className + ") Illegal type in constant pool");
        } else {
          throw classFormatError(
            "???? readClass() error; what error do we use here?");
        }
      }
    }
    return super.readClass(offset, buf);
  }

  /**
   * Looks at every byte after the opcode up to the instruction's end; a marked label there means a
   * branch or handler lands inside the instruction.
   */
  private void verifyOpcodeLabels(int offset, int instLength) {
    Label[] labels = currentMethodLabels;
    if (labels == null) {
      return;
    }
    for (int i = offset + 1, end = offset + instLength; i < end; i++) {
      Label l = labels[i];
      if (l != null) {
        verifyOpcodeLabel(i, l);
      }
    }
  }

  private void verifyOpcodeLabel(int offset, Label label) {
    if (!(label instanceof LabelVerifier)) {
      return;
    }
    // Labels never marked as a target have verified 0 and are ignored.
    int verified = ((LabelVerifier)label).verified;
    if (verified == 0) {
      return;
    }
    // The try-catch bit is checked first, so a label that is also a jump target still yields
    // ClassFormatError.
    if ((verified & TRY_CATCH_BLOCK_LABEL) != 0) {
      throw classFormatError(
        "(class: " + className + ") Illegal exception table range");
    }
    throw verifyError(
      "(class: " + className + ") Illegal target of jump or branch");
  }

  /**
   * Returns the length in bytes of the instruction at offset in method methodIndex, so a caller
   * can step through code.
   */
  public int verifyOpcode(int methodIndex, int offset) {
    int instBegOffset = codeIndices[methodIndex] + offset;
    int inst = readByte(instBegOffset);
    // Table entries: 1 is a one-byte opcode and returns early without label checks, 0 is invalid,
    // other negatives select special handling below.
    int instLength = OPCODE_LENGTHS[inst];
    if (instLength == 1) {
      return 1;
    }
    if (instLength == INVALID_OPCODE_LENGTH) {
      throw classFormatError("???? invalid opcode??");
    }
    switch (instLength) {
      case WIDE_OPCODE_LENGTH:
        instLength = verifyWideOpcode(inst, instBegOffset);
        break;
      case WIDE2_OPCODE_LENGTH:
      case WIDE3_OPCODE_LENGTH:
        // Negating turns -2 into 2 and -3 into 3, the unwidened lengths.
        instLength = -instLength;
        break;
      case SWITCH_OPCODE_LENGTH:
        instLength =
          verifySwitchOpcode(methodIndex, inst, instBegOffset);
    }
    int instEndOffset = instBegOffset + instLength;
    // check offset
    int endOffset = codeIndices[methodIndex] +
                    readInt(codeIndices[methodIndex] - 4);
    if (instEndOffset > endOffset) {
      throw verifyError(
        "(class: " + className + ") " +
          "Code stops in the middle of instruction starting at offset " +
          (instBegOffset - codeIndices[methodIndex]));
    }
    if (doVerification) {
      verifyOpcodeLabels(instBegOffset - codeIndices[methodIndex], instLength);
    }
    return instLength;
  }

  private int verifySwitchOpcode(int methodIndex, int inst, int instBegOffset) {
    // operands start at the next 4-byte boundary of the code
    int offset = instBegOffset + 4 - (instBegOffset - codeIndices[methodIndex] & 3);
    int instLength;
    if (inst == 170) {
      int min, max;
      // A 170 instruction carries default, low and high, then one 4-byte offset per value; low 1
      // and high 3 give 12 table bytes.
      min = readInt(offset + 4);
      max = readInt(offset + 8);
      offset += 12;
      instLength = offset + 4 * (max - min + 1);
    } else if (inst == 171) {
      // A 171 instruction carries default and a pair count, then 8 bytes per pair.
      int npairs = readInt(offset + 4);
      offset += 8;
      instLength = offset + 8 * npairs;
    } else {
      throw classFormatError("???? what message here?");
    }
    // Turns the absolute end into a length from the opcode byte.
    return instLength - instBegOffset;
  }

  private int verifyWideOpcode(int opcode, int offset) {
    // Only opcodes whose table entry is WIDE2 or WIDE3 may follow the prefix byte.
    int inst = readByte(offset + 1);
    int instLength = OPCODE_LENGTHS[inst];
    if (instLength != WIDE2_OPCODE_LENGTH &&
        instLength != WIDE3_OPCODE_LENGTH)
    {
      throw classFormatError("???? invalid wide opcode");
    }
    // A widened WIDE2 opcode is 2+2 = 4 bytes; IINC, marked WIDE3, is 3+3 = 6.
    return -instLength + (inst != Opcodes.IINC ? 2 : 3);
  }

  /**
   * Marks the three labels as try-catch targets; only verifyOpcodeLabels checks run after this see
   * the marks.
   */
  public void verifyTryCatchBlock(
    Label start, Label end, Label handler, String type
  ) {
    if (doVerification) {
      verifyLabel(start, TRY_CATCH_BLOCK_LABEL);
      verifyLabel(end, TRY_CATCH_BLOCK_LABEL);
      verifyLabel(handler, TRY_CATCH_BLOCK_LABEL);
    }
  }

  public void verifyLocalVariable(String name, String desc) {
    if (!doVerification) return;
    boolean valid = name != null && desc != null;
    if (!valid) {
      throw classFormatError(
        "Index in LocalVariableTable has bad constant type in class file " +
          className);
    }
  }

  public void verifyJumpInsn(int opcode, Label label) {
    boolean isSpecialCaseOpcode = opcode == 168 || opcode == 201;
    // jsr forms are rejected for class major versions from 51 on, even when other verification is
    // off.
    boolean isJSRInsn = isSpecialCaseOpcode && getMajorVersion() >= 51;
    if (isJSRInsn) {
      throw verifyError("Bad JSR instruction in class " + className);
    }
    if (doVerification) {
      // 2 is the JUMP_LABEL bit.
      verifyLabel(label, 2);
    }
  }

  public void verifySwitchInsn(Label defaultLabel, Label[] labels) {
    if (doVerification) {
      // 4 is the SWITCH_LABEL bit.
      int TARGET = 4;
      verifyLabel(defaultLabel, TARGET);
      if (labels != null) {
        for (Label label: labels) {
          verifyLabel(label, TARGET);
        }
      }
    }
  }

  public void verifyMethodInsn(
    int opcode,
    String descriptor,
    boolean hasInterface,
    int methodIndex,
    int offset
  ) {
    if (!doVerification) {
      return;
    }
    // A method descriptor must start with '('; anything else means the reference resolved to a
    // non-method constant.
    char ch = descriptor.charAt(0);
    int OPEN_PARENTHESES = '(';

    if (ch != OPEN_PARENTHESES) {
      throw verifyError(
        "(class: " + className + ")" +
        " Illegal type in constant pool");
    }

    if (opcode != INVOKEINTERFACE) {
      return;
    }

    // For invokeinterface the bytes after the opcode are a 2-byte index, a count at +3 and a byte
    // at +4 that must be zero.
    int methRefOffset = codeIndices[methodIndex] + offset;
    if (readByte(methRefOffset + 4) != 0) {
      throw verifyError(
        "(class: " + className + ") Fourth operand byte of invokeinterface must be zero");
    }

    int argSize = readByte(methRefOffset + 3);
    int expectedParamCount = 0;
    // Passing 0 as access counts the receiver; e.g. "(JI)V" gives 1 + 2 + 1 = 4, which must equal
    // the count byte.
    expectedParamCount = verifyDescriptorParams(expectedParamCount, descriptor);
    if (expectedParamCount != argSize) {
      throw verifyError(
        "(class: " +
          className + ") Inconsistent args_size for invokeinterface");
    }
  }

  /**
   * Counts argument slots up to ')': long and double take 2, every other type 1, and a non-static
   * access adds 1 for the receiver. "([[Ljava/lang/String;D)V" with access 0 gives 1 + 1 + 2 = 4.
   */
  private int verifyDescriptorParams(int access, String descriptor) {
    final char CLOSE_MARK = ')';
    final char DOUBLE_MARK = 'D';
    final char FLOAT_MARK = 'F';
    final char INT_MARK = 'I';
    final char LONG_MARK = 'J';
    final char BYTE_MARK = 'B';
    final char SHORT_MARK = 'S';
    final char CHARACTER_MARK = 'C';
    final char BOOLEAN_MARK = 'Z';
    final char ARRAY_MARK = '[';
    final char CLASS_MARK = 'L';
    final char CLASS_SEPARATOR = ';';

    int offset = 1;
    int length = descriptor.length();
    int argSize = 0;
    // non-static calls also pass the receiver
    if ((access & ACC_STATIC) == 0) {
      argSize++;
    }

    while (offset < length) {
      char c = descriptor.charAt(offset);
      if (c == CLOSE_MARK) {
        return argSize;
      }
      switch (c) {
        case BYTE_MARK:
        case CHARACTER_MARK:
        case FLOAT_MARK:
        case INT_MARK:
        case SHORT_MARK:
        case BOOLEAN_MARK:
          break;
        case CLASS_MARK:
          // Jumps to the ';' ending the class name; the ++offset below then steps past it.
          offset = descriptor.indexOf(CLASS_SEPARATOR, offset);
          break;
        case ARRAY_MARK:
          // Any number of '[' dimensions collapse into one slot.
          c = descriptor.charAt(++offset);
          while (c == ARRAY_MARK) {
            c = descriptor.charAt(++offset);
          }
          if (c == CLASS_MARK) {
            offset = descriptor.indexOf(CLASS_SEPARATOR, offset);
          }
          break;
        case LONG_MARK:
        case DOUBLE_MARK:
          ++argSize;
          break;
        default:
          throw classFormatError("Invalid descriptor");
      }
      ++offset;
      ++argSize;
    }
    // Reached when the descriptor has no ')'.
    throw classFormatError("Invalid descriptor");
  }

  private void verifyLabel(Label label, int flags) {
    // Only LabelVerifier instances record marks; other labels are left as is.
    if (label instanceof LabelVerifier) {
      ((LabelVerifier)label).verified |= flags;
    }
  }

  static final class LabelVerifier extends Label {
    int offset;
    /**
     * Bitmask of TRY_CATCH_BLOCK_LABEL, JUMP_LABEL and SWITCH_LABEL, 0 while the label is no
     * target.
     */
    int verified;

    LabelVerifier(int offset) {
      this.offset = offset;
    }
  }

  private static final int TRY_CATCH_BLOCK_LABEL  = 0x0001;
  private static final int JUMP_LABEL = 0x0002;
  private static final int SWITCH_LABEL = 0x0004;

  /**
   * Has no effect on the non-verifying path.
   */
  public void startVerifyCode() {
    if (doVerification) {
      verifyingCode = true;
      verifyUtf8 = true;
    }
  }

  public void endVerifyCode() {
    if (doVerification) {
      verifyingCode = false;
      verifyUtf8 = false;
    }
  }
  /**
   * Indexed by opcode byte: positive values are fixed lengths, 0 invalid, negatives the codes
   * below.
   */
  private static final byte[] OPCODE_LENGTHS = new byte[256];

  private static final int INVALID_OPCODE_LENGTH = 0;
  private static final int WIDE_OPCODE_LENGTH = -1;
  private static final int WIDE2_OPCODE_LENGTH = -2;
  private static final int WIDE3_OPCODE_LENGTH = -3;
  private static final int SWITCH_OPCODE_LENGTH = -4;

  static {
    // Only lengths other than 1 and the special codes are set here; the loop below fills the rest.
    OPCODE_LENGTHS[0x10] = 2;
    OPCODE_LENGTHS[0x11] = 3;
    OPCODE_LENGTHS[Opcodes.LDC] = 2;
    OPCODE_LENGTHS[0x13] = 3;
    OPCODE_LENGTHS[0x14] = 3;
    OPCODE_LENGTHS[Opcodes.ILOAD] = WIDE2_OPCODE_LENGTH;
    OPCODE_LENGTHS[Opcodes.LLOAD] = WIDE2_OPCODE_LENGTH;
    OPCODE_LENGTHS[Opcodes.FLOAD] = WIDE2_OPCODE_LENGTH;
    OPCODE_LENGTHS[Opcodes.DLOAD] = WIDE2_OPCODE_LENGTH;
    OPCODE_LENGTHS[Opcodes.ALOAD] = WIDE2_OPCODE_LENGTH;
    OPCODE_LENGTHS[Opcodes.ISTORE] = WIDE2_OPCODE_LENGTH;
    OPCODE_LENGTHS[Opcodes.LSTORE] = WIDE2_OPCODE_LENGTH;
    OPCODE_LENGTHS[Opcodes.FSTORE] = WIDE2_OPCODE_LENGTH;
    OPCODE_LENGTHS[Opcodes.DSTORE] = WIDE2_OPCODE_LENGTH;
    OPCODE_LENGTHS[Opcodes.ASTORE] = WIDE2_OPCODE_LENGTH;
    OPCODE_LENGTHS[Opcodes.IINC] = WIDE3_OPCODE_LENGTH;
    OPCODE_LENGTHS[Opcodes.IFEQ] = 3;
    OPCODE_LENGTHS[Opcodes.IFNE] = 3;
    OPCODE_LENGTHS[Opcodes.IFLT] = 3;
    OPCODE_LENGTHS[Opcodes.IFGE] = 3;
    OPCODE_LENGTHS[Opcodes.IFGT] = 3;
    OPCODE_LENGTHS[Opcodes.IFLE] = 3;
    OPCODE_LENGTHS[Opcodes.IF_ICMPEQ] = 3;
    OPCODE_LENGTHS[Opcodes.IF_ICMPNE] = 3;
    OPCODE_LENGTHS[Opcodes.IF_ICMPLT] = 3;
    OPCODE_LENGTHS[Opcodes.IF_ICMPGE] = 3;
    OPCODE_LENGTHS[Opcodes.IF_ICMPGT] = 3;
    OPCODE_LENGTHS[Opcodes.IF_ICMPLE] = 3;
    OPCODE_LENGTHS[Opcodes.IF_ACMPEQ] = 3;
    OPCODE_LENGTHS[Opcodes.IF_ACMPNE] = 3;
    OPCODE_LENGTHS[167] = 3;
    OPCODE_LENGTHS[168] = 3;
    OPCODE_LENGTHS[0xA9] = WIDE2_OPCODE_LENGTH;
    OPCODE_LENGTHS[0xAA] = SWITCH_OPCODE_LENGTH;
    OPCODE_LENGTHS[0xAB] = SWITCH_OPCODE_LENGTH;
    OPCODE_LENGTHS[0xB2] = 3;
    OPCODE_LENGTHS[0xB3] = 3;
    OPCODE_LENGTHS[0xB4] = 3;
    OPCODE_LENGTHS[0xB5] = 3;
    OPCODE_LENGTHS[0xB6] = 3;
    OPCODE_LENGTHS[0xB7] = 3;
    OPCODE_LENGTHS[0xB8] = 3;
    OPCODE_LENGTHS[0xB9] = 5;
    OPCODE_LENGTHS[0xBA] = 5;
    OPCODE_LENGTHS[0xBB] = 3;
    OPCODE_LENGTHS[0xBC] = 2;
    OPCODE_LENGTHS[0xBD] = 3;
    OPCODE_LENGTHS[0xC0] = 3;
    OPCODE_LENGTHS[0xC1] = 3;
    // -1 equals WIDE_OPCODE_LENGTH, routing this opcode to verifyWideOpcode.
    OPCODE_LENGTHS[0xC4] = -1;
    OPCODE_LENGTHS[0xC5] = 4;
    OPCODE_LENGTHS[0xC6] = 3;
    OPCODE_LENGTHS[0xC7] = 3;
    OPCODE_LENGTHS[0xC8] = 5;
    OPCODE_LENGTHS[0xC9] = 5;
    // Every unset slot up to 0xC9 becomes a one-byte opcode, leaving 0xCA to 0xFF at 0, which
    // verifyOpcode rejects.
    for (int i = 0; i <= 0xC9; i++) {
      if (OPCODE_LENGTHS[i] == 0) {
        OPCODE_LENGTHS[i] = 1;
      }
    }
  }
}
