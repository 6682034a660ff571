package by.peltelin.crypto.tool;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Properties read in a chosen character set instead of ISO-8859-1 with \\u escapes.
 */
public class AvProperties extends Properties {
    private static final long serialVersionUID = -2417954375830296853L;

    private String charSet = "ISO-8859-1";

    public void setCharSet(String charSet) {
        this.charSet = charSet;
    }

    @Override
    public synchronized void load(InputStream inStream) throws IOException {
        load(new InputStreamReader(inStream, charSet));
    }
}
