// Stand-in of the kd.bos platform: the grid of an entry; it records column properties and cell styles.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;

public class EntryGrid extends Control {
    private final IFormView view;
    private final List<CellClickListener> listeners = new ArrayList<>();
    private final Map<String, Map<String, Object>> columnProperties = new HashMap<>();
    private final List<CellStyle> cellStyles = new ArrayList<>();

    public EntryGrid(String key, IFormView view) {
        super(key);
        this.view = view;
    }

    public void addCellClickListener(CellClickListener listener) {
        listeners.add(listener);
    }

    /** A click on a cell, handed to the listeners. */
    public void click(int row, String fieldKey) {
        listeners.forEach(listener -> listener.cellClick(new CellClickEvent(this, row, fieldKey)));
    }

    public EntryData getEntryData() {
        return new EntryData(view.getModel().getDataEntity().getDynamicObjectCollection(getKey()).toArray(new DynamicObject[0]));
    }

    public void setColumnProperty(String fieldKey, String property, Object value) {
        columnProperties.computeIfAbsent(fieldKey, k -> new HashMap<>()).put(property, value);
    }

    public Map<String, Map<String, Object>> getColumnProperties() {
        return columnProperties;
    }

    public void setCellStyle(List<CellStyle> styles) {
        cellStyles.addAll(styles);
    }

    public List<CellStyle> getCellStyles() {
        return cellStyles;
    }

    public static class EntryData {
        private final DynamicObject[] dataEntitys;

        public EntryData(DynamicObject[] dataEntitys) {
            this.dataEntitys = dataEntitys;
        }

        public DynamicObject[] getDataEntitys() {
            return dataEntitys;
        }
    }
}
