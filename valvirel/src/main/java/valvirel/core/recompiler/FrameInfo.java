package valvirel.core.recompiler;

import java.util.Arrays;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import valvirel.core.utils.ArraysUtils;

/**
 * Mirrors an ASM stack-map frame: locals and stack hold Opcodes type constants, internal-name
 * strings, or NewLabel entries, with long and double taking two slots, the second being TOP.
 */
class FrameInfo implements Opcodes {

	/**
	 * Marks a frame whose type has not been set; reset and the private constructor leave it here,
	 * while copyTo sets -1 instead.
	 */
	private static final int UNDEFINED_TYPE = -32768;	


	// internal types
	// NB: UNINITIALIZED_THIS, TOP, INTEGER, FLOAT, DOUBLE, LONG, 
	// NULL, RETURN_ADDRESS are instances of Opcodes
	static final class NewLabel extends Label {
		public final String type;
		NewLabel(String type) {this.type = type;}
	}
	
	/**
	 * Indexed by the NEWARRAY operand codes (T_BOOLEAN..T_LONG, all below 12), giving the array
	 * descriptor to push; other indices stay null.
	 */
	static final String[] NEWARRAY_TYPES = new String[12];
	static {NEWARRAY_TYPES[T_BOOLEAN] = "[Z";
	NEWARRAY_TYPES[T_CHAR] = "[C";
	NEWARRAY_TYPES[T_FLOAT] = "[F";
	NEWARRAY_TYPES[T_DOUBLE] = "[D";
	NEWARRAY_TYPES[T_BYTE] = "[B";
	NEWARRAY_TYPES[T_SHORT] = "[S";
	NEWARRAY_TYPES[T_INT] = "[I";
	NEWARRAY_TYPES[T_LONG] = "[J"; }

	public int frameType;
	public int stackCount;
	public Object[] stack;
	public int localsCount;
	public Object[] locals;

	private FrameInfo() {frameType = UNDEFINED_TYPE;}
	
	FrameInfo(int maxStack, int maxLocals) {reset(maxStack, maxLocals);}
	
	/**
	 * Reuses the arrays when large enough so one frame can be recycled across methods; counts drop
	 * to zero and the old contents are overwritten.
	 */
	void reset(int maxStack, int maxLocals) {
		this.frameType = UNDEFINED_TYPE;
		
		this.stackCount = 0;
		if (this.stack == null || this.stack.length < maxStack)
			this.stack = new Object[maxStack];
		else Arrays.fill(this.stack, null);
		
		this.localsCount = 0;
		if (this.locals == null || this.locals.length < maxLocals)
			this.locals = new Object[maxLocals];
		else Arrays.fill(this.locals, null);
	}
	
	/**
	 * Returns a value pushed on the stack of this frame.
	 * @param depth	the number of values between the one to be returned
	 * 	and the stack top (0: top element of the stack)
	 * @return the stack element
	 */
	Object peek(int depth) {return this.stack[this.stackCount - depth - 1];}
	
	/**
	 * Pushes a value onto the stack of this frame.
	 */
	void push(Object value) {
		// Category-2 values take two slots: e.g. pushing LONG on a stack of 3 writes LONG at 3 and
		// TOP at 4, leaving stackCount 5.
		int stackSize = value == LONG || value == DOUBLE? 2: 1;
		int newCount = this.stackCount + stackSize;
		// The char cast keeps the count within the unsigned 16-bit range the class file format
		// allows for max_stack.
		this.stackCount = (char) newCount;
		this.stack[newCount - stackSize] = value;
		if (stackSize == 2) this.stack[newCount - 1] = TOP;
	}
	
	/**
	 * Pops one or more values from the stack of this frame.
	 * @param count	the number of values to pop
	 */
	Object pop(int count) {
		// Returns the deepest of the popped slots; callers popping a long or double pass 2 or get
		// TOP back first.
		return count > 0? this.stack[this.stackCount -= count]: null;
	}
	
	
	/**
	 * Loads a local variable onto this frame's stack.
	 * @param index	the local variable's index
	 */
	void load(int index) {
		push(this.locals[index]);
	}
	
	/**
	 * Pops the top stack value and stores it to a local of this frame.
	 * @param index	the local variable's index
	 */
	void store(int index) {
		// A TOP on top means a two-slot value, so the real type sits one slot lower and both slots
		// are popped.
		Object value = pop(1);
		if (value == TOP) value = pop(1);
		store(index, value);
	}
	
	/**
	 * Stores a value to a local variable of this frame.
	 * @param index the local variable's index
	 * @param value the value
	 * @return the number of elements in the local variable's area
	 * 	(1 or 2: if value is long or double)
	 */
	int store(int index, Object value) {
		int varSize = value == LONG || value == DOUBLE? 2: 1;
		// Locals grow to cover the slot just written: storing DOUBLE at index 4 makes localsCount
		// at least 6, with TOP at 5.
		int estFrameSize = index + varSize;
		if (estFrameSize > this.localsCount)
			this.localsCount = (char) estFrameSize;
		
		// TOP goes in first, then the value, so both slots of a long or double are always
		// overwritten.
		if (varSize == 2) this.locals[estFrameSize - 1] = TOP;
		this.locals[estFrameSize - varSize] = value;
		
		return varSize;
	}
	
	void pushDescriptor(String descriptor, int initPos) {
		storeDescriptor(-1, descriptor, initPos);
	}
	
	// a negative frameSize pushes the types onto the stack, otherwise they are stored as locals from frameSize on
	int storeDescriptor(int frameSize, String descriptor, int initPos) {
		int pos = initPos;
		do {
			Object value;
			char c = descriptor.charAt(pos);
			switch (c) {
				case '(': pos++; continue;
				case ')': case 'V': return frameSize;
				case 'C': case 'B': case 'S' : case 'Z':
				case 'I': value = INTEGER; break;
				case 'F': value = FLOAT; break;
				case 'J': value = LONG; break;
				case 'D': value = DOUBLE; break;
				// Object types are recorded by internal name without the 'L' and ';', e.g.
				// "Ljava/lang/String;" becomes "java/lang/String".
				case 'L': pos++; value = descriptor.substring(pos, pos = descriptor.indexOf(';', pos)); break;
				case '[':
					int arrPos;
					for (arrPos = pos + 1; descriptor.charAt(arrPos) == '['; arrPos++);
					// Arrays keep their full descriptor: "[[I" stays "[[I", and
					// "[Ljava/lang/Object;" includes the trailing ';'.
					value = descriptor.substring(pos, (pos = descriptor.charAt(arrPos) != 'L'? arrPos: descriptor.indexOf(';', arrPos)) + 1);
					break;
				default: throw RecompilerError.invalidState();
			}
			pos++;

			if (frameSize < 0) push(value); else frameSize += store(frameSize, value);
		} while (pos < descriptor.length());
		
		return frameSize;
	}
	
	/**
	 * Maps an LDC constant to its verifier type; a Type constant is a Class unless its sort is
	 * METHOD, and any other sort throws.
	 */
	void pushConstant(Object o) {
		Class<?> type = o.getClass();
		if (type == String.class) push("java/lang/String");
		else if (type == Integer.class) push(INTEGER);
		else if (type == Type.class) {
			switch(((Type)o).getSort()) {
				case Type.METHOD: push("java/lang/invoke/MethodType"); break;
				case Type.OBJECT:
				case Type.ARRAY: push("java/lang/Class"); break;
				default: throw RecompilerError.invalidState();
			}
		}
		else if (type == Handle.class) push("java/lang/invoke/MethodHandle");
		else if (type == Float.class) push(FLOAT);
		else if (type == Long.class) push(LONG);
		else if (type == Double.class) push(DOUBLE);
		else throw RecompilerError.invalidState();
	}
	
	FrameInfo copy() {
		return copyTo(null);
	}
	
	FrameInfo copyTo(FrameInfo dst) {
		if (dst == null) dst = new FrameInfo();
		
		// A copy is marked -1 rather than UNDEFINED_TYPE so it can be told apart from a freshly
		// reset frame.
		dst.frameType = -1;
		
		dst.localsCount = this.localsCount;
		// Existing arrays are reused only if they fit the live entries; otherwise the whole source
		// array is copied to keep its capacity.
		if (dst.locals != null && dst.locals.length >= this.localsCount) 
			System.arraycopy(this.locals, 0, dst.locals, 0, this.localsCount);
		else dst.locals = ArraysUtils.copyOf(this.locals, this.locals.length);
		
		dst.stackCount = this.stackCount;
		if (dst.stack != null && dst.stack.length >= this.stackCount) 
			System.arraycopy(this.stack, 0, dst.stack, 0, this.stackCount);
		else dst.stack = ArraysUtils.copyOf(this.stack, this.stack.length);
		
		return dst;
	}
	
	@Override public String toString()  {
		StringBuilder sb = new StringBuilder("{");
		
		sb.append("locals(").append(localsCount).append(")=[");
		if (locals != null) {
			for (int i = 0; i < localsCount; i++) {
				if (i > 0) sb.append(", ");
				sb.append(toString(locals[i]));
			}
		}
		
		
		sb.append("], stack(").append(stackCount).append(")=[");
		if (stack != null) {
			for (int i = 0; i < stackCount; i++) {
				if (i > 0) sb.append(", ");
				sb.append(toString(stack[i]));
			}
		}
		
		sb.append("]}");
		return sb.toString();
	}
	
	/**
	 * The integer cases match the values of ASM's Opcodes frame type constants; any unrecognised
	 * object throws.
	 */
	static String toString(Object obj) {
		if (obj == null) return "<uninitialized>";
		else if (obj instanceof String) return (String)obj;
		else if (obj instanceof Integer) switch((Integer)obj) {
			case 3: return "D";
			case 2: return "F";
			case 1: return "I";
			case 4: return "J";
			case 5: return "ACONST_NULL";
			case 7: return "RETURN_ADDRESS";
			case 0: return "TOP";
			case 6: return "UNINITIALIZED_THIS";
		}
		else if (obj instanceof NewLabel)
			return "new " + ((NewLabel)obj).type;
		
		throw RecompilerError.invalidState();
	}
	
	

}
