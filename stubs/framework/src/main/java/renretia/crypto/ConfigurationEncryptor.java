/* Stand-in for the host framework, which cannot be had here: only the members the plug-in modules call. */
package renretia.crypto;

/**
 * Config is kept in plain text here, so decrypting hands the text back.
 */
public class ConfigurationEncryptor {

    public String decrypt(String value) {
        return value;
    }
}
