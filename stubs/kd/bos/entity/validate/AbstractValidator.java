// Stand-in of the kd.bos platform: a validator the operation runs on its bills.
package kd.bos.entity.validate;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    private String entityKey;
    private final ValidateResult validateResult = new ValidateResult();

    /** Called by the operation before validate. */
    public void initialize(String entityKey, ExtendedDataEntity[] dataEntities) {
        this.entityKey = entityKey;
        this.dataEntities = dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        OperateErrorInfo info = new OperateErrorInfo();
        info.setPkValue(dataEntity.getDataEntity().getPkValue());
        info.setLevel(level);
        info.setMessage(message);
        validateResult.addErrorInfo(info);
    }

    public abstract void validate();
}
