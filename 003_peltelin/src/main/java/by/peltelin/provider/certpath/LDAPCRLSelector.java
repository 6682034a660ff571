package by.peltelin.provider.certpath;

import java.io.IOException;
import java.security.Principal;
import java.security.cert.CRL;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLSelector;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import sun.security.util.Debug;
import sun.security.x509.AVA;
import sun.security.x509.X500Name;

/**
 * This class extends <code>X509CRLSelector</code> with an added match criterion
 * that requires a <code>CRL</code> to match one of the specified issuer names.
 * <p>
 * The issuer names are compared against the X.500 name contained in the
 * issuer field of a candidate CRL, attribute by attribute, regardless of
 * their order. The comparison is only done when it is enabled with
 * {@link #setMatchCRLIssuer(boolean)}.
 */

public class LDAPCRLSelector extends X509CRLSelector
{
  /** Set of issuer names. Null if no issuer criterion */
  private HashSet issuers;
  /**
   * Issuer comparison is off until setMatchCRLIssuer(true) is called, so added names alone do not
   * filter anything.
   */
  private boolean matchCRLIssuer = false;

  private static final Debug debug = Debug.getInstance("certpath");

  /**
   * Adds a name to the issuer criterion. The issuer distinguished name in the
   * <code>X509CRL</code> must match at least one of the specified
   * distinguished names.
   *
   * @param issuerName
   *          the issuer distinguished name as <code>String</code>.
   * @throws IOException
   *           if an incorrect X500 Name is specified
   */
  public void addIssuerName(String issuerName)
      throws IOException
  {
    if(issuerName == null) {
      return; // no name, no criterion
    } else {
      X500Name x500Issuer = new X500Name(issuerName);
      addIssuerInner(x500Issuer);
    }
  }

  /**
   * Adds a name to the issuer criterion. The issuer distinguished name in the
   * <code>X509CRL</code> must match at least one of the specified
   * distinguished names.
   * 
   * @param issuerNameAsBytes
   *          the issuer distinguished name as ASN.1 encoded byte array.
   * @throws IOException
   *           if parsing error occurs
   */
  public void addIssuerName(byte issuerNameAsBytes[])
      throws IOException
  {
    try {
      X500Name x500Issuer = issuerNameAsBytes != null ? new X500Name(issuerNameAsBytes) : null;
      addIssuerInner(x500Issuer);
    } catch (IllegalArgumentException e) {
      // Parse failures are rethrown as the declared IOException. Nothing is then added to the set,
      // and the parent selector is not called.
      throw (IOException)new IOException("Invalid name").initCause(e);
    }
    // Also register the name with the parent selector
    super.addIssuerName(issuerNameAsBytes);
  }
  
  /**
   * Sets whether {@link #match(CRL)} compares the CRL issuer with the
   * specified issuer names.
   */
  public void setMatchCRLIssuer(boolean match) {
    matchCRLIssuer = match;
  }
  
  /**
   * Returns whether {@link #match(CRL)} compares the CRL issuer with the
   * specified issuer names.
   */
  public boolean getMatchCRLIssuer() {
    return matchCRLIssuer;
  }
 
  /**
   * Inner workflow to add an issuer.
   * 
   * @param issuerName
   *          X.500 name instance or null.
   */
  private void addIssuerInner(X500Name issuerName) {
    if(issuers == null) {
      issuers = new HashSet();
    }
    // X500Name equality decides duplicates, so adding an equal name again leaves the set
    // unchanged.
    issuers.add(issuerName);
  }
  
  /**
   * Return names.
   * <p>
   * Note: the inner set is returned, not a copy; null if no names were added.
   */
  public Collection getIssuerNames()
  {
    // Changes a caller makes to this set change what match accepts.
    return issuers;
  }

  /**
   * Only the CRL type and this issuer set are checked. Criteria held by X509CRLSelector, including
   * names added there, are not consulted here.
   */
  public boolean match(CRL crl)
  {
    if (!(crl instanceof X509CRL))
    {
      return false;
    }
    // With no names added, or matching disabled, every X509CRL is accepted.
    X509CRL xcrl = (X509CRL) crl;

    // Check issuer
    if (issuers != null && matchCRLIssuer && !matchIssuers(issuers, xcrl))
    {
      if (debug != null)
      {
        debug.println("X509CRLSelector.match: " + "issuer DNs don't match");
      }
      return false;
    }

    return true;
  }

  private boolean matchIssuers(HashSet issuerSet, X509CRL xcrl)
  {
    try
    {
      Principal crlIssuerPrincipal = xcrl.getIssuerDN();
      // The issuer is re-parsed from its string form. If that fails, the CRL is rejected through
      // the catch below rather than with an exception.
      X500Name crlIssuerName = new X500Name(crlIssuerPrincipal.getName());

      Iterator iIssuers = getIssuerNames().iterator();
      while (iIssuers.hasNext()) {
        X500Name ldapIssuerName = (X500Name)iIssuers.next();
        if(matchIssuer(ldapIssuerName, crlIssuerName))
          return true;
      }
      // no issuer matched
      return false;
    } catch (IOException e) {
      if (debug != null)
      {
        debug.println("LdapCertSelector.match: " + "exception occured on CRL issuers comparison.");
        debug.println(e.getMessage());
      }
      return false;
    }
  }
  
  private boolean matchIssuer(X500Name issuer1, X500Name issuer2)
  {
    // Names match when each attribute of one appears in the other, so order does not count. For
    // example, "CN=A, O=B" matches "O=B, CN=A". Repeats are not counted either, so [CN=A, CN=A]
    // matches [CN=A].
    List avas1 = issuer1.allAvas();
    List avas2 = issuer2.allAvas();
    Iterator iterator = avas1.iterator();
    while(iterator.hasNext()) {
      // used equals method from AVA class
      AVA a = (AVA)iterator.next();
      if(avas2.contains(a) == false)
        return false;
    }
    // check also the other direction
    Iterator iterator2 = avas2.iterator();
    while(iterator2.hasNext()) {
      // used equals method from AVA class
      AVA a = (AVA)iterator2.next();
      if(avas1.contains(a) == false)
        return false;
    }

    // all avas compared - must be equal
    return true;
  }
}
