/*
 * Builds an X.509 validity value whose two dates are DER-encoded as GeneralizedTime rather than by
 * the inherited encoding.
 */
package by.peltelin.crypto.tool;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.x509.CertificateValidity;

public class CertificateValidityGeneralizedTime extends CertificateValidity {

    private Date notBefore;
    private Date notAfter;

    public CertificateValidityGeneralizedTime(Date begin, Date end) {
        super(begin, end);
        // Copies are kept because encode reads only these fields; a null argument fails here, so
        // both fields are set after construction.
        this.notBefore = new Date(begin.getTime());
        this.notAfter = new Date(end.getTime());
    }

    @Override
    public void encode(OutputStream out) throws IOException {
        if (notBefore == null || notAfter == null) {
            throw new IOException("CertAttrSet:CertificateValidity: null values to encode.\n");
        }
        DerOutputStream pair = new DerOutputStream();
        pair.putGeneralizedTime(notBefore);
        pair.putGeneralizedTime(notAfter);
        DerOutputStream seq = new DerOutputStream();
        // Wraps the two times, notBefore first, in one SEQUENCE tag with its length.
        seq.write((byte) DerValue.tag_Sequence, pair);
        out.write(seq.toByteArray());
    }

}
