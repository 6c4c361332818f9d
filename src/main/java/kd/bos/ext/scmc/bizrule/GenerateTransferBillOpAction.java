/*
 * Runs a bill operation's transfer-bill flow by calling the remote "scmc"/"pm" VMIService at each
 * stage of the operation. Before the transaction it reads bill ids from the "billIds" option
 * variable and asks the service to check them, cancelling the operation on a failure message. When
 * the transaction ends it narrows the ids to bills with status "C" and requests generation. After
 * the transaction it hands the generated results to settlement, and on rollback it asks the
 * service to delete transfer bills. The stages share the fields ids, checkParam and successList,
 * so they rely on one instance receiving these callbacks in that order.
 */
package kd.bos.ext.scmc.bizrule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.validation.TransferBillValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 *	<pre>
 * 	生成调拨单的操作业务规则
 *	</pre>
 *	@see kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction
 **/

public class GenerateTransferBillOpAction extends AbstractOpBizRuleAction {
	private static final Log log = LogFactory.getLog(GenerateTransferBillOpAction.class);

	/**
	 * Null unless the check call returned success true with a Map under "checkparam"; it is passed
	 * unchanged to generateTransferBill.
	 */
	private Map<String, Object> checkParam = null;
    /**
     * Set only by a successful generate call and read only after the transaction.
     */
    private List<Object> successList = null;
	/**
	 * Starts empty, so without a "billIds" variable every stage returns before calling the
	 * service.
	 */
	private List<Long> ids = new ArrayList<Long>(16);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// billstatus has to be loaded because endOperationTransaction filters bills on it.
		super.onPreparePropertys(e);
        // 添加审核状态校验的属性
        e.getFieldKeys().add("billstatus");

	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// 添加自定义校验器
		e.addValidator(new TransferBillValidator());
	}

	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // The variable holds a JSON array that replaces ids entirely.
        String billIds = getOption().getVariables().get("billIds");
        if (billIds != null) {
            ids = SerializationUtils.fromJsonString(billIds, List.class);
        }
        DynamicObject[] dataEntities = e.getDataEntities();

        if (dataEntities == null || dataEntities.length < 1 || ids.isEmpty()) {
            return;
        }

        // The first entity's type name identifies the form for the whole batch.
        String formId = dataEntities[0].getDynamicObjectType().getName();
        log.info("scmc-pm: VMIService.checkGenerateTransferBill param --> " + formId + ids);
        Map<String, Object> result = (Map<String, Object>)DispatchServiceHelper.invokeBizService("scmc", "pm", "VMIService", "checkGenerateTransferBill", new Object[]{formId, ids});
        // Cancels only when "success" is Boolean false and "message" is a non-blank String. A null
        // or empty result, or false with a blank message, neither cancels nor sets checkParam.
        if (null != result && !result.isEmpty() && result.get("success") instanceof Boolean && !(Boolean)result.get("success") && result.get("message") instanceof String && StringUtils.isNotBlank(result.get("message"))) {
            String message = (String)result.get("message");
            log.info("scmc-pm: VMIService.checkGenerateTransferBill failure --> " + message);
            e.setCancel(Boolean.TRUE);
            e.setCancelMessage(message);
        } else if (result != null && !result.isEmpty() && result.get("success") instanceof Boolean && (Boolean)result.get("success") && result.get("checkparam") instanceof Map) {
            checkParam =  (Map<String, Object>) result.get("checkparam");
        }
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || dataEntities.length < 1 || ids.isEmpty()) {
            return;
        }
        // 只处理已审核且在指定单据范围内的单据
        List<Long> canPushTargetBillIds = new ArrayList<Long>(10);
        for (DynamicObject dataEntity : dataEntities) {
            Long billId =  (Long) dataEntity.getPkValue();
            // Example: ids [1,2,3] with entity 2 in status "C" and entity 3 in status "A" gives
            // [2]. Entity 1 is skipped because it is not in the batch.
            if ( "C".equals(dataEntity.get("billstatus")) && ids.contains(billId) ) {
                canPushTargetBillIds.add(billId);
            }
        }
        if (canPushTargetBillIds.isEmpty()) {
            return;
        }
        // Overwriting ids means a later rollback deletes only for the filtered bills.
        ids = canPushTargetBillIds;
        String formId = dataEntities[0].getDynamicObjectType().getName();
        log.info("scmc-pm: VMIService.generateTransferBill param --> " + formId + ids);
        Map<String, Object> result = (Map<String, Object>)DispatchServiceHelper.invokeBizService("scmc", "pm", "VMIService", "generateTransferBill", new Object[]{formId, ids, checkParam});
        if (null != result && !result.isEmpty() && result.get("success") instanceof Boolean && !(Boolean)result.get("success") && result.get("message") instanceof String && StringUtils.isNotBlank(result.get("message"))) {
            String message = (String)result.get("message");
            log.info("scmc-pm: VMIService.generateTransferBill failure --> " + message);
            // The exception is thrown inside the transaction phase, so the operation fails instead
            // of finishing with a partial result.
            throw new KDBizException(message);
        } else if (result != null && !result.isEmpty() && result.get("success") instanceof Boolean && (Boolean)result.get("success") && result.get("successlist") instanceof List) {
            successList =  (List<Object>) result.get("successlist");
        }
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		// Settlement runs only if generation reported a non-empty success list.
		if (successList != null && !successList.isEmpty() ) {
			log.info("scmc-pm: VMIService.AsyncExecuteVMISettle param --> " + successList);
            try {
                DispatchServiceHelper.invokeBizService("scmc", "pm", "VMIService", "AsyncExecuteVMISettle", new Object[]{successList});
                log.info("scmc-pm: VMIService.AsyncExecuteVMISettle result --> ");
            } catch (Exception exception) {
                log.error("scmc-pm: VMIService.AsyncExecuteVMISettle exception --> ");
                log.error(exception);
            }
        }

	}

	@Override
	public void rollbackOperation(RollbackOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntitys();
        // ids holds its last value here: the filtered list if endOperationTransaction reached its
        // assignment, otherwise the list from the option variable.
        if (dataEntities == null || dataEntities.length < 1 || ids.isEmpty()) {
            return;
        }
        String formId = dataEntities[0].getDynamicObjectType().getName();
        log.info("scmc-pm: VMIService.deleteTransferBill param --> " + formId + ids);
        Map<String, Object> result = (Map<String, Object>)DispatchServiceHelper.invokeBizService("scmc", "pm", "VMIService", "deleteTransferBill", new Object[]{formId, ids, null});
        // A failed delete is only logged and does not stop the rollback.
        if (null != result && !result.isEmpty() && result.get("success") instanceof Boolean && !(Boolean)result.get("success") && result.get("message") instanceof String && StringUtils.isNotBlank(result.get("message"))) {
            log.error("scmc-pm: VMIService.deleteTransferBill failure --> " + result.get("message"));
        }
	}
}
