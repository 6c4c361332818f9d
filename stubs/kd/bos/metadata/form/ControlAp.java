// Stand-in of the kd.bos platform: the metadata of a control.
package kd.bos.metadata.form;

import kd.bos.metadata.AbstractElement;

public class ControlAp<T> extends AbstractElement {
    public ControlAp(String key) {
        super(key);
    }
}
