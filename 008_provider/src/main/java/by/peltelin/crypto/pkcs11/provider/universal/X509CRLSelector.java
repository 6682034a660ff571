/*
 * Extends the JDK X509CRLSelector only to give it a readable multi-line toString for debug output,
 * and offers the same layout as a static method for other selectors. Each issuer prints as a hex
 * dump of its DER encoding, followed by its name parsed through the JDK-internal X500Name. The CRL
 * number bounds, date and certificate being checked appear only when set.
 */
package by.peltelin.crypto.pkcs11.provider.universal;

import java.io.IOException;
import java.security.cert.CRLSelector;
import java.util.Iterator;

import javax.security.auth.x500.X500Principal;

import sun.security.util.HexDumpEncoder;
import sun.security.x509.X500Name;

/**
 * Matching is inherited unchanged; only the text form differs.
 */
class X509CRLSelector extends java.security.cert.X509CRLSelector {

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("X509CRLSelector: [\n");
        // A null issuer set omits the whole block, while an empty set prints an empty one.
        if (getIssuers() != null) {
            sb.append("  IssuerNames: [\n");
            Iterator<X500Principal> i = getIssuers().iterator();
            while (i.hasNext()) {
                X500Principal next = i.next();
                HexDumpEncoder enc = new HexDumpEncoder();
                try {
                    sb.append("    Issuer (hex): \n" + enc.encodeBuffer(next.getEncoded()));
                    sb.append("    Issuer: " + new X500Name(next.getEncoded()).toString() + "\n\n");
                } catch (IOException e) {
                    sb.append("    Issuer: " + next.getName() + "\n");
                }
            }
            sb.append("  ]\n");
        }
        // An unset criterion prints nothing, so an empty selector prints only the opening and
        // closing lines.
        if (getMinCRL() != null) {
            sb.append("  minCRLNumber: " + getMinCRL() + "\n");
        }
        if (getMaxCRL() != null) {
            sb.append("  maxCRLNumber: " + getMaxCRL() + "\n");
        }
        if (getDateAndTime() != null) {
            sb.append("  dateAndTime: " + getDateAndTime() + "\n");
        }
        if (getCertificateChecking() != null) {
            sb.append("  Certificate being checked: " + getCertificateChecking() + "\n");
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Works on any CRLSelector. Selectors from by.peltelin packages use their own toString. A null or
     * non-X509 selector goes through String.valueOf, so null prints "null". A JDK X509CRLSelector
     * gets the same layout as the instance method.
     */
    public static String toString(CRLSelector sel) {
        if (sel != null && sel.getClass().getPackage().getName().startsWith("by.peltelin")) {
            return sel.toString();
        }
        if (!(sel instanceof java.security.cert.X509CRLSelector)) {
            return String.valueOf(sel);
        }
        // Builds the same text as the instance toString through the cast selector's getters; the
        // two copies have to change together for debug output to look alike.
        java.security.cert.X509CRLSelector selector = (java.security.cert.X509CRLSelector)sel;
        StringBuilder sb = new StringBuilder();
        sb.append("X509CRLSelector: [\n");
        if (selector.getIssuers() != null) {
            sb.append("  IssuerNames: [\n");
            Iterator<X500Principal> i = selector.getIssuers().iterator();
            while (i.hasNext()) {
                X500Principal next = i.next();
                HexDumpEncoder enc = new HexDumpEncoder();
                try {
                    sb.append("    Issuer (hex): \n" + enc.encodeBuffer(next.getEncoded()));
                    sb.append("    Issuer: " + new X500Name(next.getEncoded()).toString() + "\n\n");
                } catch (IOException e) {
                    sb.append("    Issuer: " + next.getName() + "\n");
                }
            }
            sb.append("  ]\n");
        }
        if (selector.getMinCRL() != null) {
            sb.append("  minCRLNumber: " + selector.getMinCRL() + "\n");
        }
        if (selector.getMaxCRL() != null) {
            sb.append("  maxCRLNumber: " + selector.getMaxCRL() + "\n");
        }
        if (selector.getDateAndTime() != null) {
            sb.append("  dateAndTime: " + selector.getDateAndTime() + "\n");
        }
        if (selector.getCertificateChecking() != null) {
            sb.append("  Certificate being checked: " + selector.getCertificateChecking() + "\n");
        }
        sb.append("]");
        return sb.toString();
    }

}
