/*
 * Client-side step that makes a revision take effect. Before the call it copies the parameter
 * mapping into the option variables and, on a bill form, refuses unless the logged change status
 * is B1 or B2. The operation then runs in-process on the form's data entity. After success,
 * ChangeHelper.reNewBillDisplay resets the form and the view is refreshed.
 */
package kd.bos.ext.scmc.operation.changemodel.operation;

import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.operation.changemodel.helper.ChangeHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.service.operation.OperationServiceImpl;

/*
更正生效
 */
public class ReviseValidOp extends DefaultEntityOperate {

    private static final Log logger = LogFactory.getLog(ReviseValidOp.class);

    @Override
    protected boolean beforeInvokeOperation(OperationResult result) {

        Map<String, String> fieldMapping = ChangeHelper.getCusParaMapping(getEntityId());
        if(fieldMapping!=null&&fieldMapping.size()>0){
            fieldMapping.forEach((k,v)-> getOption().setVariableValue(k,v));
        }

        //`变更状态`校验
        if(getView() instanceof BillView){
            Object pk= getView().getModel().getDataEntity().getPkValue();
            // 获取已保存单据最新状态
            String status = ChangeHelper.getChangeStatusByLog(getEntityId(), pk);
            // For example, a logged status of B2 passes, while any other value, including null,
            // stops with the prompt to revise-save first.
            if(!"B1".equals(status) && !"B2".equals(status)){
                getView().showTipNotification(ResManager.loadKDString("请先进行“更正保存”。","ReviseValidOp_0", "bos-ext-scmc", new Object[0]));
                return false;
            }
        }

        return true;
    }

    @Override
    protected OperationResult callBillOperationService() {
        try{
            DynamicObject dataEntity = getView().getModel().getDataEntity(true);
            OperationServiceImpl operationService = new OperationServiceImpl();
            return operationService.localInvokeOperation(this.getOperateKey(), new DynamicObject[] {dataEntity},
                            this.getOption());
        }catch(Exception e){
            // The error is written at info level as the message plus the flattened stack trace,
            // then replaced by a generic configuration error.
            String stackTrace = Arrays.toString(e.getStackTrace());
            logger.info(e.getMessage() + stackTrace);
            throw new KDBizException(ResManager.loadKDString("执行更正生效失败，请检查变更方案相关配置。","ReviseValidOp_1", "bos-ext-scmc", new Object[0]));
        }

    }


    @Override
    public OperationResult invokeOperation() {
        try{
            // Wrapping super.invokeOperation turns any exception escaping the whole operation flow
            // into the same generic error.
            return super.invokeOperation();
        }catch(Exception e){
            String stackTrace = Arrays.toString(e.getStackTrace());
            logger.info(e.getMessage() + stackTrace);
            throw new KDBizException(ResManager.loadKDString("执行更正生效失败，请检查变更方案相关配置。","ReviseValidOp_1", "bos-ext-scmc", new Object[0]));
        }
    }

    @Override
    protected void afterInvokeOperation(OperationResult opResult) {
        if(opResult.isSuccess() && getView() instanceof BillView) {
            ChangeHelper.reNewBillDisplay(getView());
            getView().updateView();
        }

    }
}
