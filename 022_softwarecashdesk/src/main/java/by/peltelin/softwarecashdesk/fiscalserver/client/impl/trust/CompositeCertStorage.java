/*
 * Merges several CertStorage sources into one. getCertVerificationResources asks each child in
 * array order and wraps the results in an inner view. Each getter of that view builds a new list
 * by concatenating the children's lists in the same order, skipping null ones, so it never returns
 * null. close closes every child. With no children all three lists are empty, which the
 * certificate check treats as having no roots.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class CompositeCertStorage implements CertStorage{

    private CertStorage[] certStorages;

    public CompositeCertStorage(CertStorage... certStorages) {
        this.certStorages = certStorages;
    }

    @Override
    public CertVerificationResources getCertVerificationResources() throws CertReadException {
        CertVerificationResources[] resources = new CertVerificationResources[certStorages.length];

        // If a child throws CertReadException, it propagates and no composite is returned.
        for (int i = 0; i < certStorages.length; i++) {
            resources[i] = certStorages[i].getCertVerificationResources();
        }

        return new CompositeCertVerificationResources(resources);
    }

    private class CompositeCertVerificationResources implements CertVerificationResources{

        private CertVerificationResources[] resources;

        /**
         * Keeps the array as given; its order fixes the order of the merged lists.
         */
        public CompositeCertVerificationResources(CertVerificationResources[] resources) {
            this.resources = resources;
        }

        @Override
        public void close() {
            // A child's close failure is ignored so the remaining children still get closed.
            for (CertVerificationResources resource : resources) {
                try{
                    resource.close();
                }catch (Exception ignored){}
            }
        }

        @Override
        public List<X509Certificate> getRootCertList() {
            // Duplicates are kept: children holding 2 and 3 roots yield a list of 5.
            List<X509Certificate> rootCerts = new ArrayList<>();

            for (CertVerificationResources resource : resources) {
                if (resource.getRootCertList() != null){
                    rootCerts.addAll(resource.getRootCertList());
                }
            }

            return rootCerts;
        }

        @Override
        public List<X509Certificate> getIntermediateCertList() {
            List<X509Certificate> intermediateCerts = new ArrayList<>();

            for (CertVerificationResources resource : resources) {
                if (resource.getIntermediateCertList() != null){
                    intermediateCerts.addAll(resource.getIntermediateCertList());
                }
            }

            return intermediateCerts;
        }

        @Override
        public List<X509CRL> getCrlList() {
            List<X509CRL> crls = new ArrayList<>();

            for (CertVerificationResources resource : resources) {
                if (resource.getCrlList() != null){
                    crls.addAll(resource.getCrlList());
                }
            }

            return crls;
        }
    }
}
