/*
 * Overrides the byte-stream load and store of Properties so they decode and encode through the
 * Reader and Writer overloads in cp1251.
 */
package by.peltelin.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Properties;

/**
 * Properties read and written as cp1251 text instead of ISO-8859-1 with \\u escapes.
 */
public class Cp1251Properties extends Properties {
	private static final long serialVersionUID = 3474398812645520932L;

	public static final String ENCODING = "cp1251";

	@Override
	public synchronized void load(InputStream inStream) throws IOException {
		load(new InputStreamReader(inStream, ENCODING));
	}

	@Override
	public void store(OutputStream out, String comments) throws IOException {
		Writer writer = new OutputStreamWriter(out, ENCODING);
		store(writer, comments);
		// The writer is flushed but not closed, so the caller's stream stays open and remains the
		// caller's to close.
		writer.flush();
	}
}
