/*
 * Runs the terminal side of BPACE where the card sends the first message, through a BpaceB engine
 * on the same curve parameters. The first call sends an empty login command; the card's answer is
 * a version byte, which yields M1, the received M2 yields M3, and a verified M4 from the card
 * finishes the exchange. checkProtoVer, state and ctx are protected so that AuthCtxTermV3 can
 * change the accepted version and the key derivation.
 */
package by.peltelin.fiscaltoken.crypto;

import by.peltelin.crypto.avcj.bake.IllegalMesssageException;
import by.peltelin.crypto.avcj.bake.IncorrectPinException;
import by.peltelin.crypto.avcj.bake.bpace.BpaceB;
import by.peltelin.crypto.math.PrimeField;

class AuthCtxTermV2 implements AuthCtx
{
    protected class BpaceCtx extends BpaceB
    {
        private Rng rng;

        BpaceCtx()
        {
            init(new PrimeField(AuthCtxParams.curve_p_lebytes),
                    AuthCtxParams.curve_a_lebytes,
                    AuthCtxParams.curve_b_lebytes,
                    AuthCtxParams.curve_q_lebytes);
        }

        public void setRng(Rng r)
        {
            rng = r;
        }

        @Override
        public byte[] getHello()
        {
            return new byte[0];
        }

        /**
         * Feeds the engine's randomness from the Rng given to setRng.
         */
        public void genRandTo(byte[] to)
        {
            rng.copyTo(to, 0, to.length);
        }

    }

    protected BpaceCtx ctx = new BpaceCtx();

    @Override
    public void setPass(byte[] pass)
    {
        ctx.clean();
		ctx.setP(pass);
        state = States.INIT;
    }

    @Override
    public void setRng(Rng r)
    {
        ctx.setRng(r);
    }

    private AuthMsgFmt authMsgFmt = new AuthMsgFmt(128);

    private byte userId = -1;
    @Override
    public void setUserId(int uid)
    {
        if ((uid >= 0) && (uid <= 255)) {
            userId = (byte) uid;
        } else {
            throw new IllegalArgumentException(
                    "UserId expected in 0..255 range, real:" + uid);
        }
    }

    enum States
    {
        INIT,
        T0DONE,
        M1DONE,
        M3DONE,
        DONE,
    };

    /**
     * Requires the whole answer to be the single version byte 2, so the M0 passed on after it has
     * zero length.
     */
    protected boolean checkProtoVer(byte[] inputBuf, int offset, int len)
    {
        return  (len == 1) && (inputBuf[offset] == 2);
    }

    protected States state = States.INIT;

    @Override
    public byte[] initSecContext(byte[] inputBuf, int offset, int len)
            throws IncorrectPinException, IllegalMesssageException
    {
        if (state == States.DONE) {
            throw new IllegalStateException();
        }
        byte[] res = null;
        switch(state)
        {
            case INIT: {
                    // Sub-command 0 with no payload opens the exchange; the input is ignored.
                    LoginCmd lCmd = new LoginCmd(userId,
                            (byte) 0,
                            new byte[0]);
                    state = States.T0DONE;
                    return lCmd.getData();
            }
            case T0DONE:
                // first byte of the answer carries the protocol version
                if (!checkProtoVer(inputBuf, offset, len))
                {
                    throw new IllegalMesssageException(
                            "Error. Wrong Auth protocol.");
                }

                // Skips the version byte and hands the remaining bytes to the engine as M0.
                res = authMsgFmt.wrapM1(
                        ctx.getMsgM1(
                                authMsgFmt.unwrapM0(inputBuf, offset + 1, len - 1)));
                if (res != null) {
                    LoginCmd lCmd = new LoginCmd(userId,
                            (byte) 1, res);
                    state = States.M1DONE;
                    return lCmd.getData();
                }
                break;
            case M1DONE:
                // M2 is split at fixed offsets, 16 + 32 + 32 bytes, and the resulting 72-byte M3
                // goes out under sub-command 3.
                res = authMsgFmt.wrapM3(
                        ctx.getMsgM3(authMsgFmt.unwrapM2(inputBuf, offset, len)));
                if (res != null) {
                    LoginCmd lCmd = new LoginCmd(userId,
                            (byte) 3, res);
                    state = States.M3DONE;
                    return lCmd.getData();
                }
                break;
            case M3DONE:
                // State becomes DONE only if checkM4 returns normally; nothing more is sent, so
                // the method returns null.
                ctx.checkM4(authMsgFmt.unwrapM4(inputBuf, offset, len));
                state = States.DONE;
                break;
            default :
                break;
        }
        return null;
    }

    @Override
    public boolean isDone()
    {
        return state == States.DONE;
    }

    @Override
    public byte[] getK0()
    {
        // Keys come straight from the engine here; AuthCtxTermV3 derives them instead.
        if (state != States.DONE) {
            throw new IllegalStateException();
        }
        return ctx.getK0();
    }

    @Override
    public byte[] getK1()
    {
        if (state != States.DONE) {
            throw new IllegalStateException();
        }
        return ctx.getK1();
    }

    @Override
    public void clean()
    {
        // Restarts from INIT; the user id and Rng stay set.
        ctx.clean();
        state = States.INIT;
    }

}
