/*
 * Drives the revise operations on B-001 straight through the operation service, with no bill view.
 * The steps a view would take are done here by hand: reviseSave sets the change status and the
 * fields, and submitOption builds the submit option. The cycle test records the logged status
 * after each step and checks what take effect stores and what the first log holds. The other tests
 * check each refusal's message, and that a refusal leaves the logged status as it was.
 */
package kd.bos.ext.scmc;

import static kd.bos.ext.scmc.example.Example.BILL;
import static kd.bos.ext.scmc.example.Example.ENTRY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.scmc.example.Example;
import kd.bos.ext.scmc.operation.changemodel.helper.ChangeHelper;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Revise save, submit, withdraw and take effect run on stored bills, as a list runs them. */
public class ReviseOperationsTest {
    private Object a;

    @Before
    public void setUp() {
        a = Example.setUp()[0].getPkValue();
    }

    /** The option ReviseSubmitOp passes when it is not run from a bill view. */
    private static OperateOption submitOption() {
        // Copies every custom parameter that the change model maps for BILL into the option, then
        // adds isNeedValidStatus.
        OperateOption option = OperateOption.create();
        ChangeHelper.getCusParaMapping(BILL).forEach(option::setVariableValue);
        option.setVariableValue("isNeedValidStatus", "true");
        return option;
    }

    private OperationResult run(String operationKey) {
        // Only revisesubmit gets the prepared option; every other key runs with an empty one.
        return Example.run(operationKey, "revisesubmit".equals(operationKey) ? submitOption() : OperateOption.create(), a);
    }

    /** Revise save after what the revise opening and the user do: status B1 and both revisable fields changed. */
    private OperationResult reviseSave() {
        // A fresh copy is loaded and set to B1 by hand, since no revise opening has run; remark
        // and row 0's qty both change, so both fields are logged.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(a, BILL, null);
        bill.set("changestatus", "B1");
        bill.set("remark", "revised");
        bill.getDynamicObjectCollection(ENTRY).get(0).set("qty", 15);
        return new OperationServiceImpl().localInvokeOperation("revisesave", new DynamicObject[]{bill}, OperateOption.create());
    }

    @Test
    public void theReviseCycleLogsEachStatusAndTakesEffect() {
        assertTrue(reviseSave().isSuccess());
        List<String> statuses = new ArrayList<>();
        statuses.add(ChangeHelper.getChangeStatusByLog(BILL, a));
        for (String operation : new String[]{"revisesubmit", "reviseunsubmit", "revisesubmit", "revisevalid"}) {
            assertTrue(operation, run(operation).isSuccess());
            statuses.add(ChangeHelper.getChangeStatusByLog(BILL, a));
        }

        // Save gives B1, submit B2, withdraw B1, submit B2 again, and take effect C.
        assertEquals(Arrays.asList("B1", "B2", "B1", "B2", "C"), statuses);
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(a, BILL, null);
        assertEquals("C", stored.get("changestatus"));
        // The stored text "1" has become the number 2.
        assertEquals(2, stored.get("version"));
        assertEquals("admin", stored.getDynamicObject("changer").get("name"));
        assertNotNull(stored.get("changedate"));
        // The log for version 1 is the one written before take effect raised the version.
        DynamicObject firstLog = ORM.query("plat_xbilllog", new QFilter[]{new QFilter("srcbillid", "=", a),
                new QFilter("srcbillversion", "=", 1)}).get(0);
        List<String> logged = new ArrayList<>();
        firstLog.getDynamicObjectCollection("entryentity").forEach(line -> logged.add(line.get("entrykey") + "." + line.get("fieldkey")));
        // Header lines have an empty entry key, so the remark line reads ".remark".
        assertTrue(logged.toString(), logged.containsAll(Arrays.asList(".remark", ENTRY + ".qty")));
    }

    @Test
    public void reviseSubmitIsRefusedWithoutARevisedLog() {
        // Without a revise save there is no B1 log, so submit is refused and the logged status
        // stays null.
        OperationResult result = run("revisesubmit");

        assertFalse(result.isSuccess());
        assertEquals("只有变更状态为“更正中”的单据能提交。", result.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals(null, ChangeHelper.getChangeStatusByLog(BILL, a));
    }

    @Test
    public void reviseWithdrawIsRefusedUnlessSubmitted() {
        // The save leaves B1, but withdraw needs B2.
        reviseSave();

        OperationResult result = run("reviseunsubmit");

        assertFalse(result.isSuccess());
        assertEquals("只有变更状态为“更正提交”的单据能撤销。", result.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals("B1", ChangeHelper.getChangeStatusByLog(BILL, a));
    }

    @Test
    public void takeEffectIsRefusedUnlessRevised() {
        OperationResult result = run("revisevalid");

        assertFalse(result.isSuccess());
        assertEquals("只有“更正中”的单据才允许更正生效。", result.getAllErrorOrValidateInfo().get(0).getMessage());
    }

    @Test
    public void takeEffectFailsOnAVersionThatIsNotANumber() {
        reviseSave();
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(a, BILL, null);
        // A version that is not a number makes take effect fail with a format message, and the
        // logged status stays B1.
        bill.set("version", "x");
        SaveServiceHelper.save(new DynamicObject[]{bill});

        OperationResult result = run("revisevalid");

        assertFalse(result.isSuccess());
        assertEquals("“版本号”字段格式不正确，请修改。", result.getMessage());
        assertEquals("B1", ChangeHelper.getChangeStatusByLog(BILL, a));
    }
}
