// Stand-in for the framework's EnDecrypt interface: one encryption scheme for stored secrets.
package com.zoho.framework.utils.crypto;

import java.security.GeneralSecurityException;

public interface EnDecrypt {

    String encrypt(String plainText) throws GeneralSecurityException;

    String decrypt(String cipherText) throws GeneralSecurityException;
}
