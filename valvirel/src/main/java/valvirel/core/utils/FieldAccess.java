/*
 * Reads and writes one field, named by a symbol whose descriptor format is checked on
 * construction, either on a given instance or, for static fields, with a null instance. The field
 * is looked up lazily by initAccess on first use, which caches a FieldInfo holding the reflective
 * Field plus the Unsafe offset and static base computed when it is built. A missing class or field
 * leaves fieldInfo null, so isSupported reports false. Primitive getters and setters use
 * UnsafeUtils at the cached offset when the field type matches exactly and the instance fits the
 * field's static-ness; otherwise they fall back to Field.get or a type-checked Unsafe putObject.
 * Type and access failures are passed to bistType when it is enabled and then end in
 * UnsupportedOperationException, while the OrDefault, OrZero and OrReturn variants skip the access
 * entirely for an unsupported field.
 */
package valvirel.core.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import valvirel.core.config.BuiltInSelfTest;

public class FieldAccess<V> extends TypeAccess {
  /**
   * Resolved data for one field, built once per FieldAccess by getFieldInfo; the constructor
   * computes the Unsafe offset and, for static fields, the static base, so later accesses reuse
   * them.
   */
  static final class FieldInfo {
    Field field;
    /**
     * Long.MIN_VALUE marks an offset not yet computed; the FieldInfo constructor replaces it
     * through initUnsafeFieldAccess before the object is returned.
     */
    long fieldOffset = Long.MIN_VALUE;
    /**
     * Stays null for instance fields; getUnsafeTarget uses it as the memory base for static
     * fields whether or not an instance is passed.
     */
    Object staticFieldBase;

    FieldInfo(Field field) {
      this.field = field;

      initUnsafeFieldAccess(this);
    }
  }

  /**
   * Null until initAccess runs, and still null afterwards when the class or field could not be
   * found, which makes isSupported report false.
   */
  FieldInfo fieldInfo;

  /**
   * Constructors only record the target and symbol and check the descriptor format; the field
   * itself is looked up on first use. The forms without a BuiltInSelfTest use REFLECTION.
   */
  public FieldAccess(Object targetType, String symbol) {
    super(BuiltInSelfTest.REFLECTION, targetType, symbol);

    DescriptorVerifier.testFieldDescriptor(BuiltInSelfTest.REFLECTION, symbol);
  }

  public FieldAccess(String symbol) {
    super(BuiltInSelfTest.REFLECTION, symbol);

    DescriptorVerifier.testFieldDescriptor(BuiltInSelfTest.REFLECTION, symbol);
  }

  public FieldAccess(BuiltInSelfTest builtInSelfTest, Object targetType, String symbol) {
    super(builtInSelfTest, targetType, symbol);

    DescriptorVerifier.testFieldDescriptor(builtInSelfTest, symbol);
  }

  public FieldAccess(BuiltInSelfTest builtInSelfTest, String symbol) {
    super(builtInSelfTest, symbol);

    DescriptorVerifier.testFieldDescriptor(builtInSelfTest, symbol);
  }

  /**
   * Resolves the field once. initialized is set even when the lookup returned null, so a missing
   * field is not searched for again on every call.
   */
  private void initAccess() {
    if(initialized) return;

    fieldInfo = getFieldInfo(classLoader, symbol);
    // getFieldInfo has already called setAccessible(true); this only reports through bistType if
    // the flag is still off, and does not stop initialization.
    if(fieldInfo != null && !fieldInfo.field.isAccessible()) bistType.failIfEnabled("Field must be accessible");

    initialized = true;
  }

  /**
   * Splits the symbol into class and field name and loads the class through the given loader. A
   * missing class or a NoSuchFieldException yields null (unsupported), while any other Exception,
   * such as a SecurityException, is thrown through REFLECTION regardless of this instance's
   * bistType.
   */
  FieldInfo getFieldInfo(ClassLoader classLoader, String symbol) {
    Class declaringClass = getClass(classLoader, getClassNameFromSymbol(symbol));
    if(declaringClass == null) return null;

    try {
      // getDeclaredField finds only fields declared directly on that class, not inherited ones.
      Field declaredField = declaringClass.getDeclaredField(getFieldNameFromSymbol(symbol));
      declaredField.setAccessible(true);

      // The declaring class is initialized before offsets are taken because raw Unsafe reads do
      // not trigger class initialization, so a static field could otherwise be read before its
      // initializer ran.
      UnsafeUtils.ensureClassInitialized(declaredField.getDeclaringClass());

      return new FieldInfo(declaredField);
    } catch(NoSuchFieldException e) {
      return null;
    } catch(Exception e) {
      throw BuiltInSelfTest.REFLECTION.failWithThrow(e);
    }
  }

  /**
   * A static field always uses its static base; an instance field, whose static base is null,
   * uses the passed instance.
   */
  private static Object getUnsafeTarget(FieldInfo fieldInfo, Object unsafeTarget) {
    return fieldInfo.staticFieldBase != null ? fieldInfo.staticFieldBase : unsafeTarget;
  }

  /**
   * Static fields need both an offset and a base object from Unsafe; instance fields need only the
   * offset, since the passed instance is the base at access time.
   */
  static void initUnsafeFieldAccess(FieldInfo fieldInfo) {
    Field field = fieldInfo.field;

    if(Modifier.isStatic(field.getModifiers())) {
      fieldInfo.fieldOffset = UnsafeUtils.staticFieldOffset(field);
      fieldInfo.staticFieldBase = UnsafeUtils.staticFieldBase(field);
    } else {
      fieldInfo.fieldOffset = UnsafeUtils.objectFieldOffset(field);
    }
  }

  /**
   * Returns null when the field could not be resolved.
   */
  public final Class getDeclaringClass() {
    if(!initialized) initAccess();

    return getDeclaringClassExact(fieldInfo);
  }

  Class getDeclaringClassExact(FieldInfo fieldInfo) {
    if(fieldInfo != null) return fieldInfo.field.getDeclaringClass();
    else return null;
  }

  @Override
  public final boolean isSupported() {
    if(!initialized) initAccess();

    return fieldInfo != null;
  }

  public final boolean isInstanceOf(Object instanceOrNull) {
    if(!initialized) initAccess();

    return isInstanceOfExact(fieldInfo, instanceOrNull);
  }

  /**
   * Static fields demand the exact declaring class, while instance fields accept subclasses. For a
   * field declared in A and an instance of B extends A, the result is true for an instance field
   * and false for a static one.
   */
  boolean isInstanceOfExact(FieldInfo fieldInfo, Object instanceOrNull) {
    if(instanceOrNull == null || fieldInfo == null) return false;

    Field field = fieldInfo.field;
    Class declaringClass = field.getDeclaringClass();
    Class instanceType = instanceOrNull.getClass();

    if(Modifier.isStatic(field.getModifiers()))  return declaringClass == instanceType;
    else                                         return declaringClass.isAssignableFrom(instanceType);
  }

  /**
   * On a type mismatch the failure goes to bistType only when it is enabled, and then
   * UnsupportedOperationException is thrown, so the cast after this call in the boxed getters is
   * never reached with a wrong type.
   */
  private void failForType(Object value, Class requiredType) {
    if(bistType.isEnabled())
      bistType.fail("Invalid value type '" + value + "' for field '" + (fieldInfo != null ? fieldInfo.field : null) +
                    "'; required type '" + requiredType + "'");

    throw new UnsupportedOperationException("The JVM does not support this operation");
  }

  public final boolean getBoolean(Object instanceOrNull) {
    if(!initialized) initAccess();

    return getBooleanExact(fieldInfo, instanceOrNull);
  }

  /**
   * Takes the Unsafe fast path only when the field type is exactly boolean and the instance
   * matches the field's static-ness. Otherwise it reads reflectively, so a Boolean wrapper field,
   * or a static field passed an instance, still works through the boxed path.
   */
  boolean getBooleanExact(FieldInfo fieldInfo, Object instanceOrNull) {
    if(checkForPrimitiveAccess(fieldInfo, instanceOrNull, boolean.class))
         return UnsafeUtils.getBoolean(getUnsafeTarget(fieldInfo, instanceOrNull), fieldInfo.fieldOffset);
    else return getBooleanBoxed(fieldInfo, instanceOrNull);
  }

  /**
   * Field.get boxes primitive fields, so this also serves a primitive field whose fast path was
   * refused. A null read from a wrapper field fails the instanceof check instead of unboxing to a
   * default.
   */
  private boolean getBooleanBoxed(FieldInfo fieldInfo, Object instanceOrNull) {
    Object value = getExact(fieldInfo, instanceOrNull);
    if( ! (value instanceof Boolean)) failForType(value, boolean.class);

    return (Boolean) value;
  }

  /**
   * isSupported triggers the lookup; when the field is missing, the given value is returned and
   * the instance is never touched.
   */
  public final boolean getBooleanOrDefault(boolean valueType, Object instanceOrNull) {
    if(isSupported()) return getBoolean(instanceOrNull);
    else              return valueType;
  }

  public final byte getByte(Object instanceOrNull) {
    if(!initialized) initAccess();

    return getByteExact(fieldInfo, instanceOrNull);
  }

  /**
   * There is no conversion between primitive types: reading a short field with getByte refuses the
   * fast path, getByteBoxed receives a Short, and failForType throws.
   */
  byte getByteExact(FieldInfo fieldInfo, Object instanceOrNull) {
    if(checkForPrimitiveAccess(fieldInfo, instanceOrNull, byte.class))
         return UnsafeUtils.getByte(getUnsafeTarget(fieldInfo, instanceOrNull), fieldInfo.fieldOffset);
    else return getByteBoxed(fieldInfo, instanceOrNull);
  }

  private byte getByteBoxed(FieldInfo fieldInfo, Object instanceOrNull) {
    Object value = getExact(fieldInfo, instanceOrNull);
    if( ! (value instanceof Byte)) failForType(value, byte.class);

    return (Byte) value;
  }

  public final byte getByteOrDefault(byte valueType, Object instanceOrNull) {
    if(isSupported()) return getByte(instanceOrNull);
    else              return valueType;
  }

  public final short getShort(Object instanceOrNull) {
    if(!initialized) initAccess();

    return getShortExact(fieldInfo, instanceOrNull);
  }

  short getShortExact(FieldInfo fieldInfo, Object instanceOrNull) {
    if(checkForPrimitiveAccess(fieldInfo, instanceOrNull, short.class))
         return UnsafeUtils.getShort(getUnsafeTarget(fieldInfo, instanceOrNull), fieldInfo.fieldOffset);
    else return getShortBoxed(fieldInfo, instanceOrNull);
  }

  private short getShortBoxed(FieldInfo fieldInfo, Object instanceOrNull) {
    Object value = getExact(fieldInfo, instanceOrNull);
    if( ! (value instanceof Short)) failForType(value, short.class);

    return (Short) value;
  }

  public final short getShortOrDefault(short valueType, Object instanceOrNull) {
    if(isSupported()) return getShort(instanceOrNull);
    else              return valueType;
  }

  public final char getChar(Object instanceOrNull) {
    if(!initialized) initAccess();

    return getCharExact(fieldInfo, instanceOrNull);
  }

  char getCharExact(FieldInfo fieldInfo, Object instanceOrNull) {
    if(checkForPrimitiveAccess(fieldInfo, instanceOrNull, char.class))
         return UnsafeUtils.getChar(getUnsafeTarget(fieldInfo, instanceOrNull), fieldInfo.fieldOffset);
    else return getCharBoxed(fieldInfo, instanceOrNull);
  }

  private char getCharBoxed(FieldInfo fieldInfo, Object instanceOrNull) {
    Object value = getExact(fieldInfo, instanceOrNull);
    if( ! (value instanceof Character)) failForType(value, char.class);

    return (Character) value;
  }

  public final char getCharOrDefault(char valueType, Object instanceOrNull) {
    if(isSupported()) return getChar(instanceOrNull);
    else              return valueType;
  }

  public final float getFloat(Object instanceOrNull) {
    if(!initialized) initAccess();

    return getFloatExact(fieldInfo, instanceOrNull);
  }

  float getFloatExact(FieldInfo fieldInfo, Object instanceOrNull) {
    if(checkForPrimitiveAccess(fieldInfo, instanceOrNull, float.class))
         return UnsafeUtils.getFloat(getUnsafeTarget(fieldInfo, instanceOrNull), fieldInfo.fieldOffset);
    else return getFloatBoxed(fieldInfo, instanceOrNull);
  }

  private float getFloatBoxed(FieldInfo fieldInfo, Object instanceOrNull) {
    Object value = getExact(fieldInfo, instanceOrNull);
    if( ! (value instanceof Float)) failForType(value, float.class);

    return (Float) value;
  }

  public final float getFloatOrDefault(float valueType, Object instanceOrNull) {
    if(isSupported()) return getFloat(instanceOrNull);
    else              return valueType;
  }

  public final int getInt(Object instanceOrNull) {
    if(!initialized) initAccess();

    return getIntExact(fieldInfo, instanceOrNull);
  }

  /**
   * A long field read with getInt is not narrowed; the boxed path gets a Long and fails.
   * getIntOrZero is the variant that converts any Number.
   */
  int getIntExact(FieldInfo fieldInfo, Object instanceOrNull) {
    if(checkForPrimitiveAccess(fieldInfo, instanceOrNull, int.class))
         return UnsafeUtils.getInt(getUnsafeTarget(fieldInfo, instanceOrNull), fieldInfo.fieldOffset);
    else return getIntBoxed(fieldInfo, instanceOrNull);
  }

  private int getIntBoxed(FieldInfo fieldInfo, Object instanceOrNull) {
    Object value = getExact(fieldInfo, instanceOrNull);
    if( ! (value instanceof Integer)) failForType(value, int.class);

    return (Integer) value;
  }

  public final int getIntOrDefault(int valueType, Object instanceOrNull) {
    if(isSupported()) return getInt(instanceOrNull);
    else              return valueType;
  }

  public final double getDouble(Object instanceOrNull) {
    if(!initialized) initAccess();

    return getDoubleExact(fieldInfo, instanceOrNull);
  }

  double getDoubleExact(FieldInfo fieldInfo, Object instanceOrNull) {
    if(checkForPrimitiveAccess(fieldInfo, instanceOrNull, double.class))
         return UnsafeUtils.getDouble(getUnsafeTarget(fieldInfo, instanceOrNull), fieldInfo.fieldOffset);
    else return getDoubleBoxed(fieldInfo, instanceOrNull);
  }

  private double getDoubleBoxed(FieldInfo fieldInfo, Object instanceOrNull) {
    Object value = getExact(fieldInfo, instanceOrNull);
    if( ! (value instanceof Double)) failForType(value, double.class);

    return (Double) value;
  }

  public final double getDoubleOrDefault(double valueType, Object instanceOrNull) {
    if(isSupported()) return getDouble(instanceOrNull);
    else              return valueType;
  }

  public final long getLong(Object instanceOrNull) {
    if(!initialized) initAccess();

    return getLongExact(fieldInfo, instanceOrNull);
  }

  long getLongExact(FieldInfo fieldInfo, Object instanceOrNull) {
    if(checkForPrimitiveAccess(fieldInfo, instanceOrNull, long.class))
         return UnsafeUtils.getLong(getUnsafeTarget(fieldInfo, instanceOrNull), fieldInfo.fieldOffset);
    else return getLongBoxed(fieldInfo, instanceOrNull);
  }

  private long getLongBoxed(FieldInfo fieldInfo, Object instanceOrNull) {
    Object value = getExact(fieldInfo, instanceOrNull);
    if( ! (value instanceof Long)) failForType(value, long.class);

    return (Long) value;
  }

  public final long getLongOrDefault(long valueType, Object instanceOrNull) {
    if(isSupported()) return getLong(instanceOrNull);
    else              return valueType;
  }

  public final String getString(Object instanceOrNull) {
    if(!initialized) initAccess();

    return getStringExact(fieldInfo, instanceOrNull);
  }

  String getStringExact(FieldInfo fieldInfo, Object instanceOrNull) {
    Object value = getExact(fieldInfo, instanceOrNull);
    // allow 'null' as valid value
    if(value != null && ! (value instanceof String)) failForType(value, String.class);

    return (String) value;
  }

  public final String getStringOrDefault(String valueType, Object instanceOrNull) {
    if(isSupported()) return getString(instanceOrNull);
    else              return valueType;
  }

  public final V getObjectOrDefault(V valueType, Object instanceOrNull) {
    if(isSupported()) return getObject(instanceOrNull);
    else              return valueType;
  }

  /**
   * Returns null both for a missing field and for a field holding null; isSupported tells the two
   * apart.
   */
  public final Object getObjectOrNull(Object instanceOrNull) {
    if(isSupported()) return getObject(instanceOrNull);
    else              return null;
  }

  /**
   * Reads reflectively and narrows any Number with intValue, so a Long of 4294967297 gives 1 and a
   * Double of 2.9 gives 2. A non-Number or null value fails through failForType.
   */
  public final int getIntOrZero(Object instanceOrNull) {
    if(isSupported()) {
      Object value = getObject(instanceOrNull);
      if( ! (value instanceof Number)) failForType(value, Number.class);

      return ((Number) value).intValue();
    }
    else return 0;
  }

  /**
   * Uses the same conversion as getIntOrZero; only the fallback for a missing field differs, so -1
   * can also be a genuine field value.
   */
  public final int getIntOrMinusOne(Object instanceOrNull) {
    if(isSupported()) {
      Object value = getObject(instanceOrNull);
      if( ! (value instanceof Number)) failForType(value, Number.class);

      return ((Number) value).intValue();
    }
    else return -1;
  }

  public final boolean getBooleanOrTrue(Object instanceOrNull) {
    if(isSupported())  return getBoolean(instanceOrNull);
    else               return true;
  }

  public final boolean getBooleanOrFalse(Object instanceOrNull) {
    if(isSupported()) return getBoolean(instanceOrNull);
    else              return false;
  }

  public final void setBoolean(Object instanceOrNull, boolean value) {
    if(!initialized) initAccess();

    setBooleanExact(fieldInfo, instanceOrNull, value);
  }

  void setBooleanExact(FieldInfo fieldInfo, Object instanceOrNull, boolean value) {
    if(checkForPrimitiveAccess(fieldInfo, instanceOrNull, boolean.class)) {
      UnsafeUtils.putBoolean(getUnsafeTarget(fieldInfo, instanceOrNull), fieldInfo.fieldOffset, value);
    } else {
      // setExact rejects primitive field types, so this path succeeds only for a Boolean or other
      // compatible reference field; setBoolean on an int field ends in failAccess.
      setExact(fieldInfo, instanceOrNull, (V) (Boolean) value); // NOTE: auto-boxes value
    }
  }

  public final void setByte(Object instanceOrNull, byte value) {
    if(!initialized) initAccess();

    setByteExact(fieldInfo, instanceOrNull, value);
  }

  void setByteExact(FieldInfo fieldInfo, Object instanceOrNull, byte value) {
    if(checkForPrimitiveAccess(fieldInfo, instanceOrNull, byte.class)) {
      UnsafeUtils.putByte(getUnsafeTarget(fieldInfo, instanceOrNull), fieldInfo.fieldOffset, value);
    } else {
      setExact(fieldInfo, instanceOrNull, (V) (Byte) value); // NOTE: auto-boxes value
    }
  }

  public final void setShort(Object instanceOrNull, short value) {
    if(!initialized) initAccess();

    setShortExact(fieldInfo, instanceOrNull, value);
  }

  void setShortExact(FieldInfo fieldInfo, Object instanceOrNull, short value) {
    if(checkForPrimitiveAccess(fieldInfo, instanceOrNull, short.class)) {
      UnsafeUtils.putShort(getUnsafeTarget(fieldInfo, instanceOrNull), fieldInfo.fieldOffset, value);
    } else {
      setExact(fieldInfo, instanceOrNull, (V) (Short) value); // NOTE: auto-boxes value
    }
  }

  public final void setChar(Object instanceOrNull, char value) {
    if(!initialized) initAccess();

    setCharExact(fieldInfo, instanceOrNull, value);
  }

  void setCharExact(FieldInfo fieldInfo, Object instanceOrNull, char value) {
    if(checkForPrimitiveAccess(fieldInfo, instanceOrNull, char.class)) {
      UnsafeUtils.putChar(getUnsafeTarget(fieldInfo, instanceOrNull), fieldInfo.fieldOffset, value);
    } else {
      setExact(fieldInfo, instanceOrNull, (V) (Character) value); // NOTE: auto-boxes value
    }
  }

  public final void setFloat(Object instanceOrNull, float value) {
    if(!initialized) initAccess();

    setFloatExact(fieldInfo, instanceOrNull, value);
  }

  void setFloatExact(FieldInfo fieldInfo, Object instanceOrNull, float value) {
    if(checkForPrimitiveAccess(fieldInfo, instanceOrNull, float.class)) {
      UnsafeUtils.putFloat(getUnsafeTarget(fieldInfo, instanceOrNull), fieldInfo.fieldOffset, value);
    } else {
      setExact(fieldInfo, instanceOrNull, (V) (Float) value); // NOTE: auto-boxes value
    }
  }

  public final void setInt(Object instanceOrNull, int value) {
    if(!initialized) initAccess();

    setIntExact(fieldInfo, instanceOrNull, value);
  }

  void setIntExact(FieldInfo fieldInfo, Object instanceOrNull, int value) {
    if(checkForPrimitiveAccess(fieldInfo, instanceOrNull, int.class)) {
      UnsafeUtils.putInt(getUnsafeTarget(fieldInfo, instanceOrNull), fieldInfo.fieldOffset, value);
    } else {
      // With setInt on a long field, the fast path is refused because the types differ, the boxed
      // Integer reaches setExact, and failAccess throws instead of widening.
      setExact(fieldInfo, instanceOrNull, (V) (Integer) value); // NOTE: auto-boxes value
    }
  }

  public final void setDouble(Object instanceOrNull, double value) {
    if(!initialized) initAccess();

    setDoubleExact(fieldInfo, instanceOrNull, value);
  }

  void setDoubleExact(FieldInfo fieldInfo, Object instanceOrNull, double value) {
    if(checkForPrimitiveAccess(fieldInfo, instanceOrNull, double.class)) {
      UnsafeUtils.putDouble(getUnsafeTarget(fieldInfo, instanceOrNull), fieldInfo.fieldOffset, value);
    } else {
      setExact(fieldInfo, instanceOrNull, (V) (Double) value); // NOTE: auto-boxes value
    }
  }

  public final void setLong(Object instanceOrNull, long value) {
    if(!initialized) initAccess();

    setLongExact(fieldInfo, instanceOrNull, value);
  }

  void setLongExact(FieldInfo fieldInfo, Object instanceOrNull, long value) {
    if(checkForPrimitiveAccess(fieldInfo, instanceOrNull, long.class)) {
      UnsafeUtils.putLong(getUnsafeTarget(fieldInfo, instanceOrNull), fieldInfo.fieldOffset, value);
    } else {
      setExact(fieldInfo, instanceOrNull, (V) (Long) value); // NOTE: auto-boxes value
    }
  }

  public final void setString(Object instanceOrNull, String value) {
    if(!initialized) initAccess();

    setStringExact(fieldInfo, instanceOrNull, value);
  }

  void setStringExact(FieldInfo fieldInfo, Object instanceOrNull, String value) {
    if(checkForPrimitiveAccess(fieldInfo, instanceOrNull, String.class)) {
      UnsafeUtils.putObject(getUnsafeTarget(fieldInfo, instanceOrNull), fieldInfo.fieldOffset, value);
    } else {
      setExact(fieldInfo, instanceOrNull, (V) value);
    }
  }

  /**
   * Does nothing when the field is unsupported, instead of failing.
   */
  public final void setBooleanOrReturn(Object instanceOrNull, boolean valueType) {
    if(isSupported()) setBoolean(instanceOrNull, valueType);
  }

  public final void setByteOrReturn(Object instanceOrNull, byte valueType) {
    if(isSupported()) setByte(instanceOrNull, valueType);
  }

  public final void setShortOrReturn(Object instanceOrNull, short valueType) {
    if(isSupported()) setShort(instanceOrNull, valueType);
  }

  public final void setCharOrReturn(Object instanceOrNull, char valueType) {
    if(isSupported()) setChar(instanceOrNull, valueType);
  }

  public final void setIntOrReturn(Object instanceOrNull, int valueType) {
    if(isSupported()) setInt(instanceOrNull, valueType);
  }

  public final void setFloatOrReturn(Object instanceOrNull, float valueType) {
    if(isSupported()) setFloat(instanceOrNull, valueType);
  }

  public final void setLongOrReturn(Object instanceOrNull, long valueType) {
    if(isSupported()) setLong(instanceOrNull, valueType);
  }

  public final void setDoubleOrReturn(Object instanceOrNull, double valueType) {
    if(isSupported()) setDouble(instanceOrNull, valueType);
  }

  public final void setObjectOrReturn(Object instanceOrNull, V value) {
    if(isSupported()) setObject(instanceOrNull, value);
  }

  public final void setObject(Object instanceOrNull, V value) {
    if(!initialized) initAccess();

    setExact(fieldInfo, instanceOrNull, value);
  }

  /**
   * Writes with Unsafe putObject only after checking that the instance fits the field's
   * static-ness and declaring class, and that the value is null or assignable to a reference field
   * type. Any mismatch goes to failAccess.
   */
  void setExact(FieldInfo fieldInfo, Object instanceOrNull, V value) {
    if(isFieldAndTargetCompatible(fieldInfo, instanceOrNull) && isFieldAndValueCompatible(fieldInfo, value))
         UnsafeUtils.putObject(getUnsafeTarget(fieldInfo, instanceOrNull), fieldInfo.fieldOffset, value);
    else failAccess(null, instanceOrNull, value);
  }


  /**
   * Passes a null instance, so it suits static fields only; for an instance field Field.get throws
   * NullPointerException, which ends in failAccess.
   */
  public Object getStaticValue() {
    return getObject(null);
  }

  /**
   * The cast to V is unchecked, so a wrong V shows up only where the caller uses the result.
   */
  public final V getObject(Object instanceOrNull) {
    if(!initialized) initAccess();

    return (V) getExact(fieldInfo, instanceOrNull);
  }

  /**
   * Reflective read behind every boxed path; Field.get boxes primitive values and ignores the
   * instance for a static field.
   */
  Object getExact(FieldInfo fieldInfo, Object instanceOrNull) {
    try {
      return fieldInfo.field.get(instanceOrNull);
    } catch(Throwable t) {
      throw getOrSetFailed(t, fieldInfo, instanceOrNull);
    }
  }

  /**
   * Every branch throws. Exceptions go to failAccess, an ExceptionInInitializerError is rethrown
   * as its cause, and any other Throwable is rethrown unchanged through
   * UnsafeUtils.throwException.
   */
  private RuntimeException getOrSetFailed(Throwable t, FieldInfo fieldInfo, Object instanceOrNull) {
    if(t instanceof Exception) {
      throw failAccess(t, instanceOrNull, null);
    } else if(t instanceof ExceptionInInitializerError) {
      throw UnsafeUtils.throwException(t.getCause());
    } else {
      throw UnsafeUtils.throwException(t);
    }
  }

  /**
   * targetType here is the accessed instance, reported by its class; a null instance or value
   * shows as null in the message.
   */
  private UnsupportedOperationException failAccess(Throwable t, Object targetType, Object value) {
    if(bistType.isEnabled())
      bistType.fail(t, "Failure accessing field '" + (fieldInfo != null ? fieldInfo.field : null) +
                       "' with target type '" + (targetType != null ? targetType.getClass() : null) +
                       "' and value type '" + (value != null ? value.getClass() : null) + "'");

    throw new UnsupportedOperationException("The JVM does not support this operation");
  }

  /**
   * Allows the Unsafe path only when the requested type is primitive and equal to the field's
   * type, and a null instance meets a static field or a non-null instance meets an instance field.
   * A static int field with null gives true; an instance int field with null gives false, so the
   * reflective path reports the error instead of an Unsafe read at a null base.
   */
  private static boolean checkForPrimitiveAccess(FieldInfo fieldInfo, Object instanceOrNull, Class primitiveType) {
    if(fieldInfo != null) {
      Field field = fieldInfo.field;

      if(field != null && primitiveType.isPrimitive() && primitiveType == field.getType()) {
        boolean isTargetNeeded = !Modifier.isStatic(field.getModifiers());

        if(instanceOrNull == null) return !isTargetNeeded;
        else                       return isTargetNeeded;
      }
    }

    return false;
  }

  /**
   * Reference fields accept null or any value of an assignable class; primitive fields give false,
   * so setExact never writes a primitive field.
   */
  private static boolean isFieldAndValueCompatible(FieldInfo fieldInfo, Object value) {
    if(fieldInfo != null) {
      Class fieldType = fieldInfo.field.getType();

      if(!fieldType.isPrimitive())
        return value == null || fieldType.isAssignableFrom(value.getClass());
    }

    return false;
  }

  /**
   * A null instance is accepted only for static fields. A non-null instance must be of the
   * declaring class or a subclass, and for a static field it is then ignored in favour of the
   * static base.
   */
  private static boolean isFieldAndTargetCompatible(FieldInfo fieldInfo, Object instanceOrNull) {
    if(fieldInfo != null) {
      Field field = fieldInfo.field;

      if(instanceOrNull == null)  return Modifier.isStatic(field.getModifiers());
      else                        return field.getDeclaringClass().isAssignableFrom(instanceOrNull.getClass());
    } else
      return false;
  }
}
