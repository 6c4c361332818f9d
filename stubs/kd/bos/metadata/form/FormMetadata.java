// Stand-in of the kd.bos platform: the metadata of a form: its number and its control items.
package kd.bos.metadata.form;

import java.util.Arrays;
import java.util.List;

public class FormMetadata {
    private final String id;
    private final String number;
    private final List<ControlAp<?>> items;

    public FormMetadata(String id, String number, ControlAp<?>... items) {
        this.id = id;
        this.number = number;
        this.items = Arrays.asList(items);
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
