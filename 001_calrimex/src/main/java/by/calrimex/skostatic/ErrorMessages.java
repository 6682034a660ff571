/*
 * Holds fixed Russian-language error texts as public string constants covering authentication,
 * shift state, cash balance, blocking conditions and document cancellation.
 */
package by.calrimex.skostatic;

/**
 * This class keeps the displayed error texts
 *
 */
public class ErrorMessages {
	
	public static final String PIN_AUTH_REQUIRED = "Команда требует обязательной аутентификации";
	public static final String SHIFT_DATA_UNCOSTITNTENT = "Неконсистентное состояние информации о смене. Необходима первичная синхронизация кассы.";
	public static final String SHIFT_ALREADY_OPENED = "Смена уже была открыта ранее";
	public static final String SHIFT_MUST_BE_OPENED = "Операция возможна только при открытой смене";
	public static final String CURRENCY_NOT_DEFINED = "Валюта не определена";
	public static final String NOT_ENOUGHT_CASH = "В кассе недостаточно наличных";
	public static final String CASHIN_IS_NOT_EMPTY = "В кассе присутствуют наличные";
	/**
	 * The next four texts each begin with the word for "blocking" and describe why operations are
	 * refused.
	 */
	public static final String SHIFT_24_HOURS = "Блокировка: смена открыта более 24 часов";
	public static final String NEGATIVE_SUM = "Отрицательная сумма";
	public static final String OLD_7_DAYS = "Блокировка: присутствуют кассовые документы старше 7 суток, которые необходимо передать на сервер";
	public static final String OWERFLOW = "Блокировка: переполнение памяти СКО";
	/**
	 * These three texts carry a %d placeholder for a document number; for example,
	 * String.format(ALREADY_ROLLBACLK, 5) puts 5 there, while a non-integer argument makes format
	 * throw.
	 */
	public static final String ALREADY_ROLLBACLK = "Документ %d уже был аннулирован ранее";
	public static final String UNABLE_ROLLBACLK = "Документ %d не может быть аннулирован";
	public static final String NOT_LAST_ROLLBACLK = "Документ %d не может быть аннулирован т.к. не является последним в смене";
}
