package by.peltelin.crypto.pkcs.pkcs10;

import java.io.IOException;

import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.x509.AlgorithmId;

/**
 * A certification request (PKCS#10) from its signed part and a signature made over that part's
 * encoding:
 * <pre>
 * CertificationRequest ::= SEQUENCE { certificationRequestInfo CertificationRequestInfo,
 *     signatureAlgorithm AlgorithmIdentifier, signature BIT STRING }
 * </pre>
 */
public class PKCS10 {

    private final PKCS10TBS tbs;
    private final AlgorithmId signatureAlgorithm;
    private final byte[] signature;

    public PKCS10(PKCS10TBS tbs, AlgorithmId signatureAlgorithm, byte[] signature) {
        this.tbs = tbs;
        this.signatureAlgorithm = signatureAlgorithm;
        this.signature = signature.clone();
    }

    public byte[] getEncoded() throws IOException {
        DerOutputStream tmp = new DerOutputStream();
        tmp.write(tbs.getEncoded());
        signatureAlgorithm.encode(tmp);
        tmp.putBitString(signature);
        DerOutputStream seq = new DerOutputStream();
        seq.write(DerValue.tag_Sequence, tmp);
        return seq.toByteArray();
    }
}
