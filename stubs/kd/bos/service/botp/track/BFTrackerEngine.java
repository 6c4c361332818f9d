// Stand-in of the kd.bos platform's write-back engine: it only logs each phase it is called in, with the pks it was handed.
package kd.bos.service.botp.track;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperateOption;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BFTrackerEngine {
    /** The log lines of every engine, for a reader of the run. */
    public static final List<String> LOG = new ArrayList<>();
    private static final Log log = LogFactory.getLog(BFTrackerEngine.class);
    private final String entityId;
    private List<Object> pks = new ArrayList<>();

    public BFTrackerEngine(MainEntityType entityType, BFTrackerOpType opType, Map<String, Object> operateMeta,
                           Object operationContext, OperateOption option) {
        this.entityId = entityType.getName();
    }

    private void log(String phase) {
        String line = entityId + " " + phase + " " + pks;
        LOG.add(line);
        log.info(line);
    }

    public void preparePropertys(Object[] ids, List<String> fieldKeys) {
        pks = Arrays.asList(ids);
        log("preparePropertys");
    }

    public void execute(DynamicObject[] dataEntities) {
        pks = new ArrayList<>();
        for (DynamicObject dataEntity : dataEntities) {
            pks.add(dataEntity.getPkValue());
        }
        log("execute");
    }

    public void saveBeforeTrans() {
        log("saveBeforeTrans");
    }

    public void saveTrans() {
        log("saveTrans");
    }

    public void saveAfterTrans() {
        log("saveAfterTrans");
    }

    public void saveFinally() {
        log("saveFinally");
    }

    public void release() {
        log("release");
    }

    public void rollbackSave() {
        log("rollbackSave");
    }
}
