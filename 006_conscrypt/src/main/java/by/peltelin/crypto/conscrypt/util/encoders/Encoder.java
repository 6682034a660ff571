/*
 * Declares a codec that encodes or decodes an array slice or a string, writing the result to a
 * stream.
 */
package by.peltelin.crypto.conscrypt.util.encoders;

import java.io.IOException;
import java.io.OutputStream;

public interface Encoder {
	int encode(byte[] data, int off, int length, OutputStream out) throws IOException;
	int decode(byte[] data, int off, int length, OutputStream out) throws IOException;
	int decode(String data, OutputStream out) throws IOException;
}
