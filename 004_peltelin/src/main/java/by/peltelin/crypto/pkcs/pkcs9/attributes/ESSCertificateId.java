package by.peltelin.crypto.pkcs.pkcs9.attributes;

import java.io.IOException;
import java.math.BigInteger;

import sun.security.util.DerInputStream;
import sun.security.util.DerValue;
import sun.security.x509.GeneralNameInterface;
import sun.security.x509.GeneralNames;
import sun.security.x509.X500Name;

/**
 * One certificate of a signing certificate attribute (RFC 2634):
 * <pre>
 * ESSCertID ::= SEQUENCE { certHash OCTET STRING, -- SHA-1 of the whole certificate
 *                          issuerSerial IssuerSerial OPTIONAL }
 * IssuerSerial ::= SEQUENCE { issuer GeneralNames, serialNumber CertificateSerialNumber }
 * </pre>
 */
public class ESSCertificateId {

    private final byte[] certHash;
    private BigInteger serialNumber;
    private X500Name issuer;

    public ESSCertificateId(DerValue value) throws IOException {
        DerInputStream in = value.data;
        certHash = in.getOctetString();
        if (in.available() > 0) {
            DerInputStream issuerSerial = in.getDerValue().data;
            GeneralNames names = new GeneralNames(issuerSerial.getDerValue());
            serialNumber = issuerSerial.getBigInteger();
            for (int i = 0; i < names.size(); i++) {
                GeneralNameInterface name = names.get(i).getName();
                if (name instanceof X500Name) {
                    issuer = (X500Name) name;
                    break;
                }
            }
        }
    }

    public byte[] getCertHash() {
        return certHash.clone();
    }

    /**
     * Null when the identifier carries no IssuerSerial.
     */
    public BigInteger getSerialNumber() {
        return serialNumber;
    }

    /**
     * The directory name among the issuer's names; null when there is none or no IssuerSerial.
     */
    public X500Name getIssuer() {
        return issuer;
    }
}
