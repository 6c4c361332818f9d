// Stand-in of the kd.bos platform: the form metadata the host registered.
package kd.bos.metadata.dao;

import java.util.HashMap;
import java.util.Map;

import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {
    private static final Map<String, FormMetadata> FORMS = new HashMap<>();

    public static void register(FormMetadata form) {
        FORMS.put(form.getId(), form);
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        return FORMS.values().stream().filter(form -> form.getNumber().equals(number))
                .map(FormMetadata::getId).findFirst().orElse(null);
    }

    /**
     * Only forms passed to register are found here, while the platform reads its metadata store.
     */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        return id == null ? null : FORMS.get(id);
    }
}
