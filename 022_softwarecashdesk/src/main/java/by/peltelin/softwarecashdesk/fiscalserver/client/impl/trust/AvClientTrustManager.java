/*
 * Checks TLS peer certificate chains against roots, intermediates and CRLs supplied by a
 * CertStorage rather than a platform trust store. Each check first tests the leaf's dates, then
 * opens the storage resources and merges the peer's intermediates with the stored ones without
 * duplicates. It then builds verify parameters (flags, current time, and host name or IP when
 * given) and hands everything to CertVerify. Each failure is thrown as CertValidityException
 * carrying a CertVerifyStatus code and its message. The crlMandatory flag, true by default, adds
 * further verify flags.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust;

import by.peltelin.crypto.conscrypt.cert.verify.CertVerify;
import by.peltelin.crypto.conscrypt.cert.verify.CertVerifyResult;
import by.peltelin.crypto.conscrypt.cert.verify.VerifyParams;
import by.peltelin.crypto.conscrypt.pkcs7.PKCS7;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.net.ssl.X509TrustManager;

/**
 * This class implements a TrustManager
 * that takes the root cert from the client, intermediate certs received from the server
 * and then performs normal certificate validation procedure.
 */
public class AvClientTrustManager implements X509TrustManager, X509HostCheckingTrustManager {
    private CertStorage certStorage;
    /**
     * Read only by createVerifyParams; SSLSocketFactoryBuilder passes its revocation setting here.
     */
    private boolean crlMandatory;

    public AvClientTrustManager(CertStorage certStorage) {
        this(certStorage, true);
    }

    public AvClientTrustManager(CertStorage certStorage, boolean crlMandatory) {
        this.certStorage = certStorage;
        this.crlMandatory = crlMandatory;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Client and server chains get the same check; no host is passed, so the verify params
        // carry no host name or IP.
        checkTrusted(chain, authType, null);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        checkTrusted(chain, authType, null);
    }

    @Override
    public List<X509Certificate> checkServerTrusted(X509Certificate[] chain, String authType, String host)
            throws CertificateException {
        // Returns the presented chain unchanged, not a path rebuilt up to the root.
        checkTrusted(chain, authType, host);
        return Arrays.asList(chain);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // An empty array, so no issuer hints are offered to peers.
        return new X509Certificate[0];
    }

    private void checkTrusted(X509Certificate[] chain, String authType, String host)
            throws CertificateException {
        if (chain == null || chain.length == 0 || chain[0] == null ||
                authType == null || authType.length() == 0) {
            // Thrown before the try block, so it reaches the caller as IllegalArgumentException
            // rather than being wrapped in CertificateException.
            throw new IllegalArgumentException("null or zero-length parameter");
        }

        X509Certificate certificateToVerify = chain[0];
        // Every entry after the leaf is treated as an intermediate; a one-element chain gives an
        // empty array.
        X509Certificate[] chainIntermediateCertificates = Arrays.copyOfRange(chain, 1, chain.length);
        try {
            // check if the certificate is valid
            try {
                // Dates are checked before the storage is read, so an expired leaf fails without
                // opening any resources.
                certificateToVerify.checkValidity();
            } catch (CertificateExpiredException e) {
                throw new CertValidityException(CertVerifyStatus.EXPIRED,
                        CertVerifyStatus.convertVerifyStatusToString(CertVerifyStatus.EXPIRED));
            } catch (CertificateNotYetValidException e) {
                throw new CertValidityException(CertVerifyStatus.NOT_YET_VALID,
                        CertVerifyStatus.convertVerifyStatusToString(CertVerifyStatus.NOT_YET_VALID));
            }

            CertVerificationResources certVerificationResources = certStorage.getCertVerificationResources();

            // Try-with-resources closes the resources even when verification throws.
            try (CertVerificationResources resources = certVerificationResources) {
                if (resources.getRootCertList() == null ||
                        resources.getRootCertList().isEmpty()) {
                    throw new CertValidityException(CertVerifyStatus.NO_TRUSTED_ROOT,
                            CertVerifyStatus.convertVerifyStatusToString(CertVerifyStatus.NO_TRUSTED_ROOT));
                }

                // Peer certificates come first; a stored intermediate is added only when no
                // certificate with the same serial and subject key id is already present.
                X509Certificate[] intermediateCerts = mergeUniquelyIntermediateCerts(chainIntermediateCertificates, resources.getIntermediateCertList());
                X509Certificate[] rootCerts = resources.getRootCertList().toArray(new X509Certificate[0]);
                X509CRL[] crls;

                if (resources.getCrlList() != null) {
                    // A null CRL list is treated as empty.
                    crls = resources.getCrlList().toArray(new X509CRL[0]);
                } else {
                    crls = new X509CRL[0];
                }

                // create certificate verify params from current config
                VerifyParams verifyParams = createVerifyParams(host);

                CertVerify certVerify = new CertVerify(intermediateCerts, crls, rootCerts, verifyParams);

                try {
                    // The cast picks the PKCS7 overload for the null argument; only the bare
                    // certificate is checked.
                    CertVerifyResult certVerifyResult = certVerify.verify(certificateToVerify, (PKCS7) null);
                    if (!certVerifyResult.isCertValid()) {
                        int verifyStatus = convertResultCodeToVerifyStatus(certVerifyResult.getResultCode());
                        throw new CertValidityException(verifyStatus,
                                CertVerifyStatus.convertVerifyStatusToString(verifyStatus));
                    }
                } catch (InvalidAlgorithmParameterException e) {
                    // CertVerify rejecting its inputs is reported as NO_TRUSTED_ROOT, with the
                    // original exception kept as the cause.
                    throw new CertValidityException(CertVerifyStatus.NO_TRUSTED_ROOT,
                            CertVerifyStatus.convertVerifyStatusToString(CertVerifyStatus.NO_TRUSTED_ROOT),
                            e);
                }
            }
        } catch (CertificateException e) {
            // CertificateException, including CertReadException from the storage, passes through
            // unchanged; other exceptions, for example one from closing the resources, are wrapped
            // with the same message.
            throw e;
        } catch (Exception e) {
            throw new CertificateException(e.getMessage(), e);
        }
    }

    /**
     * Добавляет цепочку сертификатов (полученную с сервера через SSL) в список пользовательских промежуточных сертификатов
     *
     * @param chain - цепочка порученная с сервера через SSL
     * @param clientSubCerts - пользовательские сабсерты
     * @return массив сабСертов, без дублирования
     * @throws CertificateEncodingException
     */
    private X509Certificate[] mergeUniquelyIntermediateCerts(X509Certificate[] chain, List<X509Certificate> clientSubCerts) throws CertificateEncodingException {
        // Duplicates inside the chain itself are dropped too. Example: chain [A, B, A] and stored
        // [B, C] give [A, B, C].
        List<X509Certificate> intermediateCertificates = new ArrayList<>();

        for (int i = 0; i < chain.length; i++) {
            CertUtils.addCertUniquely(intermediateCertificates, chain[i]);
        }

        if (clientSubCerts != null) {
            for (int i = 0; i < clientSubCerts.size(); i++) {
                CertUtils.addCertUniquely(intermediateCertificates, clientSubCerts.get(i));
            }
        }

        return intermediateCertificates.toArray(new X509Certificate[0]);
    }

    /**
     * Create certificate verify params from current config
     *
     * @param host - host
     * @return VerifyParams
     */
    private VerifyParams createVerifyParams(String host) {
        VerifyParams verifyParams = new VerifyParams();

        // Base flags for every check; when crlMandatory is set, the extra bits are ORed on, so
        // 16386 (0x4002) becomes 0x500e, which is 20494.
        long flags = 16386L;

        if (crlMandatory) {
            // additional flags requiring revocation checks
            flags |= 0x100cL;
        }

        verifyParams.setFlags(flags);

        // Validity is judged at the moment of the call.
        Date date = new Date();
        verifyParams.setDate(date);

        if (host != null) {
            // A host that IpMatcher recognises as an IP is matched through the extracted address;
            // anything else is matched as a host name.
            if (IpMatcher.isIp(host)) {
                String ip = IpMatcher.extractIp(host);

                verifyParams.setIP(ip);
            } else {
                verifyParams.setHostname(host);
            }
        }

        return verifyParams;
    }

    /**
     * Преобразование кода результата верификации сертификата в код CertVerifyStatus
     * @param result код результата верификации сертификата
     * @return код CertVerifyStatus
     */
    private int convertResultCodeToVerifyStatus(int result) {
        int verifyStatus;

        // Result 0 maps to OK, though this is only called for invalid results; 11 and 12 both give
        // CRL_INVALID, and 2 and any unlisted code give NO_TRUSTED_ROOT, so 7 becomes -2.
        switch(result) {
            case 0:
                verifyStatus = CertVerifyStatus.OK;
                break;
            case 3:
                verifyStatus = CertVerifyStatus.CRL_NOT_FOUND;
                break;
            case 9:
                verifyStatus = CertVerifyStatus.NOT_YET_VALID;
                break;
            case 10:
                verifyStatus = CertVerifyStatus.EXPIRED;
                break;
            case 11:
            case 12:
                verifyStatus = CertVerifyStatus.CRL_INVALID;
                break;
            case 23:
                verifyStatus = CertVerifyStatus.REVOKED;
                break;
            case 2:
            default:
                verifyStatus = CertVerifyStatus.NO_TRUSTED_ROOT;
                break;
        }

        return verifyStatus;
    }
}
