// Replaces the remote MpsReserveService (cloud mpscmm, app mscommon): the reservations of bills (entity reserve_record),
// the un-release data kept for a rollback (reserve_unrelease) and the operation records (reserve_oprecord), in the store.
package remote.mpscmm.mscommon;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MpsReserveService {
    public static final String RESERVED = "reserved";
    public static final String RELEASED = "released";
    /** A reservation of a bill: status reserved or released, auto for an automatic one. */
    public static final DynamicObjectType RESERVATION = new DynamicObjectType("reserve_record", "billentity", "billid", "status", "auto");
    private static final DynamicObjectType UNRELEASE = new DynamicObjectType("reserve_unrelease", "reserveid", "billid");
    private static final DynamicObjectType OP_RECORD = new DynamicObjectType("reserve_oprecord", "optype", "billentity", "billids");

    public OperationResult terminalReleaseReserve(String entity, List<Object> pks, String opKey) {
        List<DynamicObject> reservations = reservations(entity, pks, new QFilter("status", "=", RESERVED));
        setStatus(reservations, RELEASED);
        return result(reservations.isEmpty() ? "" : "Released " + reservations.size() + " reservation(s).");
    }

    public OperationResult UnAuditUnReleaseReserve(String entity, String idsJson) {
        return UnAuditUnReleaseReserve(entity, idsJson, false, null);
    }

    /** Reserves again what is released for the bills; with keep, remembers what it restored as un-release data. */
    public OperationResult UnAuditUnReleaseReserve(String entity, String idsJson, boolean keep, String opKey) {
        List<DynamicObject> reservations = reservations(entity, ids(idsJson), new QFilter("status", "=", RELEASED));
        setStatus(reservations, RESERVED);
        if (keep) {
            List<DynamicObject> kept = new ArrayList<>();
            for (DynamicObject reservation : reservations) {
                DynamicObject restored = new DynamicObject(UNRELEASE);
                restored.set("reserveid", reservation.getPkValue());
                restored.set("billid", reservation.get("billid"));
                kept.add(restored);
            }
            SaveServiceHelper.save(kept.toArray(new DynamicObject[0]));
        }
        return result(reservations.isEmpty() ? "" : "Reserved again " + reservations.size() + " reservation(s).");
    }

    /** Stores an operation record, or answers null when the bills have nothing for that operation to act on. */
    public DynamicObject buildReleaseOpRecord(String entity, String idsJson, String opType) {
        List<Object> ids = ids(idsJson);
        boolean hasWork = "UNAUTORE".equals(opType) ? !reservations(entity, ids, new QFilter("auto", "=", true)).isEmpty()
                : !ORM.query(UNRELEASE.getName(), keptOf(ids)).isEmpty();
        if (!hasWork) {
            return null;
        }
        DynamicObject record = new DynamicObject(OP_RECORD);
        record.set("optype", opType);
        record.set("billentity", entity);
        record.set("billids", idsJson);
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }

    /** Releases again what the un-release of the bills restored, and drops that data. */
    public void unReleaseReserveRollBack(long recordId, String entity, String idsJson) {
        List<Object> reserveIds = new ArrayList<>();
        ORM.query(UNRELEASE.getName(), keptOf(ids(idsJson))).forEach(kept -> reserveIds.add(kept.get("reserveid")));
        setStatus(ORM.query(RESERVATION.getName(), new QFilter[]{new QFilter("id", "in", reserveIds)}), RELEASED);
        deleteUnReleaseData(idsJson);
    }

    public void deleteUnReleaseData(String idsJson) {
        ORM.delete(UNRELEASE.getName(), keptOf(ids(idsJson)));
    }

    /** Deletes the automatic reservations of the bills. */
    public void unAutoReserve(long recordId, String entity, List<Object> pks, String opKey) {
        ORM.delete(RESERVATION.getName(), ofBills(entity, pks, new QFilter("auto", "=", true)));
    }

    private static List<DynamicObject> reservations(String entity, List<Object> billIds, QFilter filter) {
        return ORM.query(RESERVATION.getName(), ofBills(entity, billIds, filter));
    }

    private static QFilter[] ofBills(String entity, List<Object> billIds, QFilter filter) {
        return new QFilter[]{new QFilter("billentity", "=", entity), new QFilter("billid", "in", billIds), filter};
    }

    private static QFilter[] keptOf(List<Object> billIds) {
        return new QFilter[]{new QFilter("billid", "in", billIds)};
    }

    private static void setStatus(List<DynamicObject> reservations, String status) {
        reservations.forEach(reservation -> reservation.set("status", status));
        SaveServiceHelper.save(reservations.toArray(new DynamicObject[0]));
    }

    private static List<Object> ids(String idsJson) {
        return JSON.parseArray(idsJson, Object.class);
    }

    private static OperationResult result(String message) {
        OperationResult result = new OperationResult();
        result.setMessage(message);
        return result;
    }
}
