/*
 * Base for hook metadata that records a target class, always stored in slash-separated form
 * whichever separator the caller passed.
 */
package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

@Inaccessible
public abstract class HookInfo {

	public static final int UNKNOWN_OPCODE = -1;
	public static final int UNKNOWN_ACCESS_FLAGS = -1;

	protected final String targetClass;
	
	protected HookInfo(String targetClass) {this.targetClass = targetClass.replace('.', '/');}
	
	public final String getTargetClass() {return this.targetClass;}
}
