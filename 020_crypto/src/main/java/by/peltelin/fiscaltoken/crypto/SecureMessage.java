/*
 * Protects messages with Belt CTR encryption and a Belt MAC keyed by the two session keys; init
 * must run before wrap and unwrap, and wrap also needs an Rng.
 */
package by.peltelin.fiscaltoken.crypto;

import by.peltelin.crypto.avcj.belt.BeltCTR;
import by.peltelin.crypto.avcj.belt.BeltKey;
import by.peltelin.crypto.avcj.belt.BeltMac;

public class SecureMessage {

    private boolean ready = false;
    private BeltCTR enc_ctx = new BeltCTR();
    private BeltMac hmac_ctx = new BeltMac();
    private Rng rng;

    SecureMessage() {
    }

    SecureMessage(byte[] k0, byte[] k1) {
        init(k0, k1);
    }

    public void init(byte[] k0, byte[] k1) {
        BeltKey kenc = new BeltKey(k0);
        enc_ctx.init(kenc);
        kenc.clean();
        BeltKey khmac = new BeltKey(k1);
        hmac_ctx.init(khmac);
        khmac.clean();
        ready = true;
    }

    public void clean() {
        ready = false;
        enc_ctx.clean();
        hmac_ctx.clean();
    }

    public boolean isReady() {
        return ready;
    }

    public void setRng(Rng r) {
        rng = r;
    }

    // output layout: 16-byte random IV | encrypted data | 8-byte MAC
    byte[] wrap(byte[] in, int pos, int len) {
        if (rng == null) {
            throw new IllegalStateException("Wrap wrap eror. RNG not set.");
        }
        // For 10 bytes of data the output is 34 bytes.
        int outlen = len + 16 + 8;
        byte[] res = new byte[outlen];

        rng.copyTo(res, 0, 16);
        System.arraycopy(in, pos, res, 16, len);
        enc_ctx.reset(res);
        enc_ctx.update(res, 16, len);

        hmac_ctx.reset();
        // The MAC covers the IV and the ciphertext, not the plaintext.
        hmac_ctx.update(res, 0, len + 16);
        hmac_ctx.hmacCopy(res, len + 16);
        return res;
    }

    byte[] unwrap(byte[] in, int pos, int len) {
        // Anything under 24 bytes cannot hold an IV and a MAC and is rejected.
        int outlen = len - 16 - 8;
        if (outlen < 0)
            throw new IllegalArgumentException("Error. Input data to short");

        // The MAC is checked before any decryption, so a mismatching message throws
        // SecurityException and yields no data.
        hmac_ctx.reset();
        hmac_ctx.update(in, pos, len - 8);
        if (!hmac_ctx.hmacEquals(in, pos + len - 8))
            throw new SecurityException("Error. Message not authenticated");

        byte[] res = new byte[outlen];
        System.arraycopy(in, pos + 16, res, 0, outlen);
        // Resets with the IV found at pos, then decrypts the copied ciphertext in place.
        enc_ctx.reset(in, pos);
        enc_ctx.update(res);
        return res;
    }

}
