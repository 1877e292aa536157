package obnonex.properties;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.exceptions.EncryptionOperationNotPossibleException;
import org.jasypt.properties.PropertyValueEncryptionUtils;

import obnonex.Messages;
import obnonex.safezone.Configuration;

/**
 * Encrypted agent property values, written as <code>ENC(...)</code>. They are decrypted with jasypt's
 * password based string encryptor (algorithm PBEWithMD5AndDES), whose password is the agent property
 * <code>oceanic.EncryptionPassword</code>.
 */
public final class Encryption {

    /**
     * Agent property holding the password that decrypts <code>ENC(...)</code> values.
     */
    static final String PASSWORD_PROPERTY = "EncryptionPassword";

    /**
     * This mask replaces every ENC(...) value, whatever its length.
     */
    private static final String MASK = "ENC(*****)";

    private Encryption() {
    }

    /**
     * @return the text with every <code>ENC(...)</code> value replaced by <code>ENC(*****)</code>, so the
     *         encrypted text never reaches a log
     */
    public static String maskEncryptedText(final String text) {
        if (text == null) {
            return null;
        }
        // The match runs from "ENC(" to the first ")". For example, "a=ENC(xyz) b" becomes
        // "a=ENC(*****) b", and "ENC()" is masked too.
        return text.replaceAll("ENC\\([^)]*\\)", MASK);
    }

    /**
     * @param encryptedText an <code>ENC(...)</code> value, or the bare encrypted text
     * @return the decrypted text
     * @throws IllegalStateException when the password is not set or the text cannot be decrypted
     */
    public static String decrypt(final String encryptedText) {
        // The password is read raw. getObnonexProperty would call decrypt again if the password
        // itself were written as ENC(...).
        final String password = Configuration.OBNONEX_PROPERTIES.getRawObnonexProperty(PASSWORD_PROPERTY);
        if (password == null) {
            throw new IllegalStateException(Messages.encryptionOperationFailed(
                    "Property \"" + ObnonexProperties.PROPERTY_PREFIX + PASSWORD_PROPERTY + "\" is not defined."));
        }
        // A new encryptor is built on each call and nothing is cached, so a changed password
        // applies from the next call.
        final StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
        encryptor.setPassword(password);
        try {
            // ENC(...) is unwrapped before decrypting. Bare text is handed to the encryptor as it
            // is.
            return PropertyValueEncryptionUtils.isEncryptedValue(encryptedText)
                   ? PropertyValueEncryptionUtils.decrypt(encryptedText, encryptor)
                   : encryptor.decrypt(encryptedText);
        } catch (EncryptionOperationNotPossibleException e) {
            // A wrong password and a damaged text both end up here with the same message.
            throw new IllegalStateException(Messages.encryptionOperationFailed(Messages.ENCRYPTION_OPERATION_IS_NOT_POSSIBLE));
        }
    }
}
