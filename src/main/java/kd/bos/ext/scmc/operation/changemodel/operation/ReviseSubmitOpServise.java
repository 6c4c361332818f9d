/*
 * Server-side service behind revise-submit. It adds the change-scheme fields to the loaded
 * properties and appends ChangeHelper's revise validators. Unless isNeedValidStatus is false, it
 * also adds a ReviseSubmitValidator. executeOperate stamps changer, change date and a B2 status on
 * each bill and pairs it with the stored copy loaded by primary key. It then replaces the bill
 * with the object ChangeHelper returns for the submit action and saves all bills in one batch.
 */
package kd.bos.ext.scmc.operation.changemodel.operation;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.operation.changemodel.helper.ChangeHelper;
import kd.bos.ext.scmc.operation.changemodel.validator.ReviseSubmitValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 更正提交。
 */
public class ReviseSubmitOpServise extends EntityOperateService {

    private static final Log log = LogFactory.getLog(ReviseSubmitOpServise.class);

    @Override
    protected void preparePropertys(List<String> fieldKeys) {
        super.preparePropertys(fieldKeys);
        // Unlike the save service, the field list here comes from the entity's parameter mapping
        // rather than the option variables; a null or empty mapping adds no fields.
        Map<String, String> fieldMapping = ChangeHelper.getCusParaMapping(billEntityType.getName());
        if(fieldMapping!=null&&fieldMapping.size()>0){
            fieldKeys.addAll(ChangeHelper.getPreparePropertys(fieldMapping, getBillEntityType()));
        }
    }

    @Override
    protected void addDefaultValidator(List<AbstractValidator> validatorList) {
        // 先添加默认的校验器，必填字段校验器等
        super.addDefaultValidator(validatorList);
        List<AbstractValidator> validators = ChangeHelper.getReviseValidations( billEntityType.getName(), operationKey);
        if (validators != null) {
            validatorList.addAll(validators);
        }
        // Any value other than the exact string false, including an absent variable, keeps the
        // status check; ReviseSubmitOp sets false only while the form holds a change lock.
        if(!"false".equals(getOption().getVariableValue("isNeedValidStatus"))){
            //单据`更正状态`校验
            validatorList.add(new ReviseSubmitValidator());
        }

    }

    @Override
    protected void executeOperate(DynamicObject[] dynamicObjects) {
        try{
            // 获取参数
            Map<String, String> variables = getOption().getVariables();
            // Each variable names a bill field to stamp and is read from the option only if
            // present.
            String changerId ="";
            String changeDateId ="";
            String changeStatusId ="";
            if(variables.containsKey("changer")){
                changerId = getOption().getVariableValue("changer");
            }
            if(variables.containsKey("changedate")){
                changeDateId = getOption().getVariableValue("changedate");
            }
            if(variables.containsKey("changestatus")){
                changeStatusId = getOption().getVariableValue("changestatus");
            }
            if (dynamicObjects == null) {
                return;
            }

            for (int i = 0; i < dynamicObjects.length; i++) {
                DynamicObject bill = dynamicObjects[i];
                //安全校验，是否含有改动字段
                DynamicObjectType dynamicObjectType = bill.getDynamicObjectType();
                DynamicProperty prop = dynamicObjectType.getProperty(changerId);
                if(prop != null){
                    DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(UserServiceHelper.getCurrentUserId(), "bos_user");
                    bill.set(changerId, user);
                }
                prop = dynamicObjectType.getProperty(changeDateId);
                if(prop != null){
                    bill.set(changeDateId, TimeServiceHelper.now());
                }
                // The status ends as B2, the same value ReviseSubmitOp writes into the form after
                // a successful submit.
                prop = dynamicObjectType.getProperty(changeStatusId);
                if(prop != null){
                    bill.set(changeStatusId, "");
                    bill.set(changeStatusId, "B2");
                }

                //获取单据该标准模板下的非基本字段的数据
                DynamicObject originalBill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), getBillEntityType().getName(),
                        String.join(",", ChangeHelper.getPreparePropertys(getOption().getVariables(), getBillEntityType())));
                //将该变更模板下的变更日志，转成变更单或入库
                dynamicObjects[i] = ChangeHelper.invokeReviseLogServise(originalBill, bill, "submit");
            }
            //批量保存
            SaveServiceHelper.save(dynamicObjects);
        }catch(Exception e){
            // An exception thrown inside the loop stops before the batch save; all failures are
            // logged and rethrown as one generic business error.
            log.error(e);
            throw new KDBizException(ResManager.loadKDString("执行“更正提交”操作异常，请检查相关配置。","ReviseSubmitOpServise_0", "bos-ext-scmc", new Object[0]));
        }
    }
}
