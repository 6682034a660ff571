package by.peltelin.softwarecashdesk.fiscaltoken;

/**
 * Use-case
 * * Получение кассового документа, находящегося в очереди
 * * Использование фискальной памяти
 */
public interface TokenDocument {

    /**
     * Получить бинарное представления документа
     * @return Бинарное представления документа
     */
    byte[] getContent();

    /**
     * @return Идентификатор документа
     */
    String getId();

    /**
     * @return Дата и время создания документа
     */
    DocumentDate getDate();

    /**
     * @return Подпись документа
     */
    Signature getSignature();
}
