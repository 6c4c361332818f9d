/*
 * Runs generatetransfer through Example.run on freshly set-up bills, with the bill keys passed as
 * JSON in the billIds option variable. Audited bills get settled transfer bills, while the
 * unaudited one is refused through its own validation error. A bill that already has a transfer
 * bill fails the whole run. A bill with no entry lines makes the run roll back and leave no
 * transfer bills. Without billIds the run succeeds and generates nothing.
 */
package kd.bos.ext.scmc;

import static kd.bos.ext.scmc.example.Example.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.scmc.example.Example;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class GenerateTransferBillTest {
    private Object a;
    private Object b;
    private Object c;

    @Before
    public void setUp() {
        DynamicObject[] bills = Example.setUp();
        a = bills[0].getPkValue();
        b = bills[1].getPkValue();
        c = bills[2].getPkValue();
    }

    /**
     * Serialises the keys as a JSON array, so keys 1 and 2 give "[1,2]".
     */
    private static OperateOption billIds(Object... pks) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("billIds", JSON.toJSONString(pks));
        return option;
    }

    @Test
    public void generatesSettledTransferBillsForAuditedBillsAndRefusesTheOthers() {
        OperationResult result = run("generatetransfer", billIds(a, b, c), a, b, c);

        // a and b succeed; the single error carries c's key and the validator's message.
        assertEquals(Arrays.asList(a, b), result.getSuccessPkIds());
        assertEquals(1, result.getAllErrorOrValidateInfo().size());
        assertEquals(c, result.getAllErrorOrValidateInfo().get(0).getPkValue());
        assertEquals("只有已审核的单据能生成调拨单。", result.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals(Arrays.asList("of bill " + a + ", settled", "of bill " + b + ", settled"), Example.transferBills());
    }

    @Test
    public void aRefusedCheckCancelsTheOperation() {
        run("generatetransfer", billIds(a), a);
        OperationResult again = run("generatetransfer", billIds(a, b), a, b);

        assertFalse(again.isSuccess());
        assertEquals("Bill " + a + " has a transfer bill already.", again.getMessage());
        // Still only the transfer bill from the first run, so the refusal also stopped b's
        // generation.
        assertEquals(1, Example.transferBills().size());
    }

    @Test
    public void aFailedGenerationRollsBackAndDeletesWhatItMade() {
        // B-004 is audited but has zero entry lines; although a comes first, a's transfer bill is
        // gone after the failure.
        DynamicObject empty = Example.bill("B-004", "C", 0);
        SaveServiceHelper.save(new DynamicObject[]{empty});
        Object d = empty.getPkValue();

        OperationResult result = run("generatetransfer", billIds(a, d), a, d);

        assertFalse(result.isSuccess());
        assertEquals("Bill " + d + " has no entry lines to transfer.", result.getMessage());
        assertEquals(Collections.emptyList(), Example.transferBills());
    }

    @Test
    public void withoutBillIdsNothingIsGenerated() {
        OperationResult result = run("generatetransfer", OperateOption.create(), a, b);

        assertTrue(result.isSuccess());
        assertEquals(Collections.emptyList(), Example.transferBills());
    }
}
