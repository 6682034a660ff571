package iaik.pkcs.pkcs11.wrapper;

/**
 * Stand-in for the wrapper's session notification callback (vendor JNI wrapper, not available
 * here). The provider always passes null; the software token never calls back.
 */
public interface CK_NOTIFY {
}
