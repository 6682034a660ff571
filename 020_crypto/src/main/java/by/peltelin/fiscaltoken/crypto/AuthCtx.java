package by.peltelin.fiscaltoken.crypto;

import by.peltelin.crypto.avcj.bake.IllegalMesssageException;
import by.peltelin.crypto.avcj.bake.IncorrectPinException;

/**
 * One terminal-side PIN handshake: each initSecContext call takes the device's answer and
 * returns the next command, until isDone; then getK0 and getK1 give the session keys.
 */
interface AuthCtx
{
    void setPass(byte[] pass);

    void setRng(Rng r);

    void setUserId(int uid);

    byte[] initSecContext(byte[] inputBuf, int offset, int len)
            throws IncorrectPinException, IllegalMesssageException;

    boolean isDone();

    byte[] getK0();

    byte[] getK1();

    void clean();
}
