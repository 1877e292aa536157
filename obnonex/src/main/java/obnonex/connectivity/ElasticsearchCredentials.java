/*
 * Credentials for Elasticsearch, either read from configuration or given directly, with blank
 * values replaced by defaults.
 */
package obnonex.connectivity;

import obnonex.safezone.Configuration;
import obnonex.utils.StringUtils;

public final class ElasticsearchCredentials extends Credentials {

    /**
     * All three values are empty strings, so the user becomes "instance" and the password becomes
     * the empty key.
     */
    public static final ElasticsearchCredentials NO_CREDENTIALS_REQUIRED = new ElasticsearchCredentials("","","");

    public static ElasticsearchCredentials makeElasticsearchCredentials() {
        final String esUsername = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ElasticsearchUsername");
        final String esPassword = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ElasticsearchPassword");
        final String esKey = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ElasticsearchKey");

        return new ElasticsearchCredentials(esUsername, esPassword, esKey);
    }

    private static final String BASIC_AUTHENTICATION_DEFAULT_ID = "instance";

    /**
     * A blank username falls back to the default id;
     * a blank password falls back to the Elasticsearch key.
     */
    public ElasticsearchCredentials(String esUsername, String esPassword, String elasticsearchKey) {
        // Example: a blank user and a blank password with key k give user "instance" and password
        // k; a non-blank password is used even when a key is set.
        super(StringUtils.isBlank(esUsername) ? BASIC_AUTHENTICATION_DEFAULT_ID : esUsername,
                StringUtils.isBlank(esPassword) ? elasticsearchKey : esPassword);
    }
}
