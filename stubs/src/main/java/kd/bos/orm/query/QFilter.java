// Stand-in for the host platform (kd.bos API): a query condition, evaluated against the in-memory rows.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /**
     * Private in this stub, while the platform's QFilter offers and(QFilter) publicly; here a
     * nested "and" can only be added through and(property, cp, value).
     */
    private QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String toSerializedString() {
        return toString();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + (value instanceof Collection || value instanceof Object[] ? values(value) : value));
        nests.forEach(nest -> text.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')'));
        return text.toString();
    }

    public boolean test(DynamicObject row) {
        boolean result = match(plain(row.get(property)));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(row);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean match(Object actual) {
        switch (cp) {
            case "=":
                return compare(actual, value) == 0;
            case "!=":
            case "<>":
                return compare(actual, value) != 0;
            case ">":
                return compare(actual, value) > 0;
            case ">=":
                return compare(actual, value) >= 0;
            case "<":
                return compare(actual, value) < 0;
            case "<=":
                return compare(actual, value) <= 0;
            case "in":
                return values(value).stream().anyMatch(v -> compare(actual, v) == 0);
            case "not in":
                return values(value).stream().noneMatch(v -> compare(actual, v) == 0);
            case "like":
                String regex = ("\\Q" + value + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return actual != null && Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(actual.toString()).matches();
            // Only the compare types above are evaluated in this stub; any other, such as the
            // platform's null checks, throws here instead of filtering.
            default:
                throw new IllegalArgumentException("unsupported compare type: " + cp);
        }
    }

    private static List<?> values(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : List.of(value);
    }

    /** A reference compares as its id. */
    public static Object plain(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /** Numbers (and numeric text) by value, dates by time, the rest as text; an empty value is 0 or "". */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        BigDecimal x = number(a, b);
        BigDecimal y = number(b, a);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return String.valueOf(a == null ? "" : a).compareTo(String.valueOf(b == null ? "" : b));
    }

    private static BigDecimal number(Object value, Object other) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value == null || value.toString().isBlank()) {
            return other instanceof Number ? BigDecimal.ZERO : null;
        }
        return value instanceof String && (other instanceof Number || other instanceof String) && value.toString().matches("-?\\d+(\\.\\d+)?")
                && (other instanceof Number || other.toString().matches("-?\\d+(\\.\\d+)?")) ? new BigDecimal(value.toString()) : null;
    }
}
