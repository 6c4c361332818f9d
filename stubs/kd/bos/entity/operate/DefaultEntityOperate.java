// Stand-in of the kd.bos platform: an operation run from a form view, calling the operation service.
package kd.bos.entity.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.service.operation.OperationServiceImpl;

public class DefaultEntityOperate {
    private IFormView view;
    private String entityId;
    private String operateKey;
    private OperateOption option;

    /** Called by the view that runs the operation. */
    public void initialize(IFormView view, String entityId, String operateKey, OperateOption option) {
        this.view = view;
        this.entityId = entityId;
        this.operateKey = operateKey;
        this.option = option;
    }

    public IFormView getView() {
        return view;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public OperationResult invokeOperation() {
        OperationResult result = new OperationResult();
        if (!beforeInvokeOperation(result)) {
            result.setSuccess(false);
            return result;
        }
        result = callBillOperationService();
        afterInvokeOperation(result);
        return result;
    }

    protected boolean beforeInvokeOperation(OperationResult result) {
        return true;
    }

    protected OperationResult callBillOperationService() {
        return new OperationServiceImpl().localInvokeOperation(operateKey,
                new DynamicObject[]{view.getModel().getDataEntity(true)}, option);
    }

    protected void afterInvokeOperation(OperationResult result) {
    }
}
