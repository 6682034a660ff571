/*
 * Operations for a token opened for reprogramming. They authenticate with a PUK code, upload a
 * firmware image while reporting progress to a listener, and close the token. Each can fail with
 * I/O, token or unplugged-token exceptions, plus authorization or upload-specific failures.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.firmware;

import by.peltelin.softwarecashdesk.fiscaltoken.TokenAuthorizationException;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenException;
import by.peltelin.softwarecashdesk.fiscaltoken.UnpluggedTokenException;

import java.io.IOException;

public interface ProgrammableToken {
    void pukCodeAuth(String puk) throws IOException, TokenException, UnpluggedTokenException, TokenAuthorizationException;

    void upload(Firmware firmware, FirmwareUploadProgress firmwareUploadProgress)
            throws IOException, TokenException, UnpluggedTokenException, FirmwareUploadException;

    void close() throws TokenException, UnpluggedTokenException, IOException;
}
