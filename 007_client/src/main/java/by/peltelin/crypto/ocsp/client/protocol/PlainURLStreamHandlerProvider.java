package by.peltelin.crypto.ocsp.client.protocol;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.spi.URLStreamHandlerProvider;

/**
 * Lets java.net.URL accept plain://host:port responder addresses; {@link PlainRequestSender} opens
 * the connection itself, so the handler opens none.
 */
public class PlainURLStreamHandlerProvider extends URLStreamHandlerProvider
{
	public URLStreamHandler createURLStreamHandler(String protocol)
	{
		if (!"plain".equalsIgnoreCase(protocol))
			return null;
		return new URLStreamHandler() {
			protected URLConnection openConnection(URL u) throws IOException
			{
				throw new IOException("plain URLs are served by PlainRequestSender");
			}
		};
	}
}
