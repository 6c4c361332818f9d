/*
 * Blocks the undo of a submission for any bill whose change-log status is not the code B2. Each
 * failing bill gets an error-level message, and bills that are null are skipped.
 */
package kd.bos.ext.scmc.operation.changemodel.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.scmc.operation.changemodel.helper.ChangeHelper;

public class ReviseUnSubmitValidator extends AbstractValidator {
    @Override
    public void validate() {
        for(ExtendedDataEntity extend : this.dataEntities){
            DynamicObject bill = extend.getDataEntity();
            if(bill == null){
                continue;
            }
            // The status comes from the change log, looked up by entity key and primary key, not
            // from a field on the bill itself.
            String changestatus = ChangeHelper.getChangeStatusByLog(this.getEntityKey(), bill.getPkValue());
            // A null status is treated like any other mismatch, so the bill gets the error
            // message.
            if(!"B2".equals(changestatus)){
                this.addMessage(extend, ResManager.loadKDString("只有变更状态为“更正提交”的单据能撤销。",
                                                                       "ReviseUnSubmitValidator_0", "bos-ext-scmc"), ErrorLevel.Error);
            }
        }
    }
}
