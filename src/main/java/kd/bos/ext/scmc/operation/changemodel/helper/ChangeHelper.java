/*
 * Reads the enabled change-model configuration (plat_changemodel) for a bill entity and turns it
 * into revise rules and form-display changes. Most public methods start from
 * getChangeModel4Revise, which finds the enabled model with changetype "A", or from
 * getChangeModel, which takes any enabled model. From that model they derive the revisable and
 * loggable field sets, validators, field mappings and write-back targets. The view methods consume
 * those sets: setReviseDisplay unlocks and highlights fields and swaps the revise button for
 * revise-save, and reNewBillDisplay undoes this. Log lookups read the newest source-bill version
 * from the configured log entity, and the mark methods colour the changed fields or cells.
 */
package kd.bos.ext.scmc.operation.changemodel.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.validation.ConditionValidation;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.validate.ConditionValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Static-only helper with no fields; each method reloads the change model through the cache on
 * every call, so results reflect the configuration at call time.
 */
public class ChangeHelper {

    /**
     * 判断某个单据是否存在变更单据(启用状态)
     */
    public static DynamicObject getChangeModel(String entityId) {
        QFilter qf1 = new QFilter("srcbill", "=", entityId);
        QFilter qf2 = new QFilter("enable", "=", "1");
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("plat_changemodel", new QFilter[]{qf1, qf2});
        if (map != null && map.size() > 0) {
            // When several enabled models match, the first value of the returned map is taken, so
            // which one wins depends on the map's iteration order.
            ArrayList<DynamicObject> list = new ArrayList<>(map.values());
            return list.get(0);
        }
        // null means the bill has no enabled change model, and every caller in this class treats
        // that as the feature being off.
        return null;
    }
    
    /**
     * Same lookup as getChangeModel, narrowed to changetype "A"; all revise helpers below depend
     * on it, so a bill whose only enabled model has another change type counts as not revisable.
     */
    public static DynamicObject getChangeModel4Revise(String entityId) {
        QFilter qf1 = new QFilter("srcbill", "=", entityId);
        QFilter qf2 = new QFilter("enable", "=", "1");
        QFilter qf3 = new QFilter("changetype", "=", "A");
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("plat_changemodel", new QFilter[]{qf1, qf2, qf3});
        if (map != null && map.size() > 0) {
            ArrayList<DynamicObject> list = new ArrayList<>(map.values());
            return list.get(0);
        }
        return null;
    }

    /**
     * 判断某个单据是否允许修订
     */
    public static boolean isBillCanRevise(String entityId, Long pkId) {
        // Missing ids short-circuit to false before any query is run.
        if(entityId == null || pkId == null) {
            return false;
        }
        DynamicObject changeModel = getChangeModel4Revise(entityId);
        if(changeModel == null) {
            return false;
        }
        // The stored area condition is FilterCondition JSON; it is rebuilt against the bill's
        // entity metadata into a QFilter.
        String runcondition = changeModel.getString("areaconditionjson_tag");
        if(StringUtils.isNotBlank(runcondition)){
            FilterCondition condition = SerializationUtils.fromJsonString(runcondition, FilterCondition.class);
            FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityId), condition);
            fb.buildFilter();
            QFilter qFilter = fb.getQFilter();
            if(qFilter != null) {
                // The pk filter is ANDed with the condition, so exists answers whether this one
                // bill satisfies it; a bill outside the condition returns false even though a
                // revise model exists.
                QFilter pkQFilter = new QFilter("id", "=", pkId);
                pkQFilter.and(qFilter);
                return QueryServiceHelper.exists(entityId, new QFilter[]{pkQFilter});
            }
        }
        // No condition text, or a condition that builds no QFilter, places no restriction, so any
        // bill of an entity with a revise model may be revised.
        return true;
    }

    /**
     * 获取字段级权限(可修订)
     * @param entityId
     * @return
     */
    public static Set<String> getCanReviseFields(String entityId){
        // Returns an empty set, never null, when there is no revise model, so callers can iterate
        // without a null check.
        DynamicObject changeModel = getChangeModel4Revise(entityId);
        Set<String> fields = new HashSet<>(8);
        if(changeModel == null) {
            return fields;
        }
        DynamicObjectCollection entrys = changeModel.getDynamicObjectCollection("revisefields");
        if(entrys != null) {
            for (DynamicObject entry : entrys) {
                String field = entry.getString("revisefield");
                Boolean canRevise = entry.getBoolean("canrevise");
                // Only rows with a non-blank field key and canrevise equal to Boolean.TRUE are
                // kept; an unset flag is treated as not revisable.
                if(StringUtils.isNotBlank(field) && Boolean.TRUE.equals(canRevise)) {
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    /**
     * 获取字段级权限(记录变更日志)
     * @param entityId
     * @return
     */
    public static Set<String> getCanLogFields(String entityId){
        // Mirrors getCanReviseFields over the same revisefields rows but tests canreviselog
        // instead, so a field can be revisable without being logged, and the reverse.
        DynamicObject changeModel = getChangeModel4Revise(entityId);
        Set<String> fields = new HashSet<>(8);
        if(changeModel == null) {
            return fields;
        }
        DynamicObjectCollection entrys = changeModel.getDynamicObjectCollection("revisefields");
        if(entrys != null) {
            for (DynamicObject entry : entrys) {
                String field = entry.getString("revisefield");
                Boolean canRevise = entry.getBoolean("canreviselog");
                if(StringUtils.isNotBlank(field) && Boolean.TRUE.equals(canRevise)) {
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    /**
     * Returns null when there is no revise model or opkey is absent from validoptype, but a
     * possibly empty list otherwise, so callers must tell the two apart.
     */
    public static List<AbstractValidator> getReviseValidations(String entityId, String opkey){
        DynamicObject changemodel = getChangeModel4Revise(entityId);
        if(changemodel != null) {
            String validoptype = changemodel.getString("validoptype");
            // The match is a substring test on the stored operation text, so an opkey that occurs
            // inside a longer stored key also matches.
            if(StringUtils.isNotEmpty(validoptype) && validoptype.contains(opkey)) {
                DynamicObjectCollection validcol = changemodel.getDynamicObjectCollection("validentity");
                List<AbstractValidator> validators = new ArrayList<>();
                for(DynamicObject valid : validcol) {
                    ConditionValidation validation = convertStringToValidate(valid.getString("validconditionjson_tag"));
                    // Rows whose JSON is empty, or whose validation is disabled, are skipped
                    // rather than failing the whole list.
                    if(validation == null || !validation.getEnabled()) {
                        continue;
                    }
                    // Each enabled rule gets its own ConditionValidator wrapping the validation
                    // built from that row.
                    ConditionValidator validator = new ConditionValidator();
                    validator.setValidation(validation.createValidate());
                    validators.add(validator);
                }
                return validators;
            }
        }
        return null;
    }

    /**
     * True only when the revise model's updatetype is exactly "save"; no model, or any other
     * value, gives false.
     */
    public static boolean isNeedSaveValid(String entityId){
        DynamicObject changemodel = getChangeModel4Revise(entityId);
        if(changemodel == null) {
            return false;
        }
        String validTime = changemodel.getString("updatetype");
        if("save".equals(validTime)){
            return true;
        }
        return false;
    }

    /**
     * Deserialises one stored validation JSON into a ConditionValidation, returning null for empty
     * input.
     */
    private static ConditionValidation convertStringToValidate(String validconditionjson){
        if(kd.bos.util.StringUtils.isNotEmpty(validconditionjson)) {
            List<IDataEntityType> dTypes = new ArrayList<>();
            dTypes.add(DataEntityType.getDataEntityType(ConditionValidation.class));
            // The binder is limited to the ConditionValidation type so the serializer can map the
            // JSON object onto that class.
            ListDcxmlBinder binder = new ListDcxmlBinder(false, dTypes);
            Map<String, Object> parameter = SerializationUtils.fromJsonString(validconditionjson, Map.class);
            DcJsonSerializer ds = new DcJsonSerializer(binder);
            ds.setIsLocaleValueFull(true);
            ConditionValidation validation = (ConditionValidation)ds.deserializeFromMap(parameter, null);
            // If deserialisation left Description unset but the raw map holds a non-blank plain
            // string, it is wrapped as a LocaleString; Message below gets the same fallback.
            if(validation.getDescription() == null && StringUtils.isNotBlank(parameter.get("Description")) && parameter.get("Description") instanceof String) {
                validation.setDescription(new LocaleString((String)parameter.get("Description")));
            }
            if(validation.getMessage() == null && StringUtils.isNotBlank(parameter.get("Message")) && parameter.get("Message") instanceof String) {
                validation.setMessage(new LocaleString((String)parameter.get("Message")));
            }
            return validation;
        }
        return null;
    }

    /**
     * 变更单与原单据字段映射
     * @param entityId
     * @return
     */
    public static Map<String, String> getCusParaMapping(String entityId) {
        // Keys are the configured parameter names and values the configured field keys; an empty
        // map plus defaults is returned when nothing is configured.
        Map<String, String> fieldMapping = new HashMap<>(8);
        DynamicObject changeModel = getChangeModel4Revise(entityId);
        if(changeModel == null) {
            return fieldMapping;
        }
        String customparameter = changeModel.getString("customparameter_tag");
        if(StringUtils.isNotBlank(customparameter)) {
            // The tag holds a JSON array of objects with name and val; a later entry with the same
            // name overwrites an earlier one.
            List<Map<String, String>> customparameters = SerializationUtils.fromJsonString(customparameter, List.class);
            if(customparameters.size() > 0){
                customparameters.forEach(m -> fieldMapping.put(m.get("name"), m.get("val")));
            }
        }
        // The four standard change fields fall back to identity mappings only when the
        // configuration did not supply them, e.g. a configured changer mapped to another key stays
        // while version maps to version.
        fieldMapping.putIfAbsent("changestatus", "changestatus");
        fieldMapping.putIfAbsent("version", "version");
        fieldMapping.putIfAbsent("changer", "changer");
        fieldMapping.putIfAbsent("changedate", "changedate");
        return fieldMapping;
    }

    /**
     * 设置可修编表单界面
     * @param view
     */
    public static void setReviseDisplay(IFormView view, Set<String> canReviseFields) {
        // Header fields are styled and enabled one by one; entry fields are grouped by their entry
        // so each grid is fetched, styled and enabled once.
        MainEntityType dataEntityType = view.getModel().getDataEntityType();
        // fieldMap is the metadata patch applied to header controls and to whole entry controls;
        // its nested item map carries the background colour under bc.
        HashMap<String, Object> fieldMap = new HashMap<>();
        //可修订的显示着重色
        fieldMap.put("l", "4");
        HashMap<String, Object> itemMap = new HashMap<>();
        itemMap.put("bc", "#ffebd2");
        fieldMap.put("item", itemMap);
        //  分录字段
        Map<String, Set<String>> entryFields = new HashMap<>(8);
        // Field keys that the entity metadata does not contain are ignored without error.
        for (String field : canReviseFields) {
            IDataEntityProperty property = dataEntityType.findProperty(field);
            if (property != null) {
                IDataEntityType parent = property.getParent();
                if (parent instanceof EntryType) {
                    // Grouping by the parent entry name assumes the grid control shares that name,
                    // because it is later fetched with view.getControl.
                    Set<String> fields = entryFields.computeIfAbsent(parent.getName(), k -> new HashSet<>(8));
                    fields.add(field);
                } else {
                    view.updateControlMetadata(field, fieldMap);
                    //界面设置可编辑
                    view.setEnable(true, new String[]{field});
                }
            }
        }
        Iterator<Map.Entry<String, Set<String>>> it = entryFields.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String, Set<String>> next = it.next();
            EntryGrid entryGrid = view.getControl(next.getKey());
            view.updateControlMetadata(next.getKey(), fieldMap);
            // The entry control is enabled before its columns; each column is then styled and
            // enabled with row index -1, the same form reNewBillDisplay uses to lock it again.
            view.setEnable(true, new String[]{next.getKey()});
            for(String field : next.getValue()){
                entryGrid.setColumnProperty(field, "l", "4");
                entryGrid.setColumnProperty(field, "bc", "#ffebd2");
                view.setEnable(true, -1, new String[]{field});
            }
        }
        // The revise button is hidden and revise-save shown, both found by operation key among the
        // form's bar items; a blank key means no such button and the step is skipped.
        String reviseKey = getOperationKey(dataEntityType.getName(), "revise");
        String revisesaveKey = getOperationKey(dataEntityType.getName(), "revisesave");
        if(StringUtils.isNotBlank(reviseKey)) {
            view.setVisible(false, new String[]{reviseKey});
        }
        if(StringUtils.isNotBlank(revisesaveKey)) {
            // A fresh map is built so the vi setting is applied only to the revise-save button and
            // not mixed into the field style map above.
            fieldMap = new HashMap<>();
            fieldMap.put("vi", 63);
            view.updateControlMetadata(revisesaveKey, fieldMap);
            view.setVisible(true, new String[]{revisesaveKey});
        }
    }

    /**
     * 重新设置单据界面显示，字段锁定、清除标记、修订变按钮
     * @param view
     */
    public static void reNewBillDisplay(IFormView view) {
        // Undoes setReviseDisplay: it reloads the revisable set from configuration, locks each
        // field with the same header/entry split, clears the colour, and swaps the buttons back.
        MainEntityType dataEntityType = view.getModel().getDataEntityType();
        String entityId = dataEntityType.getName();
        Set<String> canReviseFields = getCanReviseFields(entityId);
        for(String field : canReviseFields){
            IDataEntityProperty prop = dataEntityType.findProperty(field);
            if (prop != null) {
                IDataEntityType parent = prop.getParent();
                if (parent instanceof EntryType) {
                    view.setEnable(false, -1, new String[]{field});
                } else {
                    view.setEnable(false, new String[]{field});
                }
            }
        }
        // Clearing passes a null colour through the Set-based markChangeFieldByColor, unlike the
        // Map-based clear, which writes white.
        clearChangeFieldMark(view, canReviseFields);
        String reviseKey = getOperationKey(entityId, "revise");
        if(StringUtils.isNotBlank(reviseKey)){
            view.setVisible(true, new String[]{reviseKey});
        }
        String revisesaveKey = getOperationKey(entityId, "revisesave");
        if(StringUtils.isNotBlank(revisesaveKey)){
            view.setVisible(false, new String[]{revisesaveKey});
        }
    }

    /**
     * 获取最新的日志字段，一般用于标记变更的字段
     * @param pkId
     * @param entityId
     * @return
     */
    public static Map<String, Map<String, List<String>>> getLastestLogFields(Object pkId, String entityId){
        // The result maps entry key to row id to changed field keys; header fields sit under
        // "HEAD" with row id "0".
        Map<String, Map<String, List<String>>> logFieldsMap = new HashMap<>(8);
        // Uses getChangeModel, so any enabled model, not only a revise model, enables this lookup.
        DynamicObject changeModel = getChangeModel(entityId);
        if(changeModel == null) {
            return logFieldsMap;
        }
        // The log entity defaults to plat_xbilllog unless the model references another through
        // xbilllog, whose pk value is used as the entity name.
        String xLogEntity = "plat_xbilllog";
        if(changeModel != null && changeModel.getDynamicObject("xbilllog") != null){
            xLogEntity = (String)changeModel.getDynamicObject("xbilllog").getPkValue();
        }
        Integer version = 0;
        QFilter q1 = new QFilter("srcbillid", "=", pkId);
        // First query fetches only the single highest srcbillversion logged for this bill; no log
        // rows means an empty result.
        try (DataSet ds = QueryServiceHelper.queryDataSet(ChangeHelper.class.getName(), xLogEntity,
                "srcbillversion ",new QFilter[] { q1 }, "srcbillversion desc", 1)) {
            if(ds != null && ds.hasNext()){
                version = ds.next().getInteger("srcbillversion");
            }else{
                return logFieldsMap;
            }
        }
        // The second query keeps rows of that version only, so marks show the latest change, e.g.
        // logs at versions 1, 2 and 3 yield only version 3's fields.
        QFilter q2 = new QFilter("srcbillversion", "=", version);
        try (DataSet ds = QueryServiceHelper.queryDataSet(ChangeHelper.class.getName(), xLogEntity,
                "entryentity.rowid rowid,entryentity.entrykey entrykey,entryentity.fieldkey fieldkey",
                new QFilter[] { q1, q2 }, null)) {
            if(ds != null && ds.hasNext()){
                for (Row row : ds) {
                    // Blank entry keys and row ids are normalised to "HEAD" and "0", the shape the
                    // Map-based markChangeFieldByColor expects.
                    String entrykey = StringUtils.isEmpty(row.getString("entrykey")) ? "HEAD" : row.getString("entrykey");
                    Map<String, List<String>> entryMap = logFieldsMap.computeIfAbsent(entrykey, k -> new HashMap<>());
                    String rowid = StringUtils.isEmpty(row.getString("rowid")) ? "0" : row.getString("rowid");
                    List<String> fieldList =  entryMap.computeIfAbsent(rowid, k -> new ArrayList<>());
                    // A field logged twice for the same row appears twice in that row's list,
                    // since a list keeps duplicates.
                    fieldList.add(row.getString("fieldkey"));
                }
            }else{
                return logFieldsMap;
            }
        }
        return logFieldsMap;
    }

    /**
     * 获取指定的操作按钮标识
     * @param entityId
     * @param opType
     * @return
     */
    public static String getOperationKey(String entityId, String opType){
        // Returns "" rather than null when the form metadata, its items or a matching bar item is
        // missing; callers check with isNotBlank.
        String validKey = "";
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(entityId, MetaCategory.Form), MetaCategory.Form);
        if(formMeta != null){
            List<ControlAp<?>> items = formMeta.getItems();
            if(items != null){
                // Only bar items whose operation key equals opType are kept, and when several
                // match the first one's control key is returned.
                List<String> collect = items.stream().filter(k -> k instanceof BarItemAp)
                        .filter(k -> opType.equals(((BarItemAp)k).getOperationKey()))
                        .map(AbstractElement::getKey)
                        .collect(Collectors.toList());
                if(collect.size() > 0){
                    validKey = collect.get(0);
                }
            }
        }
        return validKey;
    }

    public static Set<String> getPreparePropertys(Map<String, String> cusParam, MainEntityType entityType) {
        // Gathers the properties a revise needs: the mapped change-status, changer, change-date
        // and version fields, the bill-number field, and every revisable and loggable field.
        Set<String> propertys = new HashSet<>(8);
        propertys.add(cusParam.get("changestatus"));
        propertys.add(cusParam.get("changer"));
        propertys.add(cusParam.get("changedate"));
        propertys.add(cusParam.get("version"));
        // entityType must be a BillEntityType, otherwise this cast throws ClassCastException.
        String billNo = ((BillEntityType) entityType).getBillNo();
        propertys.add(billNo);
        Set<String> canReviseFields = getCanReviseFields(entityType.getName());
        if(canReviseFields != null){
            propertys.addAll(canReviseFields);
        }
        Set<String> canLogFields = getCanLogFields(entityType.getName());
        if(canLogFields != null){
            propertys.addAll(canLogFields);
        }
        // Removing null drops the entry added for any standard name that cusParam did not map,
        // since a HashSet holds one null element.
        propertys.remove(null);
        return propertys;
    }

    /**
     * Returns null for null arguments, an empty set when there is no revise model or write-back is
     * off, the given ids unchanged when no condition filter applies, and otherwise only the ids
     * meeting the write-back condition.
     */
    public static Set<Object> getNeedWBBills(String entityId, Set ids) {
        if(entityId == null || ids == null) {
            return null;
        }
        DynamicObject changeModel = getChangeModel4Revise(entityId);
        Set<Object> pkIds = new HashSet<>(ids.size());
        if(changeModel == null) {
            return pkIds;
        }
        Boolean isWriteBack = changeModel.getBoolean("iswriteback");
        if(!Boolean.TRUE.equals(isWriteBack)) {
            return pkIds;
        }
        String condition_tag = changeModel.getString("wbconditionjson_tag");
        if(StringUtils.isNotBlank(condition_tag)){
            // The write-back condition is stored as a CRCondition; its inner FilterCondition is
            // built into a QFilter against the bill entity.
            CRCondition condition = SerializationUtils.fromJsonString(condition_tag, CRCondition.class);
            FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityId), condition.getFilterCondition());
            fb.buildFilter();
            QFilter qFilter = fb.getQFilter();
            if(qFilter != null) {
                //获取可以回写的单据
                QFilter pkQFilter = new QFilter("id", "in", ids);
                pkQFilter.and(qFilter);
                // The query is capped at ids.size() rows, the most the id-in filter can match,
                // e.g. 3 ids of which 2 pass the condition return those 2.
                List<Object> objects = QueryServiceHelper.queryPrimaryKeys(entityId, new QFilter[]{pkQFilter}, null, ids.size());
                pkIds.addAll(objects);
                return pkIds;
            }
        }
        return ids;
    }

	/**
	 * Reads changestatus from the log row with the highest srcbillversion for this bill; null when
	 * arguments are missing, no revise model exists, or nothing is logged.
	 */
	public static String getChangeStatusByLog(String entityId, Object pkId) {
		if(entityId == null || pkId == null) {
	        return null;
	    }
	    DynamicObject changeModel = getChangeModel4Revise(entityId);
	    if(changeModel == null) {
	        return null;
	    }
	    String xLogEntity = "plat_xbilllog";
	    // Same log-entity resolution as getLastestLogFields: the xbilllog reference wins over the
	    // plat_xbilllog default.
	    if(changeModel.getDynamicObject("xbilllog") != null){
	        xLogEntity = (String)changeModel.getDynamicObject("xbilllog").getPkValue();
	    }
	    QFilter q1 = new QFilter("srcbillid", "=", pkId);
	    try (DataSet ds = QueryServiceHelper.queryDataSet(ChangeHelper.class.getName(), xLogEntity,
	            "srcbillversion,changestatus ",new QFilter[] { q1 }, "srcbillversion desc", 1)) {
	        if(ds != null && ds.hasNext()){
	            Row row = ds.next();
	            return row.getString("changestatus");
	        }
	    }
	    return null;
	}

	/**
	 * Collects the distinct non-blank entry keys across every logged version of the bill, not only
	 * the latest; header-only log rows add nothing.
	 */
	public static Set<String> getEntryKeyByLog(String entityId, Object pkId) {
		Set<String> entryKeys = new HashSet<>(8);
		if(entityId == null || pkId == null) {
	        return entryKeys;
	    }
	    DynamicObject changeModel = getChangeModel(entityId);
	    if(changeModel == null) {
	        return entryKeys;
	    }
	    String xLogEntity = "plat_xbilllog";
	    if(changeModel != null && changeModel.getDynamicObject("xbilllog") != null){
	        xLogEntity = (String)changeModel.getDynamicObject("xbilllog").getPkValue();
	    }
	    QFilter q1 = new QFilter("srcbillid", "=", pkId);
	    try (DataSet ds = QueryServiceHelper.queryDataSet(ChangeHelper.class.getName(), xLogEntity, "entryentity.entrykey entrykey", new QFilter[] { q1 }, null)) {
	        if(ds != null && ds.hasNext()){
	            for (Row row : ds) {
	                if(StringUtils.isNotBlank(row.getString("entrykey"))) {
	                	entryKeys.add(row.getString("entrykey"));
	                }
	            }
	        }else{
	            return entryKeys;
	        }
	    }
	    return entryKeys;
	}

	/**
	 * BFS广度优先搜索算法 获取Id
	 * @param root
	 * @param targetId
	 * @return
	 */
	public static TreeNode findNodeById(TreeNode root, String targetId) {
		// Breadth-first search compares nodes level by level, so with duplicate ids the one
		// nearest the root wins; nodes with a null id are skipped but their children are still
		// queued.
		if(root == null || targetId == null) {
			return null;
		}
		Queue<TreeNode> queue = new LinkedList<>();
		queue.offer(root);
		while (!queue.isEmpty()) {
			TreeNode curr = queue.poll();
			if (curr.getId() != null && curr.getId().equals(targetId)) {
				return curr;
			}
			if (curr.getChildren() != null) {
				for (TreeNode child : curr.getChildren()) {
					queue.offer(child);
				}
			}
		}
		return null;
	}

    /**
     * Set-based marking colours whole header fields or whole entry columns, because it carries no
     * row information.
     */
    public static void markChangeField(IFormView view, Set<String> logFields){
        markChangeFieldByColor(view, logFields, "#ffebd2");
    }

    public static void clearChangeFieldMark(IFormView view, Set<String> logFields) {
        // A null colour is passed so the background set earlier is removed.
        markChangeFieldByColor(view, logFields, null);
    }

    private static void markChangeFieldByColor(IFormView view, Set<String> logFields, String color) {
        MainEntityType dataEntityType = view.getModel().getDataEntityType();
        HashMap<String, Object> fieldMap = new HashMap<>();
        HashMap<String, Object> itemMap = new HashMap<>();
        itemMap.put("bc", color);
        fieldMap.put("item", itemMap);
        //  分录字段
        Map<String, Set<String>> entryFields = new HashMap<>(8);
        // Same grouping as setReviseDisplay: header fields are patched directly, entry fields
        // collected per entry grid.
        for (String field : logFields) {
            IDataEntityProperty property = dataEntityType.findProperty(field);
            if (property != null) {
                IDataEntityType parent = property.getParent();
                if (parent instanceof EntryType) {
                    Set<String> fields = entryFields.computeIfAbsent(parent.getName(), k -> new HashSet<>(8));
                    fields.add(field);
                } else {
                    view.updateControlMetadata(field, fieldMap);
                }
            }
        }
        Iterator<Map.Entry<String, Set<String>>> it = entryFields.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String, Set<String>> row = it.next();
            EntryGrid entryGrid = view.getControl(row.getKey());
            for(String field : row.getValue()){
                // Only the column's bc property changes here; enablement and other styling stay as
                // they are.
                entryGrid.setColumnProperty(field, "bc", color);
            }
        }
    }

    /**
     * Map-based marking colours single cells, using the row ids collected by getLastestLogFields.
     */
    public static void markChangeField(IFormView view, Map<String, Map<String, List<String>>> logFieldsMap){
        markChangeFieldByColor(view, logFieldsMap, "#ffebd2");
    }

    public static void clearChangeFieldMark(IFormView view, Map<String, Map<String, List<String>>> logFieldsMap) {
        // Clearing here writes white explicitly to cells and header fields instead of null.
        markChangeFieldByColor(view, logFieldsMap, "#ffffff");
    }

    private static void markChangeFieldByColor(IFormView view, Map<String, Map<String, List<String>>> logFieldsMap, String color) {
        HashMap<String, Object> fieldMap = new HashMap<>();
        HashMap<String, Object> itemMap = new HashMap<>();
        itemMap.put("bc", color);
        fieldMap.put("item", itemMap);
        Iterator<Map.Entry<String, Map<String, List<String>>>> it = logFieldsMap.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String, Map<String, List<String>>> row = it.next();
            // The "HEAD" bucket holds header fields, which are patched through control metadata
            // whatever their row id.
            if("HEAD".equals(row.getKey())) {
                //基础属性
                Map<String, List<String>> value = row.getValue();
                if(value != null) {
                    for(List<String> fields : value.values()){
                        for(String field : fields){
                            view.updateControlMetadata(field, fieldMap);
                        }
                    }
                }
            } else {
                //处理分录
                EntryGrid entryGrid = view.getControl(row.getKey());
                List<CellStyle> cellStyles = new ArrayList<>();
                //单据行id、字段
                Map<String, List<String>> value = row.getValue();
                // Grid rows are matched by turning each row's pk into a string and looking it up
                // among the logged row ids; the CellStyle row is the position in the grid data,
                // e.g. a match on the third entity gives row 2.
                DynamicObject[] dataEntitys = entryGrid.getEntryData().getDataEntitys();
                int i=0;
                for(DynamicObject dyn : dataEntitys){
                    List<String> fields = value.get(String.valueOf(dyn.getPkValue()));
                    if(fields != null){
                        for(String field : fields){
                            CellStyle item = new CellStyle();
                            item.setFieldKey(field);
                            item.setRow(i);
                            item.setBackColor(color);
                            cellStyles.add(item);
                        }
                    }
                    i++;
                }
                // setCellStyle is called once per entry with all collected styles, even when the
                // list is empty.
                entryGrid.setCellStyle(cellStyles);
            }
        }
    }
    
    /**
     * Hands the original bill, the revised bill and the operation type to the remote
     * BillChangeService.recReviseLog through the dispatch helper and casts its result to
     * DynamicObject.
     */
    public static DynamicObject invokeReviseLogServise(DynamicObject originalBill, DynamicObject reviseBill, String opType) {
        return (DynamicObject) DispatchServiceHelper.invokeBizService("mpscmm",
                     "msbd", "BillChangeService", "recReviseLog",
                     new Object[] {originalBill, reviseBill, opType});
    }
}
