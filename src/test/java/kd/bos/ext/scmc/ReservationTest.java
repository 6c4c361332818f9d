/*
 * Tests the three reservation rule actions on bills reserved in setUp: a gets a manual and an
 * automatic reservation, b a manual one. Each action is also registered under a second key
 * together with FailingRule, which throws inside the transaction. That lets the same action be
 * checked when the operation rolls back. Results are read back as status strings through
 * Example.reservations, and leftover un-release data by querying reserve_unrelease.
 */
package kd.bos.ext.scmc;

import static kd.bos.ext.scmc.example.Example.BILL;
import static kd.bos.ext.scmc.example.Example.reservations;
import static kd.bos.ext.scmc.example.Example.reserve;
import static kd.bos.ext.scmc.example.Example.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.OperateOption;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.ext.scmc.example.Example;
import kd.bos.ext.scmc.reservation.mscommon.TerminalReleaseReserve;
import kd.bos.ext.scmc.reservation.mscommon.TerminalUnReleaseReserve;
import kd.bos.ext.scmc.reservation.mscommon.UnAutoReserve;
import kd.bos.orm.ORM;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.service.operation.OperationServiceImpl;

/** Release, un-release and cancel of automatic reservations, committed and rolled back. */
public class ReservationTest {
    private Object a;
    private Object b;

    /** A later plug-in of the same operation that fails inside the transaction. */
    public static class FailingRule extends AbstractOpBizRuleAction {
        @Override
        public void endOperationTransaction(EndOperationTransactionArgs e) {
            throw new IllegalStateException("failed later");
        }
    }

    @Before
    public void setUp() {
        DynamicObject[] bills = Example.setUp();
        a = bills[0].getPkValue();
        b = bills[1].getPkValue();
        reserve(a, false);
        reserve(a, true);
        reserve(b, false);
        // These keys exist only in this test; each pairs the action with FailingRule, action
        // first.
        OperationServiceImpl.register(BILL, "terminatefail", EntityOperateService.class, TerminalReleaseReserve.class, FailingRule.class);
        OperationServiceImpl.register(BILL, "unterminatefail", EntityOperateService.class, TerminalUnReleaseReserve.class, FailingRule.class);
        OperationServiceImpl.register(BILL, "unautoreservefail", EntityOperateService.class, UnAutoReserve.class, FailingRule.class);
    }

    /**
     * True while any reserve_unrelease record is left in the store.
     */
    private static boolean unReleaseDataKept() {
        return !ORM.query("reserve_unrelease", null).isEmpty();
    }

    @Test
    public void releaseOfOneBillShowsTheServiceMessageAndOfSeveralAddsItAsAnError() {
        OperationResult one = run("terminate", OperateOption.create(), a);
        // One bill: the service's message becomes the result's shown message, counting a's two
        // reservations.
        assertEquals("Released 2 reservation(s).", one.getMessage());
        assertTrue(one.isShowMessage());
        assertEquals(Arrays.asList("released", "released (auto)"), reservations(a));

        // After this, a has one record still reserved and b has one, which the two-bill run
        // reports as 2.
        reserve(a, false);
        OperationResult two = run("terminate", OperateOption.create(), a, b);
        // With two bills the result has no message; the service's message is added as an error
        // under the releaseReserve validation key.
        assertEquals(null, two.getMessage());
        assertEquals("Released 2 reservation(s).", two.getValidateResult().getValidateErrors()
                .get("releaseReserve").getAllErrorInfo().get(0).getMessage());
        assertEquals(Collections.singletonList("released"), reservations(b));
    }

    @Test
    public void releaseIsSkippedForAnMOperation() {
        OperateOption option = OperateOption.create();
        // With ismoperate set to "true", the release is skipped and both reservations of a stay
        // reserved.
        option.setVariableValue("ismoperate", "true");

        OperationResult result = run("terminate", option, a);

        assertTrue(result.isSuccess());
        assertEquals(Arrays.asList("reserved", "reserved (auto)"), reservations(a));
    }

    @Test
    public void releaseIsUndoneWhenTheOperationRollsBack() {
        OperationResult result = run("terminatefail", OperateOption.create(), a);

        assertFalse(result.isSuccess());
        assertEquals("failed later", result.getMessage());
        // The release ran before FailingRule threw, and the rollback restores both reservations to
        // reserved.
        assertEquals(Arrays.asList("reserved", "reserved (auto)"), reservations(a));
    }

    @Test
    public void unReleaseRestoresReservationsAndDropsItsDataOnCommit() {
        // Release first, so un-release has released reservations to restore.
        run("terminate", OperateOption.create(), a, b);

        OperationResult result = run("unterminate", OperateOption.create(), a, b);

        assertTrue(result.isSuccess());
        assertEquals(Arrays.asList("reserved", "reserved (auto)"), reservations(a));
        assertEquals(Collections.singletonList("reserved"), reservations(b));
        // After a commit the un-release data is removed from the store.
        assertFalse(unReleaseDataKept());
    }

    @Test
    public void unReleaseLeavesReservationsReleasedOnRollback() {
        run("terminate", OperateOption.create(), a);

        OperationResult result = run("unterminatefail", OperateOption.create(), a);

        assertFalse(result.isSuccess());
        // On rollback the reservations stay released, and the un-release data is removed all the
        // same.
        assertEquals(Arrays.asList("released", "released (auto)"), reservations(a));
        assertFalse(unReleaseDataKept());
    }

    @Test
    public void automaticReservationsAreCancelledOnlyWhenTheTransactionCommits() {
        // The failing run leaves the automatic reservation in place; only the committed run
        // removes it, leaving a's manual one.
        run("unautoreservefail", OperateOption.create(), a);
        assertEquals(Arrays.asList("reserved", "reserved (auto)"), reservations(a));

        assertTrue(run("unautoreserve", OperateOption.create(), a).isSuccess());
        assertEquals(Collections.singletonList("reserved"), reservations(a));
    }
}
