/*
 * Turns a UTF-8 properties template into the pieces of a certificate request: an X.500
 * distinguished name built from the properties named in rdnMap, and X.509 extensions built from
 * keyword properties. load() must run first, because every other method reads props, which stays
 * null until then. getExtensionMap() builds each supported extension once, caches it in attrMap,
 * and feeds both getCertificateExtensions() and getCertificateRequestAttributes(). The request
 * attributes hold only the extensions listed in the extensionRequest property, plus a signing
 * time. extraOidMap lets callers replace the default OID of several extensions, and values stored
 * with put() under the suffixes _gen and _conf carry key identifier bytes between builders.
 */
package by.peltelin.crypto.tool;

import by.peltelin.crypto.AvPKIExtensions;
import by.peltelin.crypto.cert.AuthorityKeyIdentifierExtensionNmc;
import by.peltelin.crypto.cert.BasicConstraintsExtensionNmc;
import by.peltelin.crypto.cert.KeyCardExtension;
import by.peltelin.crypto.pkcs.pkcs9.PKCS9Attribute;
import by.peltelin.crypto.pkcs.pkcs9.PKCS9Attributes;
import by.peltelin.crypto.pkcs.pkcs9.attributes.ExtensionRequestAttribute;
import by.peltelin.crypto.pkcs.pkcs9.attributes.SigningTimeAttribute;
import by.peltelin.crypto.util.ByteArrayUtil;
import by.peltelin.crypto.x509.extensions.ExpectedCertificateUsagePeriodExtension;
import by.peltelin.crypto.x509.extensions.ExtensionWrapper;
import by.peltelin.crypto.x509.extensions.PublicKeyUsagePeriodExtension;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import by.peltelin.crypt.util.OidUtil;
import sun.security.util.ObjectIdentifier;
import sun.security.x509.AVA;
import sun.security.x509.AuthorityKeyIdentifierExtension;
import sun.security.x509.CertificateExtensions;
import sun.security.x509.DNSName;
import sun.security.x509.ExtendedKeyUsageExtension;
import sun.security.x509.Extension;
import sun.security.x509.GeneralName;
import sun.security.x509.GeneralNames;
import sun.security.x509.IPAddressName;
import sun.security.x509.KeyIdentifier;
import sun.security.x509.KeyUsageExtension;
import sun.security.x509.OIDMap;
import sun.security.x509.OIDName;
import sun.security.x509.OtherName;
import sun.security.x509.RDN;
import sun.security.x509.RFC822Name;
import sun.security.x509.SubjectAlternativeNameExtension;
import sun.security.x509.SubjectKeyIdentifierExtension;
import sun.security.x509.URIName;
import sun.security.x509.X500Name;

/**
 * Парсер для файлов шаблонов запросов на сертификат.
 */

public class TemplateParser {

    /* names of fields used in alternative name */
    private static final String SAN_OIDNAME = "registeredID";
    /**
     * Subject alternative name option names, compared with equalsIgnoreCase in
     * getSubjectAlternativeNameExtension; each one picks the GeneralName subtype built from the
     * option's value.
     */
    private static final String SAN_URINAME = "uniformResourceIdentifier";
    private static final String SAN_RFC822NAME = "rfc822Name";
    private static final String SAN_DNSNAME = "dNSName";
    private static final String SAN_IPADDRESS = "iPAddress";

    /* extended key usage OIDs */
    private static final ObjectIdentifier EXTKEYUSAGE_DVCS_OID = OidUtil
            .of(new int[] { 1, 3, 6, 1, 5, 5, 7, 3, 10 });
    /**
     * Extended key usage OIDs, reached through extKeyUsageParametersList by the lower-cased option
     * keyword; an option that is not a keyword is parsed as a dotted OID instead.
     */
    private static final ObjectIdentifier EXTKEYUSAGE_OCSP_SIGNING_OID = OidUtil
            .of(new int[] { 1, 3, 6, 1, 5, 5, 7, 3, 9 });
    private static final ObjectIdentifier EXTKEYUSAGE_TIMESTAMPING_OID = OidUtil
            .of(new int[] { 1, 3, 6, 1, 5, 5, 7, 3, 8 });
    private static final ObjectIdentifier EXTKEYUSAGE_EMAIL_PROTECTION_OID = OidUtil
            .of(new int[] { 1, 3, 6, 1, 5, 5, 7, 3, 4 });
    private static final ObjectIdentifier EXTKEYUSAGE_CODE_SIGNING_OID = OidUtil
            .of(new int[] { 1, 3, 6, 1, 5, 5, 7, 3, 3 });
    private static final ObjectIdentifier EXTKEYUSAGE_CLIENT_AUTH_OID = OidUtil
            .of(new int[] { 1, 3, 6, 1, 5, 5, 7, 3, 2 });
    private static final ObjectIdentifier EXTKEYUSAGE_SERVER_AUTH_OID = OidUtil
            .of(new int[] { 1, 3, 6, 1, 5, 5, 7, 3, 1 });

    /* extension and DN attribute OIDs */
    private static final ObjectIdentifier REGISTRATION_NUMBER_OID = OidUtil
            .of(new int[] { 1, 3, 6, 1, 4, 1, 12656, 4, 1 });
    /**
     * DN attribute OIDs used as values in rdnsList; EMAIL_ADDRESS_OID also switches the attribute
     * value to IA5String in getDistinguishedName.
     */
    private static final ObjectIdentifier POSTAL_ADDRESS_OID = OidUtil
            .of(new int[] {2, 5, 4,16});
    private static final ObjectIdentifier PSEUDONYM_OID = OidUtil
            .of(new int[] { 2, 5, 4, 65 });
    private static final ObjectIdentifier EMAIL_ADDRESS_OID = OidUtil
            .of(new int[] { 1, 2, 840, 113549, 1, 9, 1 });
    private static final ObjectIdentifier NAME_OID = OidUtil
            .of(new int[] { 2, 5, 4, 41 });
    private static final ObjectIdentifier DESCRIPTION_OID = OidUtil
            .of(new int[] { 2, 5, 4, 13 });
    /**
     * The default OIDs of the extOrganizationalUnit and workplaceAndPosition extensions;
     * getExtraOid replaces them when extraOidMap has an entry under the keyword.
     */
    private static final ObjectIdentifier EXT_ORGANIZATIONAL_UNIT_OID = OidUtil
            .of(new int[] { 1, 2, 112, 1, 2, 1, 1, 5, 2 });
    private static final ObjectIdentifier EXT_WORKPLACE_AND_POSITION_OID = OidUtil
            .of(new int[] { 1, 2, 112, 1, 2, 1, 1, 5, 1 });

    /* properties file keywords */
    private static final String CRITICAL = "critical";
    /**
     * Template keywords. Each one is the property key read from props and also the key under which
     * the built extension is cached in attrMap, so options in extensionRequest must match these
     * spellings exactly.
     */
    private static final String BASIC_CONSTRAINTS = "basicConstraints";
    private static final String BASIC_CONSTRAINTS_CA = "CA";
    private static final String BASIC_CONSTRAINTS_PATHLEN = "pathlen";
    private static final String KEY_USAGE = "keyUsage";
    private static final String EXTENDED_KEY_USAGE = "extendedKeyUsage";
    /**
     * Package-visible keywords; appending _gen or _conf to them gives the props keys that hold raw
     * key identifier bytes as byte arrays rather than strings.
     */
    static final String SUBJECT_KEY_ID = "subjectKeyIdentifier";
    private static final String SUBJECT_KEY_ID_HASH = "hash";
    static final String AUTHORITY_KEY_ID = "authorityKeyIdentifier";
    private static final String AUTHORITY_KEY_ID_KEYID = "keyid";
    private static final String SUBJECT_ALTERNATIVE_NAME = "subjectAltName";
    private static final String SAN_OTHERNAME = "otherName";
    private static final String OTHER_NAME_UTF8 = "UTF8";
    /**
     * Presence of this key alone turns the extension on; its value is never read.
     */
    private static final String OCSP_NO_CHECK = "noCheck";
    private static final String AVCM_KEY_CARD = "avCMKeyCard";
    private static final String REGISTRATION_NUMBER = "registrationNumber";
    private static final String UNIQUE_PERSON_ID = "uniquePersonId";
    private static final String ORGANISATION_TYPE = "organisationType";
    private static final String EGR_CODE = "egrCode";
    private static final String PASSPORT_NUMBER = "passportNumber";
    private static final String PUBLIC_KEY_USAGE_PERIOD = "publicKeyUsagePeriod";
    private static final String EXPECTED_CERTIFICATE_USAGE_PERIOD = "expectedCertificateUsagePeriod";
    /**
     * Its value lists which already-built extensions go into the PKCS#9 extension request
     * attribute.
     */
    private static final String EXTENSION_REQUEST = "extensionRequest";
    
    private static final String EXT_ORGANIZATIONAL_UNIT = "extOrganizationalUnit";
    private static final String EXT_WORKPLACE_AND_POSITION = "workplaceAndPosition";
    
    

    /**
     * Insertion order is the RDN order of the default distinguished name. The constructor installs
     * this same static instance, so changes made through getRdnMap() on a default parser reach
     * every other parser that still uses it.
     */
    private static final Map<String, ObjectIdentifier> rdnsList = new LinkedHashMap<String, ObjectIdentifier>();

    /**
     * Each entry is passed as a name to KeyUsageExtension.set, so the spellings follow that
     * class's bit names, not the template's own vocabulary.
     */
    private static final List<String> keyUsageParametersList;

    /**
     * Keys are all lower case because getExtendedKeyUsageOID lower-cases the option before the
     * lookup, so "serverAuth" and "SERVERAUTH" both resolve.
     */
    private static final Map<String, ObjectIdentifier> extKeyUsageParametersList;

    /**
     * Null until load() runs; every getter below dereferences it without a check.
     */
    private AvProperties props;

    /**
     * Cache of built extensions keyed by template keyword; null means it has not been built yet,
     * and put() sets it back to null to force a rebuild.
     */
    private HashMap<String, Extension> attrMap;

    // mapping of extension to custom OIDs.
    private Map<String, ObjectIdentifier> extraOidMap = new HashMap<String, ObjectIdentifier>();

    // mapping of DN attribute name to ObjectIdentifier
    private Map<String, ObjectIdentifier> rdnMap = new HashMap<String, ObjectIdentifier>();

    static {
        // Fills the three static tables once per class load; the instance maps refer to them or
        // are looked up in them.
        rdnsList.put("country", X500Name.countryName_oid);
        rdnsList.put("province", X500Name.stateName_oid);
        rdnsList.put("locality", X500Name.localityName_oid);
        rdnsList.put("streetAddress", X500Name.streetAddress_oid);
        rdnsList.put("organization", X500Name.orgName_oid);
        rdnsList.put("organizationalUnit", X500Name.orgUnitName_oid);
        rdnsList.put("title", X500Name.title_oid);

        rdnsList.put("surname",X500Name.SURNAME_OID);
        rdnsList.put("name",NAME_OID);
        rdnsList.put("commonName", X500Name.commonName_oid);
        rdnsList.put("emailAddress", EMAIL_ADDRESS_OID);
        rdnsList.put("pseudonym",PSEUDONYM_OID);

        rdnsList.put("postalAddress",POSTAL_ADDRESS_OID);
        rdnsList.put("serialNumber",X500Name.SERIALNUMBER_OID);
        rdnsList.put("description",DESCRIPTION_OID);

        // The nine key usage names; an option outside this list is ignored by
        // getKeyUsageExtension.
        keyUsageParametersList = new ArrayList<String>();
        keyUsageParametersList.add("digital_signature");
        keyUsageParametersList.add("non_repudiation");
        keyUsageParametersList.add("key_encipherment");
        keyUsageParametersList.add("data_encipherment");
        keyUsageParametersList.add("key_agreement");
        keyUsageParametersList.add("key_certsign");
        keyUsageParametersList.add("crl_sign");
        keyUsageParametersList.add("encipher_only");
        keyUsageParametersList.add("decipher_only");

        // Keyword-to-OID table for extendedKeyUsage.
        extKeyUsageParametersList = new HashMap<String, ObjectIdentifier>();
        extKeyUsageParametersList.put("serverauth", EXTKEYUSAGE_SERVER_AUTH_OID);
        extKeyUsageParametersList.put("clientauth", EXTKEYUSAGE_CLIENT_AUTH_OID);
        extKeyUsageParametersList.put("codesigning", EXTKEYUSAGE_CODE_SIGNING_OID);
        extKeyUsageParametersList.put("emailprotection", EXTKEYUSAGE_EMAIL_PROTECTION_OID);
        extKeyUsageParametersList.put("timestamping", EXTKEYUSAGE_TIMESTAMPING_OID);
        extKeyUsageParametersList.put("ocspsigning", EXTKEYUSAGE_OCSP_SIGNING_OID);
        extKeyUsageParametersList.put("dvcs", EXTKEYUSAGE_DVCS_OID);
    }

    /**
     * Constructor of a parser object.
     */
    public TemplateParser() {
        // Starts with the shared static rdnsList, not a copy; setRdnMap replaces it per instance.
        setRdnMap(TemplateParser.rdnsList);
    }

    /**
     * Loads parameters from the <code>inStream</code> file.
     * 
     * @param inStream
     *            the InputStream to read from
     * @throws IOException
     *             if an error occurred while reading from the input stream.
     */
    public void load(InputStream inStream) throws IOException {
        // Each call makes a fresh property set, so values given earlier through setProperty or
        // put, including the _gen and _conf byte arrays, are dropped.
        props = new AvProperties();
        props.setCharSet("UTF-8");
        props.load(inStream);
    }

    /**
     * Sets user properties.
     * 
     * @param key
     *            the property name.
     * @param value
     *            the new property value.
     */
    public void setProperty(String key, String value) {
        // Does not clear attrMap, so after extensions have been built once the new value shows up
        // only in getDistinguishedName.
        props.setProperty(key, value);
    }

    /**
     * Set the object by the key to the parser's props file.
     * @param key - name of the object.
     * @param value - the object.
     */
    public void put(String key, Object value) {
    	// Accepts non-string values such as the byte arrays read back under the _gen and _conf
    	// keys; clearing attrMap makes the next extension call rebuild everything from the updated
    	// props.
    	props.put(key, value);
    	attrMap = null;
    }

    
    /**
     * Removes specified property.
     * 
     * @param key
     *            the property name to be removed.
     */
    public void removeProperty(String key) {
        // Leaves attrMap as it is, so an extension already built from the removed key stays
        // cached.
        props.remove(key);
    }

    /**
     * Gets the distinguished name of the template.
     * 
     * @return The distinguished name of the template.
     * @throws IOException
     */
    public X500Name getDistinguishedName() throws IOException {
        // Attributes whose property is missing are skipped, so a template with none of the rdnMap
        // keys yields an empty X500Name rather than an error.
        List<RDN> rdns = new ArrayList<RDN>();

        // RDN order follows the iteration order of rdnMap: for the default one the fixed order of
        // rdnsList, country first, not the order of the template file.
        for (String rdn : rdnMap.keySet()) {
            ObjectIdentifier rdnOID = (ObjectIdentifier) rdnMap.get(rdn);
            // Looks up the DN attribute by the rdnMap key, such as "commonName", and uses that
            // key's OID for the AVA.
            String rdnValue = props.getProperty(rdn);

            if (rdnValue != null) {
                // Surrounding whitespace is removed from the value before it is encoded.
                rdnValue = rdnValue.trim();
                DerValue derValue;
                // Email addresses are encoded as IA5String; every other attribute uses the string
                // type that the DerValue(String) constructor chooses.
                if (rdnOID.equals(EMAIL_ADDRESS_OID)) {
                    derValue = new DerValue(DerValue.tag_IA5String, rdnValue);
                } else {
                    derValue = new DerValue(rdnValue);
                }
                // Each attribute becomes its own single-valued RDN; no multi-valued RDNs are
                // produced.
                rdns.add(new RDN(new AVA(rdnOID, derValue)));
            }
        }

        RDN[] rdnsArr = rdns.toArray(new RDN[] {});
        return new X500Name(rdnsArr);
    }

    /**
     * True when the option list contains the keyword "critical".
     */
    private boolean isCritical(OptionsList options) {
        return options.containsOption(TemplateParser.CRITICAL);
    }

    private BasicConstraintsExtensionNmc getBasicConstraintsExtension() throws IOException {
        String basicConstraintsProp = props.getProperty(TemplateParser.BASIC_CONSTRAINTS);
        // A missing or whitespace-only value yields no basicConstraints extension at all.
        if (basicConstraintsProp == null || basicConstraintsProp.trim().length() == 0) {
            return null;
        }

        OptionsList opts = new OptionsList(basicConstraintsProp);

        boolean isCritical = isCritical(opts);
        boolean isCA = false;
        // CA defaults to false when the option is absent.
        Option caOpt = opts.getOption(TemplateParser.BASIC_CONSTRAINTS_CA);
        if (caOpt != null) {
            isCA = caOpt.getBooleanValue();
        }

        // pathlen is read only when CA is true. CA true with pathlen 2 gives 2, while CA false
        // with pathlen 3 leaves the -1 initial value.
        int pathLen = -1;
        if (isCA) {
            Option pathLenOpt = opts.getOption(TemplateParser.BASIC_CONSTRAINTS_PATHLEN);
            if (pathLenOpt != null) {
                pathLen = pathLenOpt.getIntegerValue();
            }
        }

        return new BasicConstraintsExtensionNmc(new Boolean(isCritical), isCA, pathLen);
    }

    private KeyUsageExtension getKeyUsageExtension() throws IOException {
        String keyUsageProperty = props.getProperty(TemplateParser.KEY_USAGE);
        // An empty but present value still produces an extension, with all nine bits false.
        if (keyUsageProperty == null) {
            return null;
        }
        OptionsList opts = new OptionsList(keyUsageProperty);

        // The array starts all false; only the bits named in the options are set to true below.
        int defaultKeyUsageSize = 9;
        KeyUsageExtension result = new KeyUsageExtension(new boolean[defaultKeyUsageSize]);
        for (Iterator<?> iterator = TemplateParser.keyUsageParametersList.iterator(); iterator
                .hasNext();) {
            String keyUsageParameter = (String) iterator.next();
            // Unknown options such as misspelled names are skipped silently, and criticality is
            // not read from the options.
            if (opts.containsOption(keyUsageParameter)) {
                result.set(keyUsageParameter, new Boolean(true));
            }
        }
        return result;
    }

    private ExtendedKeyUsageExtension getExtendedKeyUsageExtension() throws IOException {
        String extKeyUsageProp = props.getProperty(TemplateParser.EXTENDED_KEY_USAGE);
        if (extKeyUsageProp == null) {
            return null;
        }
        OptionsList opts = new OptionsList(extKeyUsageProp);

        // Criticality is taken from the same option list that holds the usage keywords.
        Boolean isCritical = new Boolean(isCritical(opts));

        Vector<ObjectIdentifier> extKeyUsageOids = new Vector<ObjectIdentifier>();
        for (Iterator<?> iterator = opts.iterator(); iterator.hasNext();) {
            Option opt = (Option) iterator.next();
            // The critical marker is skipped here case-insensitively so it is not treated as an
            // OID.
            if (opt.getName().equalsIgnoreCase(TemplateParser.CRITICAL)) {
                continue;
            }
            ObjectIdentifier usageOID = getExtendedKeyUsageOID(opt.getName());
            extKeyUsageOids.add(usageOID);
        }
        return new ExtendedKeyUsageExtension(isCritical, extKeyUsageOids);
    }

    private ObjectIdentifier getExtendedKeyUsageOID(String optValue) throws IOException {
        if (TemplateParser.extKeyUsageParametersList.containsKey(optValue.toLowerCase())) {
            return (ObjectIdentifier) TemplateParser.extKeyUsageParametersList.get(optValue
                    .toLowerCase());
        }

        // A name that is neither a keyword nor a valid dotted OID makes ObjectIdentifier.of throw.
        return ObjectIdentifier.of(optValue);
    }

    private KeyCardExtension getKeyCardExtension() throws IOException {
        if (!props.containsKey(TemplateParser.AVCM_KEY_CARD)) {
            return null;
        }
        // The value must be a dotted OID string; it becomes the extension's content, and the
        // extension's own OID is the default unless extraOidMap overrides it.
        String keyCardProp = props.getProperty(TemplateParser.AVCM_KEY_CARD);
        return new KeyCardExtension(getExtraOid(TemplateParser.AVCM_KEY_CARD,
                AvPKIExtensions.AvCmKeyCard), ObjectIdentifier.of(keyCardProp));
    }

    private OCSPNoCheckExtension getOCSPNoCheckExtension() throws IOException {
        // Only the presence of the key is checked; the extension content is fixed by
        // OCSPNoCheckExtension.
        if (!props.containsKey(TemplateParser.OCSP_NO_CHECK)) {
            return null;
        }
        return new OCSPNoCheckExtension();
    }

    private Extension getRegistrationNumberExtension() throws IOException {
        if (!props.containsKey(TemplateParser.REGISTRATION_NUMBER)) {
            return null;
        }
        // The value is used untrimmed.
        String regNumProp = props.getProperty(TemplateParser.REGISTRATION_NUMBER);
        DerOutputStream dos = new DerOutputStream();
        // The value bytes are an OCTET STRING that wraps the DER BMPString of the value; the
        // extension is always marked non-critical.
        dos.putOctetString(new DerValue(DerValue.tag_BMPString, regNumProp).toByteArray());
        return new Extension(getExtraOid(TemplateParser.REGISTRATION_NUMBER,
                TemplateParser.REGISTRATION_NUMBER_OID), false, dos.toByteArray());
    }

    private Extension getUniquePersonIdExtension() throws IOException {
        if (!props.containsKey(TemplateParser.UNIQUE_PERSON_ID)) {
            return null;
        }
        // The same BMPString-in-OCTET-STRING, non-critical layout as registrationNumber, with an
        // OID from AvPKIExtensions unless extraOidMap overrides it; the next four builders repeat
        // this pattern with their own keywords and OIDs.
        String prop = props.getProperty(TemplateParser.UNIQUE_PERSON_ID);
        DerOutputStream dos = new DerOutputStream();
        dos.putOctetString(new DerValue(DerValue.tag_BMPString, prop).toByteArray());
        return new Extension(getExtraOid(TemplateParser.UNIQUE_PERSON_ID,
                AvPKIExtensions.MNSCertExtUPID), false, dos.toByteArray());
    }

    private Extension getOrganisationTypeExtension() throws IOException {
        if (!props.containsKey(TemplateParser.ORGANISATION_TYPE)) {
            return null;
        }
        String prop = props.getProperty(TemplateParser.ORGANISATION_TYPE);
        DerOutputStream dos = new DerOutputStream();
        dos.putOctetString(new DerValue(DerValue.tag_BMPString, prop).toByteArray());
        return new Extension(getExtraOid(TemplateParser.ORGANISATION_TYPE,
                AvPKIExtensions.MNSCertExtOrgType), false, dos.toByteArray());
    }

    private Extension getEGRCodeExtension() throws IOException {
        if (!props.containsKey(TemplateParser.EGR_CODE)) {
            return null;
        }
        String prop = props.getProperty(TemplateParser.EGR_CODE);
        DerOutputStream dos = new DerOutputStream();
        dos.putOctetString(new DerValue(DerValue.tag_BMPString, prop).toByteArray());
        return new Extension(
                getExtraOid(TemplateParser.EGR_CODE, AvPKIExtensions.MNSCertExtEGRCode), false,
                dos.toByteArray());
    }

    private Extension getOrganizationalUnitExtension() throws IOException {
        if (!props.containsKey(TemplateParser.EXT_ORGANIZATIONAL_UNIT)) {
            return null;
        }
        String prop = props.getProperty(TemplateParser.EXT_ORGANIZATIONAL_UNIT);
        DerOutputStream dos = new DerOutputStream();
        dos.putOctetString(new DerValue(DerValue.tag_BMPString, prop).toByteArray());
        return new Extension(getExtraOid(TemplateParser.EXT_ORGANIZATIONAL_UNIT,
                TemplateParser.EXT_ORGANIZATIONAL_UNIT_OID), false, dos.toByteArray());
    }

    private Extension getWorkplaceAndPositionExtension() throws IOException {
        if (!props.containsKey(TemplateParser.EXT_WORKPLACE_AND_POSITION)) {
            return null;
        }
        String prop = props.getProperty(TemplateParser.EXT_WORKPLACE_AND_POSITION);
        DerOutputStream dos = new DerOutputStream();
        dos.putOctetString(new DerValue(DerValue.tag_BMPString, prop).toByteArray());
        return new Extension(getExtraOid(TemplateParser.EXT_WORKPLACE_AND_POSITION,
                TemplateParser.EXT_WORKPLACE_AND_POSITION_OID), false, dos.toByteArray());
    }

    private Extension getPublicKeyUsagePeriodExtension() throws IOException {
        if (!props.containsKey(TemplateParser.PUBLIC_KEY_USAGE_PERIOD)) {
            return null;
        }
        // The value is trimmed before the suffix check, so " 5y " is accepted.
        String prop = props.getProperty(TemplateParser.PUBLIC_KEY_USAGE_PERIOD).trim();
        // Only a year count ending in y is understood; any other form, such as "5" or "60m",
        // yields no extension without an error.
        if (!prop.endsWith("y")) {
            return null;
        }

        Calendar cal = Calendar.getInstance();
        // Takes the start date before cal.add changes the calendar. For "5y", start is now and end
        // is the same instant five years later.
        Date now = cal.getTime();

        // "y" alone leaves an empty number, and Integer.parseInt throws NumberFormatException; a
        // negative count such as "-1y" gives an end date before the start.
        int years = Integer.parseInt(prop.substring(0, prop.length() - 1));
        cal.add(Calendar.YEAR, years);
        return new PublicKeyUsagePeriodExtension(getExtraOid(
                TemplateParser.PUBLIC_KEY_USAGE_PERIOD,
                PublicKeyUsagePeriodExtension.AvCAExtPubKeyUsagePeriodBel), now, cal.getTime());
    }

    private Extension getExpectedCertificateUsagePeriodExtension() throws IOException {
        if (!props.containsKey(TemplateParser.EXPECTED_CERTIFICATE_USAGE_PERIOD)) {
            return null;
        }
        // Parsed exactly like publicKeyUsagePeriod: trimmed, must end in y, and the period runs
        // from now by that many years.
        String prop = props.getProperty(TemplateParser.EXPECTED_CERTIFICATE_USAGE_PERIOD).trim();
        if (!prop.endsWith("y")) {
            return null;
        }

        // The start date is taken before the years are added, since cal.add changes the calendar
        // in place.
        Calendar cal = Calendar.getInstance();
        Date now = cal.getTime();

        int years = Integer.parseInt(prop.substring(0, prop.length() - 1));
        cal.add(Calendar.YEAR, years);
        return new ExpectedCertificateUsagePeriodExtension(getExtraOid(
                TemplateParser.EXPECTED_CERTIFICATE_USAGE_PERIOD,
                ExpectedCertificateUsagePeriodExtension.AvCAExtCertUsagePeriodBel), now,
                cal.getTime());
    }

    private Extension getPassportNumberExtension() throws IOException {
        if (!props.containsKey(TemplateParser.PASSPORT_NUMBER)) {
            return null;
        }
        // Same non-critical BMPString-in-OCTET-STRING encoding as the other string extensions.
        String prop = props.getProperty(TemplateParser.PASSPORT_NUMBER);
        DerOutputStream dos = new DerOutputStream();
        dos.putOctetString(new DerValue(DerValue.tag_BMPString, prop).toByteArray());
        return new Extension(getExtraOid(TemplateParser.PASSPORT_NUMBER,
                AvPKIExtensions.AvCAExtPassport), false, dos.toByteArray());
    }

    private SubjectKeyIdentifierExtension getSubjectKeyIdentifierExtension() throws IOException {
        if (!props.containsKey(TemplateParser.SUBJECT_KEY_ID)) {
            return null;
        }

        String subjectKeyIdProp = props.getProperty(TemplateParser.SUBJECT_KEY_ID);
        OptionsList opts = new OptionsList(subjectKeyIdProp);

        byte[] subjectKeyID = null;
        // With "hash", the bytes come from a byte array stored earlier with put() under
        // subjectKeyIdentifier_gen; a value of any other type there makes the cast throw
        // ClassCastException.
        if (opts.containsOption(TemplateParser.SUBJECT_KEY_ID_HASH)) {
            subjectKeyID = (byte[]) props
                    .get(TemplateParser.SUBJECT_KEY_ID + "_gen");
        } else {
            // Otherwise the first option name is read as hex, so the "AA" set in main gives the
            // one-byte identifier 0xAA.
            String subjectKeyIDHex = opts.getOption(0).getName();
            subjectKeyID = ByteArrayUtil.valueOfHex(subjectKeyIDHex);
            // Also stores the decoded bytes as authorityKeyIdentifier_conf, which
            // getAuthorityKeyIdentifierExtension then prefers, so both identifiers carry the same
            // key id; getExtensionMap builds this extension first for that reason.
            props.put(TemplateParser.AUTHORITY_KEY_ID + "_conf", subjectKeyID);
        }

        // "hash" without a _gen value yields no extension rather than an empty identifier.
        if (subjectKeyID == null) {
            return null;
        }

        return new SubjectKeyIdentifierExtension(subjectKeyID);
    }

    private AuthorityKeyIdentifierExtension getAuthorityKeyIdentifierExtension() throws IOException {
        if (!props.containsKey(TemplateParser.AUTHORITY_KEY_ID)) {
            return null;
        }

        String authKeyIDProp = props.getProperty(TemplateParser.AUTHORITY_KEY_ID);
        OptionsList opts = new OptionsList(authKeyIDProp);

        AuthorityKeyIdentifierExtensionNmc result = null;
        // Without the keyid option nothing is produced, even when identifier bytes are available.
        if (opts.containsOption(TemplateParser.AUTHORITY_KEY_ID_KEYID)) {
            byte[] authKeyID = null;
            // Bytes from an explicit subject key identifier (_conf) take priority over bytes from
            // _gen.
            if (props.containsKey(TemplateParser.AUTHORITY_KEY_ID + "_conf")) {
                authKeyID = (byte[]) props.get(TemplateParser.AUTHORITY_KEY_ID + "_conf");
            } else if (props.containsKey(TemplateParser.AUTHORITY_KEY_ID
                    + "_gen")) {
                authKeyID = (byte[]) props.get(TemplateParser.AUTHORITY_KEY_ID
                        + "_gen");
            }
            if (authKeyID != null) {
                KeyIdentifier keyId = new KeyIdentifier(authKeyID);
                // Only the key identifier is set; the issuer and serial number fields are left
                // null.
                result = new AuthorityKeyIdentifierExtensionNmc(keyId, null, null);
            }
        }

        return result;
    }

    private SubjectAlternativeNameExtension getSubjectAlternativeNameExtension() throws IOException {
        String subjectAltNameProp = props.getProperty(TemplateParser.SUBJECT_ALTERNATIVE_NAME);
        if (subjectAltNameProp == null) {
            return null;
        }

        GeneralNames generalNames = new GeneralNames();

        OptionsList opts = new OptionsList(subjectAltNameProp);
        // Criticality is read once here; the loop below then skips the marker by exact name.
        boolean isCritical = opts.containsOption(TemplateParser.CRITICAL);

        for (Iterator<?> iterator = opts.iterator(); iterator.hasNext();) {
            Option opt = (Option) iterator.next();

            if (opt.getName().equals(TemplateParser.CRITICAL)) {
                continue;
            }

            // Option names are compared case-insensitively, and each option value is passed
            // unchanged to the constructor of the matching name type.
            if (opt.getName().equalsIgnoreCase(TemplateParser.SAN_OTHERNAME)) {
                OtherName otherName = generateOtherName(opt.getValue());
                generalNames.add(new GeneralName(otherName));
            } else if (opt.getName().equalsIgnoreCase(TemplateParser.SAN_IPADDRESS)) {
                generalNames.add(new GeneralName(new IPAddressName(opt.getValue())));
            } else if (opt.getName().equalsIgnoreCase(TemplateParser.SAN_DNSNAME)) {
                generalNames.add(new GeneralName(new DNSName(opt.getValue())));
            } else if (opt.getName().equalsIgnoreCase(TemplateParser.SAN_RFC822NAME)) {
                generalNames.add(new GeneralName(new RFC822Name(opt.getValue())));
            } else if (opt.getName().equalsIgnoreCase(TemplateParser.SAN_URINAME)) {
                generalNames.add(new GeneralName(new URIName(opt.getValue())));

            } else if (opt.getName().equalsIgnoreCase(TemplateParser.SAN_OIDNAME)) {
                generalNames.add(new GeneralName(new OIDName(opt.getValue())));
            } else {
                // Any other option name stops the whole build, and the message lists the accepted
                // names.
                throw new AvKeyToolException("Unsupported subject alternative name option: "
                        + opt.getName() + ". Supported options: "
                        + TemplateParser.SAN_DNSNAME + ", "
                        + TemplateParser.SAN_IPADDRESS + ", "
                        + TemplateParser.SAN_OIDNAME + ", "
                        + TemplateParser.SAN_OTHERNAME + ", "
                        + TemplateParser.SAN_RFC822NAME + ", "
                        + TemplateParser.SAN_URINAME);
            }
        }

        return new SubjectAlternativeNameExtension(new Boolean(isCritical), generalNames);
    }

    private OtherName generateOtherName(String optValue) throws IOException {
        // The value is split on commas: the first token is the OID and the second is a name=value
        // pair read by Option. Text after a further comma is ignored, and a missing second token
        // makes nextToken throw.
        StringTokenizer st = new StringTokenizer(optValue, ",");
        ObjectIdentifier oid = ObjectIdentifier.of(st.nextToken());
        Option otherNameValue = new Option(st.nextToken());

        String type = otherNameValue.getName();
        String valueStr = otherNameValue.getValue();
        byte[] value;

        DerOutputStream dos = new DerOutputStream();
        // The type name is matched case-sensitively, so only exactly "UTF8" is accepted, and the
        // value is stored as a DER UTF8String.
        if (type.equals(TemplateParser.OTHER_NAME_UTF8)) {
            dos.putUTF8String(valueStr);
            value = dos.toByteArray();

            return new OtherName(oid, value);
        }
        throw new AvKeyToolException("Unsupported OtherName value type: " + type + ".");
    }

    @Override
    public String toString() {
        // Prints every stored key, including the _gen and _conf byte arrays, which appear only
        // through their default toString.
        StringBuffer sb = new StringBuffer();
        Enumeration<?> keys = props.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            sb.append(key);
            sb.append("=");
            sb.append(props.get(key));
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Generates certificate request attributes.
     * 
     * @return <code>PKCS9Attributes</code> to be included in the
     *         certificate request.
     * @throws IOException
     */
    public PKCS9Attributes getCertificateRequestAttributes() throws IOException {
        List<PKCS9Attribute> attrs = new ArrayList<PKCS9Attribute>();
        // Null when the template has no extensionRequest key; only the signing time attribute is
        // then emitted.
        ExtensionRequestAttribute era = getERA();
        if (era != null) {
            attrs.add(era);
        }
        // A signing time stamped with the current time is always added, last.
        attrs.add(new SigningTimeAttribute(new Date()));
        return new PKCS9Attributes(attrs.toArray(new PKCS9Attribute[] {}));
    }

    private ExtensionRequestAttribute getERA() throws IOException {
        if (!props.containsKey(TemplateParser.EXTENSION_REQUEST)) {
            return null;
        }
        String extRequestProp = props.getProperty(TemplateParser.EXTENSION_REQUEST);
        // Each option name selects one cached extension by exact keyword.
        OptionsList opts = new OptionsList(extRequestProp);

        // Builds every supported extension, not only the requested ones, so a malformed property
        // for an unrequested extension still makes this call throw.
        Map<String, Extension> extensionMap = getExtensionMap();
        ExtensionRequestAttribute era = new ExtensionRequestAttribute();

        for (Iterator<?> iterator = opts.iterator(); iterator.hasNext();) {
            Option opt = (Option) iterator.next();
            // Requested names with no built extension are skipped silently, and the rest are added
            // in option order.
            if (extensionMap.containsKey(opt.getName())) {
                era.addExtension((Extension) extensionMap.get(opt.getName()));
            }
        }

        return era;
    }

    private void addToMap(String key, Extension value) {
        // Builders return null when their property is absent or unusable; skipping null keeps
        // absent extensions out of the cache.
        if (value != null) {
            attrMap.put(key, value);
        }
    }

    private Map<String, Extension> getExtensionMap() throws IOException {
        // The extension map is built once per parser and reused until put() stores an object.
        // setProperty() and later load() calls made after the first build do not rebuild it.
        if (attrMap == null) {
            // The builders run in a fixed order: the subject key identifier comes before the
            // authority key identifier because it may store the _conf bytes that the latter reads.
            attrMap = new HashMap<String, Extension>();

            // generate all supported extension
            addToMap(TemplateParser.SUBJECT_KEY_ID, getSubjectKeyIdentifierExtension());
            addToMap(TemplateParser.KEY_USAGE, getKeyUsageExtension());
            addToMap(TemplateParser.EXTENDED_KEY_USAGE, getExtendedKeyUsageExtension());
            addToMap(TemplateParser.BASIC_CONSTRAINTS, getBasicConstraintsExtension());
            addToMap(TemplateParser.AVCM_KEY_CARD, getKeyCardExtension());
            addToMap(TemplateParser.SUBJECT_ALTERNATIVE_NAME, getSubjectAlternativeNameExtension());
            addToMap(TemplateParser.OCSP_NO_CHECK, getOCSPNoCheckExtension());
            addToMap(TemplateParser.REGISTRATION_NUMBER, getRegistrationNumberExtension());
            addToMap(TemplateParser.PASSPORT_NUMBER, getPassportNumberExtension());
            addToMap(TemplateParser.UNIQUE_PERSON_ID, getUniquePersonIdExtension());
            addToMap(TemplateParser.ORGANISATION_TYPE, getOrganisationTypeExtension());
            addToMap(TemplateParser.EGR_CODE, getEGRCodeExtension());
            addToMap(TemplateParser.AUTHORITY_KEY_ID, getAuthorityKeyIdentifierExtension());
            addToMap(TemplateParser.PUBLIC_KEY_USAGE_PERIOD, getPublicKeyUsagePeriodExtension());
            addToMap(TemplateParser.EXPECTED_CERTIFICATE_USAGE_PERIOD,
                    getExpectedCertificateUsagePeriodExtension());
            addToMap(TemplateParser.EXT_ORGANIZATIONAL_UNIT, getOrganizationalUnitExtension());
            addToMap(TemplateParser.EXT_WORKPLACE_AND_POSITION, getWorkplaceAndPositionExtension());
            
        }

        return attrMap;
    }

    /**
     * Generates Certificate Extensions;
     * 
     * @return <code>CertificateExtensions</code> to be included in the new
     *         certificate.
     * @throws IOException
     */
    public CertificateExtensions getCertificateExtensions() throws IOException {
        // Includes every built extension, whether or not extensionRequest lists it.
        CertificateExtensions result = new CertificateExtensions();
        Extension ext;
        // The update clause runs after each body, so each extension is fetched into ext and then
        // added; extensions that map to the same name overwrite one another, and the order comes
        // from the HashMap.
        for (Iterator<Extension> iterator = getExtensionMap().values().iterator(); iterator
                .hasNext(); result.set(getExtensionName(ext), ext)) {
            ext = (Extension) iterator.next();
        }

        return result;
    }

    private String getExtensionName(Extension ext) {
        ObjectIdentifier oid = ext.getExtensionId();
        // A registered name is cut to its last dotted segment, so a.b.Name becomes Name; an
        // unregistered OID is used in its dotted form.
        String name = OIDMap.getName(oid);
        if (name == null) {
            return oid.toString();
        }

        if (name.contains(".")) {
            return name.substring(name.lastIndexOf('.') + 1);
        }

        return name;
    }

    /**
     * Returns the live map, so changes to it affect later extension builds.
     */
    public Map<String, ObjectIdentifier> getExtraOidMap() {
        return extraOidMap;
    }

    /**
     * Null is allowed; getExtraOid then always falls back to the default OID.
     */
    public void setExtraOidMap(Map<String, ObjectIdentifier> extraOidMap) {
        this.extraOidMap = extraOidMap;
    }

    /**
     * Extensions built without this lookup, such as key usage or subject alternative name, always
     * keep their standard OID.
     */
    private ObjectIdentifier getExtraOid(String name, ObjectIdentifier defaultOid) {
        if (extraOidMap != null && extraOidMap.containsKey(name)) {
            return extraOidMap.get(name);
        }
        return defaultOid;
    }

    /**
     * For a default parser this is the shared static rdnsList.
     */
    public Map<String, ObjectIdentifier> getRdnMap() {
        return rdnMap;
    }

    /**
     * The iteration order of the map passed in becomes the RDN order; a null map makes
     * getDistinguishedName throw.
     */
    public void setRdnMap(Map<String, ObjectIdentifier> rdnMap) {
        this.rdnMap = rdnMap;
    }

    /**
     * Command-line demo: loads a template, overrides the subject key identifier, prints the DN,
     * and writes the DER-encoded request attributes to standard output.
     */
    public static void main(String[] args) throws Exception {
        TemplateParser tp = new TemplateParser();

        System.out.println("Start ..");
        String configFilePath = "example_ascii.properties";
        if (args.length > 0) {
            configFilePath = args[0];
        }
        System.out.println("ConfigFilePath: " + configFilePath + ".");

        // The file path is the first argument, or example_ascii.properties when there are no
        // arguments.
        FileInputStream fis = new FileInputStream(configFilePath);

        tp.load(fis);
        fis.close();

        // specify subject key identifier
        tp.setProperty(SUBJECT_KEY_ID, "AA");

        System.out.println("DN:");
        System.out.println(tp.getDistinguishedName());

        System.out.println("PKCS10Attributes enc:");
        PKCS9Attributes attrs = (PKCS9Attributes) tp.getCertificateRequestAttributes();
        attrs.derEncode(System.out);

        System.out.println("Finish");
    }
    
    /**
     * Instance fields are initialized in declaration order, so this array is ready before
     * ocspNoCheckId is computed from it.
     */
    private final int[] ocspNoCheck_Id_Data = {1, 3, 6, 1, 5, 5, 7, 48, 1, 5};
	
    private final ObjectIdentifier ocspNoCheckId = OidUtil.of(ocspNoCheck_Id_Data);
    
    /**
     * A non-static inner class, because its constructor reads ocspNoCheckId from the enclosing
     * parser; getOCSPNoCheckExtension creates it.
     */
    class OCSPNoCheckExtension extends ExtensionWrapper {
    	
    	public OCSPNoCheckExtension() throws IOException {
    		super();
    		
    		// Sets the inherited extension id before encoding the value.
    		extensionId = ocspNoCheckId;
    		
    		// Fills the inherited extensionValue, which otherwise would stay unset.
    		updateValue();
    	}


        @Override
        public String toString()  {
        	String s = super.toString() + "OCSPNoCheck:[\n null \n";
        	return s + "]\n";
	}
	
        /**
         * The extension value is a single DER NULL, so the extension carries no data of its own.
         */
        protected void updateValue() throws IOException {
            DerOutputStream dos = new DerOutputStream();
            dos.putNull();

            extensionValue = dos.toByteArray();
        }
    }
}
