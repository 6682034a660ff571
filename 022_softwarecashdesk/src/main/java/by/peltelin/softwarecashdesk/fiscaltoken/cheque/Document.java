/*
 * Declares a single write operation for raw document bytes, which can fail with I/O,
 * unplugged-token or token exceptions.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.cheque;

import by.peltelin.softwarecashdesk.fiscaltoken.TokenException;
import by.peltelin.softwarecashdesk.fiscaltoken.UnpluggedTokenException;

import java.io.IOException;

public interface Document {
    void write(byte[] data) throws IOException, UnpluggedTokenException, TokenException;
}
