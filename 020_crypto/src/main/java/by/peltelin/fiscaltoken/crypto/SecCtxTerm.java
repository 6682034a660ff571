/*
 * Drives the whole terminal login and then protects messages with the resulting keys. The first
 * initSecContext call sends an empty selection command, and the card's answer picks one of three
 * authentication contexts that then runs its own exchange. Once that context reports done, its K0
 * and K1 set up a SecureMessage and the context is wiped, after which wrap and unwrap work.
 * setRng, setPass and setUserId must come before the first call.
 */
package by.peltelin.fiscaltoken.crypto;

import by.peltelin.crypto.avcj.bake.IllegalMesssageException;
import by.peltelin.crypto.avcj.bake.IncorrectPinException;

import java.util.Arrays;

public class SecCtxTerm
{

    private AuthCtx authCtx;

    private Rng rng;
    public void setRng(Rng r)
    {
        rng = r;
    }

    byte[] pass;
    public void setPass(byte[] p)
    {
        // Resets any running exchange; the old copy is zeroed and a clone kept, so later changes
        // to the caller's array do not reach it.
        clean();
        if (pass != null) {
            Arrays.fill(pass, (byte) 0);
        }
        pass = p.clone();
    }

    /**
     * Stays -1 until set, and AuthCtx.setUserId rejects -1, so selecting a protocol fails until
     * setUserId is called.
     */
    int userid = -1;
    public void setUserId(int uid)
    {
        userid = uid;
    }

    private byte[] getSelAuthProtoCmd() throws IllegalMesssageException
    {
        LoginCmd lCmd = new LoginCmd(userid, (byte)0, new byte[0]);
        return lCmd.getData();
    }

    enum States {INIT, SELECT_AUTH_PROTO, AUTH_IN_PROGRESS, SECURED};
    private States state = States.INIT;

    public byte[] initSecContext(byte[] inputBuf)
            throws IncorrectPinException, IllegalMesssageException {
        return initSecContext(inputBuf, 0, inputBuf.length);
    }

    public byte[] initSecContext(byte[] inputBuf,
                                   int offset,
                                   int len)
            throws IncorrectPinException, IllegalMesssageException
    {
        if (state == States.SECURED) {
            throw new IllegalStateException();
        }
        byte[] res = null;
        switch (state) {
            case INIT: {
                res = getSelAuthProtoCmd();
                state = States.SELECT_AUTH_PROTO;
                break;
            }
            case SELECT_AUTH_PROTO:

                // the answer to the selection command identifies the protocol
                if (len == 16)
                    authCtx = new AuthCtxTerm();
                else if (len == 1 && inputBuf[offset] == 2)
                    authCtx = new AuthCtxTermV2();
                else if (len == 1 && inputBuf[offset] == 3)
                    authCtx = new AuthCtxTermV3();
                else
                    throw new IllegalMesssageException("Error. Uncnown auth protocol.");

                authCtx.setPass(pass);
                authCtx.setUserId(userid);
                authCtx.setRng(rng);
                // This call's result is discarded; it moves the new context past its opening step,
                // from INIT to M0DONE or T0DONE, so the answer just received is processed as its
                // reply.
                authCtx.initSecContext(
                        res = getSelAuthProtoCmd(), 0, 0);

                res = authCtx.initSecContext(inputBuf, offset, len);
                // On a null result the state stays here, so the next answer goes through selection
                // again.
                if (res != null)
                    state = States.AUTH_IN_PROGRESS;
                break;
            case AUTH_IN_PROGRESS:
                res = authCtx.initSecContext(inputBuf, offset, len);
                // For the first protocol this happens on the empty answer after M4, for the others
                // on receiving M4; the keys go into smCtx before the context is wiped.
                if (authCtx.isDone())
                {
                    state = States.SECURED;
                    initSmCtx(authCtx.getK0(), authCtx.getK1());
                    authCtx.clean();
                    authCtx = null;
                }
                break;
            case SECURED:
                throw new IllegalStateException();
            default:
                break;
        }
        return res;
    }

    public boolean isEstablished()
    {
        return smCtx.isReady();
    }

    SecureMessage smCtx = new SecureMessage();
    protected void initSmCtx(byte[] k0, byte[] k1)
    {
        smCtx.clean();
        smCtx.init(k0, k1);
        // The same Rng supplies the IVs for wrap.
        smCtx.setRng(rng);
    }

    public byte[] wrap(byte[] in)
    {
        return wrap(in, 0, in.length);
    }

    public byte[] wrap(byte[] in, int pos, int len)
    {
        if (!smCtx.isReady())
        {
            throw new IllegalStateException("Wrap error. Secure context is not initialized.");
        }
        return smCtx.wrap(in, pos, len);
    }

    public byte[] unwrap(byte[] in)
    {
        return unwrap(in, 0, in.length);
    }

    public byte[] unwrap(byte[] in, int pos, int len)
    {
        if (!smCtx.isReady())
        {
            throw new IllegalStateException("Unwrap error. Secure context is not initialized.");
        }
        return smCtx.unwrap(in, pos, len);
    }

    public void clean()
    {
        if (authCtx != null)
        {
            authCtx.clean();
            authCtx = null;
        }
        smCtx.clean();
        if (pass != null) {
            Arrays.fill(pass, (byte) 0);
        }
        state = States.INIT;
    }

}
