/*
 * Releases reservations for the operated bills through the remote MpsReserveService and reports
 * what that service returns. endOperationTransaction makes the release call and stores its result.
 * rollbackOperation undoes the release with UnAuditUnReleaseReserve, but only if the release
 * actually ran. afterExecuteOperationTransaction then shows the stored message on the operation
 * result. The result and success fields carry state between these callbacks, so the class depends
 * on the framework calling them in that order for one operation.
 */
package kd.bos.ext.scmc.reservation.mscommon;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.scmc.reservation.validation.ReserveOperateErrorInfo;
import kd.bos.ext.scmc.reservation.validation.ReserveValidateResult;
import kd.bos.servicehelper.DispatchServiceHelper;

public class TerminalReleaseReserve extends AbstractOpBizRuleAction {
    /**
     * Holds the result of the last remote call, which is either the release or the undo. Its
     * message is what afterExecuteOperationTransaction reports.
     */
    private OperationResult result;
    /**
     * Is true only after terminalReleaseReserve was invoked. It keeps rollbackOperation from
     * undoing a release that never happened.
     */
    private boolean success;
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Reports nothing when no remote call stored a result or the service returned a blank
        // message.
        if (result == null || StringUtils.isBlank(result.getMessage())) {
            return;
        }
        OperationResult op = getOperationResult();
        // With exactly one saved bill and no errors, the service message becomes the operation's
        // own message. With three saved bills, or one bill plus other errors, it is added as an
        // error-level validation entry keyed releaseReserve. With no saved bills, nothing is
        // added.
        if(op.getSuccessPkIds().size() == 1 && op.getAllErrorOrValidateInfo().isEmpty()){
            op.setMessage(result.getMessage());
            op.setShowMessage(true);
        }else if(!op.getSuccessPkIds().isEmpty()){
            ReserveValidateResult reserveValidateResult =new ReserveValidateResult();
            ReserveOperateErrorInfo errInfo=new ReserveOperateErrorInfo();
            errInfo.setLevel(ErrorLevel.Error);
            errInfo.setMessage(result.getMessage());
            reserveValidateResult.addErrorInfo(errInfo);
            op.getValidateResult().addValidateError("releaseReserve",reserveValidateResult);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // When the ismoperate option equals true (ignoring case), the release is skipped. success
        // is cleared so a later rollback does not call the undo service.
        boolean isIgnore = "true".equalsIgnoreCase(this.operateOption.getVariableValue("ismoperate", "false"));
        if (isIgnore){
            success = false;
            result = new OperationResult();
            return;
        }
        String operationKey = e.getOperationKey();
        DynamicObject[] datas = e.getDataEntities();
        if (datas == null || datas.length == 0) {
            return;
        }

        List<Object> ids = getIds(datas);
        // The entity name is taken from the first bill, so every bill in the batch is expected to
        // share one entity type.
        String name = datas[0].getDataEntityType().getName();

        // Primary keys go to the service as a list, together with the entity name and the
        // operation key.
        result = (OperationResult) DispatchServiceHelper.invokeBizService("mpscmm", "mscommon",
                "MpsReserveService",
                "terminalReleaseReserve", new Object[]{name,ids,operationKey});
        success = true;
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        super.rollbackOperation(e);
        if (!success){
            return;
        }
        DynamicObject[] dataEntities = e.getDataEntitys();
        if(dataEntities ==null || dataEntities.length==0){
            return;
        }
        // The undo reads each bill's id field as a Long and sends the ids as a JSON array string,
        // unlike the release call, which passes a list of primary keys.
        Long[] ids = new Long[dataEntities.length];
        String billName = dataEntities[0].getDataEntityType().getName();
        for(int i=0; i<ids.length; i++) {
            ids[i] = dataEntities[i].getLong("id");
        }
        // 回滚时撤销已执行的释放
        result = (OperationResult) DispatchServiceHelper.invokeBizService("mpscmm", "mscommon",
                "MpsReserveService",
                "UnAuditUnReleaseReserve", new Object[]{billName, JSON.toJSONString(ids)});

    }

    /**
     * Collects each bill's primary key in array order. The list is sized to the array to avoid
     * resizing.
     */
    private List<Object> getIds(DynamicObject[] datas) {
        List<Object> ids = new ArrayList(datas.length);
        for (DynamicObject data : datas) {
            ids.add(data.getPkValue());
        }
        return ids;
    }
}
