/*
 * Cancels the reservation release for the operated bills at the end of the operation transaction
 * and ties compensating remote calls to the transaction's outcome. The remote
 * UnAuditUnReleaseReserve call runs first, and its result is stored for
 * afterExecuteOperationTransaction to report. A commit listener then handles the outcome. On
 * rollback it builds an operation record of type UNRELEASE and restores the reservations with
 * unReleaseReserveRollBack. On commit it calls deleteUnReleaseData for the same ids. Reporting
 * follows the same single-bill or validation-entry rule as the release action.
 */
package kd.bos.ext.scmc.reservation.mscommon;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.scmc.reservation.validation.ReserveOperateErrorInfo;
import kd.bos.ext.scmc.reservation.validation.ReserveValidateResult;
import kd.bos.servicehelper.DispatchServiceHelper;

public class TerminalUnReleaseReserve  extends AbstractOpBizRuleAction {
    /**
     * Is set by endOperationTransaction and read afterwards to build the user-facing message.
     */
    private OperationResult result;

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // A missing result or a blank message means there is nothing to show.
        if (result == null || StringUtils.isBlank(result.getMessage())) {
            return;
        }
        OperationResult op = getOperationResult();
        // One clean success shows the message directly. Otherwise, when at least one bill was
        // saved, the message is attached as a releaseReserve validation error.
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

        DynamicObject[] dataEntities = e.getDataEntities();
        if(dataEntities ==null || dataEntities.length==0){
            return;
        }

        // The ids come from each bill's id field as Long. Both this array and billName are
        // captured by the listener below, so they must not be reassigned.
        Long[] ids = new Long[dataEntities.length];
        String billName = dataEntities[0].getDataEntityType().getName();
        for(int i=0; i<ids.length; i++) {
            ids[i] = dataEntities[i].getLong("id");
        }
        // The extra arguments, true and the operation key, distinguish this call from the rollback
        // use of the same service method in the release action.
        result = (OperationResult) DispatchServiceHelper.invokeBizService("mpscmm", "mscommon",
                "MpsReserveService",
                "UnAuditUnReleaseReserve", new Object[]{billName, JSON.toJSONString(ids),true,e.getOperationKey()});
        // The listener is registered after the remote call, so that call has already run when
        // either callback fires on transaction end.
        TX.addCommitListener(new CommitListener(){

            @Override
            public void onRollbacked() {
                // 事务回滚时恢复预留
                DynamicObject record = (DynamicObject)DispatchServiceHelper.invokeBizService("mpscmm", "mscommon",
                        "MpsReserveService",
                        "buildReleaseOpRecord", new Object[]{billName, JSON.toJSONString(ids),"UNRELEASE"});

                // When buildReleaseOpRecord returns null, unReleaseReserveRollBack is not called.
                if(record!=null) {
                    long recordId = record.getLong("id");
                    DispatchServiceHelper.invokeBizService("mpscmm", "mscommon",
                            "MpsReserveService",
                            "unReleaseReserveRollBack", new Object[]{recordId, billName, JSON.toJSONString(ids)});
                }
            }

            // Only the JSON id list is sent here. The bill name is not needed for the cleanup
            // call.
            @Override
            public void onCommitted() {
                // 事务提交后删除未释放的记录
                DispatchServiceHelper.invokeBizService("mpscmm", "mscommon",
                        "MpsReserveService",
                        "deleteUnReleaseData", new Object[]{JSON.toJSONString(ids)});
            }
        });
    }
}
