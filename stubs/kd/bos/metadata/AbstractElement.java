// Stand-in of the kd.bos platform: an element of form metadata.
package kd.bos.metadata;

public class AbstractElement {
    private final String key;

    public AbstractElement(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
