/*
 * Validates generatetransfer: each data entity whose billstatus is not C gets an error-level
 * message, so only that bill is refused and the others go on.
 */
package kd.bos.ext.scmc.validation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * 生成调拨单：审核状态校验，只有已审核的单据能生成调拨单。
 */
public class TransferBillValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity extend : this.dataEntities) {
            DynamicObject bill = extend.getDataEntity();
            // Entities without data are skipped, not flagged.
            if (bill == null) {
                continue;
            }
            if (!"C".equals(bill.getString("billstatus"))) {
                this.addMessage(extend, ResManager.loadKDString("只有已审核的单据能生成调拨单。",
                        "TransferBillValidator_0", "bos-ext-scmc"), ErrorLevel.Error);
            }
        }
    }
}
