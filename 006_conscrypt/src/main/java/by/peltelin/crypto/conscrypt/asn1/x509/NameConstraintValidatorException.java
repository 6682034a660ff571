/*
 * Checked exception carrying only a message, thrown by the NameConstraintValidator checks.
 */
package by.peltelin.crypto.conscrypt.asn1.x509;

public class NameConstraintValidatorException
    extends Exception
{
    public NameConstraintValidatorException(String msg)
    {
        super(msg);
    }
}
