// Stand-in for the host platform, written from its callers: a condition on a row's field. A
// reference matches by its id; values compare as their text.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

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

    /** Adds the filter to this one and returns this one. */
    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether the row passes this filter and every one added to it. */
    public boolean test(DynamicObject row) {
        Object fieldValue = row.get(property);
        String text = textOf(fieldValue instanceof DynamicObject ? ((DynamicObject) fieldValue).get("id") : fieldValue);
        boolean passes;
        switch (cp) {
            case "=":
                passes = Objects.equals(text, textOf(value));
                break;
            case "!=":
                passes = !Objects.equals(text, textOf(value));
                break;
            case "in":
                passes = ((Collection<?>) value).stream().anyMatch(item -> Objects.equals(text, textOf(item)));
                break;
            default:
                throw new UnsupportedOperationException("operator " + cp);
        }
        return passes && ands.stream().allMatch(filter -> filter.test(row));
    }

    private static String textOf(Object value) {
        return value == null ? null : String.valueOf(value);
    }
}
