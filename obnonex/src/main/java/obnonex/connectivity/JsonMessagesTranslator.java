/*
 * Converts messages to and from JSON using json-simple. Requests become UTF-8 bytes. A response
 * stream is read fully, parsed and loaded into the message object the caller supplies, which is
 * also returned.
 */
package obnonex.connectivity;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import obnonex.controller.messages.RequestMessage;
import obnonex.controller.messages.ResponseMessage;
import obnonex.safezone.Logger;

public abstract class JsonMessagesTranslator {

    private static final Logger logger = Logger.getInstance();

    public static <Q extends RequestMessage> byte[] mapRequestMessageToJsonAsBytes(Q message) {
        // The body is encoded as UTF-8, matching the declared request charset.
        return JSONValue.toJSONString(message).getBytes(StandardCharsets.UTF_8);
    }

    public static <S extends ResponseMessage> S mapJsonToResponseMessage(InputStream inputStream, S message) throws IOException {
        // available() is only an estimate, so the logged count may differ from the number of bytes
        // actually read.
        logger.debug("JsonMessageTranslator.mapJsonToResponseMessage() received aproximately [" + inputStream.available() + "] bytes");

        final JSONParser p = new JSONParser();
        try {
            // The body must be a JSON object at the top level for this cast to succeed.
            final JSONObject jsObject = (JSONObject) p.parse(read(inputStream));
            message.set(jsObject);
        } catch (ParseException e) {
            // Malformed JSON is logged rather than thrown, and the message is then returned
            // without having been set.
            logger.severe("JSON decoding failed. " + e.getMessage());
        }

        logger.debug("JsonMessageTranslator.mapJsonToResponseMessage() = "+ message);
        return message;
    }

    private static String read(InputStream inputStream) throws IOException {
        final ByteArrayOutputStream result = new ByteArrayOutputStream();
        final byte[] buffer = new byte[1024];
        int length;
        // Reads in 1024-byte chunks until end of stream; the stream is not closed here.
        while ((length = inputStream.read(buffer)) != -1) {
            result.write(buffer, 0, length);
        }
        // toString() decodes with the platform default charset.
        return result.toString();
    }
}
