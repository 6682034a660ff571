/*
 * Holds one key store entry: certificate chain, alias, provider type and, for token entries, a
 * device serial.
 */
package by.peltelin.crypto.pkcs11.provider.universal;

import java.security.cert.X509Certificate;

class KeyEntry {

    private X509Certificate[] chain;
    private String alias;
    private AbstractTokenKeyStore.ProvType provType;
    private String deviceSerial;

    public KeyEntry(X509Certificate[] chain, String alias, AbstractTokenKeyStore.ProvType provType) {
        this.chain = chain;
        if (alias == null) {
            if (chain == null) {
                throw new IllegalArgumentException("chain and alias should not be both null");
            }
            // Array hashCode is identity-based, so two entries built from equal certificates in
            // separate arrays get different aliases.
            this.alias = String.valueOf(chain.hashCode());
        } else {
            this.alias = alias;
        }
        this.provType = provType;
    }

    /**
     * A null certificate gives a null chain, so an alias is then required.
     */
    public KeyEntry(X509Certificate cert, String alias, AbstractTokenKeyStore.ProvType provType) {
        this(cert == null ? null : new X509Certificate[]{cert}, alias, provType);
    }

    public KeyEntry(X509Certificate cert, String alias, AbstractTokenKeyStore.ProvType provType, String deviceSerial) {
        this(cert == null ? null : new X509Certificate[]{cert}, alias, provType);
        this.deviceSerial = deviceSerial;
    }

    public final X509Certificate[] getChain() {
        return chain;
    }

    public final void setChain(X509Certificate[] chain) {
        this.chain = chain;
    }

    public final String getAlias() {
        return alias;
    }

    public final AbstractTokenKeyStore.ProvType getProvType() {
        return provType;
    }

    public final String getDeviceSerial() {
        return deviceSerial;
    }
}
