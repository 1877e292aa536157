package obnonex.controller.messages;

import org.json.simple.JSONAware;
import org.json.simple.JSONObject;

import java.util.Arrays;

import obnonex.ArmrInfo;
import obnonex.connectivity.JsonMessagesTranslator;
import obnonex.connectivity.MediaType;
import obnonex.utils.StringUtils;

/**
 * Base class for request messages. Each message is sent as JSON bytes with the application/json
 * media type.
 */
public abstract class RequestMessage implements JSONAware, SerializableToByteArray {
    @Override
    public byte[] getBytes() {
        return JsonMessagesTranslator.mapRequestMessageToJsonAsBytes(this);
    }

    @Override
    public MediaType getMediaType() {
        return MediaType.APPLICATION_JSON;
    }

    @SuppressWarnings("unchecked")
    protected void writeArmrInfo(JSONObject result, ArmrInfo info) {
        if (info == null) {
            return;
        }

        // The versions are flattened to a single string, while the models become a JSON array.
        result.put("armrVersion", ArmrInfo.toString(info.getVersions()));
        result.put("armrModels", Arrays.asList(info.getModels()));
    }

    protected void appendArmrInfo(StringBuilder buffer, ArmrInfo info) {
        if (info == null) {
            return;
        }

        // In the text form the models are joined with commas, unlike the JSON, which holds them
        // as an array.
        buffer.append(", armrVersion: ").append(ArmrInfo.toString(info.getVersions()))
                .append(", armrModels: ").append(StringUtils.join(info.getModels(), ","));
    }
}
