// Stand-in for the framework's CryptoUtil: encrypts and decrypts through the EnDecrypt set, AES-256 by default.
package com.zoho.framework.utils.crypto;

import java.security.GeneralSecurityException;

public final class CryptoUtil {

    private static EnDecrypt enDecrypt = new EnDecryptAES256Impl();

    private CryptoUtil() {
    }

    public static void setEnDecryptInstance(final EnDecrypt instance) {
        enDecrypt = instance;
    }

    public static String encrypt(final String plainText) throws GeneralSecurityException {
        return enDecrypt.encrypt(plainText);
    }

    public static String decrypt(final String cipherText) throws GeneralSecurityException {
        return enDecrypt.decrypt(cipherText);
    }
}
