/*
 * Builds and parses login commands laid out as user id, sub-command, payload length, then payload.
 */
package by.peltelin.fiscaltoken.crypto;

import by.peltelin.crypto.avcj.bake.IllegalMesssageException;

class LoginCmd {

    private byte[] data;
    private byte userId;
    private byte subCmd;
    LoginCmd(int uid, byte sub, byte[] authData) throws IllegalMesssageException
    {
        int mlen = authData.length;
        // The length goes in one byte, so payloads above 255 are rejected; the 80-byte M2 gives an
        // 83-byte command.
        if (mlen > 255) {
            throw new IllegalMesssageException("Error. Can't make login command. The authData is too long " + mlen + " bytes.");
        }
        userId = (byte) uid;
        subCmd = sub;
        data = new byte[mlen + 3];
        data[0] = userId;
        data[1] = subCmd;
        data[2] = (byte)mlen;
        System.arraycopy(authData, 0, data, 3, mlen);
    }

    /**
     * Keeps len bytes from pos; getAuthData then returns all but the first three, whatever the
     * length byte holds.
     */
    LoginCmd(byte[] cmdData, int pos, int len) throws IllegalMesssageException {
        if (len < 3)
            throw new IllegalMesssageException("Error. Incorrect LoginCmd Length. Excpected: more then 3, real: " + len + ".");
        userId = cmdData[pos];
        subCmd = cmdData[pos + 1];
        data = new byte[len];
        System.arraycopy(cmdData, pos, data, 0, len);
    }

    int getUserId()
    {
        // A stored id of 200 comes back as -56 because the byte is sign-extended.
        return userId;
    }

    byte[] getAuthData()
    {
        byte[] res = new byte[data.length - 3];
        System.arraycopy(data, 3, res, 0, data.length - 3);
        return res;
    }

    byte[] getData()
    {
        return data;
    }
}
