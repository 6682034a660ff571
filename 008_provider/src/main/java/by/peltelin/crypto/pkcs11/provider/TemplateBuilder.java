package by.peltelin.crypto.pkcs11.provider;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Builds PKCS#11 attribute templates. Numbers become Long, booleans Boolean, strings and
 * characters UTF-8 bytes, dates the eight characters YYYYMMDD of a CK_DATE. Appending an
 * attribute that is already present replaces its value, since a template may name each attribute
 * only once. Every append returns this builder.
 */
public class TemplateBuilder {

	private final List<CK_ATTRIBUTE> attributes = new ArrayList<CK_ATTRIBUTE>();

	public TemplateBuilder() {
	}

	public static TemplateBuilder build(long type, byte[] value) {
		return new TemplateBuilder().append(type, value);
	}

	private TemplateBuilder put(long type, Object value) {
		CK_ATTRIBUTE attribute = find(type);
		if (attribute == null) {
			attribute = new CK_ATTRIBUTE();
			attribute.type = type;
			attributes.add(attribute);
		}
		attribute.pValue = value;
		return this;
	}

	public TemplateBuilder append(long type, boolean value) {
		return put(type, Boolean.valueOf(value));
	}

	public TemplateBuilder append(long type, int value) {
		return put(type, Long.valueOf(value));
	}

	public TemplateBuilder append(long type, long value) {
		return put(type, Long.valueOf(value));
	}

	public TemplateBuilder append(long type, String value) {
		return put(type, value == null ? null : value.getBytes(StandardCharsets.UTF_8));
	}

	public TemplateBuilder append(long type, char[] value) {
		return put(type, ByteArrayUtil.char2utf8bytes(value));
	}

	public TemplateBuilder append(long type, byte[] value) {
		return put(type, value);
	}

	public TemplateBuilder append(long type, Date value) {
		return put(type, value == null ? null : new SimpleDateFormat("yyyyMMdd").format(value).toCharArray());
	}

	/**
	 * Copies the other builder's attributes into this one; null adds nothing.
	 */
	public TemplateBuilder append(TemplateBuilder other) {
		if (other != null) {
			for (CK_ATTRIBUTE attribute : other.attributes) {
				Object value = attribute.pValue;
				put(attribute.type, value instanceof byte[] ? ((byte[]) value).clone() : value);
			}
		}
		return this;
	}

	/**
	 * The attribute of that type in this template (changes to it change the template), or null.
	 */
	public CK_ATTRIBUTE find(long type) {
		for (CK_ATTRIBUTE attribute : attributes) {
			if (attribute.type == type) {
				return attribute;
			}
		}
		return null;
	}

	public CK_ATTRIBUTE[] toCkAttributeArray() {
		return attributes.toArray(new CK_ATTRIBUTE[attributes.size()]);
	}

	@Override
	public String toString() {
		return Util.ckAttributesToString(toCkAttributeArray());
	}
}
