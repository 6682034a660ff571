/*
 * Runs the terminal side of a BPACE exchange in which the terminal sends the first message,
 * through a BpaceA engine on fixed curve parameters. Each initSecContext call takes the card's
 * previous answer and returns the next login command: M0 first, then M2 built from the received
 * M1, then M4 built from M3. An empty answer after that marks the exchange done. The password, Rng
 * and user id must be set before the first call, and K0 and K1 can be read only in state DONE.
 */
package by.peltelin.fiscaltoken.crypto;

import by.peltelin.crypto.avcj.bake.IllegalMesssageException;
import by.peltelin.crypto.avcj.bake.IncorrectPinException;
import by.peltelin.crypto.avcj.bake.bpace.BpaceA;
import by.peltelin.crypto.avcj.bake.bpace.MsgM3;
import by.peltelin.crypto.avcj.bake.bpace.MsgM4;
import by.peltelin.crypto.math.PrimeField;

class AuthCtxTerm implements AuthCtx
{
    /**
     * Binds the BPACE engine to the shared curve constants and lets the outer class plug in the
     * random source for its nonces.
     */
    private class BpaceCtx extends BpaceA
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

        @Override
        public void genRandTo(byte[] to)
        {
            // Fills the whole array from the Rng, so setRng must have been called before any
            // message is built.
            rng.copyTo(to, 0, to.length);
        }

    }

    private BpaceCtx ctx = new BpaceCtx();

    @Override
    public void setPass(byte[] pass)
    {
        // Wipes any earlier run before loading the new password and restarting from INIT, so a
        // half-finished exchange is dropped.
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
        // Accepts the full unsigned octet range; 200 is stored as the byte -56 but keeps the same
        // bit pattern in the login command.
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
        M0DONE,
        M2DONE,
        M4DONE,
        DONE,
    };

    private States state = States.INIT;

    @Override
    public byte[] initSecContext(byte[] inputBuf, int offset, int len)
            throws IncorrectPinException, IllegalMesssageException
    {
        // DONE is terminal here; only clean or setPass return to INIT.
        if (state == States.DONE) {
            throw new IllegalStateException();
        }
        byte[] res = null;
        switch(state)
        {
            case INIT:
                // The first step ignores the input and sends M0 under sub-command 0.
                res = authMsgFmt.wrapM0(ctx.getMsgM0());
                if (res != null) {
                    LoginCmd lCmd = new LoginCmd(userId,
                            (byte) 0, res);
                    state = States.M0DONE;
                    return lCmd.getData();
                }
                break;
            case M0DONE:
                // M1 must be exactly 16 bytes; unwrapM1 throws on any other length and the state
                // stays M0DONE.
                res = authMsgFmt.wrapM2(
                        ctx.getMsgM2(authMsgFmt.unwrapM1(inputBuf, offset, len)));
                if (res != null) {
                    LoginCmd lCmd = new LoginCmd(userId,
                            (byte) 2, res);
                    state = States.M2DONE;
                    return lCmd.getData();
                }
                break;
            case M2DONE:
                MsgM3 m3 = authMsgFmt.unwrapM3(inputBuf, offset, len);
                MsgM4 m4 = ctx.getMsgM4(m3);
                // A null M4 means the engine rejected M3, which is reported as a wrong PIN.
                if (m4 == null) {
                    throw new IncorrectPinException("Error. Incorrect pin.");
                }
                res = authMsgFmt.wrapM4(m4);
                if (res != null) {
                    LoginCmd lCmd = new LoginCmd(userId,
                            (byte) 4, res);
                    state = States.M4DONE;
                    return lCmd.getData();
                }
                break;
            case M4DONE:
                // Only an empty final answer moves to DONE; a non-empty one keeps M4DONE. Either
                // way the method returns null.
                if (len == 0) {
                    state = States.DONE;
                    res = new byte[0];
                }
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
        ctx.clean();
        state = States.INIT;
    }

}
