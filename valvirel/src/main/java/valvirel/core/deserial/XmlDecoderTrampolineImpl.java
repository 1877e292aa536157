/*
 * Implements the XMLDecoder hooks. Entry and exit events bracket the backend's deserialization
 * boundary, readObjectImpl performs the decoder's readObject and marks its result tainted, and the
 * listener hooks install exception listeners. A custom listener is wrapped so that exceptions are
 * forwarded only while the backend has found no attack.
 */
package valvirel.core.deserial;

import java.beans.ExceptionListener;
import java.beans.XMLDecoder;

import valvirel.core.jaf.deserial.DeserialBackend;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.Tainter;
import valvirel.core.trampolines.XmlDecoderTrampoline;

public class XmlDecoderTrampolineImpl extends XmlDecoderTrampoline {

    private static final Tainter deserializationTainter = new Tainter(TaintSource.XML_DESERIALIZATION);

    private static final DeserialBackend BACKEND = DeserialBackend.getBackend();

    private static DeserialBackend getDeserialBackend(){
        return BACKEND;
    }

    @Override
    protected void readObjectEntryEvent() {
        getDeserialBackend().boundaryEntered();
    }

    @Override
    protected void readObjectExitEvent() {
        getDeserialBackend().boundaryExited();
    }

    @Override
    protected Object readObjectImpl(XMLDecoder instance){
        // Calls the decoder's own readObject and returns its result marked tainted.
        return deserializationTainter.setTainted(instance.readObject());
    }

    @Override
    protected void setExceptionListener(XMLDecoder instance, ExceptionListener exceptionListener) {
        try {
            // Any throwable from setting the listener is swallowed, so this hook never fails.
            instance.setExceptionListener(exceptionListener);
        } catch(Throwable tt) {
        }
    }

    @Override
    protected void setCustomExceptionListener(XMLDecoder instance, ExceptionListener exceptionListener) {
        try {
            ExceptionListener deserExceptionListener = getDeserialExceptionListener(exceptionListener);
            instance.setExceptionListener(deserExceptionListener);
        } catch(Throwable tt) {
        }
    }

    /**
     * Once hasAttackBeenFound is true, every exception is dropped. Before that, an exception goes
     * to the original listener, or, when there is none, to System.err followed by "Continuing
     * ...".
     */
    private ExceptionListener getDeserialExceptionListener(final ExceptionListener originalListener) {
        ExceptionListener listener = new ExceptionListener() {
            public void exceptionThrown(Exception exception) {
                if(originalListener != null) {
                    if (!BACKEND.hasAttackBeenFound()) originalListener.exceptionThrown(exception);
                } else {
                    if (!BACKEND.hasAttackBeenFound()) {
                        // without a listener of its own, report the exception on the console
                        logAsRI(exception);
                    }
                }
            }
        };
        return listener;
    }

    private static void logAsRI(Exception e) {
        System.err.println(e);
        System.err.println("Continuing ...");
    }
}
