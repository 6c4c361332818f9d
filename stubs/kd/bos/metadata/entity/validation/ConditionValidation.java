// Stand-in of the kd.bos platform: a validation of the change model: bills must match its condition.
package kd.bos.metadata.entity.validation;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.filter.FilterCondition;

public class ConditionValidation {
    private boolean enabled;
    private LocaleString description;
    private LocaleString message;
    private FilterCondition condition;

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }

    public LocaleString getMessage() {
        return message;
    }

    public void setMessage(LocaleString message) {
        this.message = message;
    }

    public FilterCondition getCondition() {
        return condition;
    }

    public void setCondition(FilterCondition condition) {
        this.condition = condition;
    }

    /** The runtime validation; in this stand-in the metadata serves as it. */
    public ConditionValidation createValidate() {
        return this;
    }
}
