// Stand-in of the kd.bos platform: builds an object of the binder's first type from a map, key "Name" through setName;
// a full locale value is a map of language to text, and a plain text is then left unset.
package kd.bos.dataentity.serialization;

import java.lang.reflect.Method;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityType;

public class DcJsonSerializer {
    private final ListDcxmlBinder binder;
    private boolean localeValueFull;

    public DcJsonSerializer(ListDcxmlBinder binder) {
        this.binder = binder;
    }

    public void setIsLocaleValueFull(boolean localeValueFull) {
        this.localeValueFull = localeValueFull;
    }

    public Object deserializeFromMap(Map<String, Object> map, Object option) {
        try {
            Object target = ((DataEntityType) binder.getTypes().get(0)).getObjectClass().getDeclaredConstructor().newInstance();
            for (Method setter : target.getClass().getMethods()) {
                Object value = setter.getName().startsWith("set") ? map.get(setter.getName().substring(3)) : null;
                if (setter.getParameterCount() != 1 || value == null) {
                    continue;
                }
                Class<?> type = setter.getParameterTypes()[0];
                if (type == LocaleString.class) {
                    if (!(value instanceof Map) && localeValueFull) {
                        continue;
                    }
                    value = new LocaleString(String.valueOf(value instanceof Map ? ((Map<?, ?>) value).values().iterator().next() : value));
                } else {
                    value = JSON.parseObject(JSON.toJSONString(value), type);
                }
                setter.invoke(target, value);
            }
            return target;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
