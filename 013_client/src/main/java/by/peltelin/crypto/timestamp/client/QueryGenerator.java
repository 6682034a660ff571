/*
 * Builds a time-stamp Query for some data: the data is hashed with the named digest algorithm, and
 * that hash plus the matching AlgorithmId become the query's MessageImprint.
 */
package by.peltelin.crypto.timestamp.client;

import by.peltelin.crypto.timestamp.MessageImprint;
import by.peltelin.crypto.timestamp.Query;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import sun.security.x509.AlgorithmId;

public class QueryGenerator {

    /**
     * One name feeds both MessageDigest and AlgorithmId.get, so it must be one both accept;
     * otherwise NoSuchAlgorithmException escapes and no query is returned.
     */
    public static Query generate(String digestAlgorithmName, byte[] data) throws NoSuchAlgorithmException {
        Query query = new Query();
        byte[] hash = computeDigest(data, digestAlgorithmName);
        query.setMessage(new MessageImprint(AlgorithmId.get(digestAlgorithmName), hash));
        return query;
    }

    private static byte[] computeDigest(byte[] data, String algName) throws NoSuchAlgorithmException {

        MessageDigest md = MessageDigest.getInstance(algName);
        md.reset();
        md.update(data);
        return md.digest();
    }
}
