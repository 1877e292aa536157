/*
 * Records edits to a class file's constant pool, either replacing or appending UTF8 and Class
 * entries, and rebuilds the class bytes with those edits spliced in. Pending entries sit in
 * newItems, indexed by constant pool slot, while newConstantPoolCount holds the pool count to
 * write; -1 means nothing has been edited. reset binds the editor to another class and clears
 * pending edits but keeps the array for reuse. getBytes copies the original bytes around each
 * replaced entry and appends new entries just before the access flags.
 */
package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import valvirel.core.config.VMLog;
import valvirel.core.utils.ArraysUtils;

@Inaccessible
public final class ConstantPoolEditor {

    /**
     * type is the constant pool tag; value is a String for tag 1 and an Integer UTF8 slot index
     * for tag 7, which is all getBytes can serialise.
     */
    static final class ConstantPoolItem {
        final int type;
        final Object value;

        ConstantPoolItem(int type, Object value) {
            this.type = type;  this.value = value;
        }
    }

    private static final int NEW_ITEMS_INCREMENT = 8;

    private ClassFileInfo classFile;
    /**
     * Stays -1 until the first edit; after that it is the next free slot, which is also the count
     * written into the rebuilt header.
     */
    private int newConstantPoolCount;
    private ConstantPoolItem[] newItems;

    public ConstantPoolEditor(ClassFileInfo classFile) {
        if (classFile == null) throw new NullPointerException();
        reset(classFile);
    }

    public ConstantPoolEditor(byte[] classBytes) {
        this(new ClassFileInfo(classBytes));
    }

    public ConstantPoolEditor(byte[] classBytes, int offset, int length) {
        this(new ClassFileInfo(classBytes, offset, length));
    }

    public ConstantPoolEditor reset(ClassFileInfo classFile) {
        this.classFile = classFile;
        this.newConstantPoolCount = -1;
        if (this.newItems != null) Arrays.fill(newItems, null);
        return this;
    }

    public ConstantPoolEditor reset(byte[] classBytes) {
        return reset(classBytes, 0, classBytes.length);
    }

    public ConstantPoolEditor reset(byte[] classBytes, int offset, int length) {
        // Reuses the current ClassFileInfo through its own reset instead of allocating a new one,
        // so a constructor must have run first.
        return reset(classFile.reset(classBytes, offset, length));
    }

    public ClassFileInfo getClassFile() {
        return classFile;
    }

    private void allocFields() {
        // Lazily starts from the original pool count and grows with slack: a count of 20 gives 28
        // slots, and once the count reaches 28 the array is copied to 36.
        if (newConstantPoolCount < 0) newConstantPoolCount = classFile.getConstantPoolCount();
        if (newItems == null)
            newItems = new ConstantPoolItem[newConstantPoolCount + NEW_ITEMS_INCREMENT];
        else if (newConstantPoolCount >= newItems.length)
            newItems = ArraysUtils.copyOf(newItems, newConstantPoolCount + NEW_ITEMS_INCREMENT);
    }

    private int editConstantPool(int index, int type, Object value) {
        allocFields();
        // A negative index means append at the current count, e.g. count 20 gives slot 20 and the
        // count becomes 21 (22 for a two-slot entry).
        if (index < 0) {
            index = newConstantPoolCount;
            // long (5) and double (6) entries take two constant pool slots
            if ((type == 5) || (type == 6)) newConstantPoolCount++;
            newConstantPoolCount++;
        }
        this.newItems[index] = new ConstantPoolItem(type, value);
        return index;
    }

    private int setConstant(int index, int type, Object value) {
        if (index < 0) throw RecompilerError.invalidState("Illegal constant pool index");
        // The type check only covers slots of the original pool; slots past it were appended by
        // this editor and have no original tag to compare.
        if (index < classFile.getConstantPoolCount() && classFile.getConstantPoolType(index) != type)
            throw RecompilerError.invalidState("Incompatible constant pool type");
        return editConstantPool(index, type, value);
    }

    public int addUTF8Constant(String utf8) {
        return editConstantPool(-1, 1, utf8);  // CONSTANT_Utf8
    }

    public int addClassConstant(String klass) {
        // Appends the UTF8 name first and then a Class entry pointing at it, so each call consumes
        // two new slots.
        return editConstantPool(-1, 7, addUTF8Constant(klass));  // CONSTANT_Class
    }

    public void setUTF8Constant(int index, String utf8) {
        setConstant(index, 1, utf8);
    }

    public void setClassConstant(int index, String klass) {
        // The existing Class slot is redirected to a freshly appended UTF8 entry; the UTF8 entry
        // it used before is left as it was.
        setConstant(index, 7, addUTF8Constant(klass));
    }

    public boolean setMatchingUTF8Constants(String searchValue, boolean prefixSearch, String newValuePrefix) {
        // Searching starts at slot 1 because class file constant pools have no entry at index 0.
        int index = 1;
        boolean changed = false;
        // The finder is expected to return a value of zero or less once nothing more matches,
        // which ends the loop.
        while ((index = classFile.findMatchingUTF8Constant(index, searchValue, prefixSearch)) > 0) {
            changed = true;
            String newValue = newValuePrefix;
            if (prefixSearch) {
                String oldValue = classFile.getUTF8Constant(index);
                // An exact match replaces the whole value; a prefix search swaps only the matched
                // leading part, e.g. "a/B" matched by "a/" with prefix "x/" becomes "x/B".
                newValue = newValuePrefix.concat(oldValue.substring(searchValue.length(), oldValue.length()));
            }
            // Advancing past the edited slot makes the next search resume after it, so each
            // matching slot is rewritten once.
            setUTF8Constant(index, newValue);  index++;
        }
        return changed;
    }

    public boolean setMatchingClassConstants(String searchValue, boolean prefixSearch, String newValuePrefix) {
        int index = 1;
        boolean changed = false;
        // Same scan as the UTF8 version, but matched by class name, with each hit redirected
        // through setClassConstant.
        while ((index = classFile.findMatchingClassConstant(index, searchValue, prefixSearch)) > 0) {
            changed = true;
            String newValue = newValuePrefix;
            if (prefixSearch) {
                String oldValue = classFile.getClassConstant(index);
                newValue = newValuePrefix.concat(oldValue.substring(searchValue.length(), oldValue.length()));
            }
            setClassConstant(index, newValue);  index++;
        }
        return changed;
    }

    public byte[] getBytes() {
        byte[] classBytes = classFile.getBytes();
        // With no edits the class file's own bytes are returned without rebuilding anything.
        if (newConstantPoolCount < 0) return classBytes;
        ByteArrayOutputStream baos = new ByteArrayOutputStream(classBytes.length);
        int offset = classFile.getMagicIndex();
        write(baos, classBytes, offset, 8);  // magic + versions
        // The 8 bytes are the magic number plus the minor and major versions; offset then jumps 10
        // bytes so the original 2-byte pool count is skipped and replaced.
        writeShort(baos, newConstantPoolCount);  offset += 10;
        // Slots are visited in ascending order, and each gap of unedited original entries is
        // copied in one block before the edited slot is written.
        for (int index = 1;  index < newItems.length;  index++) {
            ConstantPoolItem newItem = newItems[index];
            if (newItem == null) continue;
            // Once offset has reached the access flags, the original pool is fully copied, so
            // appended entries are simply written back to back.
            if (offset < classFile.getAccessFlagsIndex()) {
                // When a slot lookup returns a negative value, the access flags position stands in
                // as the end of the pool.
                int constantIndex = classFile.getConstantPoolIndex(index);
                if (constantIndex < 0) constantIndex = classFile.getAccessFlagsIndex();
                write(baos, classBytes, offset, constantIndex - offset);
                int prevType = 1;
                if ((newItem.type == 5) || (newItem.type == 6)) prevType += 1;
                // The original entry is skipped by jumping to the start of the following slot, two
                // slots ahead for tags 5 and 6.
                offset = classFile.getConstantPoolIndex(index + prevType);
                if (offset < 0) offset = classFile.getAccessFlagsIndex();
            }
            int type = newItem.type;
            writeByte(baos, type);
            if (type == 1) {
                byte[] utf8Constant = ((String)newItem.value).getBytes();
                // Length prefix is the number of encoded bytes, written as an unsigned 2-byte
                // value.
                writeShort(baos, utf8Constant.length);
                write(baos, utf8Constant);
            }
            else if (type == 7) {
                int utf8Index = (Integer)newItem.value;
                writeShort(baos, utf8Index);
            }
            else {
                VMLog.__assert(false, "not done yet for type=" + type);
                throw RecompilerError.unsupportedOperation();
            }
        }
        // Copies everything from the current offset to the end of the class: access flags, fields,
        // methods and attributes.
        write(baos, classBytes, offset, classFile.getEndIndex() - offset);
        return baos.toByteArray();
    }

    private static void writeByte(ByteArrayOutputStream baos, int value) {
        baos.write(value);
    }

    private static void writeShort(ByteArrayOutputStream baos, int value) {
        // Big-endian, as the class file format requires: 300 is written as 0x01 then 0x2C.
        baos.write((value >>> 8) & 0xff);
        baos.write((value >>> 0) & 0xff);
    }

    private static void write(ByteArrayOutputStream baos, byte[] bytes) {
        write(baos, bytes, 0, bytes.length);
    }

    private static void write(ByteArrayOutputStream baos, byte[] bytes, int offset, int length) {
        baos.write(bytes, offset, length);
    }

}
