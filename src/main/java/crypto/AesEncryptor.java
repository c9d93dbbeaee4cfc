package crypto;

/**
 * Encrypts a request body for the server: the same cipher as CryptoUtils.
 */
public class AesEncryptor {

    public static String encrypt(String plain, String key, String iv) {
        return CryptoUtils.encrypt(plain, key, iv);
    }
}
