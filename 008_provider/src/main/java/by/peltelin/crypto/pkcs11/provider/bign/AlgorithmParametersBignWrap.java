package by.peltelin.crypto.pkcs11.provider.bign;

/**
 * Parameters of the bign key transport: as for BDH, the parameter set OID of the transported key.
 */
public class AlgorithmParametersBignWrap extends AlgorithmParametersBDHWrap {
}
