// Stand-in of the kd.bos platform: gives each bill that fails a validation's condition that validation's message.
package kd.bos.service.operation.validate;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.metadata.entity.validation.ConditionValidation;
import kd.bos.orm.query.QFilter;

public class ConditionValidator extends AbstractValidator {
    private ConditionValidation validation;

    public void setValidation(ConditionValidation validation) {
        this.validation = validation;
    }

    @Override
    public void validate() {
        FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(getEntityKey()), validation.getCondition());
        builder.buildFilter();
        QFilter filter = builder.getQFilter();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            if (filter != null && !filter.match(dataEntity.getDataEntity())) {
                addMessage(dataEntity, String.valueOf(validation.getMessage()), ErrorLevel.Error);
            }
        }
    }
}
