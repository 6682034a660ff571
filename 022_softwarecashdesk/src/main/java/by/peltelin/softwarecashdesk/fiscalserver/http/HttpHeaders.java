/*
 * Holds header names and values in two parallel lists. The entries at index i of both lists form
 * one header, and size() counts the names.
 */
package by.peltelin.softwarecashdesk.fiscalserver.http;

import java.util.ArrayList;
import java.util.List;

/**
 * Заголовки HTTP запроса в порядке добавления; одно имя может встречаться несколько раз.
 */
public class HttpHeaders {
    private final List<String> names;
    private final List<String> values;

    /**
     * Both lists are copied, so later addHeader calls on the Builder that supplied them do not
     * reach this object.
     */
    HttpHeaders(List<String> names, List<String> values) {
        this.names = new ArrayList<>(names);
        this.values = new ArrayList<>(values);
    }

    public int size() {
        return names.size();
    }

    public String name(int index) {
        return names.get(index);
    }

    public String value(int index) {
        return values.get(index);
    }
}
