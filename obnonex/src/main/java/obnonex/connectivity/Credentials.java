package obnonex.connectivity;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * An id and password sent as HTTP basic authentication.
 */
public class Credentials implements BasicAuthentication {

    protected final String id;
    protected final String password;

    protected Credentials(final String id, final String password) {
        this.id = id;
        this.password = password;
    }

    public String getId() {
        return id;
    }

    public String getPassword() {
        return password;
    }

    /**
     * @return "Basic " followed by the base64 form of "id:password"; a missing password counts as empty
     */
    public String basicAuthFormat() {
        // A null password gives "id:", so the header stays well formed. For example, id "a" with
        // no password encodes "a:" as "Basic YTo=". A null id is concatenated as the text "null".
        final String idAndPassword = id + ':' + (password == null ? "" : password);
        return "Basic " + Base64.getEncoder().encodeToString(idAndPassword.getBytes(StandardCharsets.UTF_8));
    }
}
