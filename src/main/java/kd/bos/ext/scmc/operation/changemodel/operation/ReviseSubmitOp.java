/*
 * Client-side step of revise-submit on an open form. Before the call it copies the entity's
 * parameter mapping into the option variables, checks the change lock and the logged change
 * status, and may cancel. The call itself runs in-process on the form's data entity. After success
 * it sets the status field to B2, disables the revisable fields, clears their change marks,
 * releases the lock and refreshes the view. The isNeedValidStatus variable set here tells
 * ReviseSubmitOpServise whether to add its status validator.
 */
package kd.bos.ext.scmc.operation.changemodel.operation;

import java.util.Map;
import java.util.Set;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.operation.changemodel.helper.ChangeHelper;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.operation.OperationServiceImpl;

/**
 * 更正提交。
 */
public class ReviseSubmitOp extends DefaultEntityOperate {

    private static final Log log = LogFactory.getLog(ReviseSubmitOp.class);

    @Override
    protected boolean beforeInvokeOperation(OperationResult result) {

        // The mapping supplies keys such as changestatus that the service reads from the option
        // variables; a null mapping sets nothing.
        Map<String, String> fieldMapping = ChangeHelper.getCusParaMapping(getEntityId());
        if(fieldMapping!=null){
            fieldMapping.forEach((k,v)-> getOption().setVariableValue(k,v));
        }

        if (getView() instanceof IBillView) {
            Object pkValue = getView().getModel().getDataEntity().getPkValue();
            // The change lock key sits in the form's custom parameters under "opkey" followed by
            // the primary key, e.g. opkey1001 for bill 1001, and is empty when no lock is held.
            String opKey = (String) getView().getFormShowParameter().getCustomParam("opkey" + pkValue);
            // 持有变更锁时无需校验更正状态
            if (StringUtils.isNotEmpty(opKey)) {
                getOption().setVariableValue("isNeedValidStatus", "false");
            } else {
                getOption().setVariableValue("isNeedValidStatus", "true");
            }

            // 获取已保存单据最新状态
            String status = ChangeHelper.getChangeStatusByLog(getEntityId(), pkValue);
            // Without a lock, submit goes ahead only when the logged status is B1. With a lock, a
            // status other than B1 still passes when the model has changes. For example, a locked
            // bill with status B2 and no edits stops with the no-change tip, while the same bill
            // after an edit proceeds.
            if(StringUtils.isEmpty(opKey) && !"B1".equals(status)) {

                getView().showTipNotification(ResManager.loadKDString("请先点击“更正”操作，再进行“更正提交”。","ReviseSubmitOp_2", "bos-ext-scmc", new Object[0]));
                return false;
            }
            boolean isChanged=getView().getModel().getDataChanged();
            if(StringUtils.isNotEmpty(opKey) && !"B1".equals(status) && !isChanged){
                getView().showTipNotification(ResManager.loadKDString("数据未发生改变，无需重复“更正提交”。","ReviseSubmitOp_0", "bos-ext-scmc", new Object[0]));
                return false;
            }
        } else {
            // Outside a bill view there is no lock to consult, so the service always adds its
            // status validator.
            getOption().setVariableValue("isNeedValidStatus", "true");
        }

        return true;
    }

    @Override
    protected OperationResult callBillOperationService() {
        try{
            // Running through OperationServiceImpl with this operation's key and option is what
            // carries the variables set in beforeInvokeOperation to the service.
            DynamicObject dataEntity = getView().getModel().getDataEntity(true);
            OperationServiceImpl operationService = new OperationServiceImpl();
            return operationService.localInvokeOperation(this.getOperateKey(), new DynamicObject[] {dataEntity},
                            this.getOption());
        }catch(Exception e){
            log.error(e);
            throw new KDBizException(ResManager.loadKDString("执行“更正提交”失败，请检查变更方案相关配置。","ReviseSubmitOp_1", "bos-ext-scmc", new Object[0]));
        }

    }

    @Override
    protected void afterInvokeOperation(OperationResult opResult) {
        if(opResult.isSuccess() && getView() instanceof IBillView) {

            // 设置更正状态
            Map<String, String> fieldMapping = ChangeHelper.getCusParaMapping(getEntityId());
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(getEntityId());
            // The status field is found through the mapping's changestatus key; if the bill has no
            // such property the status is left unchanged.
            DynamicProperty prop = dataEntityType.getProperty(fieldMapping.get("changestatus"));
            if(prop != null) {
                getView().getModel().setValue(prop.getName(), "B2");
            }

            Set<String> canReviseFields = ChangeHelper.getCanReviseFields(getEntityId());
            // 锁定可更正字段
            for (String field : canReviseFields) {
                final IDataEntityProperty property = dataEntityType.findProperty(field);
                // A field the bill does not have is skipped, as ChangeHelper.setReviseDisplay skips it.
                if (property == null) {
                    continue;
                }
                final IDataEntityType parent = property.getParent();
                if (parent instanceof EntryType) {
                    // Entry fields are disabled in all rows by passing row index -1; header fields
                    // use the plain overload.
                    getView().setEnable(Boolean.FALSE, -1, field);
                }else {
                    getView().setEnable(false, field);
                }
            }

            //清除可更正字段的变更标记
            ChangeHelper.clearChangeFieldMark(getView(),canReviseFields);


            Object pkValue = getView().getModel().getDataEntity().getPkValue();
            String opKey = (String) getView().getFormShowParameter().getCustomParam("opkey" + pkValue);
            // The lock is released only when one was held. The opkey parameter is cleared in
            // either case and re-cached, so later requests see no lock.
            if (StringUtils.isNotEmpty(opKey)) {
                String entityName = getView().getModel().getDataEntityType().getName();
                // 释放变更锁
                MutexHelper.release(entityName, opKey, String.valueOf(pkValue));
            }
            getView().getFormShowParameter().setCustomParam("opkey" + pkValue, null);
            // 更新缓存
            getView().cacheFormShowParameter();

            getView().updateView();
        }

    }



}
