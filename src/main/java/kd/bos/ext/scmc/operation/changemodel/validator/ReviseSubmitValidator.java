/*
 * Blocks submission of any bill whose change status is not the code B1. The status is read from
 * the bill's change log, not from its fields. Each failing bill gets an error-level message, and
 * bills that are null are skipped.
 */
package kd.bos.ext.scmc.operation.changemodel.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.scmc.operation.changemodel.helper.ChangeHelper;

public class ReviseSubmitValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity extend : this.dataEntities) {
            DynamicObject bill = extend.getDataEntity();
            if (bill == null) {
                continue;
            }
            // The status is looked up by this validator's entity key and the bill's primary key,
            // so it reflects the change log rather than any value on the loaded object.
            String changestatus = ChangeHelper.getChangeStatusByLog(this.getEntityKey(), bill.getPkValue());
            // The constant comes first, so a null status fails the check and adds the error
            // instead of throwing.
            if(!"B1".equals(changestatus)){
                this.addMessage(extend, ResManager.loadKDString("只有变更状态为“更正中”的单据能提交。",
                                                                       "ReviseSubmitValidator_0", "bos-ext-scmc"), ErrorLevel.Error);
            }
        }

    }
}
