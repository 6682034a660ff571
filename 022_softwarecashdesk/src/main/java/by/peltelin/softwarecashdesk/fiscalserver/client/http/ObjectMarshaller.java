package by.peltelin.softwarecashdesk.fiscalserver.client.http;

import java.io.IOException;

/**
 * Сериализация объектов запросов и ответов сервера фискализации.
 */
public interface ObjectMarshaller {
    byte[] marshall(Object dst) throws IOException;

    <T> T unmarshall(Class<T> clazz, byte[] dst) throws IOException;
}
