// Stand-in of the kd.bos platform: a row of a query, by field alias.
package kd.bos.algo;

import java.util.Map;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String alias) {
        return values.get(alias);
    }

    public String getString(String alias) {
        Object value = get(alias);
        return value == null ? null : value.toString();
    }

    public Integer getInteger(String alias) {
        Object value = get(alias);
        return value == null ? null : value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
    }
}
