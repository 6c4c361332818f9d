/*
 * Builds an in-memory demo of a bill with a revise change model and runs the project's plug-ins
 * against it. setUp clears the ORM store and the write-back log, then registers the entity types
 * and stores a current user, one change model and three bills. It also binds operation keys to
 * services and rule actions. The other helpers build bills, run operations on stored bills as a
 * list does, and open bill views with the revise or change-content plug-in. Further helpers create
 * reservations and read reservations and transfer bills back as strings. main calls setUp once,
 * then runs the scenarios in order; the change-content scenario reads the stored B-001 that the
 * revise scenario left behind.
 */
package kd.bos.ext.scmc.example;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperateOption;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.scmc.bizrule.GenerateTransferBillOpAction;
import kd.bos.ext.scmc.operation.changemodel.helper.ChangeHelper;
import kd.bos.ext.scmc.operation.changemodel.operation.ReviseSaveOpService;
import kd.bos.ext.scmc.operation.changemodel.operation.ReviseSubmitOp;
import kd.bos.ext.scmc.operation.changemodel.operation.ReviseSubmitOpServise;
import kd.bos.ext.scmc.operation.changemodel.operation.ReviseUnSubmitOp;
import kd.bos.ext.scmc.operation.changemodel.operation.ReviseUnSubmitOpServise;
import kd.bos.ext.scmc.operation.changemodel.operation.ReviseValidOp;
import kd.bos.ext.scmc.operation.changemodel.operation.ReviseValidOpService;
import kd.bos.ext.scmc.operation.changemodel.plugin.ChaneContentPlugin;
import kd.bos.ext.scmc.operation.changemodel.plugin.ReviseFormPlugin;
import kd.bos.ext.scmc.reservation.mscommon.TerminalReleaseReserve;
import kd.bos.ext.scmc.reservation.mscommon.TerminalUnReleaseReserve;
import kd.bos.ext.scmc.reservation.mscommon.UnAutoReserve;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.botp.track.BFTrackerEngine;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import remote.mpscmm.mscommon.MpsReserveService;
import remote.scmc.pm.VMIService;

/**
 * The host's part: defines a bill, its change model and data, wires the project's plug-ins to forms and
 * operations, and runs them.
 */
public class Example {
    /**
     * Entity key shared by the bill type, the change model's srcbill, every operation registration
     * and the form metadata, so all of them must use this same value.
     */
    public static final String BILL = "scmc_demobill";
    public static final String ENTRY = "entryentity";
    /** The run condition: only audited bills may be revised. */
    static final String RUN_CONDITION = "{\"rows\":[{\"field\":\"billstatus\",\"op\":\"=\",\"value\":\"C\"}]}";
    /** The revise validator on revisesave: the remark must not be blank. */
    static final String REMARK_VALIDATION = "{\"Enabled\":true,\"Message\":\"The remark must not be blank.\","
            + "\"Condition\":{\"rows\":[{\"field\":\"remark\",\"op\":\"!=\",\"value\":\"\"}]}}";
    /** The write-back condition: only bill B-001 writes back. */
    static final String WRITE_BACK_CONDITION = "{\"filterCondition\":{\"rows\":[{\"field\":\"billno\",\"op\":\"=\",\"value\":\"B-001\"}]}}";

    /** Registers the metadata and the operations and stores fresh data; returns bills B-001 and B-002 (audited) and B-003 (not). */
    public static DynamicObject[] setUp() {
        // Both stores are static, and each test's @Before calls setUp again, so clearing them
        // first makes every run start from an empty store and an empty write-back log.
        ORM.clear();
        BFTrackerEngine.LOG.clear();
        // The header fields include changestatus, version, changer and changedate;
        // ReviseOperationsTest reads these back after take effect.
        BillEntityType billType = new BillEntityType(BILL, "billno", "billno", "billstatus", "changestatus", "version",
                "changer", "changedate", "remark");
        // The bill's single entry; its qty field is one of the two revisable fields, so entry
        // changes show up in the change log under this entry key.
        billType.addEntry(new EntryType(ENTRY, "material", "qty"));
        EntityMetadataCache.register(billType);
        // The change-model entity; its fields hold the run condition, the validate operation key,
        // the write-back flag and the write-back condition as JSON or plain values, as filled in
        // below.
        MainEntityType modelType = new MainEntityType("plat_changemodel", "srcbill", "enable", "changetype",
                "areaconditionjson_tag", "validoptype", "updatetype", "customparameter_tag", "xbilllog", "iswriteback",
                "wbconditionjson_tag");
        // revisefields lists the fields a revise may change and log; validentity holds one
        // validator JSON per row.
        modelType.addEntry(new EntryType("revisefields", "revisefield", "canrevise", "canreviselog"));
        modelType.addEntry(new EntryType("validentity", "validconditionjson_tag"));
        EntityMetadataCache.register(modelType);
        // The change-log entity; ReviseOperationsTest finds a log by srcbillid and srcbillversion
        // and reads its entry lines as entrykey plus fieldkey.
        MainEntityType logType = new MainEntityType("plat_xbilllog", "srcbillid", "srcbillversion", "changestatus");
        logType.addEntry(new EntryType("entryentity", "rowid", "entrykey", "fieldkey"));
        EntityMetadataCache.register(logType);
        MainEntityType userType = new MainEntityType("bos_user", "name");
        EntityMetadataCache.register(userType);

        // The id is read only after the save, and that user then becomes current; take effect
        // stores it as the bill's changer, which the tests check by the name admin.
        DynamicObject user = new DynamicObject(userType);
        user.set("name", "admin");
        SaveServiceHelper.save(new DynamicObject[]{user});
        UserServiceHelper.setCurrentUserId(user.getLong("id"));

        DynamicObject model = new DynamicObject(modelType);
        model.set("srcbill", BILL);
        model.set("enable", "1");
        model.set("changetype", "A");
        // Only bills with billstatus C pass this condition, which is why B-003 with status A
        // cannot be revised.
        model.set("areaconditionjson_tag", RUN_CONDITION);
        // The validators in validentity are tied to this operation key, so a blank remark refuses
        // revisesave but not the other revise operations.
        model.set("validoptype", "revisesave");
        model.set("iswriteback", true);
        model.set("wbconditionjson_tag", WRITE_BACK_CONDITION);
        // Both fields are revisable and logged; a revise that changes both leaves log lines
        // ".remark" for the header and "entryentity.qty" for the entry.
        for (String field : new String[]{"remark", "qty"}) {
            DynamicObject revisable = model.getDynamicObjectCollection("revisefields").addNew();
            revisable.set("revisefield", field);
            revisable.set("canrevise", true);
            revisable.set("canreviselog", true);
        }
        // Exactly one validator row is created; ChangeHelperTest edits row 0 and relies on it
        // being the only one.
        model.getDynamicObjectCollection("validentity").addNew().set("validconditionjson_tag", REMARK_VALIDATION);
        SaveServiceHelper.save(new DynamicObject[]{model});

        // Callers index the returned array by position: 0 is B-001 with two lines, 1 is B-002 and
        // 2 is B-003, each with one line.
        DynamicObject[] bills = {bill("B-001", "C", 2), bill("B-002", "C", 1), bill("B-003", "A", 1)};
        // The save assigns the primary keys that callers read with getPkValue right after setUp.
        SaveServiceHelper.save(bills);

        // The four revise keys get their own operation services, while the keys below use the
        // generic EntityOperateService with one rule action each.
        OperationServiceImpl.register(BILL, "revisesave", ReviseSaveOpService.class);
        OperationServiceImpl.register(BILL, "revisesubmit", ReviseSubmitOpServise.class);
        OperationServiceImpl.register(BILL, "reviseunsubmit", ReviseUnSubmitOpServise.class);
        OperationServiceImpl.register(BILL, "revisevalid", ReviseValidOpService.class);
        OperationServiceImpl.register(BILL, "generatetransfer", EntityOperateService.class, GenerateTransferBillOpAction.class);
        OperationServiceImpl.register(BILL, "terminate", EntityOperateService.class, TerminalReleaseReserve.class);
        OperationServiceImpl.register(BILL, "unterminate", EntityOperateService.class, TerminalUnReleaseReserve.class);
        OperationServiceImpl.register(BILL, "unautoreserve", EntityOperateService.class, UnAutoReserve.class);
        // These three keys are also bound on the bill view side, so invokeOperation on an open
        // view goes through these operation classes.
        BillView.registerOperate(BILL, "revisesubmit", ReviseSubmitOp.class);
        BillView.registerOperate(BILL, "reviseunsubmit", ReviseUnSubmitOp.class);
        BillView.registerOperate(BILL, "revisevalid", ReviseValidOp.class);
        // The form metadata gives the bill's toolbar two items, bar_revise and bar_revisesave.
        MetadataDao.register(new FormMetadata("form-" + BILL, BILL, new BarItemAp("bar_revise", "revise"),
                new BarItemAp("bar_revisesave", "revisesave")));
        return bills;
    }

    /** A new bill with the given number, bill status and number of entry lines. */
    public static DynamicObject bill(String billNo, String billStatus, int lines) {
        // Needs BILL to be registered in the metadata cache first, so this works only after setUp
        // has run.
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType(BILL));
        bill.set("billno", billNo);
        bill.set("billstatus", billStatus);
        bill.set("changestatus", "");
        // The version is stored as the text "1"; take effect turns it into the number 2, and the
        // text "x" makes take effect fail with a format message.
        bill.set("version", "1");
        bill.set("remark", "first");
        // Lines are numbered from 1, so line i gets material M-i and qty 10 * i: with two lines
        // that is M-1 with 10 and M-2 with 20; lines = 0 makes a bill with no entry rows.
        for (int i = 1; i <= lines; i++) {
            DynamicObject line = bill.getDynamicObjectCollection(ENTRY).addNew();
            line.set("material", "M-" + i);
            line.set("qty", 10 * i);
        }
        return bill;
    }

    /** Runs an operation of the bill entity on stored bills, as a list does. */
    public static OperationResult run(String operationKey, OperateOption option, Object... pks) {
        // Each bill is loaded fresh from the store in the order of the given keys, so the
        // operation sees stored data and no open view is involved.
        DynamicObject[] bills = new DynamicObject[pks.length];
        for (int i = 0; i < pks.length; i++) {
            bills[i] = BusinessDataServiceHelper.loadSingle(pks[i], BILL, null);
        }
        return new OperationServiceImpl().localInvokeOperation(operationKey, bills, option);
    }

    /** Opens a bill from a list view with ReviseFormPlugin; with a lock key, as a revise opening. */
    public static BillView open(BillView list, Object pk, String lockKey) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setParentPageId(list.getPageId());
        // Both keys carry the bill's key, so pk 7 gives "isRevise7" in the list's page cache and
        // "opkey7" in the custom parameters, and openings of different bills from one list keep
        // separate entries; a null lock key opens the bill without either.
        if (lockKey != null) {
            list.getPageCache().put("isRevise" + pk, "true");
            parameter.setCustomParam("opkey" + pk, lockKey);
        }
        // The view gets a freshly loaded copy of the stored bill, not the caller's object.
        BillView view = new BillView(parameter, BusinessDataServiceHelper.loadSingle(pk, BILL, null));
        view.addPlugin(new ReviseFormPlugin());
        view.open();
        return view;
    }

    /** Opens a bill with ChaneContentPlugin beside a content view whose change tree holds the given node ids. */
    public static BillView openWithContentView(Object pk, String... nodeIds) {
        // The content view has no data of its own; it only carries the change tree that
        // ChaneContentPlugin works on.
        BillView content = new BillView(new FormShowParameter(), null);
        content.addControl(new TreeView("changetreeview"));
        List<Map<String, String>> nodes = new ArrayList<>();
        for (String nodeId : nodeIds) {
            nodes.add(Collections.singletonMap("id", nodeId));
        }
        // The tree is cached as JSON under the content view's page id plus "_searchNodes"; node
        // ids "5material" and "5qty" give
        // {"id":"root","children":[{"id":"5material"},{"id":"5qty"}]}.
        content.getPageCache().put(content.getPageId() + "_searchNodes",
                "{\"id\":\"root\",\"children\":" + JSON.toJSONString(nodes) + "}");
        FormShowParameter parameter = new FormShowParameter();
        // The bill view finds the content view through this page id, and main reads the same
        // parameter back to fetch the tree.
        parameter.setCustomParam("contentview_pageid", content.getPageId());
        BillView view = new BillView(parameter, BusinessDataServiceHelper.loadSingle(pk, BILL, null));
        view.addPlugin(new ChaneContentPlugin());
        view.open();
        return view;
    }

    /** Gives a bill a reservation in the reservation service's store. */
    public static void reserve(Object pk, boolean auto) {
        // Each reservation starts as RESERVED; the auto flag marks automatic reservations, which
        // unautoreserve cancels and which the other helpers print with an "(auto)" suffix.
        DynamicObject reservation = new DynamicObject(MpsReserveService.RESERVATION);
        reservation.set("billentity", BILL);
        reservation.set("billid", pk);
        reservation.set("status", MpsReserveService.RESERVED);
        reservation.set("auto", auto);
        SaveServiceHelper.save(new DynamicObject[]{reservation});
    }

    /**
     * Lists one status string per reservation of the bill, in query order, such as ["reserved",
     * "reserved (auto)"] for a bill with a manual and an automatic reservation.
     */
    public static List<String> reservations(Object pk) {
        List<String> states = new ArrayList<>();
        for (DynamicObject reservation : ORM.query(MpsReserveService.RESERVATION.getName(), new QFilter[]{new QFilter("billid", "=", pk)})) {
            states.add(reservation.getString("status") + (reservation.getBoolean("auto") ? " (auto)" : ""));
        }
        return states;
    }

    /**
     * The null filter returns every transfer bill, so the result covers all bills, such as ["of
     * bill 1, settled"].
     */
    public static List<String> transferBills() {
        List<String> found = new ArrayList<>();
        for (DynamicObject transferBill : ORM.query(VMIService.TRANSFER_BILL, null)) {
            found.add("of bill " + transferBill.get("srcbillid") + (transferBill.getBoolean("settled") ? ", settled" : ", unsettled"));
        }
        return found;
    }

    /**
     * The text starts with success or failed, adds the message when there is one, then each error
     * or validation entry with its key when it has one, such as "failed, error of 3: message".
     */
    public static String describe(OperationResult result) {
        StringBuilder text = new StringBuilder(result.isSuccess() ? "success" : "failed");
        if (result.getMessage() != null) {
            text.append(", message: ").append(result.getMessage());
        }
        for (OperateErrorInfo error : result.getAllErrorOrValidateInfo()) {
            text.append(", error").append(error.getPkValue() == null ? "" : " of " + error.getPkValue()).append(": ").append(error.getMessage());
        }
        return text.toString();
    }

    public static void main(String[] args) {
        DynamicObject[] bills = setUp();
        Object a = bills[0].getPkValue();
        Object b = bills[1].getPkValue();
        Object c = bills[2].getPkValue();
        System.out.println("Bills: B-001 = " + a + ", B-002 = " + b + ", B-003 (not audited) = " + c);

        System.out.println("\n== VMI transfer bills ==");
        OperateOption option = OperateOption.create();
        // The generation reads the bill keys from this option variable as a JSON array;
        // GenerateTransferBillTest shows that without it nothing is generated.
        option.setVariableValue("billIds", JSON.toJSONString(new Object[]{a, b, c}));
        System.out.println("generatetransfer: " + describe(run("generatetransfer", option, a, b, c)));
        System.out.println("transfer bills: " + transferBills());
        // B-001 and B-002 already have transfer bills from the first run, so this run fails as a
        // whole with a message naming the bill.
        System.out.println("generatetransfer again: " + describe(run("generatetransfer", option, a, b)));

        System.out.println("\n== Revise B-001 from its view ==");
        // A data-less view that serves only as the parent page, whose page cache holds the revise
        // marks that open writes.
        BillView list = new BillView(new FormShowParameter(), null);
        BillView view = open(list, a, "revise-1");
        System.out.println("opened for revision: status " + view.getModel().getValue("changestatus")
                + ", changed " + view.getModel().getDataChanged() + ", enabled " + view.getEnabled()
                + ", visible " + view.getVisible());
        try {
            // A second revise opening of the same bill from the same list, under another lock key;
            // main catches the RuntimeException it raises and prints its message.
            open(list, a, "revise-2");
        } catch (RuntimeException e) {
            System.out.println("second revise opening: " + e.getMessage());
        }
        // Both revisable fields change: the header remark and qty on entry row 0, so the log will
        // hold one header field and one entry field.
        view.getModel().setValue("remark", "revised");
        view.getModel().setValue("qty", 15, 0);
        // This order walks the change status through B1 after save, B2 after submit, B1 after
        // withdraw, B2 again and C after take effect, as ReviseOperationsTest asserts.
        for (String operation : new String[]{"revisesave", "revisesubmit", "reviseunsubmit", "revisesubmit", "revisevalid"}) {
            OperationResult result = view.invokeOperation(operation);
            System.out.println(operation + ": " + describe(result) + ", logged status " + ChangeHelper.getChangeStatusByLog(BILL, a));
        }
        // Reloaded so the printout shows what take effect stored, not the view's copy.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(a, BILL, null);
        System.out.println("stored: status " + stored.get("changestatus") + ", version " + stored.get("version")
                + ", changer " + stored.getDynamicObject("changer").get("name") + ", date " + stored.get("changedate"));
        // B-001 matches the write-back condition, so the log shows an execute call for its key.
        System.out.println("write-back engine: " + BFTrackerEngine.LOG);
        view.close();

        System.out.println("\n== Change content of B-001 ==");
        // Tree node ids are built as the row key followed by the field key, the same form
        // ChaneContentPlugin is given below.
        Object row = stored.getDynamicObjectCollection(ENTRY).get(0).getPkValue();
        BillView withContent = openWithContentView(a, row + "material", row + "qty");
        EntryGrid grid = withContent.getControl(ENTRY);
        grid.click(0, "qty");
        TreeView tree = withContent.getView((String) withContent.getFormShowParameter().getCustomParam("contentview_pageid"))
                .getControl("changetreeview");
        System.out.println("clicked row 0, qty: focused node " + tree.getFocusNode().getId());

        System.out.println("\n== Change model ==");
        // The casts rely on the stored keys being Long values; B-003 fails the run condition
        // because its billstatus is A.
        System.out.println("B-002 can be revised: " + ChangeHelper.isBillCanRevise(BILL, (Long) b)
                + "; B-003 can be revised: " + ChangeHelper.isBillCanRevise(BILL, (Long) c));
        BillView second = open(list, b, "revise-3");
        // A blank remark fails the revisesave validator, so the first save is refused and the
        // second, with a remark, goes through.
        second.getModel().setValue("remark", "");
        System.out.println("revisesave of B-002 with a blank remark: " + describe(second.invokeOperation("revisesave")));
        second.getModel().setValue("remark", "checked");
        System.out.println("revisesave of B-002: " + describe(second.invokeOperation("revisesave")));
        // The map goes entry key, then row key, then field keys; header fields sit under "HEAD"
        // with row "0", and entry fields under the entry key with the row's key as text.
        Map<String, Map<String, List<String>>> logFields = ChangeHelper.getLastestLogFields(b, BILL);
        System.out.println("latest changed fields of B-002: " + logFields);
        ChangeHelper.markChangeField(second, logFields);
        // Reads the header's row "0" directly, which holds here because the remark was changed in
        // the save above.
        for (String field : logFields.get("HEAD").get("0")) {
            System.out.println("marked on its view: " + field + " " + second.getControlMetadata().get(field));
        }
        // Cleared so the printed log shows only what B-002's take effect sends; B-002 does not
        // match the write-back condition.
        BFTrackerEngine.LOG.clear();
        System.out.println("revisevalid of B-002: " + describe(second.invokeOperation("revisevalid")));
        System.out.println("write-back engine for B-002 (not matching the write-back condition): " + BFTrackerEngine.LOG);
        second.close();

        System.out.println("\n== Reservations ==");
        // B-001 gets a manual and an automatic reservation and B-002 a manual one, the same layout
        // ReservationTest uses.
        reserve(a, false);
        reserve(a, true);
        reserve(b, false);
        // With one bill the release message is set on the result; with two bills ReservationTest
        // shows it arrives as an error under releaseReserve instead.
        System.out.println("terminate B-001: " + describe(run("terminate", OperateOption.create(), a)) + "; " + reservations(a));
        System.out.println("terminate B-001, B-002: " + describe(run("terminate", OperateOption.create(), a, b)) + "; " + reservations(b));
        System.out.println("unterminate B-001, B-002: " + describe(run("unterminate", OperateOption.create(), a, b))
                + "; " + reservations(a) + " " + reservations(b));
        // Only the automatic reservation of B-001 is cancelled, and only when the transaction
        // commits.
        System.out.println("unautoreserve B-001: " + describe(run("unautoreserve", OperateOption.create(), a)) + "; " + reservations(a));
    }
}
