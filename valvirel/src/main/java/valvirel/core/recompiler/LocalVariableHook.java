/*
 * Records the expected ValueInfo type of each local variable slot of one hooked method and answers
 * whether a slot holds a given type. Slots live in a list that grows on demand. Unknown slots are
 * filled with SKIP, which get and replace treat as no answer. The second half of a long or double
 * is marked VOID, which they treat as an error.
 */
package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

import java.util.ArrayList;

@Inaccessible
public class LocalVariableHook extends ActionHook
{
	private final ArrayList<ValueInfo> localVariables;

	public LocalVariableHook(final String className,
                             final String methodName,
                             final String descriptor,
                             final boolean declaredOnly,
                             final ValueInfo... initialLocals)
	{
		super(className, methodName, descriptor, declaredOnly);

		localVariables = new ArrayList<>(initialLocals.length);
		// Array positions map to slots, and the entry after a LONG or DOUBLE is skipped because
		// set already marks that slot VOID; e.g. {INT, LONG, x, OBJECT} puts OBJECT in slot 3 and
		// ignores x.
		for(int i = 0; i < initialLocals.length; i++)
		{
			final ValueInfo _newLocal = initialLocals[i];
			set(i, _newLocal);
			if(_newLocal == ValueInfo.LONG || _newLocal == ValueInfo.DOUBLE)
			{
				i++;
			}
		}
	}

	public LocalVariableHook(final String className,
                             final String methodName,
                             final String descriptor,
                             final boolean declaredOnly,
                             final int localsCount)
	{
		super(className, methodName, descriptor, declaredOnly);

		// Only presizes the backing array; the list stays empty, so every get returns SKIP until
		// set is called.
		localVariables = new ArrayList<>(localsCount);
	}

	public LocalVariableHook(final String className,
                             final String methodName,
                             final String descriptor,
                             final boolean declaredOnly)
	{
		super(className, methodName, descriptor, declaredOnly);

		localVariables = new ArrayList<>();
	}

	public void set(int index, final ValueInfo newLocal)
	{
		if(newLocal != null && newLocal != ValueInfo.VOID && newLocal != ValueInfo.COMPOUND)
		{
			ensureCapacity(index, newLocal);

			localVariables.set(index, newLocal);

			// Wide values occupy the following slot as well
			if(newLocal == ValueInfo.LONG || newLocal == ValueInfo.DOUBLE)
			{
				localVariables.set(index + 1, ValueInfo.VOID);
			}

			if(index == 0)
			{
				return;
			}

			// Writing over the second half of a wide value on the left breaks that value, so its
			// slot becomes VOID too.
			final ValueInfo _leftLocal = localVariables.get(index - 1);
			if(_leftLocal == ValueInfo.LONG || _leftLocal == ValueInfo.DOUBLE)
			{
				localVariables.set(index - 1, ValueInfo.VOID);
			}
		}
		else
		{
			throw RecompilerError.unsupportedOperation();
		}
	}

	public ValueInfo get(int index)
	{
		// Slots past the end are unknown rather than errors; negative slots and VOID halves throw.
		if(index >= localVariables.size())
		{
			return ValueInfo.SKIP;
		}
		else if(index >= 0)
		{
			final ValueInfo replacedValue = localVariables.get(index);
			if(replacedValue != ValueInfo.VOID)
			{
				return replacedValue;
			}
		}

		throw RecompilerError.invalidState();
	}

	@Override
	public boolean replace(final int index, final ValueInfo newLocal)
	{
		// True when the slot's recorded type equals newLocal, false when the slot is unknown, and
		// an error for any other mismatch.
		final ValueInfo replacedValue = get(index);
		if(replacedValue == newLocal)
		{
			return true;
		}
		else if(replacedValue == ValueInfo.SKIP)
		{
			return false;
		}
		else
		{
			throw RecompilerError.invalidState();
		}
	}

	private void ensureCapacity(int index, final ValueInfo newLocal)
	{
		if(newLocal == ValueInfo.LONG || newLocal == ValueInfo.DOUBLE)
		{
			index++;
		}

		// Pads with SKIP up to the last slot written, one further for wide values; e.g. size 2 and
		// set(3, LONG) adds slots 2, 3 and 4.
		for(int capacity = localVariables.size(); capacity <= index; capacity++)
		{
			localVariables.add(ValueInfo.SKIP);
		}
	}
}
