// Stand-in of the kd.bos platform: a condition as rows of field, operator and value, joined by and,
// e.g. {"rows":[{"field":"billstatus","op":"=","value":"C"}]}.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FilterCondition {
    private List<Map<String, Object>> rows = new ArrayList<>();

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public void setRows(List<Map<String, Object>> rows) {
        this.rows = rows;
    }
}
