// Stand-in of the kd.bos platform: a filter on a field (=, !=, >, >=, <, <=, in), joined to others by and.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    /** Whether a bill passes this filter and those joined to it. */
    public boolean match(DynamicObject bill) {
        for (QFilter filter : ands) {
            if (!filter.match(bill)) {
                return false;
            }
        }
        // The bill is tested in memory here, whereas the platform's QFilter becomes a SQL
        // condition that the database evaluates.
        Object actual = bill.get(property);
        if ("in".equals(cp)) {
            Collection<?> values = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
            return values.stream().anyMatch(v -> compare(actual, v) == 0);
        }
        int compared = compare(actual, value);
        switch (cp) {
            case "=": return compared == 0;
            case "!=": return compared != 0;
            case ">": return compared > 0;
            case ">=": return compared >= 0;
            case "<": return compared < 0;
            case "<=": return compared <= 0;
            // Only these six operators and in are evaluated; others the platform accepts, such as
            // like, not in or is null, throw here.
            default: throw new IllegalArgumentException("unknown operator " + cp);
        }
    }

    /** Compares two stored values: a reference by its pk, numbers by value, other values as text. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        try {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        } catch (NumberFormatException e) {
            return a.toString().compareTo(b.toString());
        }
    }
}
