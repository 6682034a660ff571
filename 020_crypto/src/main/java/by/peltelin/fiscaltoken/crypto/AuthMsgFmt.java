/*
 * Converts BPACE messages to and from the flat byte layouts carried in login commands, for a
 * security level given in bits. The level fixes the field sizes: Y_SIZE is level/8, V_SIZE level/4
 * and T_SIZE 8, so at level 128, as used by the contexts here, they are 16, 32 and 8 bytes. Points
 * are laid out as X then Y coordinate, each V_SIZE bytes, with any tag after them.
 */
package by.peltelin.fiscaltoken.crypto;

import by.peltelin.crypto.avcj.bake.IllegalMesssageException;
import by.peltelin.crypto.avcj.bake.bpace.MsgM0;
import by.peltelin.crypto.avcj.bake.bpace.MsgM1;
import by.peltelin.crypto.avcj.bake.bpace.MsgM2;
import by.peltelin.crypto.avcj.bake.bpace.MsgM3;
import by.peltelin.crypto.avcj.bake.bpace.MsgM4;

import java.util.Arrays;

class AuthMsgFmt {

    private int level;
    private int Y_SIZE;
    private int V_SIZE;
    private int T_SIZE;

    AuthMsgFmt(int level)
    {
        this.level = level;
        Y_SIZE = this.level / 8;
        V_SIZE = this.level / 4;
        T_SIZE = 8;
    }

    final byte[] wrapM0(MsgM0 m0) throws IllegalMesssageException
    {
        return m0.getHelloA();
    }

    final MsgM0 unwrapM0(byte[] b) throws IllegalMesssageException
    {
        return unwrapM0(b, 0, b.length);
    }

    final MsgM0 unwrapM0(byte[] b, int pos, int len)
            throws IllegalMesssageException {
        // M0 takes whatever length is given, including zero, as in the V2 exchange.
        return new MsgM0(Arrays.copyOfRange(b, pos, pos + len));
    }

    final byte[] wrapM1(MsgM1 m1)
    {
        // Pads with zeros or truncates Yb to exactly Y_SIZE bytes.
        return Arrays.copyOf(m1.getYb(), Y_SIZE);
    }

    final MsgM1 unwrapM1(byte[] b) throws IllegalMesssageException
    {
        return unwrapM1(b, 0, b.length);
    }

    MsgM1 unwrapM1(byte[] b, int pos, int len)
            throws IllegalMesssageException
    {
        // M1 is the only message checked for an exact length; a 16-byte answer is also what
        // SecCtxTerm uses to pick the first protocol.
        if (len != Y_SIZE)
            throw new IllegalMesssageException(
                    "Incorrect M1 Length. Excpected:" + Y_SIZE +
                            " real:" + len + ".");
        return new MsgM1(new byte[0], Arrays.copyOfRange(b, pos, (pos + len)));
    }

    byte[] wrapM2(MsgM2 m2) throws IllegalMesssageException
    {
        // Layout at level 128: Ya at 0, Va x at 16, Va y at 48, 80 bytes in all; a shorter part
        // leaves zeros after it.
        byte[] authData = new byte[Y_SIZE + V_SIZE + V_SIZE];
        System.arraycopy(m2.getYa(), 0, authData, 0, m2.getYa().length);
        System.arraycopy(m2.getVaX(), 0, authData, Y_SIZE, m2.getVaX().length);
        System.arraycopy(m2.getVaY(),
                0, authData, Y_SIZE + V_SIZE, m2.getVaY().length);
        return authData;
    }

    final MsgM2 unwrapM2(byte[] b) throws IllegalMesssageException {
        return unwrapM2(b, 0, b.length);
    }

    final MsgM2 unwrapM2(byte[] b, int pos, int len)
            throws IllegalMesssageException
    {
        byte[] yA, vAx, vAy;
        // Offsets come from the sizes alone, so bytes past pos + 80 are ignored and a short buffer
        // is padded with zeros by copyOfRange.
        yA = Arrays.copyOfRange(b, pos, pos + Y_SIZE);
        vAx = Arrays.copyOfRange(b, pos + Y_SIZE, pos + Y_SIZE + V_SIZE);
        vAy = Arrays.copyOfRange(b, pos + Y_SIZE + V_SIZE,
                pos + Y_SIZE + V_SIZE + V_SIZE);
        return new MsgM2(yA, vAx, vAy);
    }

    final byte[] wrapM3(MsgM3 m3)
    {
        // 72 bytes at level 128: Vb x at 0, Vb y at 32, tag Tb at 64.
        byte[] res = new byte[V_SIZE + V_SIZE + T_SIZE];
        System.arraycopy(m3.getVbX(), 0, res, 0, m3.getVbX().length);
        System.arraycopy(m3.getVbY(), 0, res, V_SIZE, m3.getVbY().length);
        System.arraycopy(m3.getTb(),
                0, res, V_SIZE + V_SIZE, m3.getTb().length);
        return res;
    }

    final MsgM3 unwrapM3(byte[] b) throws IllegalMesssageException
    {
        return unwrapM3(b, 0, b.length);
    }

    final MsgM3 unwrapM3(byte[] b, int pos, int len)
            throws IllegalMesssageException
    {
        // level/2 + 8 equals 2 * V_SIZE + T_SIZE, 72 bytes at level 128.
        if (len != level / 2 + 8)
            throw new IllegalMesssageException(
                    "Incorrect M3 Length. Excpected:" + ((level / 2) + 8) +
                            " real:" + len + ".");
        // Checked so that a truncated buffer is reported instead of being padded with zeros by
        // copyOfRange.
        if (b.length < pos + len)
            throw new IllegalMesssageException(
                    "Input buffer to short. Excpected:" + (pos + len) +
                            " real:" + b.length + ".");
        byte[] VbX, VbY, Tb;
        VbX = Arrays.copyOfRange(b, pos, pos + V_SIZE);
        VbY = Arrays.copyOfRange(b, pos + V_SIZE, pos + V_SIZE + V_SIZE);
        Tb = Arrays.copyOfRange(b,
                pos + V_SIZE + V_SIZE, pos + V_SIZE + V_SIZE + T_SIZE);
        return new MsgM3(VbX, VbY, Tb);
    }

    final byte[] wrapM4(MsgM4 m4) throws IllegalMesssageException
    {
        // M4 is just the tag Ta, sent as is.
        return m4.getTa();
    }

    final MsgM4 unwrapM4(byte[] b) throws IllegalMesssageException
    {
        return unwrapM4(b, 0, b.length);
    }

    final MsgM4 unwrapM4(byte[] b, int pos, int len)
            throws IllegalMesssageException
    {
        // The whole given range becomes the tag that checkM4 later verifies.
        return new MsgM4(Arrays.copyOfRange(b, pos, pos + len));
    }

}
