// Stand-in of the kd.bos platform: runs an operation's service and plug-ins, as registered, through their lifecycle.
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperateOption;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

public class OperationServiceImpl {
    private static final Map<String, List<Class<?>>> OPERATIONS = new HashMap<>();

    /** The host's operation metadata: the service class and the plug-in classes of an entity's operation. */
    public static void register(String entityId, String operationKey, Class<? extends EntityOperateService> service,
                                Class<?>... plugins) {
        List<Class<?>> classes = new ArrayList<>();
        classes.add(service);
        for (Class<?> plugin : plugins) {
            classes.add(plugin);
        }
        OPERATIONS.put(entityId + "." + operationKey, classes);
    }

    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(dataEntities[0].getDataEntityType().getName());
        List<Class<?>> classes = OPERATIONS.get(entityType.getName() + "." + operationKey);
        if (classes == null) {
            throw new KDBizException(entityType.getName() + " has no operation " + operationKey);
        }
        OperationResult result = new OperationResult();
        EntityOperateService service = (EntityOperateService) newInstance(classes.get(0));
        List<AbstractOpBizRuleAction> plugins = new ArrayList<>();
        for (Class<?> pluginClass : classes.subList(1, classes.size())) {
            AbstractOpBizRuleAction plugin = (AbstractOpBizRuleAction) newInstance(pluginClass);
            plugin.initialize(option, result);
            plugins.add(plugin);
        }
        service.setOption(option);
        service.initialize(entityType, operationKey, dataEntities);
        try {
            List<String> fieldKeys = new ArrayList<>();
            Object[] ids = new Object[dataEntities.length];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = dataEntities[i].getPkValue();
            }
            service.preparePropertys(ids, fieldKeys);
            plugins.forEach(plugin -> plugin.onPreparePropertys(new PreparePropertysEventArgs(fieldKeys)));
            List<AbstractValidator> validators = new ArrayList<>();
            service.addDefaultValidator(validators);
            plugins.forEach(plugin -> plugin.onAddValidators(new AddValidatorsEventArgs(validators)));
            DynamicObject[] bills = validate(entityType.getName(), dataEntities, validators, result);
            if (bills.length == 0) {
                return result;
            }
            BeforeOperationArgs before = new BeforeOperationArgs(operationKey, bills);
            for (AbstractOpBizRuleAction plugin : plugins) {
                plugin.beforeExecuteOperationTransaction(before);
                if (before.isCancel()) {
                    result.setSuccess(false);
                    result.setMessage(before.getCancelMessage());
                    return result;
                }
            }
            service.beforeCallOperationTransaction(bills);
            TX.begin();
            try {
                plugins.forEach(plugin -> plugin.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, bills)));
                service.callOperationTransaction(bills);
                plugins.forEach(plugin -> plugin.endOperationTransaction(new EndOperationTransactionArgs(operationKey, bills)));
            } catch (Exception ex) {
                service.rollback(bills, ex);
                plugins.forEach(plugin -> plugin.rollbackOperation(new RollbackOperationArgs(operationKey, bills)));
                TX.end(false);
                result.setSuccess(false);
                result.setMessage(ex.getMessage());
                return result;
            }
            TX.end(true);
            for (DynamicObject bill : bills) {
                result.getSuccessPkIds().add(bill.getPkValue());
            }
            plugins.forEach(plugin -> plugin.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, bills)));
            return result;
        } finally {
            service.release();
        }
    }

    /** Runs the validators; a bill with an error is dropped, and the messages go into the result. */
    private static DynamicObject[] validate(String entityId, DynamicObject[] dataEntities, List<AbstractValidator> validators,
                                            OperationResult result) {
        ExtendedDataEntity[] extended = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < extended.length; i++) {
            extended[i] = new ExtendedDataEntity(dataEntities[i]);
        }
        Set<Object> failed = new HashSet<>();
        for (AbstractValidator validator : validators) {
            validator.initialize(entityId, extended);
            validator.validate();
            List<OperateErrorInfo> errors = validator.getValidateResult().getAllErrorInfo();
            if (!errors.isEmpty()) {
                result.getValidateResult().addValidateError(validator.getClass().getSimpleName(), validator.getValidateResult());
                errors.forEach(error -> failed.add(error.getPkValue()));
                result.setSuccess(false);
            }
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (DynamicObject bill : dataEntities) {
            if (!failed.contains(bill.getPkValue())) {
                passed.add(bill);
            }
        }
        return passed.toArray(new DynamicObject[0]);
    }

    private static Object newInstance(Class<?> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
