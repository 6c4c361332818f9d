// Stand-in of the kd.bos platform: the server side of an operation; OperationServiceImpl runs its lifecycle.
package kd.bos.service.operation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperateOption;
import kd.bos.entity.validate.AbstractValidator;

public class EntityOperateService {
    protected MainEntityType billEntityType;
    protected String operationKey;
    protected Map<String, Object> operateMetaMap = new HashMap<>();
    private final Map<String, Object> operationContext = new HashMap<>();
    private OperateOption option;

    void setOption(OperateOption option) {
        this.option = option;
    }

    public OperateOption getOption() {
        return option;
    }

    public MainEntityType getBillEntityType() {
        return billEntityType;
    }

    public Map<String, Object> getOperationContext() {
        return operationContext;
    }

    public void initialize(MainEntityType entityType, String operationKey, DynamicObject[] dataEntities) {
        this.billEntityType = entityType;
        this.operationKey = operationKey;
    }

    protected void preparePropertys(List<String> fieldKeys) {
    }

    protected void preparePropertys(Object[] ids, List<String> fieldKeys) {
        preparePropertys(fieldKeys);
    }

    protected void addDefaultValidator(List<AbstractValidator> validators) {
    }

    protected void beforeCallOperationTransaction(DynamicObject[] dataEntities) {
    }

    protected void callOperationTransaction(DynamicObject[] dataEntities) throws Exception {
        callOperation(dataEntities);
    }

    protected DynamicObject[] callOperation(DynamicObject[] dataEntities) {
        executeOperate(dataEntities);
        return dataEntities;
    }

    protected void executeOperate(DynamicObject[] dataEntities) {
    }

    protected void release() {
    }

    protected void rollback(DynamicObject[] dataEntities, Exception ex) {
    }
}
