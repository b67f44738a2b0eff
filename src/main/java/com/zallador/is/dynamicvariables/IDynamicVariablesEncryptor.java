package com.zallador.is.dynamicvariables;

/**
 * Encryption of values and storage of passwords in the outbound password store.
 */
public interface IDynamicVariablesEncryptor {

    String encryptData(String plainData) throws Exception;

    String decryptData(String encryptedData) throws Exception;

    boolean isEncrypted(String password) throws Exception;

    void updatePasswordInPassMan(String passwordHandle, String password) throws Exception;

    String createNewHandle(String providerPrefix, String propertyHandle);
}
