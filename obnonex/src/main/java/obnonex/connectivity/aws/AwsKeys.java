/*
 * Reads the credentials and region used for signed requests from the properties. It fails early
 * when either key is blank, and it falls back to a fixed default region when none is set.
 */
package obnonex.connectivity.aws;

import obnonex.controller.ControllerException;
import obnonex.properties.ObnonexProperties;
import obnonex.utils.StringUtils;

class AwsKeys {
    private static final String AWS_DEFAULT_REGION = "wtk-portal-1";
    static final String HTTP_HEADER_X_AMZ_CONTENT_SHA256 = "x-amz-content-sha256";

    // DO NOT CHANGE - needed by the AWS signer utility
    final String serviceName = "execute-api";

    final String accessKey;
    final String secretKey;
    final String awsRegion;

    /**
     * Both keys are checked before the region is read. If both are missing, only the access key is
     * reported.
     */
    static AwsKeys getAwsKeys(final ObnonexProperties obnonexProperties) throws ControllerException {
        String accessKey = obnonexProperties.getProperty("oceanic.accessKey");
        String secretKey = obnonexProperties.getProperty("oceanic.secretKey");

        if (StringUtils.isBlank(accessKey)) {
            throw new ControllerException("When using Web Portal flag oceanic.accessKey is mandatory.");
        }
        if (StringUtils.isBlank(secretKey)) {
            throw new ControllerException("When using Web Portal flag oceanic.secretKey is mandatory.");
        }
        String awsRegion = obnonexProperties.getProperty("oceanic.region");

        return new AwsKeys(accessKey, secretKey, awsRegion);
    }

    private AwsKeys(String accessKey, String secretKey, String awsRegion) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        // For example, a blank oceanic.region gives awsRegion "wtk-portal-1", while any other
        // value is kept as given.
        this.awsRegion = StringUtils.isBlank(awsRegion) ? AWS_DEFAULT_REGION : awsRegion;
    }

}
