package obnonex.connectivity;

import java.io.IOException;

import obnonex.connectivity.aws.JsonWebToken;
import obnonex.controller.ControllerException;
import obnonex.controller.messages.ResponseMessage;
import obnonex.controller.messages.SerializableToByteArray;

/**
 * Interface supporting HTTP transactions for sending events.
 * Implemented by ElasticsearchTransporter and EventsTransporterToAws.
 */
public interface EventsTransporter {
    /**
     * Perform an HTTP POST request.
     *
     * @param remoteUri      Target URI of the request.
     * @param requestMessage Events over http as byte array.
     */
    <T extends ResponseMessage> T post(String remoteUri, SerializableToByteArray requestMessage, T responseMessage, JsonWebToken jwt) throws IOException;

    /**
     * Checks that the events destination can be reached.
     */
    void testConnectivity(JsonWebToken jwt) throws ControllerException;
}
