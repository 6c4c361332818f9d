/*
 * Server-side service that undoes a revise submit. preparePropertys copies the entity's parameter
 * mapping into the option variables and adds the mapped fields, and executeOperate relies on those
 * variables to find the changestatus key. Each bill's status is set back to B1, and ChangeHelper
 * is told of the unsubmit with the bill as both old and new copy. The bills are then saved
 * together. ReviseUnSubmitValidator is always added to the framework defaults.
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
import kd.bos.ext.scmc.operation.changemodel.validator.ReviseUnSubmitValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/*
更正撤销操作服务
 */
public class ReviseUnSubmitOpServise extends EntityOperateService {

    private static final Log log = LogFactory.getLog(ReviseUnSubmitOpServise.class);

    @Override
    protected void preparePropertys(List<String> fieldKeys) {
        super.preparePropertys(fieldKeys);
        Map<String, String> fieldMapping = ChangeHelper.getCusParaMapping(billEntityType.getName());
        if(fieldMapping!=null&&fieldMapping.size()>0){
            // Copying here is what lets executeOperate read changestatus, since the client-side
            // ReviseUnSubmitOp sets no variables.
            fieldMapping.forEach((k,v)-> getOption().setVariableValue(k,v));
            fieldKeys.addAll(ChangeHelper.getPreparePropertys(fieldMapping, getBillEntityType()));
        }
    }

    @Override
    protected void addDefaultValidator(List<AbstractValidator> validatorList) {
        super.addDefaultValidator(validatorList);
        //单据`更正状态`校验
        validatorList.add(new ReviseUnSubmitValidator());

    }

    @Override
    protected void executeOperate(DynamicObject[] dynamicObjects) {
        try{
            if (dynamicObjects == null) {
                return;
            }
            // 获取参数
            Map<String, String> variables = getOption().getVariables();
            String changeStatusId ="";
            if(variables.containsKey("changestatus")){
                changeStatusId = getOption().getVariableValue("changestatus");
            }

            for (DynamicObject bill : dynamicObjects) {
                //安全校验，是否含有改动字段
                DynamicObjectType dynamicObjectType = bill.getDynamicObjectType();
                DynamicProperty prop = dynamicObjectType.getProperty(changeStatusId);
                if(prop != null){
                    // B1 is the status ReviseSubmitOp requires before a submit without a lock, so
                    // the bill can be submitted again.
                    bill.set(changeStatusId, "B1");
                }
                // The returned object is not used; the bill already in the array is what gets
                // saved.
                ChangeHelper.invokeReviseLogServise(bill, bill, "unsubmit");
            }
            //批量保存
            SaveServiceHelper.save(dynamicObjects);
        }catch(Exception e){
            log.error(e);
            throw new KDBizException(ResManager.loadKDString("执行“更正撤销”操作异常，请检查相关配置。","ReviseUnSubmitOpServise_0", "bos-ext-scmc", new Object[0]));
        }
    }
}
