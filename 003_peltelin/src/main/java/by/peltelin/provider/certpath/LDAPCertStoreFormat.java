/*
 * Formats an X.500 subject name as a string in two steps, in this order: it first replaces certain
 * punctuation in every attribute value, then keeps only the attribute types named by a template
 * name, in the template's order. The constructor parses the template once, and format runs
 * replaceInner before formatInner, so the template lookup sees values that are already replaced. A
 * null template or a null replacement skips its step, and both nulls return the subject's own
 * string form.
 */
package by.peltelin.provider.certpath;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;
import sun.security.x509.AVA;
import sun.security.x509.RDN;
import sun.security.x509.X500Name;

class LDAPCertStoreFormat {
    /**
     * Template whose attribute types choose and order the output; it is null when the constructor
     * gets a null format.
     */
    private X500Name x500Format;
    
    private String replacement;
    
    /**
     * Regex character class matching any one of / \ ? * : " < > |.
     */
    private final static String REPLACE_REGEXP = "[\\/\\\\\\?\\*\\:\\\"\\<\\>\\|]";    
    
    LDAPCertStoreFormat(String format, String replacement) throws IOException {
        X500Name x500Format = parse(format);
        this.x500Format = x500Format;
        
        this.replacement = replacement;
    }
    
    private X500Name parse(String format) throws IOException {
        X500Name result = null;
        
        if (format != null) {
            result = new X500Name(format);
        }
        
        return result;
    }
    
    /**
     * Returns null for a null subject and throws IOException when the template names an attribute
     * the subject lacks.
     */
    public String format(X500Name subject) throws IOException {
            
        String result = null;
            
        if (subject == null) {
            return null;
        }
            
        X500Name subjReplaced = replaceInner(subject);
        X500Name subjReplacedFormatted = formatInner(subjReplaced);
            
        if (subjReplacedFormatted == null) {
            result = null;
        } else {
            result = subjReplacedFormatted.toString();
        }
            
        return result;
    }
    
    private X500Name formatInner(X500Name subject) throws IOException {
        
        X500Name result = null;
        
        if (x500Format == null) {
            //nothing to format
            result = subject;
            return result;
        }
        
        // Only the template's attribute types are used; its values are ignored.
        List formatAvas = x500Format.allAvas();
        List resultRdns = new ArrayList();
        for (Iterator iterator = formatAvas.iterator(); iterator.hasNext();) {
            AVA formatAva = (AVA)iterator.next();
            
            ObjectIdentifier avaOid = formatAva.getObjectIdentifier();

            // Example: template "CN=x, O=y" with subject "CN=Ann, OU=Dev, O=Org" yields "CN=Ann,
            // O=Org".
            DerValue avaValue = subject.findMostSpecificAttribute(avaOid);
            
            if (avaValue == null) {
               throw new IOException(new StringBuffer("Could not find RDN value for ").append(avaOid).append(".").toString());
            }
            
            AVA ava = new AVA(avaOid, avaValue);
            // Each AVA becomes its own single-valued RDN, so a multi-valued RDN in the input is
            // split apart.
            RDN rdn = new RDN(ava);
            
            resultRdns.add(rdn);
        }
        
        RDN[] rdns = new RDN[0];
        
        rdns = (RDN[]) resultRdns.toArray(rdns);
        result = new X500Name(rdns);
        
        return result;
    }
    
    
    
    private X500Name replaceInner(X500Name subject) throws IOException {
        
        X500Name result = null;
        
        if (replacement == null) {
            result = subject;
            return result;
        }
        
        List subjectAvas = subject.allAvas();
        List resultRdns = new ArrayList();
        for (Iterator iterator = subjectAvas.iterator(); iterator.hasNext();) {
            AVA subjectAva = (AVA)iterator.next();
            
            ObjectIdentifier avaOid = subjectAva.getObjectIdentifier();

            String avaValue = subjectAva.getDerValue().getAsString();
            
            // The replacement string goes through Matcher replacement syntax, so a '$' or '\' in
            // it is treated specially.
            avaValue = avaValue.replaceAll(REPLACE_REGEXP, replacement);
        
            AVA ava = new AVA(avaOid, new DerValue(avaValue));
            RDN rdn = new RDN(ava);
            
            resultRdns.add(rdn);
            
        }
        
        RDN[] rdns = new RDN[0];
        
        rdns = (RDN[]) resultRdns.toArray(rdns);
        result = new X500Name(rdns);
        
        return result;
        
    }
}
