// Stand-in of the kd.bos platform: a form view over one bill (or none, for a list); it records what its plug-ins tell it.
package kd.bos.mvc.bill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class BillView implements IBillView {
    private static final Map<String, IFormView> PAGES = new HashMap<>();
    private static final Map<String, Class<? extends DefaultEntityOperate>> OPERATES = new HashMap<>();
    private static int pageCount;
    private final String pageId = "page" + (++pageCount);
    private final FormShowParameter parameter;
    private final Model model;
    private final Map<String, String> pageCache = new HashMap<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Map<String, Object>> metadata = new HashMap<>();
    private final List<String> tips = new ArrayList<>();

    /** A view of the bill, with a grid for each of its entries; a null bill makes a view without data, such as a list. */
    public BillView(FormShowParameter parameter, DynamicObject bill) {
        this.parameter = parameter;
        this.model = bill == null ? null : new Model(bill);
        if (bill != null) {
            for (DynamicProperty property : bill.getDataEntityType().getProperties()) {
                if (property.getItemType() != null) {
                    addControl(new EntryGrid(property.getName(), this));
                }
            }
        }
        PAGES.put(pageId, this);
    }

    /** The host's operation metadata: the client operation class of an entity's operation. */
    public static void registerOperate(String entityId, String operateKey, Class<? extends DefaultEntityOperate> operate) {
        OPERATES.put(entityId + "." + operateKey, operate);
    }

    public void addControl(Control control) {
        controls.put(control.getKey(), control);
    }

    public void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    /** Opens the form: the plug-ins register their listeners, then the data is bound. */
    public void open() {
        plugins.forEach(plugin -> plugin.registerListener(new EventObject(this)));
        plugins.forEach(plugin -> plugin.beforeBindData(new EventObject(this)));
    }

    public void close() {
        plugins.forEach(plugin -> plugin.beforeClosed(new BeforeClosedEvent(this)));
        PAGES.remove(pageId);
    }

    /** Runs an operation of the bill as a toolbar button does. */
    public OperationResult invokeOperation(String operateKey) {
        String entityId = model.getDataEntityType().getName();
        try {
            DefaultEntityOperate operate = OPERATES.getOrDefault(entityId + "." + operateKey, DefaultEntityOperate.class)
                    .getDeclaredConstructor().newInstance();
            operate.initialize(this, entityId, operateKey, OperateOption.create());
            return operate.invokeOperation();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IFormView getParentView() {
        return PAGES.get(parameter.getParentPageId());
    }

    @Override
    public IFormView getView(String pageId) {
        return PAGES.get(pageId);
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            public String get(String key) {
                return pageCache.get(key);
            }

            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            public void remove(String key) {
                pageCache.remove(key);
            }
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    public List<String> getTips() {
        return tips;
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> config) {
        metadata.put(key, config);
    }

    public Map<String, Map<String, Object>> getControlMetadata() {
        return metadata;
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        setEnable(value, -1, keys);
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        // The row is ignored here, so the whole key is recorded as enabled or disabled, while the
        // platform applies a row-level call to that row's cell only.
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    public Map<String, Boolean> getEnabled() {
        return enabled;
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    public Map<String, Boolean> getVisible() {
        return visible;
    }

    /**
     * This stub leaves it empty, while the platform sends the given view's pending actions to the
     * client.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    /**
     * This stub leaves it empty, while the platform saves the changed show parameter so it lasts
     * past this request.
     */
    @Override
    public void cacheFormShowParameter() {
    }

    /**
     * This stub leaves it empty, while the platform refreshes the view's controls on the client
     * from the model.
     */
    @Override
    public void updateView() {
    }

    private static class Model implements IDataModel {
        private final DynamicObject dataEntity;
        private boolean dataChanged;

        Model(DynamicObject dataEntity) {
            this.dataEntity = dataEntity;
        }

        public DynamicObject getDataEntity() {
            return dataEntity;
        }

        /**
         * The flag is ignored, and the same bill, entries included, is returned either way.
         */
        public DynamicObject getDataEntity(boolean includeEntry) {
            return dataEntity;
        }

        public MainEntityType getDataEntityType() {
            return (MainEntityType) dataEntity.getDataEntityType();
        }

        public Object getValue(String key) {
            return dataEntity.get(key);
        }

        public void setValue(String key, Object value) {
            dataEntity.set(key, value);
            dataChanged = true;
        }

        public void setValue(String key, Object value, int row) {
            String entry = getDataEntityType().findProperty(key).getParent().getName();
            dataEntity.getDynamicObjectCollection(entry).get(row).set(key, value);
            dataChanged = true;
        }

        public boolean getDataChanged() {
            return dataChanged;
        }

        public void setDataChanged(boolean changed) {
            dataChanged = changed;
        }
    }
}
