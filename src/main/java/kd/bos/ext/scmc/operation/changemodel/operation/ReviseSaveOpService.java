/*
 * Server-side service for the revise-save operation. It stamps each bill with the current user and
 * time, pairs it with its stored copy, and hands both to ChangeHelper, whose returned object
 * replaces the bill before one batch save. preparePropertys and addDefaultValidator extend the
 * framework's field list and validators with ChangeHelper's revise settings. Any failure becomes a
 * single business error.
 */
package kd.bos.ext.scmc.operation.changemodel.operation;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.operation.changemodel.helper.ChangeHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 更正保存
 */
public class ReviseSaveOpService extends EntityOperateService {

    private static final Log log = LogFactory.getLog(ReviseSaveOpService.class);

    @Override
    protected void preparePropertys(List<String> fieldKeys) {

        // The same field list is used again in executeOperate to load the stored bill, so both
        // reads cover the same fields.
        fieldKeys.addAll(ChangeHelper.getPreparePropertys(getOption().getVariables(), getBillEntityType()));

    }

    @Override
    protected void addDefaultValidator(List<AbstractValidator> validatorList) {
        // 先添加默认的校验器，必填字段校验器等
        super.addDefaultValidator(validatorList);
        // Revise validators are looked up by entity name and operation key; a null result adds
        // nothing beyond the framework defaults.
        List<AbstractValidator> validators = ChangeHelper.getReviseValidations( billEntityType.getName(), operationKey);
        if (validators != null) {
            validatorList.addAll(validators);
        }
    }

    @Override
    protected void executeOperate(DynamicObject[] dynamicObjects) {
        try{
            // 获取参数
            Map<String, String> variables = getOption().getVariables();
            // These variables carry field keys, not values: changer and changedate name the bill
            // properties to stamp, and are read only when the caller passed them.
            String changerId ="";
            String changeDateId ="";
            if(variables.containsKey("changer")){
                changerId = getOption().getVariableValue("changer");
            }
            if(variables.containsKey("changedate")){
                changeDateId = getOption().getVariableValue("changedate");
            }
            if (dynamicObjects == null) {
                return;
            }

            for (int i = 0; i < dynamicObjects.length; i++) {
                DynamicObject bill = dynamicObjects[i];
                //安全校验，是否含有改动字段
                DynamicProperty prop = bill.getDynamicObjectType().getProperty(changerId);
                // A stamp is written only when the bill's type has a property with that key, so a
                // mapping that names a field the bill lacks is skipped.
                if(prop != null){
                    DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(UserServiceHelper.getCurrentUserId(), "bos_user");
                    bill.set(changerId, user);
                }
                prop = bill.getDynamicObjectType().getProperty(changeDateId);
                if(prop != null){
                    bill.set(changeDateId, TimeServiceHelper.now());
                }
                //获取单据该标准模板下的非基本字段的数据
                DynamicObject originalBill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), getBillEntityType().getName(),
                        String.join(",", ChangeHelper.getPreparePropertys(getOption().getVariables(), getBillEntityType())));
                //将该变更模板下的变更日志，转成变更单或入库
                dynamicObjects[i] = ChangeHelper.invokeReviseLogServise(originalBill, bill, "save");
            }
            //批量保存
            SaveServiceHelper.save(dynamicObjects);
        }catch(Exception e){
            // Any exception, including one from the save, is logged and replaced by a generic
            // configuration error, so the original message appears only in the log.
            log.error(e);
            throw new KDBizException(ResManager.loadKDString("执行更正保存操作异常，请检查相关配置。","ReviseSaveOpService_0", "bos-ext-scmc", new Object[0]));
        }
    }
}
