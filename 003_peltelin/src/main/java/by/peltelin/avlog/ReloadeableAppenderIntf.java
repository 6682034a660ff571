package by.peltelin.avlog;

import java.io.IOException;

/**
 * Работающий с рестартами транспорт
 */

public interface ReloadeableAppenderIntf {

	/**
	 * @return Включён ли автоматический рестарт
	 */
	public boolean isReload();

	/**
	 * Задать автоматический рестарт работы после фатального отказа
	 *
	 * @param reload Включить рестарт
	 */
	public void setReload(boolean reload) throws IOException;

}
