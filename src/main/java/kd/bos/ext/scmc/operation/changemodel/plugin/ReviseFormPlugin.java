/*
 * Controls how a bill form shows revision and how it holds the revision lock. beforeBindData
 * checks a one-shot "isRevise<pk>" flag in the parent page cache. When the flag is set, it swaps
 * the mutex, highlights the revisable fields, sets the change status to B1 and clears the flag.
 * Otherwise, when the logged status is not B1, it removes the revision display and the stored
 * operation key. The lock helpers act only when an "opkey<pk>" custom parameter exists, and
 * closing the form releases the lock.
 */
package kd.bos.ext.scmc.operation.changemodel.plugin;

import java.util.EventObject;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.operation.changemodel.helper.ChangeHelper;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mutex.impl.MutexLockInfo;

/**
 * @Description: 
 *    单据修订界面控制
 */
public class ReviseFormPlugin extends AbstractFormPlugin {
	
	@Override
	public void beforeBindData(EventObject event) {
		super.beforeBindData(event);
		IFormView parentView = getView().getParentView();
		Object pkValue = this.getModel().getDataEntity().getPkValue();
		String entityId = getModel().getDataEntityType().getName();
		if(parentView != null) {
			// The parent view sets this flag for this primary key to ask for revision mode on the
			// next bind.
			String isRevise = parentView.getPageCache().get("isRevise"+pkValue);		
			if(isRevise != null) {
				// 先释放锁
				releaseMutex();
				// 再锁定修订后的单据
				addMutex();
				// 设置可修订字段的显示
				Set<String> canReviseFields = ChangeHelper.getCanReviseFields(entityId);
				// With no revisable fields, it returns after the lock swap and before the status
				// and flag steps.
				if(canReviseFields == null || canReviseFields.size() ==0) {
					return;
				}		
				ChangeHelper.setReviseDisplay(getView(), canReviseFields);
				// 变更状态设置为B1	
				Map<String , String> fieldMapping =  ChangeHelper.getCusParaMapping(entityId);
				String changeStatusId = fieldMapping.get("changestatus");
				// B1 is set only when the mapped status property exists; setDataChanged(false)
				// keeps this programmatic change from counting as a user edit.
				if(getModel().getDataEntityType().findProperty(changeStatusId) != null) {
					getModel().setValue(changeStatusId, "B1");	
					// 设置变更状态不视为数据修改
					getView().getModel().setDataChanged(false);
			    }
				
				// The flag is removed so that a later rebind does not repeat the lock swap and
				// status change.
				parentView.getPageCache().remove("isRevise"+pkValue);
			}else {
				// 变更状态不是B1时清除修订格式
				String status = ChangeHelper.getChangeStatusByLog(entityId,pkValue);
				// Clearing the "opkey<pk>" parameter here also makes later releaseMutex and
				// addMutex calls do nothing.
				if(!"B1".equals(status)) { 
					// 清除修订的格式	
					ChangeHelper.reNewBillDisplay(getView());
					
					// 清除操作标记
					getView().getFormShowParameter().setCustomParam("opkey"+pkValue, null);
				}
			}	
		}
	}
	
	/**
	 * 关闭界面需要释放锁
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent event) {
		super.beforeClosed(event);
		releaseMutex();
	}

	/**
	 * 增加锁定
	 */
	private void addMutex() {
		Object pkValue = this.getModel().getDataEntity().getPkValue();		
		// Without an operation key no lock is requested.
		String opKey= (String)getView().getFormShowParameter().getCustomParam("opkey"+pkValue);
		if(StringUtils.isNotEmpty(opKey)) {			
			String pkId = getModel().getDataEntity().getPkValue().toString();
			String billNoId = ((BillEntityType) getModel().getDataEntityType()).getBillNo();			
			String entityId = getModel().getDataEntityType().getName();
			// The lock uses the pk, the bill-number field's value, the "default_netctrl" group,
			// the entity name and the operation key.
			MutexLockInfo lockInfo = new MutexLockInfo(pkId, (String) getModel().getValue(billNoId), "default_netctrl", entityId, opKey, true, null);
	        StringBuilder errorMsg = new StringBuilder();
	        boolean isMutexLocked = MutexHelper.require(this.getView(), lockInfo, errorMsg);
	        // When the lock cannot be taken, the message filled in by MutexHelper is thrown as a
	        // KDBizException, which stops the bind.
	        if (!isMutexLocked) {
	        	throw new KDBizException(errorMsg.toString());
	        }
		}
	}
	
	/**
	 * 释放锁定
	 */
	private void releaseMutex() {
		Object pkValue = this.getModel().getDataEntity().getPkValue();		
		String opKey= (String)getView().getFormShowParameter().getCustomParam("opkey"+pkValue);
		// The release uses the same entity name, operation key and pk as the acquire in addMutex.
		if(StringUtils.isNotEmpty(opKey)) {			
			String entityName = getModel().getDataEntityType().getName();		
			MutexHelper.release(entityName, opKey, String.valueOf(pkValue));
		}
	}	
}
