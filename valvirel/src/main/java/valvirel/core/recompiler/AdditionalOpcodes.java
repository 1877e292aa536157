package valvirel.core.recompiler;

/**
 * JVM opcodes that appear in class files but that ASM's {@link org.objectweb.asm.Opcodes} does not
 * name, because its visitors fold them into their general forms (for example LDC_W into LDC, or
 * ILOAD_0 into ILOAD 0). The class file readers here write them as numbers, so none is declared.
 */
public interface AdditionalOpcodes {
}
