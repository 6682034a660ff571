package by.peltelin.provider.certpath;

import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;

import sun.security.util.Debug;
import sun.security.x509.X500Name;

/**
 * Similar to {@link X509CertSelector}, but the subject name is compared 
 * as an X.500 name.
 */
public class LDAPCertSelector extends X509CertSelector
{
    /**
     * Subject comparison stays off until setMatchCertificateSubject(true) is called, even when a
     * subject is set.
     */
    private boolean matchCertificateSubject = false;
    private X500Name subject;
    private static final Debug debug = Debug.getInstance("certpath");

    /**
     * Decides on x500 level whether to compare subjects in {@link #match} or not.
     */
    public void setMatchCertificateSubject(boolean match)
    {
        matchCertificateSubject = match;
    }
    
    /**
     * @see #setMatchCertificateSubject
     */
    public boolean getMatchCertificateSubject()
    {
      return matchCertificateSubject;
    }

    /**
     * Sets the subjectName criterion. The subject distinguished name
     * in the <code>X509Certificate</code> must match the specified
     * subjectName.
     * 
     * @param subjectDN
     *          The subject distinguished name as <code>String</code>.
     * @throws IOException
     *           if a parsing error occurs.
     */
    public void setSubject(String subjectDN) throws IOException
    {
        // This keeps the subject only in this class; the parent's subject criterion is never set.
        // A null clears the criterion.
        if (subjectDN == null)
        {
            subject = null;
        } 
        else
        {
            subject = new X500Name(subjectDN);
        }
    }
    
    /**
     * Sets the subjectName criterion. The subject distinguished name 
     * in the <code>X509Certificate</code> must match the 
     * specified subjectDER.
     * 
     * @param subjectDER
     *            A <code>byte</code> array containing the ASN.1 DER
     *            encoding of a X.500 distinguished name.
     * @throws IOException
     *             if a parsing error occurs.
     */
    public void setSubject(byte[] subjectDER) throws IOException
    {
      subject = 
            subjectDER != null ? new X500Name(subjectDER) : null;
    }

    /**
     * Returns the required subject distinguished name as X500Name.
     * @return X500Name.
     */
    public X500Name getSubjectX500Name()
    {
        return subject;
    }

    /**
     * Returns the required subject distinguished name in ASN.1 
     * format or null. 
     */
    public byte[] getSubjectAsBytes() throws IOException
    {
        byte[] subjectDER = null;
        if (subject != null) {
            subjectDER = subject.getEncoded();
        }
        return subjectDER;
    }

    /**
     * Criteria held by X509CertSelector are checked first, then the subject set here.
     */
    public boolean match(Certificate cert)
    {
        if (!super.match(cert))
        {
            return false;
        }
        X509Certificate xcert = (X509Certificate)cert;

        // With no subject, or matching disabled, every X509Certificate is accepted.
        if (this.subject != null && matchCertificateSubject) {
            if (!matchSubject(subject, xcert)) {
                return false;
            }
        }

        return true;
    }

    private boolean matchSubject(X500Name subject, X509Certificate xcert)
    {
      // A certificate without a subject principal never matches.
      if (xcert.getSubjectX500Principal() == null) {
        return false;
      }

      try
        {
          // This is whole-name equality through X500Name, not the attribute-by-attribute,
          // order-free test used for CRL issuers.
          X500Name x500subject = new X500Name(xcert.getSubjectDN().getName());

          if (subject.equals(x500subject)) {
            return true;
            }
            if (debug != null) {
                debug.println("LdapCertSelector.match: " + "subject DNs don't match");
            }
            return false;
        }
        catch (IOException e)
        {
            if (debug != null)
            {
                debug.println("LdapCertSelector.match: " + "exception occured on subjects comparison.");
                debug.println(e.getMessage());
            }
            // A subject that cannot be parsed counts as a mismatch, not an error.
            return false;
        }
    }

    /**
     * Returns a copy of this object.
     * 
     * @return the copy
     */
    public Object clone() {
      LDAPCertSelector copy = null;
      copy = (LDAPCertSelector) super.clone();
      
      try {
        // Clone inner modifications on subject
        copy.subject = subject != null ? new X500Name(subject.getEncoded()) : null;
        // The subject is copied through its encoding, so the copy and the original never share an
        // X500Name. Failing to re-parse an encoding this object produced is treated as an internal
        // error.
        copy.setMatchCertificateSubject(matchCertificateSubject);
      } catch (IOException ioe) {
          /* Shouldn't happen */
        throw new InternalError(ioe.getMessage());
      }
    
      return copy;
    }
    
}
