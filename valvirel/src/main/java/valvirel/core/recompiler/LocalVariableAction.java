/*
 * Holds one replacement for local variables and answers typed replace calls with either the stored
 * value or the caller's original. An action is one of three kinds. A primitive action serves one
 * slot: a ValueInfo tag sits in replacedObject and the bits sit in replacedPrimitive. An object
 * action serves one slot and is tagged by OBJECT's ordinal in replacedPrimitive. A compound action
 * holds an array of values indexed by slot and is tagged by COMPOUND's ordinal. A successful set
 * overwrites all three fields, so the last one decides the kind.
 */
package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

import valvirel.core.env.KeepClassMember;

@Inaccessible
public class LocalVariableAction extends Action
{
	/**
	 * Any bit set here means the slot does not fit the 16-bit char kept in replacedVariable; e.g.
	 * 0x10000 and -1 (0xFFFFFFFF) both fail, while 0 to 65535 pass.
	 */
	private static final int INVALID_LOCAL_VARIABLE_MASK = 0xFFFF0000;

	/**
	 * For primitive actions a ValueInfo constant naming the type, for object actions the
	 * replacement itself (possibly null), and for compound actions the Object[] of per-slot
	 * values.
	 */
	private Object replacedObject;
	/**
	 * Primitive bits widened to long (float and double as raw IEEE bits, boolean as 1 or 0), or
	 * the ordinal of OBJECT or COMPOUND for the other two kinds.
	 */
	private long replacedPrimitive;
	/**
	 * Slot being replaced; compound actions set it to 0 and index into their array by slot
	 * instead.
	 */
	private char replacedVariable;

	/**
	 * Each constructor only calls the matching set, so the same slot check and exceptions apply.
	 */
	public LocalVariableAction(final int variable, final boolean value)
	{
		set(variable, value);
	}

	public LocalVariableAction(final int variable, final char value)
	{
		set(variable, value);
	}

	public LocalVariableAction(final int variable, final byte value)
	{
		set(variable, value);
	}

	public LocalVariableAction(final int variable, final short value)
	{
		set(variable, value);
	}

	public LocalVariableAction(final int variable, final int value)
	{
		set(variable, value);
	}

	public LocalVariableAction(final int variable, final float value)
	{
		set(variable, value);
	}

	public LocalVariableAction(final int variable, final long value)
	{
		set(variable, value);
	}

	public LocalVariableAction(final int variable, final double value)
	{
		set(variable, value);
	}

	public LocalVariableAction(final int variable, final Object value)
	{
		set(variable, value);
	}

	public LocalVariableAction(final Object[] values)
	{
		set(values);
	}

	public void set(final int variable, final boolean value)
	{
		replacedObject = ValueInfo.BOOLEAN;
		// Kept as 1 or 0; replace(int, boolean) turns it back by comparing with 1.
		replacedPrimitive = value ? 1 : 0;

		// The type tag and value are written before this check, so a rejected slot leaves those
		// two fields already changed.
		if((variable & INVALID_LOCAL_VARIABLE_MASK) == 0)
		{
			replacedVariable = (char)variable;
		}
		else
		{
			throw RecompilerError.unsupportedOperation();
		}
	}

	public void set(final int variable, final char value)
	{
		replacedObject = ValueInfo.CHAR;
		replacedPrimitive = value;

		if((variable & INVALID_LOCAL_VARIABLE_MASK) == 0)
		{
			replacedVariable = (char)variable;
		}
		else
		{
			throw RecompilerError.unsupportedOperation();
		}
	}

	public void set(final int variable, final byte value)
	{
		replacedObject = ValueInfo.BYTE;
		replacedPrimitive = value;

		if((variable & INVALID_LOCAL_VARIABLE_MASK) == 0)
		{
			replacedVariable = (char)variable;
		}
		else
		{
			throw RecompilerError.unsupportedOperation();
		}
	}

	public void set(final int variable, final short value)
	{
		replacedObject = ValueInfo.SHORT;
		replacedPrimitive = value;

		if((variable & INVALID_LOCAL_VARIABLE_MASK) == 0)
		{
			replacedVariable = (char)variable;
		}
		else
		{
			throw RecompilerError.unsupportedOperation();
		}
	}

	public void set(final int variable, final int value)
	{
		replacedObject = ValueInfo.INT;
		replacedPrimitive = value;

		if((variable & INVALID_LOCAL_VARIABLE_MASK) == 0)
		{
			replacedVariable = (char)variable;
		}
		else
		{
			throw RecompilerError.unsupportedOperation();
		}
	}

	public void set(final int variable, final float value)
	{
		replacedObject = ValueInfo.FLOAT;
		// Raw bits keep NaN payloads exactly; the int is sign-extended into the long, and
		// replace(int, float) narrows it back with an int cast before converting.
		replacedPrimitive = Float.floatToRawIntBits(value);

		if((variable & INVALID_LOCAL_VARIABLE_MASK) == 0)
		{
			replacedVariable = (char)variable;
		}
		else
		{
			throw RecompilerError.unsupportedOperation();
		}
	}

	public void set(final int variable, final long value)
	{
		replacedObject = ValueInfo.LONG;
		replacedPrimitive = value;

		if((variable & INVALID_LOCAL_VARIABLE_MASK) == 0)
		{
			replacedVariable = (char)variable;
		}
		else
		{
			throw RecompilerError.unsupportedOperation();
		}
	}

	public void set(final int variable, final double value)
	{
		replacedObject = ValueInfo.DOUBLE;
		// Raw long bits come back unchanged through Double.longBitsToDouble in replace(int,
		// double).
		replacedPrimitive = Double.doubleToRawLongBits(value);

		if((variable & INVALID_LOCAL_VARIABLE_MASK) == 0)
		{
			replacedVariable = (char)variable;
		}
		else
		{
			throw RecompilerError.unsupportedOperation();
		}
	}

	public void set(final int variable, final Object value)
	{
		// A ValueInfo in replacedObject marks a primitive action, so accepting one here would make
		// the replacement look like a type tag; null is allowed and becomes the replacement.
		if(value != null && value.getClass() == ValueInfo.class)
		{
			throw RecompilerError.unsupportedOperation();
		}
		else
		{
			replacedObject = value;
			replacedPrimitive = ValueInfo.OBJECT.ordinal();
		}

		if((variable & INVALID_LOCAL_VARIABLE_MASK) == 0)
		{
			replacedVariable = (char)variable;
		}
		else
		{
			throw RecompilerError.unsupportedOperation();
		}
	}

	public void set(final Object... values)
	{
		if(values.length >= 0)
		{
			// The array itself is kept, so later changes the caller makes to its elements show up
			// in replace results.
			replacedObject = values;
			replacedPrimitive = ValueInfo.COMPOUND.ordinal();
			replacedVariable = 0;
		}
		else
		{
			throw RecompilerError.unsupportedOperation();
		}
	}

	/**
	 * Returns the raw replacedObject: the ValueInfo tag for primitive actions, the replacement for
	 * object actions, or the array for compound ones.
	 */
	public Object values()
	{
		return replacedObject;
	}

	/**
	 * Shared lookup for compound actions: returns the element at the slot, or SKIP when the slot
	 * lies past the end so callers keep the original value. It throws for any other kind, which is
	 * how a typed replace on an action of a different type fails. Example: for values {7, "x"},
	 * slot 0 gives 7 and slot 5 gives SKIP.
	 */
	private final Object replaceFromMany(final int variable)
	{
		if(replacedPrimitive == ValueInfo.COMPOUND.ordinal())
		{
			final Object[] values = (Object[])replacedObject;
			if(variable < values.length)
			{
				return values[variable];
			}
			else
			{
				return ValueInfo.SKIP;
			}
		}
		else
		{
			throw RecompilerError.unsupportedOperation();
		}
	}

	/**
	 * Same pattern in every typed replace below. When the action holds this exact type, the stored
	 * value comes back only for the matching slot, and the passed value for any other slot. Any
	 * other kind falls through to the compound lookup. Example: after set(3, true), replace(3,
	 * false) gives true and replace(4, false) gives false.
	 */
	@Override
	@KeepClassMember
	public boolean replace(final int variable, final boolean value)
	{
		if(replacedObject == ValueInfo.BOOLEAN)
		{
			if(replacedVariable == variable)
			{
				return replacedPrimitive == 1;
			}
			else
			{
				return value;
			}
		}
		else
		{
			return replaceFromMany(variable, value);
		}
	}

	/**
	 * In a compound array the element must be the boxed type of the call. SKIP passes the original
	 * through, and anything else, including a null element, throws.
	 */
	private final boolean replaceFromMany(final int variable, final boolean value)
	{
		final Object replacedValue = replaceFromMany(variable);
		if(replacedValue instanceof Boolean)
		{
			return (Boolean)replacedValue;
		}
		else if(replacedValue == ValueInfo.SKIP)
		{
			return value;
		}
		else
		{
			throw RecompilerError.unsupportedOperation();
		}
	}

	@Override
	@KeepClassMember
	public byte replace(final int variable, final byte value)
	{
		if(replacedObject == ValueInfo.BYTE)
		{
			if(replacedVariable == variable)
			{
				return (byte)replacedPrimitive;
			}
			else
			{
				return value;
			}
		}
		else
		{
			return replaceFromMany(variable, value);
		}
	}

	private final byte replaceFromMany(final int variable, final byte value)
	{
		final Object replacedValue = replaceFromMany(variable);
		if(replacedValue instanceof Byte)
		{
			return (Byte)replacedValue;
		}
		else if(replacedValue == ValueInfo.SKIP)
		{
			return value;
		}
		else
		{
			throw RecompilerError.unsupportedOperation();
		}
	}

	@Override
	@KeepClassMember
	public short replace(final int variable, final short value)
	{
		if(replacedObject == ValueInfo.SHORT)
		{
			if(replacedVariable == variable)
			{
				return (short)replacedPrimitive;
			}
			else
			{
				return value;
			}
		}
		else
		{
			return replaceFromMany(variable, value);
		}
	}

	private final short replaceFromMany(final int variable, final short value)
	{
		final Object replacedValue = replaceFromMany(variable);
		if(replacedValue instanceof Short)
		{
			return (Short)replacedValue;
		}
		else if(replacedValue == ValueInfo.SKIP)
		{
			return value;
		}
		else
		{
			throw RecompilerError.unsupportedOperation();
		}
	}

	@Override
	@KeepClassMember
	public char replace(final int variable, final char value)
	{
		if(replacedObject == ValueInfo.CHAR)
		{
			if(replacedVariable == variable)
			{
				return (char)replacedPrimitive;
			}
			else
			{
				return value;
			}
		}
		else
		{
			return replaceFromMany(variable, value);
		}
	}

	private final char replaceFromMany(final int variable, final char value)
	{
		final Object replacedValue = replaceFromMany(variable);
		if(replacedValue instanceof Character)
		{
			return (Character)replacedValue;
		}
		else if(replacedValue == ValueInfo.SKIP)
		{
			return value;
		}
		else
		{
			throw RecompilerError.unsupportedOperation();
		}
	}

	@Override
	@KeepClassMember
	public int replace(final int variable, final int value)
	{
		if(replacedObject == ValueInfo.INT)
		{
			if(replacedVariable == variable)
			{
				return (int)replacedPrimitive;
			}
			else
			{
				return value;
			}
		}
		else
		{
			return replaceFromMany(variable, value);
		}
	}

	private final int replaceFromMany(final int variable, final int value)
	{
		final Object replacedValue = replaceFromMany(variable);
		if(replacedValue instanceof Integer)
		{
			return (Integer)replacedValue;
		}
		else if(replacedValue == ValueInfo.SKIP)
		{
			return value;
		}
		else
		{
			throw RecompilerError.unsupportedOperation();
		}
	}

	@Override
	@KeepClassMember
	public float replace(final int variable, final float value)
	{
		if(replacedObject == ValueInfo.FLOAT)
		{
			if(replacedVariable == variable)
			{
				// Narrow to int first: the stored long holds the float's 32 raw bits
				// sign-extended.
				return Float.intBitsToFloat((int)replacedPrimitive);
			}
			else
			{
				return value;
			}
		}
		else
		{
			return replaceFromMany(variable, value);
		}
	}

	private final float replaceFromMany(final int variable, final float value)
	{
		final Object replacedValue = replaceFromMany(variable);
		if(replacedValue instanceof Float)
		{
			return (Float)replacedValue;
		}
		else if(replacedValue == ValueInfo.SKIP)
		{
			return value;
		}
		else
		{
			throw RecompilerError.unsupportedOperation();
		}
	}

	@Override
	@KeepClassMember
	public long replace(final int variable, final long value)
	{
		if(replacedObject == ValueInfo.LONG)
		{
			if(replacedVariable == variable)
			{
				return replacedPrimitive;
			}
			else
			{
				return value;
			}
		}
		else
		{
			return replaceFromMany(variable, value);
		}
	}

	private final long replaceFromMany(final int variable, final long value)
	{
		final Object replacedValue = replaceFromMany(variable);
		if(replacedValue instanceof Long)
		{
			return (Long)replacedValue;
		}
		else if(replacedValue == ValueInfo.SKIP)
		{
			return value;
		}
		else
		{
			throw RecompilerError.unsupportedOperation();
		}
	}

	@Override
	@KeepClassMember
	public double replace(final int variable, final double value)
	{
		if(replacedObject == ValueInfo.DOUBLE)
		{
			if(replacedVariable == variable)
			{
				return Double.longBitsToDouble(replacedPrimitive);
			}
			else
			{
				return value;
			}
		}
		else
		{
			return replaceFromMany(variable, value);
		}
	}

	private final double replaceFromMany(final int variable, final double value)
	{
		final Object replacedValue = replaceFromMany(variable);
		if(replacedValue instanceof Double)
		{
			return (Double)replacedValue;
		}
		else if(replacedValue == ValueInfo.SKIP)
		{
			return value;
		}
		else
		{
			throw RecompilerError.unsupportedOperation();
		}
	}

	@Override
	@KeepClassMember
	public Object replace(final int variable, final Object value)
	{
		// Object actions are tagged through replacedPrimitive rather than replacedObject, since
		// replacedObject holds the replacement itself.
		if(replacedPrimitive == ValueInfo.OBJECT.ordinal())
		{
			// A primitive action whose stored bits equal OBJECT's ordinal still has a ValueInfo
			// tag in replacedObject; this check keeps it from being taken for an object action.
			if(replacedObject == null || replacedObject.getClass() != ValueInfo.class)
			{
				if(replacedVariable == variable)
				{
					return replacedObject;
				}
				else
				{
					return value;
				}
			}
			else
			{
				return replaceFromMany(variable, value);
			}
		}
		else
		{
			return replaceFromMany(variable, value);
		}
	}

	/**
	 * Unlike the primitive variants, any element other than SKIP is returned as is, including null
	 * or a value of any class.
	 */
	private final Object replaceFromMany(final int variable, final Object value)
	{
		final Object replacedValue = replaceFromMany(variable);
		if(replacedValue != ValueInfo.SKIP)
		{
			return replacedValue;
		}
		else
		{
			return value;
		}
	}
}
