/*
 * Wraps a java.security.MessageDigest and accepts only the algorithm named "Belt", obtained from
 * the "AvAndroidProvider" provider. Each digest and update call is passed straight to that
 * instance.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl;

import by.peltelin.softwarecashdesk.fiscalserver.client.MessageDigest;

import java.security.DigestException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public class DefaultMessageDigest implements MessageDigest {
    private java.security.MessageDigest instance;

    DefaultMessageDigest(String algorithm) throws NoSuchAlgorithmException, NoSuchProviderException {
        // The name match ignores case, and every other name ends in NoSuchAlgorithmException. If
        // the named provider is not installed, getInstance throws NoSuchProviderException.
        if ("Belt".equalsIgnoreCase(algorithm)) {
            instance = java.security.MessageDigest.getInstance("Belt", "AvAndroidProvider");
        } else {
            throw new NoSuchAlgorithmException("Only Belt message digest supported");
        }
    }

    @Override
    public byte[] digest() throws DigestException {
        return instance.digest();
    }

    @Override
    public byte[] digest(byte[] data) throws DigestException {
        return instance.digest(data);
    }

    @Override
    public void update(byte input) throws DigestException {
        instance.update(input);
    }

    @Override
    public void update(byte[] input) throws DigestException {
        instance.update(input);
    }

    @Override
    public void update(byte[] input, int offset, int len) throws DigestException {
        instance.update(input, offset, len);
    }

    @Override
    public void close() {
        // Dropping the instance means any digest or update call after close fails with a
        // NullPointerException.
        instance = null;
    }
}
