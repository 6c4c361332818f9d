/*
 * Tests the bill revise cycle through BillView forms opened from one shared list view. Each test
 * opens the example bill through Example.open with an operation key, or null for a normal opening.
 * It then sets model values or invokes operations and checks field enablement, colours, toolbar
 * visibility, change status, the change log and the per-bill lock. The lock is held by one key at
 * a time: a second key is refused until submit or close releases it.
 */
package kd.bos.ext.scmc;

import static kd.bos.ext.scmc.example.Example.BILL;
import static kd.bos.ext.scmc.example.Example.ENTRY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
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
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The revise cycle, the normal opening and the change content, run from bill views. */
public class ReviseViewTest {
    /**
     * Primary key of the first bill that Example.setUp returns; it is taken again before each
     * test.
     */
    private Object a;
    /**
     * Parent list view passed to every Example.open; its page cache and page id are checked in the
     * tests below.
     */
    private BillView list;

    @Before
    public void setUp() {
        // Example.setUp runs before every test, so each test starts from fresh example data.
        a = Example.setUp()[0].getPkValue();
        list = new BillView(new FormShowParameter(), null);
    }

    /**
     * Reads the "bc" colour from the control metadata's "item" map; a key without metadata or
     * without that map fails with an exception rather than returning null.
     */
    private static Object background(BillView view, String key) {
        return ((Map<?, ?>) view.getControlMetadata().get(key).get("item")).get("bc");
    }

    @Test
    public void aReviseOpeningLocksTheBillAndOpensItsRevisableFields() {
        BillView view = Example.open(list, a, "revise-1");

        assertEquals(true, view.getEnabled().get("remark"));
        assertEquals(true, view.getEnabled().get("qty"));
        // The head field uses the control metadata, while the entry column is read from the grid's
        // column properties; both get the same colour.
        assertEquals("#ffebd2", background(view, "remark"));
        assertEquals("#ffebd2", ((EntryGrid) view.getControl(ENTRY)).getColumnProperties().get("qty").get("bc"));
        assertEquals(false, view.getVisible().get("bar_revise"));
        assertEquals(true, view.getVisible().get("bar_revisesave"));
        assertEquals("B1", view.getModel().getValue("changestatus"));
        // Setting status B1 on a revise opening must not leave the model marked as changed.
        assertFalse(view.getModel().getDataChanged());
        assertNull(list.getPageCache().get("isRevise" + a));
        // While revise-1 holds the lock, another key is refused with a message naming the bill
        // number and the holder.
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
        // The change log holds B2 after submit, and the opkey custom parameter is gone; the open
        // with revise-2 below succeeds only because submit released the lock.
        assertEquals("B2", ChangeHelper.getChangeStatusByLog(BILL, a));
        assertEquals(false, view.getEnabled().get("remark"));
        assertEquals(false, view.getEnabled().get("qty"));
        assertNull(view.getFormShowParameter().getCustomParam("opkey" + a));
        Example.open(list, a, "revise-2").close();

        // Unsubmit and a second submit then run on the same view, and valid ends the cycle with
        // status C and the revise button shown again.
        assertTrue(view.invokeOperation("reviseunsubmit").isSuccess());
        assertTrue(view.invokeOperation("revisesubmit").isSuccess());
        assertTrue(view.invokeOperation("revisevalid").isSuccess());
        assertEquals("C", view.getModel().getValue("changestatus"));
        assertEquals(true, view.getVisible().get("bar_revise"));
    }

    /** The model still names a revisable field that the bill no longer has. */
    @Test
    public void reviseSubmitSkipsARevisableFieldTheBillLacks() {
        // Adds to the saved revise model a revisable row for "oldfield", which BILL's type has no
        // field for.
        DynamicObject model = ChangeHelper.getChangeModel4Revise(BILL);
        DynamicObject removed = model.getDynamicObjectCollection("revisefields").addNew();
        removed.set("revisefield", "oldfield");
        removed.set("canrevise", true);
        SaveServiceHelper.save(new DynamicObject[]{model});
        BillView view = Example.open(list, a, "revise-1");
        view.getModel().setValue("remark", "revised");
        // The save result is not asserted here; only submit has to succeed despite the unknown
        // field.
        view.invokeOperation("revisesave");

        assertTrue(view.invokeOperation("revisesubmit").isSuccess());
        assertEquals(false, view.getEnabled().get("remark"));
        assertNull(view.getFormShowParameter().getCustomParam("opkey" + a));
    }

    /** The model logs into zz_purorderlog, maps the status, version, changer and date fields, and logs qty no more but material, which is not revisable. */
    @Test
    public void theReviseCycleFollowsAModelWithItsOwnLogEntityAndFieldMapping() {
        // Registered under BILL, so every later lookup of BILL in this test gets this type with
        // revstatus, billversion, modifier and modifytime.
        BillEntityType billType = new BillEntityType(BILL, "billno", "billno", "billstatus", "revstatus", "billversion",
                "modifier", "modifytime", "remark");
        billType.addEntry(new EntryType(ENTRY, "material", "qty"));
        EntityMetadataCache.register(billType);
        MainEntityType logType = new MainEntityType("zz_purorderlog", "srcbillid", "srcbillversion", "changestatus");
        logType.addEntry(new EntryType("entryentity", "rowid", "entrykey", "fieldkey"));
        EntityMetadataCache.register(logType);
        // A bos_entityobject whose id names the log entity registered above; the model refers to
        // it through xbilllog.
        DynamicObject logEntity = new DynamicObject(new MainEntityType("bos_entityobject"));
        logEntity.set("id", "zz_purorderlog");
        DynamicObject model = ChangeHelper.getChangeModel4Revise(BILL);
        model.set("xbilllog", logEntity);
        // JSON pairs map each change name (changestatus, version, changer, changedate) to the bill
        // field that receives it.
        model.set("customparameter_tag", "[{\"name\":\"changestatus\",\"val\":\"revstatus\"},{\"name\":\"version\",\"val\":"
                + "\"billversion\"},{\"name\":\"changer\",\"val\":\"modifier\"},{\"name\":\"changedate\",\"val\":\"modifytime\"}]");
        DynamicObjectCollection fields = model.getDynamicObjectCollection("revisefields");
        // The expected log below shows this second row is qty's: qty changes from 10 to 15 yet is
        // not logged.
        fields.get(1).set("canreviselog", false);
        // Material gets canreviselog but no canrevise flag, yet its change is still expected in
        // the log.
        DynamicObject material = fields.addNew();
        material.set("revisefield", "material");
        material.set("canreviselog", true);
        SaveServiceHelper.save(new DynamicObject[]{model});
        DynamicObject bill = new DynamicObject(billType);
        bill.set("billno", "P-001");
        bill.set("billstatus", "C");
        // Starts at version 4, so the valid step is expected to store 5.
        bill.set("billversion", 4);
        bill.getDynamicObjectCollection(ENTRY).addNew().set("qty", 10);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        Object pk = bill.getPkValue();

        BillView view = Example.open(list, pk, "revise-1");
        // The opening writes B1 into the mapped field revstatus, not into changestatus.
        assertEquals("B1", view.getModel().getValue("revstatus"));
        view.getModel().setValue("remark", "revised");
        view.getModel().setValue("qty", 15, 0);
        view.getModel().setValue("material", "M-9", 0);
        assertTrue(view.invokeOperation("revisesave").isSuccess());
        Object row = view.getModel().getDataEntity().getDynamicObjectCollection(ENTRY).get(0).getPkValue();
        // Expected log: the head is keyed by row "0" and lists remark; the entry is keyed by the
        // row's primary key and lists only material.
        Map<String, Map<String, List<String>>> logged = new HashMap<>();
        logged.put("HEAD", Collections.singletonMap("0", Collections.singletonList("remark")));
        logged.put(ENTRY, Collections.singletonMap(String.valueOf(row), Collections.singletonList("material")));
        assertEquals(logged, ChangeHelper.getLastestLogFields(pk, BILL));
        // Status after the save, then after each step: submit B2, unsubmit B1, submit B2, valid C.
        List<String> statuses = new ArrayList<>();
        statuses.add(ChangeHelper.getChangeStatusByLog(BILL, pk));
        for (String operation : new String[]{"revisesubmit", "reviseunsubmit", "revisesubmit", "revisevalid"}) {
            assertTrue(operation, view.invokeOperation(operation).isSuccess());
            statuses.add(ChangeHelper.getChangeStatusByLog(BILL, pk));
        }

        assertEquals(Arrays.asList("B1", "B2", "B1", "B2", "C"), statuses);
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(pk, BILL, null);
        // Valid raised the version 4 to 5 and filled the mapped changer and date fields.
        assertEquals(5, stored.get("billversion"));
        assertEquals("admin", stored.getDynamicObject("modifier").get("name"));
        assertNotNull(stored.get("modifytime"));
    }

    @Test
    public void reviseSubmitWithoutLockOrRevisedLogRunsNoOperation() {
        // A null key opens the bill without taking the revise lock.
        BillView view = Example.open(list, a, null);

        OperationResult result = view.invokeOperation("revisesubmit");

        assertFalse(result.isSuccess());
        // The tip tells the user to run revise before revise submit; the operation fails before
        // any log is written.
        assertEquals(Collections.singletonList("请先点击“更正”操作，再进行“更正提交”。"), view.getTips());
        assertNull(ChangeHelper.getChangeStatusByLog(BILL, a));
    }

    @Test
    public void aNormalOpeningClearsTheLockKeyAndClosingReleasesTheLock() {
        // After the revising view is closed, revise-2 can open, which shows that close released
        // the lock.
        BillView revising = Example.open(list, a, "revise-1");
        revising.close();
        Example.open(list, a, "revise-2");

        // A normal opening that carries a stale opkey for revise-2, which still holds the lock.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setParentPageId(list.getPageId());
        parameter.setCustomParam("opkey" + a, "revise-2");
        BillView view = new BillView(parameter, BusinessDataServiceHelper.loadSingle(a, BILL, null));
        view.addPlugin(new ReviseFormPlugin());
        view.open();

        // ReviseFormPlugin removes the key on opening and leaves the form read-only, with the
        // revise save button hidden.
        assertNull(parameter.getCustomParam("opkey" + a));
        assertEquals(false, view.getEnabled().get("remark"));
        assertEquals(false, view.getVisible().get("bar_revisesave"));
    }

    @Test
    public void aClickOnALoggedCellFocusesItsChangeNode() {
        BillView view = Example.open(list, a, "revise-1");
        view.getModel().setValue("qty", 15, 0);
        // The save logs the qty change for the first entry row.
        view.invokeOperation("revisesave");
        Object row = view.getModel().getDataEntity().getDynamicObjectCollection(ENTRY).get(0).getPkValue();
        // Node ids of the content view are the row's primary key followed by the field key.
        BillView bill = Example.openWithContentView(a, row + "material", row + "qty");

        ((EntryGrid) bill.getControl(ENTRY)).click(0, "qty");

        // The content view is found through the page id that the bill view stores in its
        // contentview_pageid custom parameter.
        TreeView tree = bill.getView((String) bill.getFormShowParameter().getCustomParam("contentview_pageid"))
                .getControl("changetreeview");
        // Clicking the qty cell of row 0 focuses that row's qty node and expands only it.
        assertEquals(row + "qty", tree.getFocusNode().getId());
        assertEquals(Arrays.asList(row + "qty"), tree.getExpanded());
    }
}
