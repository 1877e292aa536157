package valvirel.core.trampolines;

import java.beans.ExceptionListener;
import java.beans.XMLDecoder;

import valvirel.core.recompiler.InvokeHookFor;

/**
 * Invoke hooks on java.beans.XMLDecoder: reading an object is a deserialization boundary whose
 * result is tainted, and the exception listener of the decoder is wrapped so that the errors of a
 * refused payload stay hidden.
 */
public abstract class XmlDecoderTrampoline extends BootstrapTrampoline {
    /**
     * Set by the first subclass constructed.
     */
    private static XmlDecoderTrampoline impl;

    /**
     * Only the first instance becomes the target of the static hooks; a later subclass instance is
     * never called through them.
     */
    protected XmlDecoderTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    protected abstract void readObjectEntryEvent();

    protected abstract void readObjectExitEvent();

    protected abstract Object readObjectImpl(XMLDecoder instance);

    protected abstract void setExceptionListener(XMLDecoder instance, ExceptionListener exceptionListener);

    protected abstract void setCustomExceptionListener(XMLDecoder instance, ExceptionListener exceptionListener);

    // must remain public
    @InvokeHookFor(method = "java/beans/XMLDecoder.readObject()Ljava/lang/Object;")
    public static Object readObject(XMLDecoder instance) {
        // The decoder reports its errors to its listener while reading, so the listener is the
        // wrapping one for the read only, and the application's own again after it.
        final ExceptionListener listener = instance.getExceptionListener();
        // Outside the try, so an entry event that throws leaves the listener untouched and fires
        // no exit event.
        impl.readObjectEntryEvent();
        try {
            impl.setCustomExceptionListener(instance, listener);
            return impl.readObjectImpl(instance);
        } finally {
            // Runs even when reading throws, so a failed read never leaves the wrapping listener
            // on the decoder.
            impl.setExceptionListener(instance, listener);
            impl.readObjectExitEvent();
        }
    }
}
