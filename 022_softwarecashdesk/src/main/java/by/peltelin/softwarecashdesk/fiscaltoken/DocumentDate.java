/*
 * A plain holder for calendar fields. from and toDate convert it to and from java.util.Date
 * through Calendar in the default time zone. month runs from 1, unlike Calendar's MONTH field.
 */
package by.peltelin.softwarecashdesk.fiscaltoken;

import java.util.Calendar;
import java.util.Date;

/**
 * Дата и время документа на токене (местное время, с точностью до секунды).
 */
public class DocumentDate {
    private final int year;
    private final int month;
    private final int day;
    private final int hour;
    private final int minute;
    private final int second;

    public DocumentDate(int year, int month, int day, int hour, int minute, int second) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    /**
     * The fields are read in the default time zone, and milliseconds are dropped.
     */
    public static DocumentDate from(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar.MONTH counts from 0, so March (2) is stored as 3.
        return new DocumentDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
    }

    /**
     * A two-digit year, as the token keeps it, is taken as 20xx.
     */
    public Date toDate() {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes every field, including milliseconds, so the result is exact to the
        // second.
        calendar.clear();
        // Example: year 24 becomes 2024, and year 2024 stays 2024. Months go back to 0-based, so 3
        // becomes 2.
        calendar.set(year < 100 ? year + 2000 : year, month - 1, day, hour, minute, second);
        return calendar.getTime();
    }

    public int getYear() {
        return year;
    }

    /**
     * @return месяц, начиная с 1
     */
    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public int getSecond() {
        return second;
    }
}
