package kd.bos.ext.scmc;

import static kd.bos.ext.scmc.example.Example.BILL;
import static kd.bos.ext.scmc.example.Example.ENTRY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.example.Example;
import kd.bos.ext.scmc.operation.changemodel.helper.ChangeHelper;
import kd.bos.ext.scmc.operation.changemodel.plugin.ReviseFormPlugin;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.bill.BillView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The revise cycle, the normal opening and the change content, run from bill views. */
public class ReviseViewTest {
    private Object a;
    private BillView list;

    @Before
    public void setUp() {
        a = Example.setUp()[0].getPkValue();
        list = new BillView(new FormShowParameter(), null);
    }

    private static Object background(BillView view, String key) {
        return ((Map<?, ?>) view.getControlMetadata().get(key).get("item")).get("bc");
    }

    @Test
    public void aReviseOpeningLocksTheBillAndOpensItsRevisableFields() {
        BillView view = Example.open(list, a, "revise-1");

        assertEquals(true, view.getEnabled().get("remark"));
        assertEquals(true, view.getEnabled().get("qty"));
        assertEquals("#ffebd2", background(view, "remark"));
        assertEquals("#ffebd2", ((EntryGrid) view.getControl(ENTRY)).getColumnProperties().get("qty").get("bc"));
        assertEquals(false, view.getVisible().get("bar_revise"));
        assertEquals(true, view.getVisible().get("bar_revisesave"));
        assertEquals("B1", view.getModel().getValue("changestatus"));
        assertFalse(view.getModel().getDataChanged());
        assertNull(list.getPageCache().get("isRevise" + a));
        try {
            Example.open(list, a, "revise-2");
            fail("a locked bill was opened for revision again");
        } catch (KDBizException e) {
            assertEquals("Bill B-001 is locked by revise-1.", e.getMessage());
        }
    }

    @Test
    public void theReviseCycleRunsFromTheView() {
        BillView view = Example.open(list, a, "revise-1");
        view.getModel().setValue("remark", "revised");
        view.getModel().setValue("qty", 15, 0);

        assertTrue(view.invokeOperation("revisesave").isSuccess());
        assertTrue(view.invokeOperation("revisesubmit").isSuccess());
        assertEquals("B2", ChangeHelper.getChangeStatusByLog(BILL, a));
        assertEquals(false, view.getEnabled().get("remark"));
        assertEquals(false, view.getEnabled().get("qty"));
        assertNull(view.getFormShowParameter().getCustomParam("opkey" + a));
        Example.open(list, a, "revise-2").close();

        assertTrue(view.invokeOperation("reviseunsubmit").isSuccess());
        assertTrue(view.invokeOperation("revisesubmit").isSuccess());
        assertTrue(view.invokeOperation("revisevalid").isSuccess());
        assertEquals("C", view.getModel().getValue("changestatus"));
        assertEquals(true, view.getVisible().get("bar_revise"));
    }

    @Test
    public void reviseSubmitWithoutLockOrRevisedLogRunsNoOperation() {
        BillView view = Example.open(list, a, null);

        OperationResult result = view.invokeOperation("revisesubmit");

        assertFalse(result.isSuccess());
        assertEquals(Collections.singletonList("请先点击“更正”操作，再进行“更正提交”。"), view.getTips());
        assertNull(ChangeHelper.getChangeStatusByLog(BILL, a));
    }

    @Test
    public void aNormalOpeningClearsTheLockKeyAndClosingReleasesTheLock() {
        BillView revising = Example.open(list, a, "revise-1");
        revising.close();
        Example.open(list, a, "revise-2");

        FormShowParameter parameter = new FormShowParameter();
        parameter.setParentPageId(list.getPageId());
        parameter.setCustomParam("opkey" + a, "revise-2");
        BillView view = new BillView(parameter, BusinessDataServiceHelper.loadSingle(a, BILL, null));
        view.addPlugin(new ReviseFormPlugin());
        view.open();

        assertNull(parameter.getCustomParam("opkey" + a));
        assertEquals(false, view.getEnabled().get("remark"));
        assertEquals(false, view.getVisible().get("bar_revisesave"));
    }

    @Test
    public void aClickOnALoggedCellFocusesItsChangeNode() {
        BillView view = Example.open(list, a, "revise-1");
        view.getModel().setValue("qty", 15, 0);
        view.invokeOperation("revisesave");
        Object row = view.getModel().getDataEntity().getDynamicObjectCollection(ENTRY).get(0).getPkValue();
        BillView bill = Example.openWithContentView(a, row + "material", row + "qty");

        ((EntryGrid) bill.getControl(ENTRY)).click(0, "qty");

        TreeView tree = bill.getView((String) bill.getFormShowParameter().getCustomParam("contentview_pageid"))
                .getControl("changetreeview");
        assertEquals(row + "qty", tree.getFocusNode().getId());
        assertEquals(Arrays.asList(row + "qty"), tree.getExpanded());
    }
}
