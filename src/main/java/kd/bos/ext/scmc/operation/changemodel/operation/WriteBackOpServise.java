/*
 * Runs source-document write-back tracking around the platform's entity operation. initialize
 * creates a Save-type BFTrackerEngine. The overridden lifecycle hooks then call its stages in the
 * platform's order: loading fields, executing before the transaction, saving inside it, saving
 * after it, a final save, rollback, and release. needWbPks holds the bills that need write-back,
 * and only those bills reach the engine.
 */
package kd.bos.ext.scmc.operation.changemodel.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.scmc.operation.changemodel.helper.ChangeHelper;
import kd.bos.service.botp.track.BFTrackerEngine;
import kd.bos.service.botp.track.BFTrackerOpType;
import kd.bos.service.operation.EntityOperateService;

/**
 * @Description: 回写单据
 */
public class WriteBackOpServise extends EntityOperateService {

	/**
	 * Primary keys of bills needing write-back, shared between preparePropertys and
	 * beforeCallOperationTransaction.
	 */
	protected Set needWbPks = new HashSet<>();
	
	private BFTrackerEngine trackerEngine;
	
	@Override
	public void initialize(MainEntityType entityType, String operationKey, DynamicObject[] dataEntities) {
		super.initialize(entityType, operationKey, dataEntities);
		// Every other method calls trackerEngine, so initialize has to run before any of them.
		trackerEngine = new BFTrackerEngine(billEntityType, BFTrackerOpType.Save, operateMetaMap, getOperationContext(), getOption());
	}
	
    /**
     * 准备加载这部分字段	
     */
	@Override
	protected void preparePropertys(Object[] ids,List<String> fieldKeys) {
		super.preparePropertys(ids,fieldKeys);
		if(ids != null && ids.length >0) {
			// Only bills that ChangeHelper reports for this entity get their tracking fields
			// loaded.
			needWbPks = ChangeHelper.getNeedWBBills(billEntityType.getName() ,new HashSet<Object>(Arrays.asList(ids)));
			if(needWbPks != null && needWbPks.size() >0 ) {
				trackerEngine.preparePropertys(needWbPks.toArray(),fieldKeys);
			}
		}		
	}
	
	/**
	 * 事务开启前，对原始单据进行记录
	 * @param objs
	 */
	@Override
	protected void beforeCallOperationTransaction(DynamicObject[] objs) {
		super.beforeCallOperationTransaction(objs);	
		if(objs == null ) {
			return;
		}
		// An empty set means preparePropertys did not fill it, so it is rebuilt from the primary
		// keys of the bills passed in.
		if((needWbPks == null || needWbPks.size() ==0 )) {
			// 未经过上面的预处理方法时，在此根据单据重新获取
			Set ids = new HashSet<>(objs.length);
			for(DynamicObject obj :objs) {
				ids.add(obj.getPkValue());
			}
			needWbPks = ChangeHelper.getNeedWBBills(billEntityType.getName(),ids);
		}
			
		
		if(needWbPks == null || needWbPks.size() <=0) {
			return;
		}
		
		// Bills outside the write-back set are filtered out before the engine executes.
		List<DynamicObject> bills = new ArrayList<>();
		for(DynamicObject bill : objs) {
			if(needWbPks.contains(bill.getPkValue())) {
				bills.add(bill);
			}
		}
		
		trackerEngine.execute(bills.toArray(new DynamicObject[0]));
		trackerEngine.saveBeforeTrans();	
	}
	
	
	/**
	 * 执行业务操作
	 * @param dynamicObjects
	 */
	protected void executeOperate(DynamicObject[] dynamicObjects) {
		// Only the tracker's in-transaction save runs here; subclasses call this through super.
		trackerEngine.saveTrans();
	}
	
	/**
	 * 事务内，调用服务端操作
	 */
	@Override
	protected DynamicObject[] callOperation(DynamicObject[] objs) {
		DynamicObject[] objects = super.callOperation(objs);
		// The tracker's after-transaction save runs once the platform operation has returned.
		trackerEngine.saveAfterTrans();
		return objects;
	}
	
	/**
	 * 调用服务端操作
	 */
	@Override
	protected void callOperationTransaction(DynamicObject[] objs) throws Exception {
		super.callOperationTransaction(objs);
		// The tracker's final save follows the whole transactional call.
		trackerEngine.saveFinally();
	}	
	
	@Override
	protected void release() {
		super.release();
		trackerEngine.release();
	}
	
	@Override
	protected void rollback(DynamicObject[] objs,Exception ex) {
		super.rollback(objs,ex);
		trackerEngine.rollbackSave();
	}
}
