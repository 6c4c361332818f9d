/*
 * Marks each bill as revised and saves it, building on the write-back base operation.
 * preparePropertys copies the custom field mapping into option variables and adds the mapped
 * fields to the load list. executeOperate later reads the mapping back from those variables to
 * find the status, version, changer and date fields. For each bill it fills those fields, logs the
 * revision against the stored copy, and saves the whole array after the loop.
 */
package kd.bos.ext.scmc.operation.changemodel.operation;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.operation.changemodel.helper.ChangeHelper;
import kd.bos.ext.scmc.operation.changemodel.validator.ReviseVaildValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * @Description: 变更修订操作
 */
public class ReviseValidOpService extends WriteBackOpServise{

	@Override
	protected void preparePropertys(List<String> fieldKeys) {		
		super.preparePropertys(fieldKeys);
		// The mapping is stored as option variables because executeOperate has no other way to
		// reach it; its mapped fields are added to fieldKeys so they are loaded onto the bills.
		Map<String, String> fieldMapping = ChangeHelper.getCusParaMapping(billEntityType.getName());		
		if(fieldMapping != null && fieldMapping.size() >0) {
			fieldMapping.forEach((k,v)->getOption().setVariableValue(k, v));
			fieldKeys.addAll(ChangeHelper.getPreparePropertys(fieldMapping ,  getBillEntityType()));
		}
	}	
	
	/**
	 * 添加默认的校验器
	 * @param validators
	 */
	@Override
	protected void addDefaultValidator(List<AbstractValidator> validators) {
		super.addDefaultValidator(validators);
		
		// Validators are appended in order: base validators, then any configured for this entity
		// and operation key, then ReviseVaildValidator last.
		List<AbstractValidator> reviseValidators = ChangeHelper.getReviseValidations(billEntityType.getName(),operationKey);
		if(reviseValidators != null) {
			validators.addAll(reviseValidators);
		}
		
		validators.add(new ReviseVaildValidator());
	}	
	
	/**
	 * 执行业务操作
	 * @param dynamicObjects
	 */
	@Override
	protected void executeOperate(DynamicObject[] dynamicObjects) {
		// The base call runs the tracker's in-transaction save before any field here is changed.
		super.executeOperate(dynamicObjects);
		if(dynamicObjects != null) {
				
			String changeStatusId = "";
			String versionId = "";
			String changerId= "";
			String changeDateId= "";
			// A key missing from the variables leaves its field id as the empty initial value.
			Map<String, String> variables = getOption().getVariables();
			if(variables.containsKey("changestatus")) {
				changeStatusId = getOption().getVariableValue("changestatus");				
			}
			
			if(variables.containsKey("version")) {
				versionId = getOption().getVariableValue("version");
			}
			if(variables.containsKey("changer")) {
				changerId = getOption().getVariableValue("changer");
			}
			if(variables.containsKey("changedate")) {
				changeDateId = getOption().getVariableValue("changedate");
			}
			
			for(int i =0; i< dynamicObjects.length; i++) {
				
				DynamicObject bill = dynamicObjects[i];	

				// Each field is written only when the bill's type has a property under the mapped
				// key, so an entity can leave out any of these fields.
				DynamicProperty prop = bill.getDynamicObjectType().getProperty(changeStatusId);
				if(prop != null) {
					bill.set(changeStatusId, "C");
				}
				prop = bill.getDynamicObjectType().getProperty(versionId);				
				if(prop != null) {
					String version = bill.getString(versionId);
					try {
						// A blank version becomes 2 and "3" becomes 4; a non-numeric value such as
						// "v3" throws, and the catch turns it into a KDBizException.
						if(StringUtils.isBlank(version)) {
							bill.set(versionId, 2);
							
						}else {
							bill.set(versionId, Integer.parseInt(version) + 1);
						}
					}catch(Exception e) {
						throw new KDBizException(ResManager.loadKDString("“版本号”字段格式不正确，请修改。", "ReviseValidOpService_1", "bos-ext-scmc", new Object[0]));
					}
				}

				prop = bill.getDynamicObjectType().getProperty(changerId);
				if(prop != null) {
					// The changer is the current user's bos_user object, loaded from cache.
					DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(UserServiceHelper.getCurrentUserId(),"bos_user");
					bill.set(changerId, user);
				}
				prop = bill.getDynamicObjectType().getProperty(changeDateId);
				if(prop != null) {
					bill.set(changeDateId,TimeServiceHelper.now());
				}				

				// 影响单据记日志
				DynamicObject originalBill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), getBillEntityType().getName(), String.join(",", ChangeHelper.getPreparePropertys(getOption().getVariables() ,  getBillEntityType())));
				dynamicObjects[i] = ChangeHelper.invokeReviseLogServise(originalBill, bill, "valid");				
			}			
			
			
		}
		// Saves whatever the log service returned for each bill.
		SaveServiceHelper.save(dynamicObjects);		

	}
	
}
