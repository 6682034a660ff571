package by.peltelin.softwarecashdesk.fiscalserver.client.http;

import by.peltelin.softwarecashdesk.fiscalserver.http.HttpRequest;
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpResponse;

import java.io.IOException;

/**
 * Each method sends one request to the fiscal server and returns the raw HttpResponse. Callers
 * such as HttpFiscalClient check status codes and parse bodies themselves.
 */
public interface HttpRepository {
    /**
     * Поместить фискальный бизнес-документ.
     *
     * @param content данные для помещения в фискальный бизнес-документ
     * @return ответ на постановку
     */
    HttpResponse submitDocument(byte[] content) throws IOException;

    /**
     * Поместить пользовательский бизнес-документ.
     *
     * @param fiscal true, если документ является FiscalUserDoc
     * @param content данные для помещения в пользовательский бизнес-документ
     * @return ответ на постановку
     */
    HttpResponse submitUserDocument(boolean fiscal, byte[] content) throws IOException;

    /**
     * Получить ответ сервера фискализации об обработке документа по локации.
     *
     * @param location ссылка на ответ сервера фискализации
     * @return ресурс на получение ответа сервера фискализации
     */
    HttpResponse getTicket(String location) throws IOException;

    /**
     * Отправить сообщение.
     *
     * @param content данные для помещения в сообщение
     * @return ответ на постановку
     */
    HttpResponse sendEvent(byte[] content) throws IOException;

    /**
     * Синхронизировать время.
     *
     * @param content данные для синхронизации времени
     * @return ответ на синхронизацию
     */
    HttpResponse synchronizeTime(byte[] content) throws IOException;

    /**
     * Выполнить запрос.
     *
     * @param httpRequest http запрос для сервера фискализации
     * @return ответ на запрос
     */
    HttpResponse execute(HttpRequest httpRequest) throws IOException;
}
