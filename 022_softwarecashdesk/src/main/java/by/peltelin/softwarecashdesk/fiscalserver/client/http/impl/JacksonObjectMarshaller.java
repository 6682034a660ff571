/*
 * Serializes objects to JSON bytes and reads them back with a single ObjectMapper, which is built
 * once per instance. Dates are written as formatted text in the JVM default time zone rather than
 * as numbers.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.http.impl;

import by.peltelin.softwarecashdesk.fiscalserver.client.http.ObjectMarshaller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.util.StdDateFormat;

import java.io.IOException;
import java.util.TimeZone;

/**
 * Реализация сериализации используя Jackson.
 *
 * @see com.fasterxml.jackson.databind.ObjectMapper
 */
public class JacksonObjectMarshaller implements ObjectMarshaller {
	private final ObjectMapper objectMapper = createMapper();

	private ObjectMapper createMapper() {
		ObjectMapper om = new ObjectMapper();
		StdDateFormat df = new StdDateFormat();
		// With timestamps disabled, Date values are written through the StdDateFormat set on the
		// next line, which is shifted to the default time zone.
		om.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
		om.setDateFormat(df.withTimeZone(TimeZone.getDefault()));
		return om;
	}

	@Override
	public byte[] marshall(Object dst) throws IOException {
		// Output is pretty-printed, so the bytes include line breaks and indentation.
		return objectMapper.writer().withDefaultPrettyPrinter().writeValueAsBytes(dst);
	}

	@Override
	public <T> T unmarshall(Class<T> clazz, byte[] dst) throws IOException {
		return objectMapper.readerFor(clazz).readValue(dst);
	}
}
