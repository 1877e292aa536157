package valvirel.core.recompiler;

/**
 * JVM opcodes that appear in class files but that ASM's {@link org.objectweb.asm.Opcodes} does not
 * name, because its visitors fold them into their general forms (for example LDC_W into LDC, or
 * ILOAD_0 into ILOAD 0). The class file readers here meet them in the raw bytecode.
 */
public interface AdditionalOpcodes {
    int ILOAD_0 = 0x1a;
    int LLOAD_0 = 0x1e;
    int FLOAD_0 = 0x22;
    int DLOAD_0 = 0x26;
    int ALOAD_0 = 0x2a;
    int ISTORE_0 = 0x3b;
    int LSTORE_0 = 0x3f;
    int FSTORE_0 = 0x43;
    int DSTORE_0 = 0x47;
    int ASTORE_0 = 0x4b;
    int LDC_W = 0x13;
    int LDC2_W = 0x14;
    int WIDE = 0xc4;
    int GOTO_W = 0xc8;
    int JSR_W = 0xc9;
}
