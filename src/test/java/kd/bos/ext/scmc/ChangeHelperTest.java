/*
 * Tests ChangeHelper against the change model that Example.setUp stores, with fresh data for every
 * test. The tests check the revise run condition, the revisesave validator, which bills are
 * written back, and the latest logged fields and how they are marked on a view. setChangeModel
 * edits one field of the stored model and saves it, so the change holds for ChangeHelper calls
 * made after it.
 */
package kd.bos.ext.scmc;

import static kd.bos.ext.scmc.example.Example.BILL;
import static kd.bos.ext.scmc.example.Example.ENTRY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.CellStyle;
import kd.bos.ext.scmc.example.Example;
import kd.bos.ext.scmc.operation.changemodel.helper.ChangeHelper;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.bill.BillView;
import kd.bos.service.botp.track.BFTrackerEngine;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The change model's run condition, revise validators and write-back condition, and the latest-change marks. */
public class ChangeHelperTest {
    /**
     * Keys of B-001 to B-003, kept as Long because isBillCanRevise and getNeedWBBills take Long
     * keys.
     */
    private Long a;
    private Long b;
    private Long c;
    private BillView list;

    @Before
    public void setUp() {
        DynamicObject[] bills = Example.setUp();
        a = (Long) bills[0].getPkValue();
        b = (Long) bills[1].getPkValue();
        c = (Long) bills[2].getPkValue();
        list = new BillView(new FormShowParameter(), null);
    }

    /**
     * validconditionjson_tag lives on validentity row 0, the only row setUp makes; any other field
     * name is set on the model header before the save.
     */
    private static void setChangeModel(String field, Object value) {
        DynamicObject model = ChangeHelper.getChangeModel4Revise(BILL);
        if (field.equals("validconditionjson_tag")) {
            model.getDynamicObjectCollection("validentity").get(0).set(field, value);
        } else {
            model.set(field, value);
        }
        SaveServiceHelper.save(new DynamicObject[]{model});
    }

    @Test
    public void onlyBillsMatchingTheRunConditionCanBeRevised() {
        assertTrue(ChangeHelper.isBillCanRevise(BILL, a));
        // c has billstatus A and fails the stored condition billstatus = C.
        assertFalse(ChangeHelper.isBillCanRevise(BILL, c));

        // An empty rows list sets no condition, so every bill passes, including c.
        setChangeModel("areaconditionjson_tag", "{\"rows\":[]}");
        assertTrue(ChangeHelper.isBillCanRevise(BILL, c));
    }

    @Test
    public void theReviseValidatorRefusesReviseSaveUntilDisabled() {
        BillView view = Example.open(list, a, "revise-1");
        view.getModel().setValue("remark", "");

        OperationResult refused = view.invokeOperation("revisesave");
        assertFalse(refused.isSuccess());
        assertEquals("The remark must not be blank.", refused.getAllErrorOrValidateInfo().get(0).getMessage());
        // The refused save writes no change log, so no logged status exists for a.
        assertEquals(null, ChangeHelper.getChangeStatusByLog(BILL, a));

        // The same condition with Enabled false turns the validator off, so the blank remark no
        // longer blocks the save.
        setChangeModel("validconditionjson_tag", "{\"Enabled\":false,\"Message\":{\"zh_CN\":\"x\"},"
                + "\"Condition\":{\"rows\":[{\"field\":\"remark\",\"op\":\"!=\",\"value\":\"\"}]}}");
        assertTrue(view.invokeOperation("revisesave").isSuccess());
    }

    @Test
    public void onlyBillsMatchingTheWriteBackConditionAreWrittenBack() {
        // Only a's billno B-001 matches the write-back condition, so b is filtered out.
        assertEquals(Collections.singleton(a), ChangeHelper.getNeedWBBills(BILL, new HashSet<>(Arrays.asList(a, b))));

        for (Long pk : new Long[]{a, b}) {
            BillView view = Example.open(list, pk, "revise-" + pk);
            view.invokeOperation("revisesave");
            view.invokeOperation("revisevalid");
        }
        // a's take effect calls the write-back engine with its key, b's leaves no trace, and no
        // call is made with an empty key list.
        assertTrue(BFTrackerEngine.LOG.contains(BILL + " execute [" + a + "]"));
        assertFalse(BFTrackerEngine.LOG.toString().contains(String.valueOf(b)));
        assertFalse(BFTrackerEngine.LOG.contains(BILL + " execute []"));

        // With iswriteback off, no bill is written back, whatever the condition.
        setChangeModel("iswriteback", false);
        assertEquals(Collections.emptySet(), ChangeHelper.getNeedWBBills(BILL, new HashSet<>(Arrays.asList(a, b))));
    }

    @Test
    public void theLatestLoggedFieldsAreMarkedOnTheView() {
        BillView view = Example.open(list, a, "revise-1");
        view.getModel().setValue("remark", "revised");
        // Row 1 is B-001's second entry line; the check below expects the mark on that row.
        view.getModel().setValue("qty", 15, 1);
        view.invokeOperation("revisesave");
        view.close();
        // The row key comes from the view's data entity after close.
        Object row = view.getModel().getDataEntity().getDynamicObjectCollection(ENTRY).get(1).getPkValue();

        Map<String, Map<String, List<String>>> fields = ChangeHelper.getLastestLogFields(a, BILL);
        // The header change is filed under "HEAD" and row "0", the entry change under the entry
        // key and the row's key as text.
        assertEquals(Collections.singletonList("remark"), fields.get("HEAD").get("0"));
        assertEquals(Collections.singletonMap(String.valueOf(row), Collections.singletonList("qty")), fields.get(ENTRY));

        // A plain opening with no lock key, used only to receive the marks.
        BillView opened = Example.open(list, a, null);
        ChangeHelper.markChangeField(opened, fields);
        Map<?, ?> remarkItem = (Map<?, ?>) opened.getControlMetadata().get("remark").get("item");
        // The header field gets background #ffebd2 in its item metadata, and the grid gets exactly
        // one cell style, on row 1 and field qty, in the same colour.
        assertEquals("#ffebd2", remarkItem.get("bc"));
        List<CellStyle> styles = ((EntryGrid) opened.getControl(ENTRY)).getCellStyles();
        assertEquals(1, styles.size());
        assertEquals(1, styles.get(0).getRow());
        assertEquals("qty", styles.get(0).getFieldKey());
        assertEquals("#ffebd2", styles.get(0).getBackColor());
    }
}
