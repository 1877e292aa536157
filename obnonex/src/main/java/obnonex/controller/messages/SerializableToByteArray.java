package obnonex.controller.messages;

import obnonex.connectivity.MediaType;

/**
 * A request body as sent over HTTP.
 */
public interface SerializableToByteArray {

    byte[] getBytes();

    /**
     * The media type sent with the body from getBytes. It must describe those bytes.
     */
    MediaType getMediaType();
}
