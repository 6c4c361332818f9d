/*
 * Lets a bill pass only when its change-log status is B1 or B2. Any other value, null included,
 * adds an error-level message to that bill and blocks the operation for it. Bills that are null
 * are skipped.
 */
package kd.bos.ext.scmc.operation.changemodel.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.scmc.operation.changemodel.helper.ChangeHelper;

/**
 * 更正校验
 **/
public class ReviseVaildValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extend : this.dataEntities) {
            DynamicObject bill = extend.getDataEntity();
            if (bill == null) {
                continue;
            }
            // The status is read from the change log by entity key and primary key, the same
            // lookup the other change validators use.
            String changestatus = ChangeHelper.getChangeStatusByLog(this.getEntityKey(), bill.getPkValue());
            // The bill fails only when both comparisons miss. For example, B2 passes, while a null
            // or unrecognised status adds the error.
            if (!"B1".equals(changestatus) && !"B2".equals(changestatus)) {
                this.addMessage(extend, ResManager.loadKDString("只有“更正中”的单据才允许更正生效。",
                        "ReviseVaildValidator_1", "bos-ext-scmc"), ErrorLevel.Error);
            }
        }
    }
}
