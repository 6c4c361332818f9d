/*
 * Cancels automatic reservations for the operated bills, but only after the operation transaction
 * commits. At transaction begin it records the bills' primary keys and entity name and registers a
 * commit listener. No remote work happens inside the transaction, so a rollback leaves nothing to
 * undo.
 */
package kd.bos.ext.scmc.reservation.mscommon;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 取消自动预留
 */
public class UnAutoReserve extends AbstractOpBizRuleAction {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] datas = e.getDataEntities();
        if (datas == null || datas.length == 0) {
            return;
        }

        // The ids and name are captured by the listener, so they are computed now while the data
        // entities are available.
        List<Object> ids = getIds(datas);
        String name = datas[0].getDataEntityType().getName();

        // 事务提交后取消自动预留
        TX.addCommitListener(new CommitListener(){
            @Override
            public void onCommitted() {
                // An operation record of type UNAUTORE is built first, and its id is passed to
                // unAutoReserve along with the bills.
                DynamicObject record = (DynamicObject)DispatchServiceHelper.invokeBizService("mpscmm", "mscommon",
                        "MpsReserveService",
                        "buildReleaseOpRecord", new Object[]{name, JSON.toJSONString(ids),"UNAUTORE"});

                // When no record is returned, unAutoReserve is not called.
                if(record!=null) {
                    long recordId = record.getLong("id");
                    DispatchServiceHelper.invokeBizService("mpscmm", "mscommon",
                            "MpsReserveService",
                            "unAutoReserve", new Object[]{recordId,name,ids,e.getOperationKey()});
                }
            }
        });
    }

    /**
     * Collects the primary keys in array order for the listener.
     */
    private List<Object> getIds(DynamicObject[] datas) {
        List<Object> ids = new ArrayList(datas.length);
        for (DynamicObject data : datas) {
            ids.add(data.getPkValue());
        }
        return ids;
    }
}
