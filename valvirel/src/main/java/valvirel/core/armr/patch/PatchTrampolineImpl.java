/*
 * Connects the abstract PatchTrampoline hooks to the frame code in this package. Every hook that
 * takes a header casts it to FrameImpl through toFrame. It then hands that frame, with whatever
 * index, value or type it received, to the matching static FrameImpl method and returns that
 * result unchanged. allocFrameImpl produces the object that later calls pass back as the header.
 * runImpl passes a frame and an instrumentation ID to CodeBlockTrampoline.patch. The class
 * declares no fields, so anything saved or restored lives in whatever FrameImpl the caller passes.
 */
package valvirel.core.armr.patch;

import valvirel.core.trampolines.PatchTrampoline;

public final class PatchTrampolineImpl extends PatchTrampoline
{// -------------------------------------------------------------------------------
	/**
	 * This unchecked cast is shared by every header-taking hook. A header that is not a FrameImpl
	 * throws ClassCastException here, and a null header reaches the FrameImpl call as null.
	 */
	private static FrameImpl toFrame(Object ctx) {
		return (FrameImpl)ctx;
	}
	public PatchTrampolineImpl() {
		super();
	}

	// -------------------------------------------------------------------------------
	@Override
	public Object runImpl(Object headerObj, long instrumentationID) throws Throwable
	{
		// Both a failed cast and any Throwable thrown by CodeBlockTrampoline.patch propagate to
		// the caller, as the throws clause allows.
		return CodeBlockTrampoline.patch(toFrame(headerObj), instrumentationID);
	}
	// -------------------------------------------------------------------------------
	@Override
	protected Object allocFrameImpl(int frameSize, int maxOpStack)
	{
		// The returned Object is what the save, restore, return and inference hooks cast back to
		// FrameImpl, so it is the value to pass as their header.
		return FrameImpl.allocFrame(frameSize, maxOpStack);
	}
	// -------------------------------------------------------------------------------
	@Override
	protected Object saveBooleanImpl(boolean buffer, Object header, int index) {
		// Each save hook takes the value first, then the frame and slot index, and returns
		// FrameImpl's result rather than the frame itself. The eight primitive types and
		// references each have their own override.
		return FrameImpl.saveBoolean(buffer, toFrame(header), index);
	}
	@Override
	protected Object saveByteImpl(byte buffer, Object header, int index) {
		return FrameImpl.saveByte(buffer, toFrame(header), index);
	}
	@Override
	protected Object saveShortImpl(short buffer, Object header, int index) {
		return FrameImpl.saveShort(buffer, toFrame(header), index);
	}
	@Override
	protected Object saveCharImpl(char buffer, Object header, int index) {
		return FrameImpl.saveChar(buffer, toFrame(header), index);
	}
	@Override
	protected Object saveIntImpl(int buffer, Object header, int index) {
		return FrameImpl.saveInt(buffer, toFrame(header), index);
	}
	@Override
	protected Object saveFloatImpl(float buffer, Object header, int index) {
		return FrameImpl.saveFloat(buffer, toFrame(header), index);
	}
	@Override
	protected Object saveLongImpl(long buffer, Object header, int index) {
		return FrameImpl.saveLong(buffer, toFrame(header), index);
	}
	@Override
	protected Object saveDoubleImpl(double buffer, Object header, int index) {
		return FrameImpl.saveDouble(buffer, toFrame(header), index);
	}
	@Override
	protected Object saveReferenceImpl(Object buffer, Object header, int index) {
		return FrameImpl.saveReference(buffer, toFrame(header), index);
	}
	// -------------------------------------------------------------------------------

	@Override
	protected boolean restoreBooleanImpl(Object header, int index) {
		// Restore hooks read a slot by index from the same frame. The typed variants, plus a
		// String one, hand the value back already in its declared type.
		return FrameImpl.restoreBoolean(toFrame(header), index);
	}
	@Override
	protected byte restoreByteImpl(Object header, int index) {
		return FrameImpl.restoreByte(toFrame(header), index);
	}
	@Override
	protected char restoreCharImpl(Object header, int index) {
		return FrameImpl.restoreChar(toFrame(header), index);
	}
	@Override
	protected short restoreShortImpl(Object header, int index) {
		return FrameImpl.restoreShort(toFrame(header), index);
	}
	@Override
	protected int restoreIntImpl(Object header, int index) {
		return FrameImpl.restoreInt(toFrame(header), index);
	}
	@Override
	protected float restoreFloatImpl(Object header, int index) {
		return FrameImpl.restoreFloat(toFrame(header), index);
	}
	@Override
	protected long restoreLongImpl(Object header, int index) {
		return FrameImpl.restoreLong(toFrame(header), index);
	}
	@Override
	protected double restoreDoubleImpl(Object header, int index) {
		return FrameImpl.restoreDouble(toFrame(header), index);
	}
	@Override
	protected Object restoreReferenceImpl(Object header, int index) {
		return FrameImpl.restoreReference(toFrame(header), index);
	}
	@Override
	protected String restoreStringImpl(Object header, int index) {
		return FrameImpl.restoreString(toFrame(header), index);
	}

	// -------------------------------------------------------------------------------

	@Override
	protected boolean returnBooleanImpl(Object header) {
		// Return hooks take only the frame, with no index, and cover the same types as the restore
		// hooks.
		return FrameImpl.returnBoolean(toFrame(header));
	}
	@Override
	protected byte returnByteImpl(Object header) {
		return FrameImpl.returnByte(toFrame(header));
	}
	@Override
	protected short returnShortImpl(Object header) {
		return FrameImpl.returnShort(toFrame(header));
	}
	@Override
	protected char returnCharImpl(Object header) {
		return FrameImpl.returnChar(toFrame(header));
	}
	@Override
	protected int returnIntImpl(Object header) {
		return FrameImpl.returnInt(toFrame(header));
	}
	@Override
	protected float returnFloatImpl(Object header) {
		return FrameImpl.returnFloat(toFrame(header));
	}
	@Override
	protected long returnLongImpl(Object header) {
		return FrameImpl.returnLong(toFrame(header));
	}
	@Override
	protected double returnDoubleImpl(Object header) {
		return FrameImpl.returnDouble(toFrame(header));
	}
	@Override
	protected Object returnReferenceImpl(Object header) {
		return FrameImpl.returnReference(toFrame(header));
	}
	@Override
	protected String returnStringImpl(Object header) {
		return FrameImpl.returnString(toFrame(header));
	}
	@Override
	protected boolean isReturnedImpl(Object header) {
		// The result comes straight from FrameImpl.isReturned, and nothing here caches it.
		return FrameImpl.isReturned(toFrame(header));
	}

	// -------------------------------------------------------------------------------

	@Override
	protected Object inferVariableImpl(Object header, int varIndex) {
		// The three inference hooks differ only in their key: a variable index, a Class, or none
		// at all for inferenceImpl.
		return FrameImpl.inferVariable(toFrame(header), varIndex);
	}
	@Override
	protected Object inferTypeImpl(Object header, Class type) {
		return FrameImpl.inferType(toFrame(header), type);
	}
	@Override
	protected int inferenceImpl(Object header) {
		return FrameImpl.inference(toFrame(header));
	}

	// -------------------------------------------------------------------------------

	@Override
	protected boolean isErrorImpl(Throwable obj, String ecName)
	{
		// Unlike the other hooks, this one never touches a frame: the Throwable and name go to
		// FrameImpl.isError as given.
		return FrameImpl.isError(obj, ecName);
	}

}
