/*
 * Declares an incremental hash: update feeds bytes, digest returns a hash or hashes the data given
 * to it, and every hashing call may throw DigestException.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client;

import java.security.DigestException;

/**
 * Функция хэширования.
 */
public interface MessageDigest {
    byte[] digest() throws DigestException;

    byte[] digest(byte[] data) throws DigestException;

    void update(byte input) throws DigestException;

    void update(byte[] input) throws DigestException;

    void update(byte[] input, int offset, int len) throws DigestException;

    void close();
}
