package by.peltelin.softwarecashdesk.fiscalserver.client;

import by.peltelin.softwarecashdesk.event.DeviceEvent;
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpRequest;
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpResponse;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenDocument;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenDocumentTicket;
import by.peltelin.softwarecashdesk.fiscaltoken.time.TimeSync;
import by.peltelin.softwarecashdesk.fiscaltoken.time.TimeSyncTicket;

import java.io.IOException;

/**
 * Интерфейс для связи с сервером фискализации.
 *
 * Для отправки документов и получения обратно квитанций.
 */
public interface FiscalClient {
    /**
     * Отправить фискальный документ на сервер фискализации и получить квитанцию.
     *
     * @param document сформированный фискальный документ
     * @return квитанция
     * @throws IOException
     */
    TokenDocumentTicket submitDocument(TokenDocument document) throws IOException;

    /**
     * Выполнить синхронизацию времени.
     *
     * @param timeSync данные для синхронизации времени
     * @return квитанция на синхронизацию времени
     * @throws IOException
     *
     */
    TimeSyncTicket synchronizeTime(TimeSync timeSync) throws IOException;

    /**
     * Отправить событие на сервер фискализации.
     *
     * @param event событие, которое нужно отправить на сервер
     * @throws IOException в случае ошибок возникших в процессе отправки события
     */
    void sendEvent(DeviceEvent event) throws IOException;

    /**
     * Выполнить HTTP запрос на сервер фискализации.
     *
     * @param request запрос
     * @return ответ
     * @throws IOException в случае ошибок возникших в процессе соединения с сервером
     */
    HttpResponse execute(HttpRequest request) throws IOException;
}
