/*
 * Loads a PKCS#7 file through an X.509 CertificateFactory and sorts its certificates by role.
 * initialize must run first: it builds the factory, reads certificates and then CRLs in two
 * separate passes over the file, and finally classifies the certificates, so every getter returns
 * null until it has completed. Classification uses SCUtils: a certificate whose basic constraints
 * mark it as a CA goes to the root list when its issuer and subject names match, and to the
 * non-root list otherwise. Every other certificate lands in the end user list.
 */
package by.peltelin.crypto.tool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Certificates and CRLs read from a PKCS#7 file, with the certificates
 * grouped into root CA, non-root CA and end user certificates.
 */
public class Pkcs7Storage {

    private File inFile;

    private CertificateFactory certFactory;
    /**
     * These are raw collections filled by the factory; classifyCerts casts each certificate
     * element to X509Certificate.
     */
    private Collection certs;
    private Collection crls;
    private Collection rootCACerts;
    private Collection nonRootCACerts;
    private Collection finalUserCerts;

    public Pkcs7Storage (File inFile) {
        this.inFile = inFile;
    }

    /**
     * initialize certificate factory and parse all certificates and CRLs from storage
     * @throws CertificateException
     * @throws IOException
     * @throws CRLException
     */
    public void initialize() throws CertificateException, IOException, CRLException {
        certFactory = CertificateFactory.getInstance("X.509");

        parseCerts();
        parseCRLs();

        classifyCerts();
    }

    private void parseCerts() throws CertificateException, IOException {
        FileInputStream fis = null;

        try {
            // A fresh stream is opened for each pass because parsing consumes it; parseCRLs
            // reopens the same file.
            fis = new FileInputStream(inFile);

            this.certs = certFactory.generateCertificates(fis);
        } finally {
            // Closing in finally releases the file even when parsing throws.
            if (fis != null ) fis.close();
        }
    }

    private void parseCRLs() throws CertificateException, IOException, CRLException {
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(inFile);

            this.crls = certFactory.generateCRLs(fis);
        } finally {
            if (fis != null ) fis.close();
        }
    }

    public Collection getCrls() {
        return crls;
    }

    public Collection getCerts() {
        return certs;
    }

    public Collection getRootCACerts() { return rootCACerts; }

    public Collection getNonRootCACerts() { return nonRootCACerts; }

    public Collection getFinalUserCerts() { return finalUserCerts; }


    /**
     * split certificates into three groups: Root CA, non-root CA and User certificates
     */
    private void classifyCerts() {
        // The lists are rebuilt on each call, so calling initialize again replaces the earlier
        // groups instead of appending to them.
        this.rootCACerts = new LinkedList();
        this.nonRootCACerts = new LinkedList();
        this.finalUserCerts = new LinkedList();

        // This needs certs from parseCerts, which initialize runs earlier; called before that, it
        // dereferences null.
        Iterator certIterator = this.certs.iterator();

        while (certIterator.hasNext()) {
            X509Certificate cert = (X509Certificate) certIterator.next();

            if (SCUtils.isCACert(cert)) {
                if (SCUtils.isSelfSignedCert(cert)) {
                    rootCACerts.add(cert);
                } else {
                    nonRootCACerts.add(cert);
                }
            } else {
                finalUserCerts.add(cert);
            }
        }
    }


}
