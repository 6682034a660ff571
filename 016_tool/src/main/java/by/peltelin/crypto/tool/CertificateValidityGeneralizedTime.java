/*
 * Encodes a certificate validity period as one DER SEQUENCE holding two GeneralizedTime values,
 * replacing the superclass encoding. The dates are read back from the superclass through its
 * notBefore and notAfter attribute names.
 */
package by.peltelin.crypto.tool;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.x509.CertificateValidity;

public class CertificateValidityGeneralizedTime extends CertificateValidity {
    public CertificateValidityGeneralizedTime(Date notBefore, Date notAfter) {
        super(notBefore, notAfter);
    }

    public void encode(OutputStream out) throws IOException {
        Object obj = get("notBefore");
        Date firstDate = (Date) obj;
        obj = get("notAfter");
        Date lastDate = (Date) obj;
        // Both dates are required, and a missing one ends encoding with an IOException before
        // anything reaches out.
        if ((firstDate == null) || (lastDate == null)) throw new IOException("CertAttrSet:CertificateValidity: null values to encode.\n");

        DerOutputStream tmp = new DerOutputStream();
        tmp.putGeneralizedTime(firstDate);
        tmp.putGeneralizedTime(lastDate);

        DerOutputStream seq = new DerOutputStream();
        // The two times, notBefore first, are wrapped in one SEQUENCE so out receives a single
        // complete DER value.
        seq.write(DerValue.tag_Sequence, tmp);

        out.write(seq.toByteArray());
    }
}
