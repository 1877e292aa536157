/*
 * Holds one Java method activation as two parallel slot arrays, one for references and one for
 * 32-bit primitive words, plus a pair of fields for the outcome of the call. The first (infoBits &
 * 0xFF) slots are local variables and the remaining slots are operands. Static save and restore
 * methods index slots directly, while the overridden load and store methods translate variable,
 * operand and parameter numbers through indexToSlot, findOperandSlot and paramToSlot, and give 0,
 * false or null (or do nothing) for a position that does not resolve. Long and double values take
 * two adjacent int slots with ValueInfo.LONG in both reference slots, and saveLong sets an
 * infoBits flag so later lookups step over such pairs. Frames come from allocFrame, must not be
 * touched after deallocFrame, and reuse their return fields for exceptions and for the
 * inferVariable, inferType, inference sequence.
 */
package valvirel.core.armr.patch;

import renlera.core.ArmrException;
import renlera.core.Reference;
import renlera.java.JavaException;
import renlera.java.JavaFrame;
import renlera.java.JavaReference;

import drlvm.unsafe.Inaccessible;

import valvirel.core.env.KeepClassMember;
import valvirel.core.env.NSLRSupport;
import valvirel.core.recompiler.ValueInfo;

@Inaccessible
public final
class FrameImpl
    extends JavaFrame
{
  /** Bit mask of the {@code this} reference variable in a Java scope. */
  public static final int HAS_THIS_REF_VARIABLE = 0x100;
  /** Bit mask of the {@code this} reference operand in a Java scope. */
  public static final int HAS_THIS_REF_OPERAND = 0x200;
  /** Bit mask of the 2-slot variable in a Java scope. */
  public static final int HAS_2_SLOT_VARIABLE = 0x400;
  /** Bit mask of the 2-slot operand in a Java scope. */
  public static final int HAS_2_SLOT_OPERAND = 0x800;

  /**
   * Shared empty arrays that allocFrame uses when a frame has no slots at all; any direct index
   * into them throws ArrayIndexOutOfBoundsException.
   */
  private static final Object[] ZERO_REFERENCES = new Object[0];
  private static final int[] ZERO_PRIMITIVES = new int[0];

  /**
   * Low 8 bits give the number of variable slots (0 to 255), and the bits from 0x100 to 0x800 are
   * the HAS_ flags above. It is stored as a char, so only the low 16 bits of the info passed to
   * allocFrame survive.
   */
  private char infoBits;
  /**
   * One entry per slot, parallel to primitiveValues: the reference held by a slot, or
   * ValueInfo.LONG in both slots of a long or double. The lookup helpers read these markers to
   * measure slot widths.
   */
  private Object[] referenceValues;
  /**
   * One 32-bit word per slot; a long or double is split into a high and a low word in two adjacent
   * slots, as laid out by saveLong.
   */
  private int[] primitiveValues;
  /**
   * Outcome of the call: a ValueInfo kind constant for void and primitive returns, the returned
   * object, or a raised Throwable. returnPrimitive holds the primitive value or the ordinal of
   * OBJECT or ERROR. Both fields also serve as scratch for inferVariable and inferType.
   */
  private Object returnReference;
  private long returnPrimitive;

  // Instances are created through allocFrame only.
  private
  FrameImpl()
  {
  }

  /**
   * Converts an operand number into its negative frame index by taking
   * the bit complement.
   *
   * @param operand - The operand number.
   * @return Negative frame index of the operand.
   */
  public static
  int operandToFrameIndex(int operand)
  {
    // Operand 0 becomes -1, operand 1 becomes -2, and so on. Applying the complement again turns a
    // negative frame index back into the operand number, which indexToSlot relies on.
    return ~operand;
  }

  /**
   * Maps a frame index to an array slot, or -1 when it falls outside its region. Non-negative
   * indices are variables and must be below vars. Negative indices count back from the end of the
   * arrays: with size 6, index -1 is slot 5 and -2 is slot 4. This plain arithmetic holds only
   * while every operand is one slot wide.
   */
  private static
  int indexToSlot(FrameImpl frame, int size, int index)
  {
    char info = frame.infoBits;
    int vars = info & 0xFF;
    if (index < 0)
    {
      int i = size + index;
      // Walk the operand region instead when the arithmetic landed among the variables or when a
      // long operand may lie in between. The complement turns -1 back into count 0 and -2 into
      // count 1.
      if (i < vars || (info & HAS_2_SLOT_OPERAND) != 0)
        i = findOperandSlot(frame.referenceValues, vars,
                            operandToFrameIndex(index));
      return i;
    }
    return index < vars? index: -1;
  }

  /**
   * Walks down from the last slot, stepping two over each ValueInfo.LONG marker and one otherwise,
   * until count operands have been passed. It gives up below index, the first operand slot.
   * Example: length 6, vars 2, slots 4 and 5 holding a long: count 0 gives 5, count 1 gives 3, and
   * count 3 runs below 2 and gives -1.
   */
  private static
  int findOperandSlot(Object[] values, int index, int count)
  {
    int i = values.length - 1;
    while (i >= index)
      if (count == 0)
        return i;
      else
      {
        i -= values[i] == ValueInfo.LONG? 2: 1;
        --count;
      }
    return -1;
  }

  /**
   * Translates a parameter number into a variable slot. Without a long variable, parameters and
   * slots coincide; otherwise the walk starts at slot 0 and steps two over each LONG pair.
   * Example: vars 4, slots 0 and 1 a long: parameter 1 is slot 2, and parameter 3 runs past 4 and
   * yields -1, which the variable accessors treat as unresolved.
   */
  private static
  int paramToSlot(FrameImpl frame, int index)
  {
    int info = frame.infoBits;
    if ((info & HAS_2_SLOT_VARIABLE) == 0)
      return index;
    int vars = info & 0xFF;
    Object[] values = frame.referenceValues;
    for (int i = 0; i < vars;)
      if (index == 0)
        return i;
      else
      {
        i += values[i] == ValueInfo.LONG? 2: 1;
        --index;
      }
    return -1;
  }

  /**
   * Reads the word at the resolved slot, or 0 when the index does not resolve.
   */
  private static
  int loadIntValue(FrameImpl frame, int index)
  {
    int[] values = frame.primitiveValues;
    int i = indexToSlot(frame, values.length, index);
    return i >= 0? values[i]: 0;
  }

  /**
   * A variable long keeps its high word at i and its low word at i + 1; an operand long keeps its
   * high word at i and its low word at i - 1. This matches the layout saveLong writes.
   */
  private static
  long loadLongValue(FrameImpl frame, int index)
  {
    int[] values = frame.primitiveValues;
    int i = indexToSlot(frame, values.length, index);
    if (i >= 0)
    {
      int vars = frame.infoBits & 0xFF;
      int j = i + (i < vars? 1: -1);
      // Both words must lie in the same region, otherwise the read gives 0. For example, variable
      // slot vars - 1 would pair with the first operand slot, and operand slot vars would pair
      // with a variable, so both are rejected.
      if (i < vars && j < vars || i > vars && j >= vars)
        return (long)values[i] << 32 | values[j] & 0xFFFFFFFFL;
    }
    return 0L;
  }

  private static
  Object loadObjectValue(FrameImpl frame, int index)
  {
    Object[] values = frame.referenceValues;
    int i = indexToSlot(frame, values.length, index);
    if (i >= 0)
    {
      Object value = values[i];
      // Entries whose class is ValueInfo.TYPE read as null, so a caller gets null rather than a
      // marker object.
      if (value != null && value.getClass() != ValueInfo.TYPE)
        return value;
    }
    return null;
  }

  /**
   * Writes only the primitive word; the reference slot, including any LONG marker in it, is left
   * as it is. Indices that do not resolve are ignored.
   */
  private static
  void storeIntValue(FrameImpl frame, int index, int value)
  {
    int[] values = frame.primitiveValues;
    int i = indexToSlot(frame, values.length, index);
    if (i >= 0)
      values[i] = value;
  }

  private static
  void storeLongValue(FrameImpl frame, int index, long value)
  {
    int[] values = frame.primitiveValues;
    int i = indexToSlot(frame, values.length, index);
    if (i >= 0)
    {
      int vars = frame.infoBits & 0xFF;
      int j = i + (i < vars? 1: -1);
      // Same region check as loadLongValue; when it fails nothing is written. The reference slots
      // are not touched here.
      if (i < vars && j < vars || i > vars && j >= vars)
      {
        values[i] = (int)(value >>> 32);
        values[j] = (int)value;
      }
    }
  }

  private static
  void storeObjectValue(FrameImpl frame, int index, Object value)
  {
    Object[] values = frame.referenceValues;
    int i = indexToSlot(frame, values.length, index);
    // A slot holding the LONG marker belongs to a long or double pair, so it is not overwritten
    // with a reference.
    if (i >= 0 && values[i] != ValueInfo.LONG)
      values[i] = value;
  }

  /**
   * Builds a Java {@code String} representation of Java frame.
   *
   * @param frame - The frame to represent.
   * @return {@code String} with representation of the frame.
   */
  public static
  String debugFrame(FrameImpl frame)
  {
    // Produces text of the form Frame{references:[...],primitives:[...],return:<ref>/<primitive>},
    // with each reference printed by debugReference.
    StringBuilder buf = new StringBuilder();
    buf.append("Frame{references:[");
    debugReferences(buf, frame.referenceValues);

    buf.append("],primitives:[");
    for (int i = 0; i < frame.primitiveValues.length; ++i)
    {
      if (i > 0)
        buf.append(",");
      buf.append(frame.primitiveValues[i]);
    }

    buf.append("],return:");
    debugReference(buf, frame.returnReference);
    buf.append("/").append(frame.returnPrimitive);
    buf.append("}");

    return buf.toString();
  }

  private static
  void debugReferences(StringBuilder buf, Object[] values)
  {
    for (int i = 0; i < values.length; ++i)
    {
      if (i > 0)
        buf.append(",");
      Object value = values[i];
      debugReference(buf, value);
    }
  }

  private static
  void debugReference(StringBuilder buf, Object value)
  {
    // Null prints as null and ValueInfo values print through their toString. Any other object
    // prints as its decoded class name, @ and its hex hash code, so the object's own toString is
    // never called.
    if (value == null)
      buf.append("null");
    else
      if (value instanceof ValueInfo)
        buf.append(value.toString());
      else
      {
        buf.append(NSLRSupport.decodeName(value.getClass().getName()));
        buf.append("@").append(Integer.toHexString(value.hashCode()));
      }
  }

  /** {@inheritDoc} */
  @Override
  public
  String toString()
  {
    return debugFrame(this);
  }

  private static
  Object toObject(Object value)
  {
    // Unwraps values that arrive through the Reference-based API. Plain objects and null pass
    // through, a JavaReference yields its wrapped object, and any other Reference yields
    // ValueInfo.SKIP, which each caller in this class takes as a signal to store or return
    // nothing.
    if (value == null || !(value instanceof Reference))
      return value;

    return value instanceof JavaReference?
           ((JavaReference)value).toObject():
           ValueInfo.SKIP;
  }

  /**
   * Creates a frame whose arrays have (info & 0xFF) + fresh slots: the variables first, then fresh
   * operand slots. Example: info 0x103 and fresh 2 give 3 variables, the this-variable flag, and
   * arrays of length 5 with operands in slots 3 and 4. A total of zero shares the empty arrays
   * instead of allocating new ones.
   */
  @KeepClassMember
  public static
  FrameImpl allocFrame(int info, int fresh)
  {
    FrameImpl frame = new FrameImpl();
    frame.infoBits = (char)info;
    int vars = (info & 0xFF) + fresh;
    if (vars > 0)
    {
      frame.referenceValues = new Object[vars];
      frame.primitiveValues = new int[vars];
    }
    else
    {
      frame.referenceValues = ZERO_REFERENCES;
      frame.primitiveValues = ZERO_PRIMITIVES;
    }

    return frame;
  }

  /**
   * Drops the arrays and the return reference but keeps returnPrimitive and infoBits. Afterwards
   * any slot access throws NullPointerException, so the frame must not be used again.
   */
  @KeepClassMember
  public static
  void deallocFrame(FrameImpl frame)
  {
    frame.referenceValues = null;
    frame.primitiveValues = null;
    frame.returnReference = null;
  }

  /**
   * The save methods write raw slot indices straight into the arrays, with no region check or
   * index translation, and return the frame so calls can be chained. An index outside the arrays
   * throws ArrayIndexOutOfBoundsException. true is stored as 1 and false as 0.
   */
  @KeepClassMember
  public static
  FrameImpl saveBoolean(boolean value, FrameImpl frame, int index)
  {
    frame.primitiveValues[index] = value? 1: 0;
    return frame;
  }

  @KeepClassMember
  public static
  FrameImpl saveByte(byte value, FrameImpl frame, int index)
  {
    // byte and short are sign-extended into the word and char is zero-extended; the matching
    // restore casts narrow them back.
    frame.primitiveValues[index] = value;
    return frame;
  }

  @KeepClassMember
  public static
  FrameImpl saveChar(char value, FrameImpl frame, int index)
  {
    frame.primitiveValues[index] = value;
    return frame;
  }

  @KeepClassMember
  public static
  FrameImpl saveShort(short value, FrameImpl frame, int index)
  {
    frame.primitiveValues[index] = value;
    return frame;
  }

  @KeepClassMember
  public static
  FrameImpl saveInt(int value, FrameImpl frame, int index)
  {
    frame.primitiveValues[index] = value;
    return frame;
  }

  @KeepClassMember
  public static
  FrameImpl saveFloat(float value, FrameImpl frame, int index)
  {
    // Stores the raw IEEE bits, so every float value, NaN payloads included, round-trips through
    // restoreFloat.
    return saveInt(Float.floatToRawIntBits(value), frame, index);
  }

  /**
   * Splits the long into two words and marks both reference slots with ValueInfo.LONG, with the
   * high word always at index. Among the variables the pair grows upward (index, index + 1); in
   * the operand region it grows downward (index, index - 1). Example: vars 2, index 4: high word
   * in slot 4, low word in slot 3.
   */
  @KeepClassMember
  public static
  FrameImpl saveLong(long value, FrameImpl frame, int index)
  {
    int[] values = frame.primitiveValues;
    Object[] ref = frame.referenceValues;
    ValueInfo type = ValueInfo.LONG;

    values[index] = (int)(value >>> 32);
    ref[index] = type;

    int info = frame.infoBits;
    int vars = info & 0xFF;

    // Records which region now contains a two-slot value. The flags are only ever ORed in, so from
    // then on lookups in that region take the walking path.
    if (index >= vars)
    {
      info |= HAS_2_SLOT_OPERAND;
      index--;
    }
    else
    {
      info |= HAS_2_SLOT_VARIABLE;
      index++;
    }
    frame.infoBits = (char)info;

    values[index] = (int)value;
    ref[index] = type;

    return frame;
  }

  @KeepClassMember
  public static
  FrameImpl saveDouble(double value, FrameImpl frame, int index)
  {
    // A double travels as its raw long bits, so it shares the two-slot layout and markers of a
    // long.
    return saveLong(Double.doubleToRawLongBits(value), frame, index);
  }

  @KeepClassMember
  public static
  FrameImpl saveReference(Object value, FrameImpl frame, int index)
  {
    // Stores the object as given, with no Reference unwrapping and no LONG-marker guard, unlike
    // storeObjectValue.
    frame.referenceValues[index] = value;
    return frame;
  }

  @KeepClassMember
  public static
  boolean restoreBoolean(FrameImpl frame, int index)
  {
    // The restore methods read raw slot indices with no translation or range handling; nonzero
    // reads as true, matching saveBoolean's 1/0 encoding.
    return frame.primitiveValues[index] != 0;
  }

  @KeepClassMember
  public static
  byte restoreByte(FrameImpl frame, int index)
  {
    return (byte)frame.primitiveValues[index];
  }

  @KeepClassMember
  public static
  char restoreChar(FrameImpl frame, int index)
  {
    return (char)frame.primitiveValues[index];
  }

  @KeepClassMember
  public static
  short restoreShort(FrameImpl frame, int index)
  {
    return (short)frame.primitiveValues[index];
  }

  @KeepClassMember
  public static
  float restoreFloat(FrameImpl frame, int index)
  {
    return Float.intBitsToFloat(restoreInt(frame, index));
  }

  @KeepClassMember
  public static
  int restoreInt(FrameImpl frame, int index)
  {
    return frame.primitiveValues[index];
  }

  @KeepClassMember
  public static
  long restoreLong(FrameImpl frame, int index)
  {
    // Finds the low word where saveLong placed it: below index in the operand region and above it
    // among the variables. No region or marker check is made here.
    int i = index;
    if (i >= (frame.infoBits & 0xFF))
      i--;
    else
      i++;
    int[] values = frame.primitiveValues;
    return (long)values[index] << 32 | values[i] & 0xFFFFFFFFL;
  }

  @KeepClassMember
  public static
  double restoreDouble(FrameImpl frame, int index)
  {
    return Double.longBitsToDouble(restoreLong(frame, index));
  }

  @KeepClassMember
  public static
  Object restoreReference(FrameImpl frame, int index)
  {
    Object value = frame.referenceValues[index];
    // Values of class ValueInfo.TYPE read as null, the same filter as loadObjectValue.
    return value != null && value.getClass() != ValueInfo.TYPE? value: null;
  }

  @KeepClassMember
  public static
  String restoreString(FrameImpl frame, int index)
  {
    Object value = restoreReference(frame, index);
    // Gives null for non-String values as well as for null.
    return value instanceof String? (String)value: null;
  }

  @KeepClassMember
  public static
  boolean returnBoolean(FrameImpl frame)
  {
    // The static return accessors read returnPrimitive and narrow it without checking the kind
    // recorded in returnReference. For example, returnInt on a long result yields its low 32 bits.
    return frame.returnPrimitive != 0;
  }

  @KeepClassMember
  public static
  byte returnByte(FrameImpl frame)
  {
    return (byte)frame.returnPrimitive;
  }

  @KeepClassMember
  public static
  char returnChar(FrameImpl frame)
  {
    return (char)frame.returnPrimitive;
  }

  @KeepClassMember
  public static
  short returnShort(FrameImpl frame)
  {
    return (short)frame.returnPrimitive;
  }

  @KeepClassMember
  public static
  int returnInt(FrameImpl frame)
  {
    return (int)frame.returnPrimitive;
  }

  @KeepClassMember
  public static
  float returnFloat(FrameImpl frame)
  {
    return Float.intBitsToFloat((int)frame.returnPrimitive);
  }

  @KeepClassMember
  public static
  long returnLong(FrameImpl frame)
  {
    return frame.returnPrimitive;
  }

  @KeepClassMember
  public static
  double returnDouble(FrameImpl frame)
  {
    return Double.longBitsToDouble(frame.returnPrimitive);
  }

  @KeepClassMember
  public static
  Object returnReference(FrameImpl frame)
  {
    Object value = frame.returnReference;
    // Gives null when nothing was recorded and for values of class ValueInfo.TYPE; any other
    // stored object is returned as is.
    return value == null || value.getClass() == ValueInfo.TYPE? null: value;
  }

  @KeepClassMember
  public static
  String returnString(FrameImpl frame)
  {
    Object value = returnReference(frame);
    return value instanceof String? (String)value: null;
  }

  @KeepClassMember
  public static
  Throwable raisedException(FrameImpl frame)
  {
    Object ref = frame.returnReference;
    // Reports an exception only when the stored object is a Throwable and the primitive word holds
    // the ERROR ordinal written by raiseException(Throwable). A Throwable passed to returnObject
    // carries the OBJECT ordinal instead and is not reported.
    return ref instanceof Throwable && frame.returnPrimitive ==
           ValueInfo.ERROR.ordinal()? (Throwable)ref: null;
  }

  @KeepClassMember
  public static
  boolean isReturned(FrameImpl frame)
  {
    // The void and primitive return setters store a non-null kind constant, so even returnInt(0)
    // counts as returned; a fresh frame reads false.
    return frame.returnReference != null || frame.returnPrimitive != 0;
  }

  @KeepClassMember
  public static
  FrameImpl inferVariable(FrameImpl frame, int index)
  {
    // Starts an inference by copying a raw reference slot into the return fields and zeroing the
    // counter. This replaces any return value or exception recorded before.
    frame.returnReference = frame.referenceValues[index];
    frame.returnPrimitive = 0;
    return frame;
  }

  @KeepClassMember
  @SuppressWarnings("unchecked")
  public static
  FrameImpl inferType(FrameImpl frame, Class type)
  {
    // Each call tests one candidate type. A match clears the reference, so later calls see null
    // and change nothing; a miss increments the counter. Example: a String tested against Integer
    // and then CharSequence leaves inference at 1. A null value never moves the counter.
    Object value = frame.returnReference;
    if (value != null)
      if (type.isAssignableFrom(value.getClass()))
        frame.returnReference = null;
      else
        frame.returnPrimitive++;
    return frame;
  }

  @KeepClassMember
  public static
  int inference(FrameImpl frame)
  {
    // Number of candidate types that failed before the match, or the number of candidates tested
    // when none matched.
    return (int)frame.returnPrimitive;
  }

  @KeepClassMember
  public static
  boolean isError(Throwable exception, String type)
  {
    // Compares binary class names along the superclass chain, so an exception matches the name of
    // any ancestor class. Interfaces are not checked, and the walk stops before Object, so that
    // name never matches. type must not be null.
    for (Class cls = exception.getClass(); cls != Object.class;
         cls = cls.getSuperclass())
      if (type.equals(cls.getName()))
        return true;
    return false;
  }

  @KeepClassMember
  @Override
  public
  float loadFloatVariable(int index)
  {
    return Float.intBitsToFloat(loadIntVariable(index));
  }

  @KeepClassMember
  @Override
  public
  int loadIntVariable(int index)
  {
    // Negative indices are rejected here, so the variable API cannot reach operand slots; any
    // position that does not resolve reads as 0.
    return index >= 0? loadIntValue(this, index): 0;
  }

  @KeepClassMember
  @Override
  public
  double loadDoubleVariable(int index)
  {
    return Double.longBitsToDouble(loadLongVariable(index));
  }

  @KeepClassMember
  @Override
  public
  long loadLongVariable(int index)
  {
    return index >= 0? loadLongValue(this, index): 0L;
  }

  @KeepClassMember
  @Override
  public
  Reference loadReferenceVariable(int index)
  {
    // Each non-null load wraps the value in a new JavaReference, so two loads of one slot give
    // distinct wrapper objects.
    Object value = loadObjectVariable(index);
    if (value == null)
      return null;
    return new JavaReference(value);
  }

  @KeepClassMember
  @Override
  public
  void storeFloatVariable(int index, float value)
  {
    storeIntVariable(index, Float.floatToRawIntBits(value));
  }

  @KeepClassMember
  @Override
  public
  void storeIntVariable(int index, int value)
  {
    if (index >= 0)
      storeIntValue(this, index, value);
  }

  @KeepClassMember
  @Override
  public
  void storeDoubleVariable(int index, double value)
  {
    storeLongVariable(index, Double.doubleToRawLongBits(value));
  }

  @KeepClassMember
  @Override
  public
  void storeLongVariable(int index, long value)
  {
    if (index >= 0)
      storeLongValue(this, index, value);
  }

  @KeepClassMember
  @Override
  public
  void storeReferenceVariable(int index, Reference value)
  {
    // The Reference is passed on as an Object, and storeObjectVariable unwraps it through
    // toObject, so a non-Java Reference leaves the slot unchanged.
    storeObjectVariable(index, value);
  }

  @KeepClassMember
  @Override
  public
  float loadFloatOperand(int operand)
  {
    return Float.intBitsToFloat(loadIntOperand(operand));
  }

  @KeepClassMember
  @Override
  public
  int loadIntOperand(int operand)
  {
    // Operand numbers are non-negative and count back from the end of the arrays. The complement
    // turns operand n into frame index -(n + 1) for indexToSlot, and a negative operand number
    // reads as 0.
    return operand >= 0? loadIntValue(this, operandToFrameIndex(operand)): 0;
  }

  @KeepClassMember
  @Override
  public
  double loadDoubleOperand(int operand)
  {
    return Double.longBitsToDouble(loadLongOperand(operand));
  }

  @KeepClassMember
  @Override
  public
  long loadLongOperand(int operand)
  {
    return operand >= 0? loadLongValue(this, operandToFrameIndex(operand)):
           0L;
  }

  @KeepClassMember
  @Override
  public
  Reference loadReferenceOperand(int operand)
  {
    Object value = loadObjectOperand(operand);
    if (value == null)
      return null;
    return new JavaReference(value);
  }

  @KeepClassMember
  @Override
  public
  void storeFloatOperand(int operand, float value)
  {
    storeIntOperand(operand, Float.floatToRawIntBits(value));
  }

  @KeepClassMember
  @Override
  public
  void storeIntOperand(int operand, int value)
  {
    if (operand >= 0)
      storeIntValue(this, operandToFrameIndex(operand), value);
  }

  @KeepClassMember
  @Override
  public
  void storeDoubleOperand(int operand, double value)
  {
    storeLongOperand(operand, Double.doubleToRawLongBits(value));
  }

  @KeepClassMember
  @Override
  public
  void storeLongOperand(int operand, long value)
  {
    if (operand >= 0)
      storeLongValue(this, operandToFrameIndex(operand), value);
  }

  @KeepClassMember
  @Override
  public
  void storeReferenceOperand(int operand, Reference value)
  {
    storeObjectOperand(operand, value);
  }

  @KeepClassMember
  @Override
  public
  boolean isReturned()
  {
    return isReturned(this);
  }

  @KeepClassMember
  @Override
  public
  void returnVoid()
  {
    // Void and primitive returns store a ValueInfo kind constant as the reference and the value in
    // returnPrimitive; for void the kind's ordinal fills the primitive word.
    returnReference = ValueInfo.VOID;
    returnPrimitive = ValueInfo.VOID.ordinal();
  }

  @KeepClassMember
  @Override
  public
  void returnBoolean(boolean value)
  {
    returnReference = ValueInfo.BOOLEAN;
    returnPrimitive = value? 1: 0;
  }

  @KeepClassMember
  @Override
  public
  void returnByte(byte value)
  {
    returnReference = ValueInfo.BYTE;
    returnPrimitive = value;
  }

  @KeepClassMember
  @Override
  public
  void returnChar(char value)
  {
    returnReference = ValueInfo.CHAR;
    returnPrimitive = value;
  }

  @KeepClassMember
  @Override
  public
  void returnShort(short value)
  {
    returnReference = ValueInfo.SHORT;
    returnPrimitive = value;
  }

  @KeepClassMember
  @Override
  public
  void returnInt(int value)
  {
    returnReference = ValueInfo.INT;
    returnPrimitive = value;
  }

  @KeepClassMember
  @Override
  public
  void returnFloat(float value)
  {
    returnReference = ValueInfo.FLOAT;
    // The float's raw bits are sign-extended into the long word, and returnFloat(FrameImpl)
    // recovers them exactly by casting back to int.
    returnPrimitive = Float.floatToRawIntBits(value);
  }

  @KeepClassMember
  @Override
  public
  void returnLong(long value)
  {
    returnReference = ValueInfo.LONG;
    returnPrimitive = value;
  }

  @KeepClassMember
  @Override
  public
  void returnDouble(double value)
  {
    returnReference = ValueInfo.DOUBLE;
    returnPrimitive = Double.doubleToRawLongBits(value);
  }

  @KeepClassMember
  @Override
  public
  void returnReference(Reference value)
  {
    // Delegates to returnObject, which unwraps a JavaReference and ignores other Reference kinds.
    returnObject(value);
  }

  @KeepClassMember
  @Override
  public
  void raiseException(ArmrException value)
  {
    // Only a JavaException carries a Throwable to record; any other ArmrException is dropped and
    // nothing is recorded.
    if (value instanceof JavaException)
      raiseException(((JavaException)value).toThrowable());
  }

  @KeepClassMember
  @Override
  public
  boolean loadBooleanVariable(int index)
  {
    return loadIntVariable(index) != 0;
  }

  @KeepClassMember
  @Override
  public
  byte loadByteVariable(int index)
  {
    return (byte)loadIntVariable(index);
  }

  @KeepClassMember
  @Override
  public
  short loadShortVariable(int index)
  {
    return (short)loadIntVariable(index);
  }

  @KeepClassMember
  @Override
  public
  char loadCharVariable(int index)
  {
    return (char)loadIntVariable(index);
  }

  @KeepClassMember
  @Override
  public
  Object loadObjectVariable(int index)
  {
    // Null for negative indices, unresolved slots and marker entries.
    return index >= 0? loadObjectValue(this, index): null;
  }

  @KeepClassMember
  @Override
  public
  String loadStringVariable(int index)
  {
    Object value = loadObjectVariable(index);
    return value instanceof String? (String)value: null;
  }

  @KeepClassMember
  @Override
  public
  void storeBooleanVariable(int index, boolean value)
  {
    storeIntVariable(index, value? 1: 0);
  }

  @KeepClassMember
  @Override
  public
  void storeByteVariable(int index, byte value)
  {
    storeIntVariable(index, value);
  }

  @KeepClassMember
  @Override
  public
  void storeShortVariable(int index, short value)
  {
    storeIntVariable(index, value);
  }

  @KeepClassMember
  @Override
  public
  void storeCharVariable(int index, char value)
  {
    storeIntVariable(index, value);
  }

  @KeepClassMember
  @Override
  public
  void storeObjectVariable(int index, Object value)
  {
    if (index >= 0)
    {
      // A SKIP result means a non-Java Reference, and the slot keeps its old value.
      Object v = toObject(value);
      if (v != ValueInfo.SKIP)
        storeObjectValue(this, index, v);
    }
  }

  @KeepClassMember
  @Override
  public
  void storeStringVariable(int index, String value)
  {
    storeObjectVariable(index, value);
  }

  @KeepClassMember
  @Override
  public
  boolean loadBooleanOperand(int operand)
  {
    return loadIntOperand(operand) != 0;
  }

  @KeepClassMember
  @Override
  public
  byte loadByteOperand(int operand)
  {
    return (byte)loadIntOperand(operand);
  }

  @KeepClassMember
  @Override
  public
  short loadShortOperand(int operand)
  {
    return (short)loadIntOperand(operand);
  }

  @KeepClassMember
  @Override
  public
  char loadCharOperand(int operand)
  {
    return (char)loadIntOperand(operand);
  }

  @KeepClassMember
  @Override
  public
  Object loadObjectOperand(int operand)
  {
    return operand >= 0? loadObjectValue(this, operandToFrameIndex(operand)):
           null;
  }

  @KeepClassMember
  @Override
  public
  String loadStringOperand(int operand)
  {
    Object value = loadObjectOperand(operand);
    return value instanceof String? (String)value: null;
  }

  @KeepClassMember
  @Override
  public
  void storeBooleanOperand(int operand, boolean value)
  {
    storeIntOperand(operand, value? 1: 0);
  }

  @KeepClassMember
  @Override
  public
  void storeByteOperand(int operand, byte value)
  {
    storeIntOperand(operand, value);
  }

  @KeepClassMember
  @Override
  public
  void storeShortOperand(int operand, short value)
  {
    storeIntOperand(operand, value);
  }

  @KeepClassMember
  @Override
  public
  void storeCharOperand(int operand, char value)
  {
    storeIntOperand(operand, value);
  }

  @KeepClassMember
  @Override
  public
  void storeObjectOperand(int operand, Object value)
  {
    if (operand >= 0)
    {
      // Same unwrapping and SKIP rule as storeObjectVariable, applied to the operand region.
      Object v = toObject(value);
      if (v != ValueInfo.SKIP)
        storeObjectValue(this, operandToFrameIndex(operand), v);
    }
  }

  @KeepClassMember
  @Override
  public
  void storeStringOperand(int operand, String value)
  {
    storeObjectOperand(operand, value);
  }

  @KeepClassMember
  @Override
  public
  void returnObject(Object value)
  {
    // Records an object result tagged with the OBJECT ordinal. A null value is recorded as a null
    // reference, while a non-Java Reference leaves the return fields unchanged.
    Object v = toObject(value);
    if (v != ValueInfo.SKIP)
    {
      returnReference = v;
      returnPrimitive = ValueInfo.OBJECT.ordinal();
    }
  }

  @KeepClassMember
  @Override
  public
  void returnString(String value)
  {
    returnObject(value);
  }

  @KeepClassMember
  @Override
  public
  void raiseException(Throwable value)
  {
    // Null is ignored; otherwise the Throwable and the ERROR ordinal are recorded together, which
    // raisedException checks as a pair.
    if (value != null)
    {
      returnReference = value;
      returnPrimitive = ValueInfo.ERROR.ordinal();
    }
  }

  @Override
  public
  Object loadThisVariable()
  {
    // The this reference, when present, sits in variable slot 0. Without the flag the result is
    // null even if slot 0 holds an object.
    return (infoBits & HAS_THIS_REF_VARIABLE) != 0?
           loadObjectValue(this, 0): null;
  }

  @Override
  public
  Object loadThisOperand()
  {
    // Operand 0 is frame index -1, the last slot unless a long operand forces the walk; it is read
    // only when the this-operand flag is set.
    return (infoBits & HAS_THIS_REF_OPERAND) != 0?
           loadObjectValue(this, operandToFrameIndex(0)): null;
  }

  @Override
  public
  void storeThisOperand(Object value)
  {
    // Without the flag the store is skipped.
    if ((infoBits & HAS_THIS_REF_OPERAND) != 0)
      storeObjectOperand(0, value);
  }

  @Override
  public
  boolean loadBooleanParam(int index)
  {
    // Parameter numbers count logical values, so a long or double parameter is one step although
    // it spans two slots. paramToSlot does the translation, and a -1 result makes the load give
    // false.
    return loadBooleanVariable(paramToSlot(this, index));
  }

  @Override
  public
  byte loadByteParam(int index)
  {
    return loadByteVariable(paramToSlot(this, index));
  }

  @Override
  public
  short loadShortParam(int index)
  {
    return loadShortVariable(paramToSlot(this, index));
  }

  @Override
  public
  char loadCharParam(int index)
  {
    return loadCharVariable(paramToSlot(this, index));
  }

  @Override
  public
  float loadFloatParam(int index)
  {
    return loadFloatVariable(paramToSlot(this, index));
  }

  @Override
  public
  int loadIntParam(int index)
  {
    return loadIntVariable(paramToSlot(this, index));
  }

  @Override
  public
  double loadDoubleParam(int index)
  {
    return loadDoubleVariable(paramToSlot(this, index));
  }

  @Override
  public
  long loadLongParam(int index)
  {
    return loadLongVariable(paramToSlot(this, index));
  }

  @Override
  public
  Object loadObjectParam(int index)
  {
    return loadObjectVariable(paramToSlot(this, index));
  }

  @Override
  public
  String loadStringParam(int index)
  {
    return loadStringVariable(paramToSlot(this, index));
  }

  @Override
  public
  void storeBooleanParam(int index, boolean value)
  {
    // Stores use the same translation; a parameter that does not resolve makes the store a no-op.
    storeBooleanVariable(paramToSlot(this, index), value);
  }

  @Override
  public
  void storeByteParam(int index, byte value)
  {
    storeByteVariable(paramToSlot(this, index), value);
  }

  @Override
  public
  void storeShortParam(int index, short value)
  {
    storeShortVariable(paramToSlot(this, index), value);
  }

  @Override
  public
  void storeCharParam(int index, char value)
  {
    storeCharVariable(paramToSlot(this, index), value);
  }

  @Override
  public
  void storeFloatParam(int index, float value)
  {
    storeFloatVariable(paramToSlot(this, index), value);
  }

  @Override
  public
  void storeIntParam(int index, int value)
  {
    storeIntVariable(paramToSlot(this, index), value);
  }

  @Override
  public
  void storeDoubleParam(int index, double value)
  {
    // The double lands in the translated slot and the one after it, provided both lie among the
    // variables.
    storeDoubleVariable(paramToSlot(this, index), value);
  }

  @Override
  public
  void storeLongParam(int index, long value)
  {
    storeLongVariable(paramToSlot(this, index), value);
  }

  @Override
  public
  void storeObjectParam(int index, Object value)
  {
    // The Reference unwrapping and the LONG-marker guard apply here as for storeObjectVariable.
    storeObjectVariable(paramToSlot(this, index), value);
  }

  @Override
  public
  void storeStringParam(int index, String value)
  {
    // A String goes through the same object path, so only the parameter translation differs from
    // storeStringVariable.
    storeStringVariable(paramToSlot(this, index), value);
  }
}
