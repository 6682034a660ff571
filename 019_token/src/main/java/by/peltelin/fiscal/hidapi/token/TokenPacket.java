/*
 * Request unit for a token session: a protocol version (1 unless set), a command code and a
 * content byte array, all assembled through Builder. TokenSession reads these three values to
 * frame the request.
 */
package by.peltelin.fiscal.hidapi.token;

import java.io.ByteArrayOutputStream;

public class TokenPacket implements IPacket {
	
	private static final int DEFAULT_VERSION = 1;
	
	private int version = DEFAULT_VERSION;
	private int command;
	private byte[] content;
	
	/**
	 * Each Builder fills a single TokenPacket and returns that same instance from build. Setters
	 * called after build, or a second build, therefore change a packet that was already handed
	 * out.
	 */
	public static class Builder {
		
		private final TokenPacket tokenPacket = new TokenPacket();
		private final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		public Builder setVersion(int version) {
			tokenPacket.version = version;
			return this;
		}
		
		public Builder setCommand(int command) {
			tokenPacket.command = command;
			return this;
		}
		
		/**
		 * Only the low 8 bits of value are written, as ByteArrayOutputStream.write(int) does.
		 */
		public Builder addContent(int value) {
			baos.write(value);
			return this;
		}
		
		public Builder addContent(byte[] content) {
			baos.write(content, 0, content.length);
			return this;
		}
		
		/**
		 * Prefixes content with its length as two bytes, low byte first. For example, 300 bytes
		 * (0x012C) gives the prefix 0x2C 0x01. Lengths above 65535 lose their upper bits.
		 */
		public Builder addContentAsBlob(byte[] content) {
			byte[] lenArray = new byte[2];
			lenArray[0] = (byte)content.length;
			lenArray[1] = (byte)(content.length >> 8);
			
			byte[] result = new byte[lenArray.length + content.length];
			System.arraycopy(lenArray, 0, result, 0, lenArray.length);
			System.arraycopy(content, 0, result, lenArray.length, content.length);
			baos.write(result, 0, result.length);
			return this;
		}
		
		public TokenPacket build() {
			tokenPacket.content = baos.toByteArray();
			return tokenPacket;
		}
		
	}	

	public int getVersion() {
		return version;
	}
	
	public int getCommand() {
		return command;
	}
	
	public byte[] getContent() {
		return content;
	}
	
	/**
	 * Returns false when content is null or empty, and TokenSession then sends no content part at
	 * all.
	 */
	public boolean hasContent() {
		return content != null && content.length > 0;
	}
	
}
