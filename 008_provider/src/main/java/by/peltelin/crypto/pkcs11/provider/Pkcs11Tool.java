/*
 * Static helpers around the IAIK PKCS#11 wrapper that read and write one attribute of a token
 * object, search for objects by template, create and destroy objects, and build unique CKA_ID
 * values for new secret keys. Most methods take a PKCS11 module and a Pkcs11Session and pass the
 * session id through to the matching Cryptoki function, with logging gated by Util.isDebug().
 * Searches pair C_FindObjectsInit with C_FindObjectsFinal, either inside one method or, for
 * FindObjectsEnumeration, across repeated hasMoreElements calls until the results run out. The
 * overloads that take a virtual slot id open their own Pkcs11Common for that slot and release it
 * afterwards.
 */
package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.PeltelinExtensions;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.ProviderException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

/**
 * Implementing the constant interfaces lets the code use names such as CKA_CLASS, CKA_ID and
 * CKO_SECRET_KEY unqualified; the class is never instantiated and only exposes static methods.
 */
public class Pkcs11Tool implements PKCS11Constants, PeltelinExtensions {
    
    /**
     * Shared monitor object exposed to other classes; none of the methods below synchronize on it
     * themselves, so any locking around key id generation is up to the caller.
     */
    public static final Object SECRET_KEY_ID_GENERATOR_LOCK = new Object();

    /**
     * Private so the static helper class cannot be instantiated from outside.
     */
    private Pkcs11Tool() {
        super();
    }

    /**
     * Refuses cloning outright, matching the private constructor.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }


    /**
     * Converts the characters to a String first and then encodes them as UTF-8; a null array
     * yields null rather than an empty array.
     */
    static byte[] getStringUTF8Bytes(char[] value) {
        return value == null ? null : getStringUTF8Bytes(new String(value));
    }
    
    /**
     * Returns null for null input, so callers can pass the result straight into a CK_ATTRIBUTE
     * pValue; if UTF-8 is unavailable, the platform default charset is used.
     */
    static byte[] getStringUTF8Bytes(final String value) {
        if (value == null) return null;
        try {
            return value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value.getBytes();
        }
    }

    /**
     * Builds a one-element template holding only the attribute type, lets C_GetAttributeValue fill
     * its pValue, and returns that filled element; the typed getters below all start from this
     * result.
     */
    public static CK_ATTRIBUTE getAttributeValue(PKCS11 pkcs11, Pkcs11Session session, long handle, long attr_type) throws PKCS11Exception {
        CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[1];
        template[0] = new CK_ATTRIBUTE();
        template[0].type = attr_type;

        if (Util.isDebug()) {
            Util.log("Pkcs11Tool.getAttributeValue, start, sessionId: "+session.getSessionId()+", handle: "+handle+", tpl: "+Util.ckAttributesToString(template));
        }
        
        // The wrapper writes the value into template[0].pValue in place; a PKCS11Exception from
        // the token propagates unchanged to the caller.
        pkcs11.C_GetAttributeValue(session.getSessionId(), handle, template);
        
        if (Util.isDebug()) {
            Util.log("Pkcs11Tool.getAttributeValue, success, sessionId: "+session.getSessionId()+", handle: "+handle+", tpl: "+Util.ckAttributesToString(template));
        }

        return template[0];
    }

    /**
     * Returns the raw byte array, or null when the token reports no value; any other value type is
     * rejected with a ProviderException, so this suits byte-string attributes only.
     */
    public static byte[] getAttributeValueBLOB(PKCS11 pkcs11, Pkcs11Session session, long handle, long attributeType) throws PKCS11Exception {
        CK_ATTRIBUTE attribute = getAttributeValue(pkcs11, session, handle, attributeType);
        
        if (attribute.pValue != null) {
            if (! (attribute.pValue instanceof byte[])) {
                throw new ProviderException("Attribute value is not a byte[] instance.");
            }
            return (byte[]) attribute.pValue;
        }

        return null;
    }

    /**
     * Decodes the byte value as UTF-8, for example the bytes 0x41 0x42 become "AB"; a null pValue
     * yields null and a non-byte[] value raises ProviderException.
     */
    public static String getAttributeValueString(PKCS11 pkcs11, Pkcs11Session session, long handle, long attributeType) throws PKCS11Exception {
        CK_ATTRIBUTE attribute = getAttributeValue(pkcs11, session, handle, attributeType);
        
        if (attribute.pValue != null) {

            if (! (attribute.pValue instanceof byte[])) {
                throw new ProviderException("Attribute value is not a byte[] instance.");
            }
            
            try {
                return new String((byte[]) attribute.pValue, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return new String((byte[]) attribute.pValue);
            }
        }

        return null;
    }

    /**
     * The value must come back as a Long, which is unboxed into the primitive result; since a
     * primitive cannot be null, a missing value raises NullPointerException instead of returning a
     * default.
     */
    public static long getAttributeValueLong(PKCS11 pkcs11, Pkcs11Session session, long handle, long attributeType) throws PKCS11Exception {
        CK_ATTRIBUTE attribute = getAttributeValue(pkcs11, session, handle, attributeType);
        
        if (attribute.pValue != null) {
            if (! (attribute.pValue instanceof Long)) {
                throw new ProviderException("Attribute value is not a Long instance.");
            }
            return (long)  attribute.pValue;
        }

        throw new NullPointerException("Attribute value is null.");
    }

    /**
     * Reads the attribute as bytes and hands them to AttributeConverter.getInt for decoding; a
     * missing value raises NullPointerException, as in the long variant.
     */
    public static int getAttributeValueInt(PKCS11 pkcs11, Pkcs11Session session, long handle, long attributeType) throws PKCS11Exception {
        byte[] attrValueBlob = getAttributeValueBLOB(pkcs11, session, handle, attributeType);
        
        if (attrValueBlob != null) {
            return AttributeConverter.getInt(attrValueBlob);
        }

        throw new NullPointerException("Attribute value is null.");
    }

    /**
     * Same contract as the long getter: the value must be a Boolean, and a null value raises
     * NullPointerException.
     */
    public static boolean getAttributeValueBoolean(PKCS11 pkcs11, Pkcs11Session session, long handle, long attributeType) throws PKCS11Exception {
        CK_ATTRIBUTE attribute = getAttributeValue(pkcs11, session, handle, attributeType);
        
        if (attribute.pValue != null) {
            if (! (attribute.pValue instanceof Boolean)) {
                throw new ProviderException("Attribute value is not a Boolean instance.");
            }
            return (boolean)  attribute.pValue;
        }

        throw new NullPointerException("Attribute value is null.");
    }

    /**
     * Passes the given object through as pValue unchanged, so the caller must supply the Java type
     * the wrapper expects for this attribute; the other two overloads handle text.
     */
    public static void setAttributeValue(PKCS11 pkcs11, Pkcs11Session session, long handle, long attributeType, Object attributeValue) throws PKCS11Exception {
        CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[1];
        template[0] = new CK_ATTRIBUTE();
        template[0].type = attributeType;
        template[0].pValue = attributeValue;

        if (Util.isDebug()) {
            Util.log("Pkcs11Tool.setAttributeValue, start, sessionId: "+session.getSessionId()+", handle: "+handle+", tpl: "+Util.ckAttributesToString(template));
        }

        pkcs11.C_SetAttributeValue(session.getSessionId(), handle, template);

        if (Util.isDebug()) {
            Util.log("Pkcs11Tool.setAttributeValue, success, sessionId: "+session.getSessionId()+", handle: "+handle+", tpl...");
        }
    }

    /**
     * Encodes the string as UTF-8 bytes before writing it; a null string is sent as a null pValue.
     */
    public static void setAttributeValue(PKCS11 pkcs11, Pkcs11Session session, long handle, long attributeType, String attributeValue) throws PKCS11Exception {
        CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[1];
        template[0] = new CK_ATTRIBUTE();
        template[0].type = attributeType;
        template[0].pValue = getStringUTF8Bytes(attributeValue);

        if (Util.isDebug()) {
            Util.log("Pkcs11Tool.setAttributeValue, sessionId: "+session.getSessionId()+", handle: "+handle+", tpl: "+Util.ckAttributesToString(template));
        }

        pkcs11.C_SetAttributeValue(session.getSessionId(), handle, template);

        if (Util.isDebug()) {
            Util.log("Pkcs11Tool.setAttributeValue, success, sessionId: "+session.getSessionId()+", handle: "+handle+", tpl...");
        }
    }

    /**
     * Same as the String overload but accepts a char array; the characters are encoded as UTF-8
     * bytes.
     */
    public static void setAttributeValue(PKCS11 pkcs11, Pkcs11Session session, long handle, long attributeType, char[] attributeValue) throws PKCS11Exception {
        CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[1];
        template[0] = new CK_ATTRIBUTE();
        template[0].type = attributeType;
        template[0].pValue = getStringUTF8Bytes(attributeValue);

        if (Util.isDebug()) {
            Util.log("Pkcs11Tool.setAttributeValue, start, sessionId: "+session.getSessionId()+", handle: "+handle+", tpl: "+Util.ckAttributesToString(template));
        }

        pkcs11.C_SetAttributeValue(session.getSessionId(), handle, template);

        if (Util.isDebug()) {
            Util.log("Pkcs11Tool.setAttributeValue, success, sessionId: "+session.getSessionId()+", handle: "+handle+", tpl...");
        }
    }

    /**
     * Collects every handle that matches the template by fetching one handle per C_FindObjects
     * call until an empty or null batch comes back; an empty array is returned when nothing
     * matches.
     */
    public static long[] findObjects(PKCS11 pkcs11, Pkcs11Session session, CK_ATTRIBUTE[] template) throws PKCS11Exception {

        if (Util.isDebug()) {
            Util.log("Pkcs11Tool.findObjects, sessionId: "+session.getSessionId()+", tpl: "+Util.ckAttributesToString(template));
        }
        
        List<Long> objectHandleList = new ArrayList<>();
        
        // Starts the search operation on this session; it must be closed by C_FindObjectsFinal
        // before another search can start on the same session.
        pkcs11.C_FindObjectsInit(session.getSessionId(), template);

        try {

            long[] tmp;
            
            do {
                // Asks for at most SEARCH_BY_ONE (1) handle per round trip, so three matches take
                // four calls, the last one returning an empty result that ends the loop.
                tmp = pkcs11.C_FindObjects(session.getSessionId(), SEARCH_BY_ONE);

                if (tmp != null && tmp.length != 0) {
                    objectHandleList.add(new Long(tmp[0]));
                }
            } while (tmp != null && tmp.length > 0);
            
        } finally {

            // Runs in finally so the search operation is ended even when C_FindObjects throws,
            // leaving the session free for the next search.
            pkcs11.C_FindObjectsFinal(session.getSessionId());
        }

        if (Util.isDebug()) {
            Util.log("Pkcs11Tool.findObjects, sessionId: "+session.getSessionId()+", count: "+objectHandleList.size()+", handles: "+objectHandleList);
        }
        
        // Copies the boxed list into a primitive array in the order the token returned the
        // handles.
        long[] searchResult = new long[objectHandleList.size()];

        for (int i=0; i<searchResult.length; i++) {
            searchResult[i] = objectHandleList.get(i).longValue();
        }
        
        return searchResult;
    }
    
    /**
     * Returns a lazy enumeration that opens and owns its own Pkcs11Common for the slot; see
     * FindObjectsEnumeration for the calling order it needs.
     */
    public static FindObjectsEnumeration enumerateObjects(long virtualSlotId, CK_ATTRIBUTE[] template) throws PKCS11Exception {
        return new FindObjectsEnumeration(virtualSlotId, template);
    }

    /**
     * Returns a lazy enumeration that searches on the caller's Pkcs11Common, which the enumeration
     * releases once the results are exhausted.
     */
    public static FindObjectsEnumeration enumerateObjects(Pkcs11Common pkcs11Common, CK_ATTRIBUTE[] template) throws PKCS11Exception {
        return new FindObjectsEnumeration(pkcs11Common, template);
    }

    /**
     * Returns the first handle matching the template, or 0 when there is none; 0 is the value
     * destroyObject treats as nothing to delete.
     */
    public static long findObject(PKCS11 pkcs11, Pkcs11Session session, CK_ATTRIBUTE[] template) throws PKCS11Exception {

        if (Util.isDebug()) {
            Util.log("Pkcs11Tool.findObject, sessionId: "+session.getSessionId()+", tpl: "+Util.ckAttributesToString(template));
        }

        pkcs11.C_FindObjectsInit(session.getSessionId(), template);

        try {

            long[] tmp = pkcs11.C_FindObjects(session.getSessionId(), SEARCH_BY_ONE);
            // Stays 0 if the token returns a null or empty batch.
            long handle = 0;

            if (tmp != null && tmp.length > 0) {
                handle = tmp[0];
            }

            if (Util.isDebug()) {
                Util.log("Pkcs11Tool.findObject, sessionId: "+session.getSessionId()+", handle: "+handle);
            }

            return handle;

        } finally {

            // Ends the search in finally, after the return value has been computed, so the session
            // is freed on both success and error.
            pkcs11.C_FindObjectsFinal(session.getSessionId());
        }
    }

    /**
     * Creates a token or session object from the full template and returns the new handle the
     * module assigns.
     */
    public static long createObject(PKCS11 pkcs11, Pkcs11Session session, CK_ATTRIBUTE[] template) throws PKCS11Exception {
        if (Util.isDebug()) {
            Util.log("Pkcs11Tool.createObject, sessionId: "+session.getSessionId()+", tpl: "+Util.ckAttributesToString(template));
        }

        long handle = pkcs11.C_CreateObject(session.getSessionId(), template);

        if (Util.isDebug()) {
            Util.log("Pkcs11Tool.createObject, sessionId: "+session.getSessionId()+", handle: "+handle);
        }

        return handle;
    }

    /**
     * A zero handle is skipped without calling the module, so the result of a failed findObject
     * can be passed here directly.
     */
    public static void destroyObject(PKCS11 pkcs11, Pkcs11Session session, long objectHandle) throws PKCS11Exception {
        if (Util.isDebug()) {
            Util.log("Pkcs11Tool.destroyObject, start, handle: "+objectHandle);
        }

        if (objectHandle != 0) {
            pkcs11.C_DestroyObject(session.getSessionId(), objectHandle);

            if (Util.isDebug()) {
                Util.log("Pkcs11Tool.destroyObject, success, handle: "+objectHandle);
            }
        } else {
            if (Util.isDebug()) {
                Util.log("Pkcs11Tool.destroyObject, handle is 0");
            }
        }
    }

    /**
     * Opens a fresh Pkcs11Common for the given virtual slot, deletes the object, and always
     * releases the Pkcs11Common; a PKCS11Exception is swallowed and only printed in debug mode,
     * while runtime exceptions still propagate.
     */
    public static void destroyObject(long virtualSlotId, long handle) {
        if (Util.isDebug()) {
            Util.log("Pkcs11Tool.destroyObject, start, vsi: "+virtualSlotId+", handle: "+handle);
        }
        
        // Returns before any Pkcs11Common is created, so a zero handle costs no session.
        if (handle == 0) {
            if (Util.isDebug()) {
                Util.log("Pkcs11Tool.destroyObject, handle is 0");
            }
            return; //nothing to do
        }
        
        // The Pkcs11Common must have its virtual slot id set before getCryptoki and getSession are
        // called on it.
        final Pkcs11Common pkcs11Common = new Pkcs11Common(true);
        pkcs11Common.setVirtualSlotId(virtualSlotId);

        try{
            PKCS11 pkcs11 = pkcs11Common.getCryptoki();
            Pkcs11Session session = pkcs11Common.getSession();
            destroyObject(pkcs11, session, handle);
            
            if (Util.isDebug()) {
                Util.log("Pkcs11Tool.destroyObject, success, vsi: "+virtualSlotId+", handle: "+handle);
            }
            
        } catch (PKCS11Exception e) {
            if (Util.isDebug()) {
                Util.log("Pkcs11Tool.destroyObject, error, handle: "+handle);
                e.printStackTrace();
            }
            
            //Ignore
        } finally {
            // Releases the Pkcs11Common on every path, including after a swallowed
            // PKCS11Exception.
            pkcs11Common.release();
        }
        
    }

    /**
     * Looks up the first object matching the builder's template on the given slot and deletes it;
     * if nothing matches, findObject returns 0 and the delete becomes a no-op, and PKCS11 errors
     * are swallowed as in the handle overload.
     */
    public static void destroyObject(long virtualSlotId, TemplateBuilder tb) {        
        if (Util.isDebug()) {
            Util.log("Pkcs11Tool.destroyObject, start, vsi+tb: "+virtualSlotId);
        }
        
        final Pkcs11Common pkcs11Common = new Pkcs11Common(true);
        pkcs11Common.setVirtualSlotId(virtualSlotId);
        
        try{
            PKCS11 pkcs11 = pkcs11Common.getCryptoki();
            Pkcs11Session session = pkcs11Common.getSession();
            // Only the first match is deleted, even if the template matches several objects.
            long handle = findObject(pkcs11, session, tb.toCkAttributeArray());
            destroyObject(pkcs11, session, handle);
            
            if (Util.isDebug()) {
                Util.log("Pkcs11Tool.destroyObject, success, vsi+tb: "+virtualSlotId);
            }
        } catch (PKCS11Exception e) {
            if (Util.isDebug()) {
                if (Util.isDebug()) {
                    Util.log("Pkcs11Tool.destroyObject, error, vsi+tb: "+virtualSlotId);
                }
                e.printStackTrace();
            }
            //Ignore
            
        } finally {
            pkcs11Common.release();
        }
    }

    /**
     * Builds an id from the key's checkValue bytes, the current thread's hash code, the current
     * time in milliseconds and, when present, the vendor key generation date; it then bumps the
     * first byte until no secret key with that id exists.
     */
    public static byte[] generateSecretKeyId(PKCS11 pkcs11, Pkcs11Session session, long secretKeyHandle) throws PKCS11Exception {        
        byte[] result = null;
        
        // Attribute type 144L is read as a byte blob; if the token reports no value, null is
        // returned and nothing is written for it.
        byte[] checkValue = getAttributeValueBLOB(pkcs11, session, secretKeyHandle, 144L);
        // Mixing in the thread hash and the time keeps ids from two calls with the same key data
        // apart unless both happen in the same thread in the same millisecond.
        int threadId = Thread.currentThread().hashCode();
        long currentTime = System.currentTimeMillis();
        // vendor-specific key generation date attribute
        byte[] keyGenerationDate = getAttributeValueBLOB(pkcs11, session, secretKeyHandle, -1912602622L);
        
        try {
            // Layout is checkValue bytes, then 4 big-endian bytes of threadId, then 8 big-endian
            // bytes of currentTime, then the date; for example a 3-byte checkValue with no date
            // gives 3 + 4 + 8 = 15 bytes.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            
            DataOutputStream dos = new DataOutputStream(baos);
            
            if (checkValue != null) {
                dos.write(checkValue);
            }
            
            dos.writeInt(threadId);
            dos.writeLong(currentTime);
            
            // A date of exactly 14 zero bytes counts as absent and is left out, so such keys get
            // an id made only of checkValue, thread and time.
            if (keyGenerationDate != null && !Arrays.equals(keyGenerationDate, EMPTY_KEY_GENERATION_DATE)) {
                dos.write(keyGenerationDate);
            }
            
            result = baos.toByteArray();
        }  catch (IOException e) {
            ProviderException e1 = new ProviderException(e.getMessage());
            e1.initCause(e);
            throw e1;
        }
        
        if (result == null || result.length == 0) {
            throw new ProviderException("Failed to generate secret key id. Null value.");
        }
        
        // Each clash check runs a full findObjects search; the loop stops after
        // MAX_SECRET_KEY_ID_COUNT (1000) checks and returns the id as it then stands.
        for (int i=0; i<MAX_SECRET_KEY_ID_COUNT; i++) {
            if (isSecretKeyIdOccupied(pkcs11, session, result)) {
                // Only the first byte changes, and it wraps from 127 to -128; for example an id
                // starting with 0x05 that is already taken is retried as 0x06.
                result[0]++;
            } else {
                break;
            }
        }

        return result;
    }
    
    /**
     * Returns true when at least one secret key object on the token already has this CKA_ID, by
     * searching on the class plus id template.
     */
    public static boolean isSecretKeyIdOccupied(PKCS11 pkcs11, Pkcs11Session session, byte[] id) throws PKCS11Exception {       
        boolean result = false;

        if (Util.isDebug()) {
            Util.log("Pkcs11Tool.isSecretKeyIdOccupied, id");
        }

        TemplateBuilder tb = createCommonTemplate(CKO_SECRET_KEY, id);
        long[] objHandles = findObjects(pkcs11, session, tb.toCkAttributeArray());

        if (objHandles == null || objHandles.length == 0) {
            if (Util.isDebug()) {
                Util.log("Pkcs11Tool.isSecretKeyIdOccupied, secret key id is UNIQUE");
            }
        } else {
            result = true;

            if (Util.isDebug()) {
                Util.log("Pkcs11Tool.isSecretKeyIdOccupied, secret key id is OCCUPIED");
            }
        }
        
        return result;
    }    
    
    /**
     * Same check as isSecretKeyIdOccupied, but against private key objects.
     */
    public static boolean isPrivateKeyIdOccupied(PKCS11 pkcs11, Pkcs11Session session, byte[] id) throws PKCS11Exception {       
        boolean result = false;
        
        if (Util.isDebug()) {
            Util.log("Pkcs11Tool.isPrivateKeyIdOccupied, id");
        }
        
        TemplateBuilder tb = createCommonTemplate(CKO_PRIVATE_KEY, id);        
        long[] objHandles = findObjects(pkcs11, session, tb.toCkAttributeArray());
        
        if (objHandles == null || objHandles.length == 0) {
            if (Util.isDebug()) {
                Util.log("Pkcs11Tool.isPrivateKeyIdOccupied, private key id is UNIQUE");
            }
        } else {
            result = true;
            
            if (Util.isDebug()) {
                Util.log("Pkcs11Tool.isPrivateKeyIdOccupied, private key id is OCCUPIED");
            }
        }
        
        return result;
    }    
    
    
    /**
     * Generalises the two occupancy checks to any object class; true means at least one object
     * with that class and CKA_ID exists.
     */
    public static boolean isObjectAlreadyExists(PKCS11 pkcs11, Pkcs11Session session, long objClass, byte[] id) throws PKCS11Exception {
        if (Util.isDebug()) {
            Util.log("Pkcs11Tool.isObjectAlreadyExists, objClass+id");
        }
        
        TemplateBuilder tb = createCommonTemplate(objClass, id);  
        long[] foundObjs = findObjects(pkcs11, session, tb.toCkAttributeArray());
        
        if (foundObjs != null && foundObjs.length != 0) {
            if (Util.isDebug()) {
                Util.log("Pkcs11Tool.isObjectAlreadyExists, objClass+id, exists");
            }
            return true;
        } else {
            if (Util.isDebug()) {
                Util.log("Pkcs11Tool.isObjectAlreadyExists, objClass+id, NOT exists");
            }
            return false;
        }
    }
    
    /**
     * Returns the first handle with this class and CKA_ID, or 0 when none is found.
     */
    public static long findObject(PKCS11 pkcs11, Pkcs11Session session, long objClass, byte[] id) throws PKCS11Exception {
        TemplateBuilder tb = createCommonTemplate(objClass, id);
        return findObject(pkcs11, session, tb.toCkAttributeArray());
    }

    /**
     * The shared two-attribute template (CKA_CLASS and CKA_ID) used by every class-plus-id lookup
     * in this class.
     */
    private static TemplateBuilder createCommonTemplate(long objClass, byte[] id) {
        TemplateBuilder tb = new TemplateBuilder();
        tb.append(CKA_CLASS, objClass);
        tb.append(CKA_ID, id);
        return tb;
    }
    
    /**
     * Returns all handles with this class and CKA_ID, as an empty array when none match.
     */
    public static long[] findObjects(PKCS11 pkcs11, Pkcs11Session session, long objClass, byte[] id) throws PKCS11Exception {
        TemplateBuilder tb = createCommonTemplate(objClass, id);        
        return findObjects(pkcs11, session, tb.toCkAttributeArray());
    }


    /**
     * Fourteen zero bytes; a key generation date equal to this is treated as absent by
     * generateSecretKeyId.
     */
    private static final byte[] EMPTY_KEY_GENERATION_DATE = new byte[] {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0   
    };

    /**
     * Batch size for C_FindObjects; every search in this class fetches handles one at a time.
     */
    private final static long SEARCH_BY_ONE = 1;
    /**
     * Upper bound on how many candidate ids generateSecretKeyId tests before returning.
     */
    private final static int MAX_SECRET_KEY_ID_COUNT = 1000;

    /**
     * Lazy search that fetches one handle per hasMoreElements call; callers must call
     * hasMoreElements before each nextElement, because hasMoreElements advances the search and
     * nextElement only returns the handle it fetched.
     */
    public final static class FindObjectsEnumeration implements Enumeration<Long>, Closeable {

        /**
         * Supplies the module and session for the search and is released by finish once the search
         * ends.
         */
        private Pkcs11Common pkcs11common;
        /**
         * Set once the search has ended; it keeps hasMoreElements from querying again and keeps
         * finalize from running finish a second time.
         */
        private boolean finished = false;
        /**
         * The handle fetched by the last hasMoreElements call, and 0 after the search is
         * exhausted.
         */
        private long nextHandle;
        /**
         * Keeps every handle returned so far; it is only read for the debug log at the end.
         */
        private List<Long> objectHandleList = new ArrayList<>();
        
        /**
         * Opens its own Pkcs11Common for the slot and starts the search; if setup fails, it marks
         * the enumeration finished and releases the Pkcs11Common before rethrowing, so finalize
         * does nothing later.
         */
        public FindObjectsEnumeration(long virtualSlotId, CK_ATTRIBUTE[] template) throws PKCS11Exception {
            
            pkcs11common = new Pkcs11Common(true);
            try {
            pkcs11common.setVirtualSlotId(virtualSlotId);

            if (Util.isDebug()) {
                Util.log("FindObjectsEnumeration(), sessionId: "+pkcs11common.getSession().getSessionId()+", tpl: "+Util.ckAttributesToString(template));
            }        
            
            pkcs11common.getCryptoki().C_FindObjectsInit(pkcs11common.getSession().getSessionId(), template);
            } catch (PKCS11Exception | RuntimeException e) {
                // Marking the enumeration finished here stops finalize from calling
                // C_FindObjectsFinal for a search that never started.
                finished = true;
                pkcs11common.release();
                throw e;
            }
        }




        /**
         * Starts a search on the caller's Pkcs11Common; that object is released by finish when the
         * results run out, so the caller should not rely on it afterwards.
         */
        public FindObjectsEnumeration(Pkcs11Common pkcs11Common, CK_ATTRIBUTE[] template) throws PKCS11Exception {
            pkcs11common = pkcs11Common;
            
            if (Util.isDebug()) {
                Util.log("FindObjectsEnumeration(), sessionId: "+pkcs11common.getSession().getSessionId()+", tpl: "+Util.ckAttributesToString(template));
            }        

            pkcs11common.getCryptoki().C_FindObjectsInit(pkcs11common.getSession().getSessionId(), template);
        }

        /**
         * Each call fetches one more handle into nextHandle; once a null or empty batch returns,
         * the enumeration is marked finished and finish ends the search, and every later call
         * returns false without contacting the module.
         */
        @Override
        public boolean hasMoreElements() {
            if (finished) return false;
            
            try {
                
                // A PKCS11 error here is rethrown as an unchecked ProviderException, because
                // Enumeration methods cannot throw checked exceptions; finished stays false in
                // that case.
                long[] tmp = pkcs11common.getCryptoki().C_FindObjects(pkcs11common.getSession().getSessionId(), SEARCH_BY_ONE);
                if (tmp == null || tmp.length == 0) {
                    if (Util.isDebug()) {
                        Util.log("FindObjectsEnumeration.hasMoreElements()=false, sessionId: "+pkcs11common.getSession().getSessionId()+", count: "+objectHandleList.size()+", handles: "+objectHandleList);
                    }
                    // Resetting to 0 makes a stray nextElement after the end return 0, the same
                    // value findObject uses for no object.
                    nextHandle = 0;
                    finished = true;
                    return false;
                }
                
                nextHandle = tmp[0];
                objectHandleList.add(nextHandle);

                if (Util.isDebug()) {
                    Util.log("FindObjectsEnumeration.hasMoreElements()=true, sessionId: "+pkcs11common.getSession().getSessionId()+", handle: "+nextHandle);
                }

                return true;
            } catch (PKCS11Exception e) {
                throw new ProviderException(e.getMessage(), e);
            } finally {
                // The earlier check on finished returns before this try block, so finish runs only
                // on the call that first reaches the end.
                if (finished) {
                    finish();
                }
            }
        }
        
        
        /**
         * Finalizes the search and releases pkcs11common. Release happens even if
         * C_FindObjectsFinal throws.
         */
        private void finish() {
            try {
                pkcs11common.getCryptoki().C_FindObjectsFinal(pkcs11common.getSession().getSessionId());
            } catch (PKCS11Exception e) {
                if (Util.isDebug()) {
                    Util.log("FindObjectsEnumeration.hasMoreElements(), final error:");
                    
                    e.printStackTrace();
                }
            } finally {
                pkcs11common.release();
            }
        }

        /**
         * Does not fetch anything; it repeats the handle from the last hasMoreElements call, so
         * two nextElement calls in a row return the same handle.
         */
        @Override
        public Long nextElement() {
            return nextHandle;
        }
        
        
        
        /**
         * Ends the search and releases the Pkcs11Common if the enumeration was dropped before the
         * results ran out.
         */
        @Override
        protected void finalize() throws Throwable {
            try {
                
                if (!finished) {
                    finish();
                    finished = true;
                }
                
            } finally {
                super.finalize();
            }
        }

        /**
         * Gives callers the Pkcs11Common the search runs on, for example to use the same session
         * while enumerating.
         */
        public Pkcs11Common getPkcs11common() {
            return pkcs11common;
        }
        

        /**
         * Releases pkcs11common directly; only hasMoreElements reaching the end or finalize goes
         * through finish and C_FindObjectsFinal.
         */
        @Override
        public void close() throws IOException {
            pkcs11common.release();
        }
    }
}
