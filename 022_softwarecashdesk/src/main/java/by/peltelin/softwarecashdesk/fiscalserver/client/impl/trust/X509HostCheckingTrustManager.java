package by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Аналогичен интерфейсу X509TrustManager, но метод проверки хоста возвращает найденную цепочку сертификатов в случае
 * принятия хоста
 * @see javax.net.ssl.X509TrustManager
 */
public interface X509HostCheckingTrustManager {

    /**
     * Returns the accepted chain for the host. Rejection is signalled by CertificateException.
     */
    List<X509Certificate> checkServerTrusted(X509Certificate[] chain, String authType, String host) throws CertificateException;

}
