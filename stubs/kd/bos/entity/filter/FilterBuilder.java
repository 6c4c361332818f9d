// Stand-in of the kd.bos platform: builds the QFilter of a condition; a condition without rows builds none.
package kd.bos.entity.filter;

import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter filter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void buildFilter() {
        filter = null;
        for (Map<String, Object> row : condition == null ? new FilterCondition().getRows() : condition.getRows()) {
            String field = (String) row.get("field");
            if (entityType.findProperty(field) == null) {
                throw new IllegalArgumentException(entityType.getName() + " has no field " + field);
            }
            QFilter rowFilter = new QFilter(field, (String) row.get("op"), row.get("value"));
            filter = filter == null ? rowFilter : filter.and(rowFilter);
        }
    }

    public QFilter getQFilter() {
        return filter;
    }
}
