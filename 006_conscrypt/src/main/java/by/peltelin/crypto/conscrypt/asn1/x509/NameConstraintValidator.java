/*
 * Declares name-constraint checks on a GeneralName against permitted and excluded subtrees, where
 * a failed check throws NameConstraintValidatorException, plus operations that intersect the
 * permitted set or add excluded subtrees.
 */
package by.peltelin.crypto.conscrypt.asn1.x509;

import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralSubtree;

public interface NameConstraintValidator
{
    void checkPermitted(GeneralName genericName)
        throws NameConstraintValidatorException;

    void checkExcluded(GeneralName genericName)
        throws NameConstraintValidatorException;

    void intersectPermittedSubtree(GeneralSubtree genericSubtree);

    void intersectPermittedSubtree(GeneralSubtree[] genericSubtree);

    void intersectEmptyPermittedSubtree(int nameType);

    void addExcludedSubtree(GeneralSubtree genericSubtree);
}
