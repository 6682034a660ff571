/*
 * Runs the terminal side, SecCtxTerm, through the BPACE PIN handshake against a Token built from
 * the library's two BPACE sides, then checks that both ends hold matching secure-messaging keys.
 * handshake passes each command the terminal emits to Token.answer and feeds the answer back into
 * initSecContext until the terminal returns null. Token picks its reply by the step byte and keeps
 * its BPACE state between calls, so the steps must arrive in order. After the handshake,
 * Token.secureMessage builds the token-side SecureMessage from the keys of the side it played, and
 * the test wraps and unwraps in both directions.
 */
package by.peltelin.fiscaltoken.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.peltelin.crypto.avcj.bake.IncorrectPinException;
import by.peltelin.crypto.avcj.bake.bpace.BpaceA;
import by.peltelin.crypto.avcj.bake.bpace.BpaceB;
import by.peltelin.crypto.avcj.bake.bpace.MsgM0;
import by.peltelin.crypto.avcj.bake.bpace.MsgM1;
import by.peltelin.crypto.avcj.bake.bpace.MsgM2;
import by.peltelin.crypto.avcj.bake.bpace.MsgM3;
import by.peltelin.crypto.avcj.bake.bpace.MsgM4;
import by.peltelin.crypto.avcj.belt.BeltKeyRep;
import by.peltelin.crypto.math.PrimeField;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * The terminal's PIN handshake and secure messaging against a token side built from the other
 * BPACE side, for each protocol the token may select.
 */
class SecCtxTermTest {

    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Fills only dst[off, off + len) by drawing len random bytes into a scratch array and copying
     * them in; the rest of dst is left as it was.
     */
    private static final Rng RNG = (dst, off, len) -> {
        byte[] b = new byte[len];
        RANDOM.nextBytes(b);
        System.arraycopy(b, 0, dst, off, len);
    };

    /**
     * The token: BPACE side B for protocol 1, side A (answering the version byte first) for
     * protocols 2 and 3.
     */
    static class Token
    {
        private final int proto;
        /**
         * Both sides get the same curve and PIN on construction, but each protocol drives only one
         * of them: b for protocol 1, a for protocols 2 and 3.
         */
        private final BpaceA a = new BpaceA() {
            public byte[] getHello() { return new byte[0]; }
            public void genRandTo(byte[] to) { RNG.copyTo(to, 0, to.length); }
        };
        private final BpaceB b = new BpaceB() {
            public byte[] getHello() { return new byte[0]; }
            public void genRandTo(byte[] to) { RNG.copyTo(to, 0, to.length); }
        };

        Token(int proto, String pin)
        {
            this.proto = proto;
            a.init(new PrimeField(AuthCtxParams.curve_p_lebytes), AuthCtxParams.curve_a_lebytes,
                    AuthCtxParams.curve_b_lebytes, AuthCtxParams.curve_q_lebytes);
            b.init(new PrimeField(AuthCtxParams.curve_p_lebytes), AuthCtxParams.curve_a_lebytes,
                    AuthCtxParams.curve_b_lebytes, AuthCtxParams.curve_q_lebytes);
            a.setP(pin.getBytes());
            b.setP(pin.getBytes());
        }

        byte[] answer(byte[] cmd) throws Exception
        {
            byte[] d = new LoginCmd(cmd, 0, cmd.length).getAuthData();
            // cmd[1] is the handshake step; cases 0 and 2 and the default serve side B, and cases
            // 1 and 3 serve side A.
            switch (cmd[1]) {
                case 0:
                    // Under protocol 1, step 0 carries the terminal's M0 and the reply is Yb of
                    // M1; otherwise the token sends only its protocol number, and the next command
                    // brings Yb for side A.
                    return proto == 1 ? b.getMsgM1(new MsgM0(d)).getYb() : new byte[] {(byte) proto};
                case 1:
                    // Called only to advance A's state; its result is dropped.
                    a.getMsgM0();
                    // The reply is Ya, then Va's x and y; in the other direction, case 2 splits
                    // such a message as 16 + 32 + 32 = 80 bytes.
                    MsgM2 m2 = a.getMsgM2(new MsgM1(new byte[0], d));
                    return concat(m2.getYa(), m2.getVaX(), m2.getVaY());
                case 2:
                    // The terminal's M2 is cut at offsets 16 and 48 into Ya, VaX and VaY.
                    MsgM3 m3 = b.getMsgM3(new MsgM2(Arrays.copyOf(d, 16), Arrays.copyOfRange(d, 16, 48),
                            Arrays.copyOfRange(d, 48, 80)));
                    return concat(m3.getVbX(), m3.getVbY(), m3.getTb());
                case 3:
                    // The terminal's M3 is cut at 32, 64 and 72 into VbX, VbY and an 8-byte Tb.
                    MsgM4 m4 = a.getMsgM4(new MsgM3(Arrays.copyOf(d, 32), Arrays.copyOfRange(d, 32, 64),
                            Arrays.copyOfRange(d, 64, 72)));
                    // a wrong PIN: the token sends no confirmation
                    return m4 == null ? new byte[0] : m4.getTa();
                default:
                    b.checkM4(new MsgM4(d));
                    return new byte[0];
            }
        }

        SecureMessage secureMessage()
        {
            byte[] k0 = proto == 1 ? b.getK0() : a.getK0();
            byte[] k1 = proto == 1 ? b.getK1() : a.getK1();
            // Under protocol 3 both keys are derived from K0 with distinct 16-byte labels. k1 is
            // computed first because the next line overwrites k0; swapping the two lines would
            // derive the MAC key from the already derived key.
            if (proto == 3) {
                k1 = BeltKeyRep.rep(k0, new byte[12], "smsg_belt_mac___".getBytes(), 256);
                k0 = BeltKeyRep.rep(k0, new byte[12], "smsg_belt_ctr___".getBytes(), 256);
            }
            SecureMessage sm = new SecureMessage(k0, k1);
            sm.setRng(RNG);
            return sm;
        }
    }

    private static byte[] concat(byte[]... parts)
    {
        byte[] res = new byte[0];
        for (byte[] p : parts) {
            int n = res.length;
            res = Arrays.copyOf(res, n + p.length);
            System.arraycopy(p, 0, res, n, p.length);
        }
        return res;
    }

    private static SecCtxTerm terminal(String pin)
    {
        SecCtxTerm term = new SecCtxTerm();
        term.setRng(RNG);
        term.setPass(pin.getBytes());
        term.setUserId(200);
        return term;
    }

    private static void handshake(SecCtxTerm term, Token token) throws Exception
    {
        // The empty array opens the exchange, and every command must start with the user id 200
        // from terminal, cast to a byte.
        byte[] cmd = term.initSecContext(new byte[0]);
        while (cmd != null) {
            assertEquals((byte) 200, cmd[0]);
            cmd = term.initSecContext(token.answer(cmd));
        }
    }

    @ParameterizedTest
    @ValueSource(ints = {1, 2, 3})
    void handshakeThenSecureMessaging(int proto) throws Exception
    {
        SecCtxTerm term = terminal("12345678");
        Token token = new Token(proto, "12345678");
        handshake(term, token);
        assertTrue(term.isEstablished());

        SecureMessage sm = token.secureMessage();
        byte[] msg = "command to the token".getBytes();
        // term.wrap adds 24 bytes to the plaintext, so the token unwraps msg.length + 24 bytes.
        assertArrayEquals(msg, sm.unwrap(term.wrap(msg), 0, msg.length + 24));
        byte[] reply = sm.wrap("answer".getBytes(), 0, 6);
        assertArrayEquals("answer".getBytes(), term.unwrap(reply));
        // Flipping one bit in byte 20 of the 30-byte reply must make the terminal reject it.
        reply[20] ^= 1;
        assertThrows(SecurityException.class, () -> term.unwrap(reply));
    }

    @ParameterizedTest
    @ValueSource(ints = {1, 2, 3})
    void wrongPin(int proto)
    {
        SecCtxTerm term = terminal("12345678");
        Token token = new Token(proto, "87654321");
        // With different PINs the exception comes out of the handshake loop for every protocol,
        // whichever side the token plays.
        assertThrows(IncorrectPinException.class, () -> handshake(term, token));
    }
}
