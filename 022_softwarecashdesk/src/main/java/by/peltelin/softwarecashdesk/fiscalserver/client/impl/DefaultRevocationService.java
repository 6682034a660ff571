/*
 * Runs download rounds on a background schedule using one scheduler thread. Each round fetches the
 * config, fetches and checks every CRL it lists, then hands the resulting list to the client trust
 * settings. Subscribers hear about each step as RevocationEvents sent on the scheduler thread.
 * start and stop open and close the schedule and may be called repeatedly, and acceptedCrls
 * carries the last good CRL per label from round to round, so a failed download falls back to it.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl;

import by.peltelin.crypto.conscrypt.StaticCACertStore;
import by.peltelin.softwarecashdesk.config.AppConfig;
import by.peltelin.softwarecashdesk.fiscalserver.client.ClientCAStore;
import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalTrustConfig;
import by.peltelin.softwarecashdesk.fiscalserver.client.http.impl.InternalHttpClient;
import by.peltelin.softwarecashdesk.fiscalserver.client.http.impl.InternalHttpRevocationRepository;
import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.DownloadConfigSuccededEvent;
import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.DownloadCrlErrorEvent;
import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.DownloadCrlSuccededEvent;
import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.RevocationEvent;
import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.RevocationService;
import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.RevocationSubscriber;
import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.StartDownloadCrlEvent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.CRLException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Загружает с сервера фискализации настройки ЦОСКС ({@code <сервер>/getcrl/config/}) и перечисленные
 * в них СОС, проверяет подпись каждого СОС сертификатом издателя из {@link StaticCACertStore} и
 * ставит принятые СОС на место СОС настроек доверия клиента ({@link FiscalTrustConfig#setClientCrlStore}),
 * по которым проверяется сервер в режиме собственных корней. Загрузка повторяется каждые
 * {@value #UPDATE_PERIOD_HOURS} ч.
 * <p>
 * Настройки - JSON вида {@code {"crls":[{"label":"...","url":"..."}]}}; адрес СОС может быть
 * относительным адресу настроек.
 */
public class DefaultRevocationService implements RevocationService {
    private static final long UPDATE_PERIOD_HOURS = 12;
    private static final String CRL_NUMBER = "2.5.29.20";

    private final AppConfig appConfig;
    private final InternalHttpRevocationRepository repository;
    private final StaticCACertStore staticCACertStore;
    /**
     * Copy-on-write, so notifySubscribers iterates a snapshot and subscribe or unsubscribe calls
     * from other threads never disturb a round in progress.
     */
    private final List<RevocationSubscriber> subscribers = new CopyOnWriteArrayList<>();
    /**
     * Holds the last CRL that passed verify for each label; a plain HashMap, read and written only
     * inside update.
     */
    private final Map<String, X509CRL> acceptedCrls = new HashMap<>();
    private ScheduledExecutorService executor;

    public DefaultRevocationService(AppConfig appConfig, InternalHttpClient httpClient,
                                    InternalHttpRevocationRepository repository, StaticCACertStore staticCACertStore) {
        this.appConfig = appConfig;
        this.repository = repository;
        this.staticCACertStore = staticCACertStore;
    }

    @Override
    public synchronized void start() {
        if (executor != null) {
            return;
        }
        executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "RevocationService");
            thread.setDaemon(true);
            return thread;
        });
        // The first round runs at once, and each later one starts 12 hours after the previous
        // round ends; an exception escaping update cancels all later rounds.
        executor.scheduleWithFixedDelay(this::update, 0, UPDATE_PERIOD_HOURS, TimeUnit.HOURS);
    }

    @Override
    public synchronized void stop() {
        if (executor != null) {
            // shutdown lets a round in progress finish but schedules no more; calling start
            // afterwards builds a new executor.
            executor.shutdown();
            executor = null;
        }
    }

    @Override
    public void subscribe(RevocationSubscriber subscriber) {
        if (subscriber != null && !subscribers.contains(subscriber)) {
            subscribers.add(subscriber);
        }
    }

    @Override
    public void unsubscribe(RevocationSubscriber subscriber) {
        subscribers.remove(subscriber);
    }

    /**
     * One download round: the config, then every CRL it lists. CRLs that passed are applied
     * together at the end; a failed one is reported and its previously accepted CRL, if any, is kept.
     */
    private void update() {
        // The config URL is read every round, so a changed setting takes effect from the next
        // round.
        String configUrl = appConfig.getFiscalServerConfig().getCrlConfigUrl();
        JsonNode sources;
        try {
            // path returns a missing node instead of null, so a reply without "crls" reaches the
            // isArray check, becomes an IOException and is reported like a download failure.
            sources = new ObjectMapper().readTree(repository.getCrlConfig(configUrl)).path("crls");
            if (!sources.isArray()) {
                throw new IOException("CRL config has no crls list");
            }
        } catch (Exception e) {
            notifySubscribers(new DownloadCrlErrorEvent(configUrl, e));
            return;
        }
        notifySubscribers(new DownloadConfigSuccededEvent(configUrl));

        List<X509CRL> crls = new ArrayList<>();
        for (JsonNode source : sources) {
            String label = source.path("label").asText();
            notifySubscribers(new StartDownloadCrlEvent(label));
            try {
                // The entry URL is resolved against the config URL: a relative "x.crl" lands in
                // the config URL's directory, while an absolute URL is used as is.
                String crlUrl = new URL(new URL(configUrl), source.path("url").asText()).toString();
                X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509")
                        .generateCRL(new ByteArrayInputStream(repository.getCrl(crlUrl)));
                // verify throws before the CRL is listed or remembered, so a CRL without a known
                // signer never reaches acceptedCrls or the client.
                verify(crl);
                crls.add(crl);
                acceptedCrls.put(label, crl);
                notifySubscribers(new DownloadCrlSuccededEvent(label, getCrlNumber(crl), crl.getThisUpdate()));
            } catch (Exception e) {
                X509CRL previous = acceptedCrls.get(label);
                // The contains check keeps a CRL from entering the list twice when two entries
                // share a label.
                if (previous != null && !crls.contains(previous)) {
                    crls.add(previous);
                }
                notifySubscribers(new DownloadCrlErrorEvent(label, e));
            }
        }

        // The list holds only labels from this round's config, so apply replaces the whole CRL set
        // and CRLs of labels dropped from the config stop being applied. An empty list leaves the
        // current set untouched.
        if (!crls.isEmpty()) {
            apply(crls);
        }
    }

    private void verify(X509CRL crl) throws GeneralSecurityException {
        X509CertSelector issuerSelector = new X509CertSelector();
        // Candidates are matched by subject name only; the first one whose public key verifies the
        // CRL signature wins.
        issuerSelector.setSubject(crl.getIssuerX500Principal());
        for (java.security.cert.Certificate issuer : staticCACertStore.getCertStore().getCertificates(issuerSelector)) {
            try {
                crl.verify(((X509Certificate) issuer).getPublicKey());
                return;
            } catch (GeneralSecurityException ignored) {
                // another certificate of the same issuer name may hold the signing key
            }
        }
        throw new CRLException("CRL of " + crl.getIssuerX500Principal().getName() + " is not signed by a known CA");
    }

    private void apply(List<X509CRL> crls) {
        ClientCAStore clientCAStore = appConfig.getFiscalServerConfig().getClientCAStore();
        // The CRLs are applied only when the client CA store is a FiscalTrustConfig; with any
        // other store the round's CRLs are dropped without notice.
        if (clientCAStore instanceof FiscalTrustConfig) {
            ((FiscalTrustConfig) clientCAStore).setClientCrlStore(crls);
        }
    }

    private static long getCrlNumber(X509CRL crl) throws IOException {
        // getExtensionValue returns the extension value wrapped in a DER OCTET STRING, so it is
        // unwrapped once before being read as an INTEGER.
        byte[] extension = crl.getExtensionValue(CRL_NUMBER);
        if (extension == null) {
            return 0;
        }
        // longValue keeps only the low 64 bits, so a CRL number above Long.MAX_VALUE is reported
        // as a wrapped value.
        return ASN1Integer.getInstance(ASN1OctetString.getInstance(extension).getOctets()).getValue().longValue();
    }

    private void notifySubscribers(RevocationEvent event) {
        for (RevocationSubscriber subscriber : subscribers) {
            // Subscribers run synchronously and in order, so a slow one delays the rest of the
            // round.
            subscriber.onRevocationServiceEvent(event);
        }
    }
}
