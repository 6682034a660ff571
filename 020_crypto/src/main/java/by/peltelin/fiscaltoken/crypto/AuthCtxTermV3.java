/*
 * Variant of the V2 exchange that accepts protocol version 3 and turns the engine's K0 into two
 * 256-bit session keys with BeltKeyRep.
 */
package by.peltelin.fiscaltoken.crypto;

import by.peltelin.crypto.avcj.belt.BeltKeyRep;

class AuthCtxTermV3 extends AuthCtxTermV2
{
    @Override
    protected boolean checkProtoVer(byte[] inputBuf, int offset, int len)
    {
        // Version byte 3 is also what makes SecCtxTerm pick this class.
        return  (len == 1) && (inputBuf[offset] == 3);
    }

    private static final byte[] buf = new byte[96];

    // both session keys are derived from K0, differing only in the header
    @Override
    public byte[] getK0()
    {
        if (state != States.DONE) {
            throw new IllegalStateException();
        }
        // This key is what SecCtxTerm hands to SecureMessage as k0 for CTR encryption.
        return BeltKeyRep.rep(ctx.getK0(), buf,
                "smsg_belt_ctr___".getBytes(), 256);
    }

    @Override
    public byte[] getK1()
    {
        if (state != States.DONE) {
            throw new IllegalStateException();
        }
        return BeltKeyRep.rep(ctx.getK0(), buf,
                "smsg_belt_mac___".getBytes(), 256);
    }

    @Override
    public void clean()
    {
        ctx.clean();
        state = States.INIT;
    }

}
