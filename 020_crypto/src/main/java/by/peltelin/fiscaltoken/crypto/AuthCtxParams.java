/*
 * Holds fixed curve constants as little-endian byte arrays for the handshake code in this package;
 * the class is package-private and cannot be instantiated.
 */
package by.peltelin.fiscaltoken.crypto;

import by.peltelin.crypto.avcj.utils.HexBytesCvt;

/**
 * The handshake curve, bign-curve256v1 of STB 34.101.45 (level 128), little-endian.
 */
final class AuthCtxParams
{
    /**
     * Each array is parsed from its hex string once, when the class is initialized, and every
     * reader shares that same array object.
     */
    static final byte[] curve_p_lebytes = HexBytesCvt.hexStringToByteArray(
            "43FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");
    static final byte[] curve_a_lebytes = HexBytesCvt.hexStringToByteArray(
            "40FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");
    static final byte[] curve_b_lebytes = HexBytesCvt.hexStringToByteArray(
            "F1039CD66B7D2EB253928B976950F54CBEFBD8E4AB3AC1D2EDA8F315156CCE77");
    static final byte[] curve_q_lebytes = HexBytesCvt.hexStringToByteArray(
            "07663D2699BF5A7EFC4DFB0DD68E5CD9FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");

    private AuthCtxParams()
    {
    }
}
