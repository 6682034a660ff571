package by.peltelin.avlog;

import org.apache.log4j.Level;

/**
 * Фильтр по диапазону уровней
 */

public class PriorityFilter {

	private String minPriority = "ALL";
	private String maxPriority = "OFF";

	private Level minLevel = Level.ALL;
	private Level maxLevel = Level.OFF;

	/**
	 * @return the maxPriority
	 */
	public String getMaxPriority() {
		return maxPriority;
	}

	/**
	 * @return the minPriority
	 */
	public String getMinPriority() {
		return minPriority;
	}

	/**
	 * Подходит ли уровень под диапазон. Границы проверяются на включение.
	 *
	 * @return the value
	 */
	public boolean isFilteredOk(Level theLevel) {
		if ((theLevel.isGreaterOrEqual(minLevel) && (maxLevel.isGreaterOrEqual(theLevel)))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Функция сброса минимального и максимального уровня
	 */
	protected void prepareFilter() {
		minLevel = Level.toLevel(minPriority);
		maxLevel = Level.toLevel(maxPriority);
	}

	/** @param maxPriority the maxPriority to set */
	public void setMaxPriority(String maxPriority) {
		this.maxPriority = maxPriority;
		prepareFilter();
	}

	/** @param minPriority the minPriority to set */
	public void setMinPriority(String minPriority) {
		this.minPriority = minPriority;
		prepareFilter();
	}
}
