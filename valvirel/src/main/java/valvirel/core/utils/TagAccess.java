/*
 * Stores per-accessor data on chains of Tag nodes: each node belongs to one TagAccess through its
 * accessType and holds one object reference and one long value. getTag(Tag, boolean) looks for
 * this accessor's node by identity, first at the head and then along nextTag, and appends a node
 * by compare-and-swap when asked to allocate. The primitive getters and setters pack every type
 * into the long value, with float and double kept as raw bits. The Object-taking overloads first
 * fetch the head node through TagAccessor, and the field offsets used by the CAS calls are found
 * once in the static initializer.
 */
package valvirel.core.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.ClassLoaderReference;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;

public final class TagAccess<V> extends TypeAccess {

	public TagAccess() {
		// With no arguments the accessor reports under TAINTING and passes Object's class name to
		// TypeAccess.
		this(BuiltInSelfTest.TAINTING, Object.class);
	}
	public TagAccess(Class<?> type) {
		this(BuiltInSelfTest.TAINTING, type);
	}
	public TagAccess(BuiltInSelfTest bistType) {
		this(bistType, Object.class);
	}

	public TagAccess(BuiltInSelfTest bistType, Class<?> type) {
		super(bistType, type.getName());
	}
	public TagAccess(BuiltInSelfTest bistType, ClassLoaderReference classloader, String taterName) {
		super(bistType, classloader, taterName);
	}
	public TagAccess(BuiltInSelfTest bistType, String taterName) {
		super(bistType, taterName);
	}

	@Override
	public boolean isSupported() {
		// Reports support unconditionally, whatever TypeAccess would report.
		return true;
	}

	public V getReference(Tag tag) {
		Tag tagInstance;
		// Looking up without allocation means a read never grows the chain; a missing node gives
		// null.
		if ((tagInstance = getTag(tag, false)) != null) {
			// The cast is unchecked, so a stored object of another type fails only where the
			// caller uses it as V.
			return (V)tagInstance.reference;
		}
		return null;
	}
	public void setReference(Tag tag, V object) {
		// Writes allocate this accessor's node on demand.
		getTag(tag, true).reference = object;
	}

	public void setReference(Object target, V object) {
		// getTag(target) reports a missing head tag but still passes null on, and getTag(Tag,
		// boolean) then throws.
		setReference(getTag(target), object);
	}

	public V getReference(Object target) {
		return getReference(getTag(target));
	}

	public V getReferenceNoNull(Object target) {
		return getReference(getTag(target));
	}

	public boolean getBoolean(Tag tag) {
		Tag tagInstance;
		// Any nonzero value reads as true; for example, after setInt(tag, 2), getBoolean returns
		// true. A missing node reads as false.
		if ((tagInstance = getTag(tag, false)) != null && tagInstance.value != 0) {
			return true;
		}
		return false;
	}

	public boolean getBoolean(Object target) {
		return getBoolean(getTag(target));
	}

	public void setBoolean(Tag tag, boolean b) {
		getTag(tag, true).value = b ? 1 : 0;
	}
	public void setBoolean(Object target, boolean b) {
		setBoolean(getTag(target), b);
	}

	public byte getByte(Tag tag) {
		Tag tagInstance;
		if ((tagInstance = getTag(tag, false)) != null) {
			// Reading narrows the long by truncation: a stored 300 reads back as byte 44. A
			// missing node reads as 0.
			return (byte)tagInstance.value;
		}
		return 0;
	}
	public byte getByte(Object target) {
		return getByte(getTag(target));
	}

	public void setByte(Tag tag, byte b) {
		// Widening to long sign-extends, so byte -1 is stored as -1L and reads back as -1.
		getTag(tag, true).value = b;
	}
	public void setByte(Object target, byte b) {
		setByte(getTag(target), b);
	}
	public short getShort(Tag tag) {
		Tag tagInstance;
		if ((tagInstance = getTag(tag, false)) != null) {
			return (short)tagInstance.value;
		}
		return 0;
	}
	public short getShort(Object target) {
		return getShort(getTag(target));
	}

	public void setShort(Tag tag, short s) {
		getTag(tag, true).value = s;
	}
	public void setShort(Object target, short s) {
		setShort(getTag(target), s);
	}
	public char getChar(Tag tag) {
		Tag tagInstance;
		if ((tagInstance = getTag(tag, false)) != null) {
			return (char)tagInstance.value;
		}
		return 0;
	}
	public char getChar(Object target) {
		return getChar(getTag(target));
	}

	public void setChar(Tag tag, char c) {
		// char widens without a sign, so the character with code 65535 is stored as 65535L.
		getTag(tag, true).value = c;
	}
	public void setChar(Object target, char c) {
		setChar(getTag(target), c);
	}

	public float getFloat(Tag tag) {
		Tag tagInstance;
		if ((tagInstance = getTag(tag, false)) != null) {
			// setFloat stores the raw int bits sign-extended into the long; the int cast takes
			// back the low 32 bits, which keeps NaN payloads intact.
			return Float.intBitsToFloat((int)tagInstance.value);
		}
		return 0;
	}
	public float getFloat(Object target) {
		return getFloat(getTag(target));
	}

	public void setFloat(Tag tag, float f) {
		getTag(tag, true).value = Float.floatToRawIntBits(f);
	}
	public void setFloat(Object target, float f) {
		setFloat(getTag(target), f);
	}

	public int getInt(Tag tag) {
		Tag tagInstance;
		if ((tagInstance = getTag(tag, false)) != null) {
			return (int)tagInstance.value;
		}
		return 0;
	}
	public int getInt(Object target) {
		return getInt(getTag(target));
	}

	public void setInt(Tag tag, int i) {
		getTag(tag, true).value = i;
	}
	public void setInt(Object target, int i) {
		setInt(getTag(target), i);
	}

	public double getDouble(Tag tag) {
		Tag tagInstance;
		if ((tagInstance = getTag(tag, false)) != null) {
			// Doubles use all 64 bits of value.
			return Double.longBitsToDouble(tagInstance.value);
		}
		return 0;
	}
	public double getDouble(Object target) {
		return getDouble(getTag(target));
	}
	public void setDouble(Tag tag, double d) {
		getTag(tag, true).value = Double.doubleToRawLongBits(d);
	}
	public void setDouble(Object target, double d) {
		setDouble(getTag(target), d);
	}

	private Tag getTag(Tag tag, boolean allocateIfMissing) {

		if (tag != null) {

			// Fast path: the head node already belongs to this accessor, compared by identity.
			if (tag.accessType == this) {
				return tag;
			}
			// slow path
			return getTagSlow(tag, allocateIfMissing);
		}
		// A null head tag always ends in the exception built by failNoTagWithThrow.
		throw failNoTagWithThrow();
	}

	private Tag getTagSlow(Tag tag, boolean allocateIfMissing) {

		Tag curTag = tag;
		Tag nextTag = tag.nextTag;

		// curTag ends on the last node, which addTag needs as the place to append.
		while(nextTag != null) {

			if (nextTag.accessType == this) {
				return nextTag;
			}
			curTag = nextTag;
			nextTag = nextTag.nextTag;
		}

		if (allocateIfMissing) {

			return addTag(tag, curTag);
		}

		return null;
	}

	private  Tag addTag(Tag tag, Tag curTag) {

		// A lone, unowned head node is claimed in place instead of appending a node. If the CAS
		// loses, the head is still reused when the winner was this same accessor.
		if (tag ==curTag && tag.accessType == null) {

			if (UnsafeUtils.compareAndSwapObject(tag, ACCESS_TYPE_OFFSET, null, this) || tag.accessType == this) {
				return tag;
			}
		}

		Tag nextTag = new Tag();
		// The owner is set before the node is linked, so other threads never see it in the chain
		// without an owner.
		nextTag.accessType = this;

		// A failed CAS means another thread appended first, so the loop advances to that node,
		// returns it if it belongs to this accessor, and otherwise retries at the new end.
		while (!UnsafeUtils.compareAndSwapObject(curTag, NEXT_TAG_OFFSET, null, nextTag)) {
			curTag = curTag.nextTag;
			if (curTag.accessType == this) {
				return curTag;
			}
		}
		return nextTag;
	}

	private void failNoTag() {
		bistType.fail("Attempt to retrieve tag reference/value from null tag");
	}

	private UnsupportedOperationException failNoTagWithThrow() {
		return bistType.failWithThrow("Attempt to retrieve tag reference/value from null tag");
	}

	public Tag getTagOrNull(Object target) {
		// Delegates to TagAccessor for the head tag of target.
		return TagAccessor.getTag(target);
	}

	public Tag getTag(Object target) {
		Tag tag = getTagOrNull(target);
		if (tag == null) {
			failNoTag();
		}
		return tag;
	}

	public boolean compareAndSetObject(Tag tag, Object oldValue, Object newValue) {
		if (tag == null) {
			failNoTag();
		}
		// The CAS acts on the given node itself; no search for this accessor's node is made here.
		return UnsafeUtils.compareAndSwapObject(tag, REFERENCE_OFFSET, oldValue, newValue);
	}

	public boolean compareAndSetLong(Tag tag, long oldValue, long newValue) {
		if (tag == null) {
			failNoTag();
		}
		return UnsafeUtils.compareAndSwapLong(tag, VALUE_OFFSET, oldValue, newValue);
	}

	private static final long ACCESS_TYPE_OFFSET;
	private static final long NEXT_TAG_OFFSET;
	private static final long REFERENCE_OFFSET;
	private static final long VALUE_OFFSET;
	static {
		long accessTypeOffset = 0L;
		long nextTagOffset = 0L;
		long referenceOffset = 0L;
		long valueOffset = 0L;
		try {
			// Offsets are matched by field type, not by name: a TagAccess field is the owner, a
			// Tag field the next link, an Object field the reference and a long field the value. A
			// second non-static field of one of these types would overwrite the earlier offset,
			// and a type that is not found leaves its offset at 0L.
			for(Field field: Tag.class.getDeclaredFields()) {
				if (!Modifier.isStatic(field.getModifiers())) {
					Class<?> type = field.getType();
					long offset = UnsafeUtils.objectFieldOffset(field);
					if (type == TagAccess.class) {
						accessTypeOffset = offset;
					}
					else if (type == Tag.class) {
						nextTagOffset = offset;
					}
					else if (type == Object.class) {
						referenceOffset = offset;
					}
					else if (type == Long.TYPE) {
						valueOffset = offset;
					}
				}
			}
		}
		catch (Exception e){
			BuiltInSelfTest.REFLECTION.fail(e);
		}
		ACCESS_TYPE_OFFSET = accessTypeOffset;
		NEXT_TAG_OFFSET = nextTagOffset;
		REFERENCE_OFFSET = referenceOffset;
		VALUE_OFFSET = valueOffset;
	}
}
