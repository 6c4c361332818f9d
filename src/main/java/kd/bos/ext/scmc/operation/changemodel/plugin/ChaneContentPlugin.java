/*
 * Form plugin for a change bill's change-content page that links entry-grid clicks to a change
 * tree on another page. registerListener attaches a cell-click listener to each entry grid named
 * by the change log. cellClick looks up the clicked entry and field, finds the matching node in a
 * tree cached by the content-view page, and then focuses and expands that node there.
 */
package kd.bos.ext.scmc.operation.changemodel.plugin;

import java.util.EventObject;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.scmc.operation.changemodel.helper.ChangeHelper;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;

/**
 * @Description: 
 * 变更单的“变更内容”界面
 */
public class ChaneContentPlugin extends AbstractBillPlugIn implements CellClickListener {
	
	@Override
	public void registerListener(EventObject event) {
		String entityId = this.getModel().getDataEntity().getDataEntityType().getName();
		Object pkId = this.getModel().getDataEntity().getPkValue();
		
		// The grid keys come from the change log for this bill, so only logged entries get the
		// listener.
		Set<String> entrys = ChangeHelper.getEntryKeyByLog(entityId,pkId);
		super.registerListener(event);
		for(String entry: entrys ) {
			EntryGrid grid = this.getControl(entry);
			if(grid != null) {
				grid.addCellClickListener(this);
			}
		}
	}
	
	@Override
	public void cellClick(CellClickEvent event) {
		int row = event.getRow();
		// The row index is used directly as an index into the grid's loaded entry data.
		DynamicObject entry = ((EntryGrid) event.getSource()).getEntryData().getDataEntitys()[row];
		String fieldKey = event.getFieldKey();
		FormShowParameter param =  this.getView().getFormShowParameter();		
		// The target page id is passed in as a custom parameter; if it is missing, or the page is
		// gone, a click does nothing.
		String contentview_pageid =(String) param.getCustomParam("contentview_pageid");
		if(StringUtils.isEmpty(contentview_pageid)) {
			return;
		}
		IFormView view = this.getView().getView(contentview_pageid);
		if(view == null) {
			return;
		}
		
		// 显示到变更树控件
		TreeView treeview = view.getControl("changetreeview");
		// 获取缓存的树节点
		String searchNodesCacheKey = view.getPageId() + "_searchNodes";
		// The tree is read from the target page's cache under "<pageId>_searchNodes", not from the
		// control.
		String treeJson = view.getPageCache().get(searchNodesCacheKey);
		if(StringUtils.isEmpty(treeJson)) {
			return;
		}
		TreeNode root = SerializationUtils.fromJsonString(treeJson, TreeNode.class);
		
		// Node ids are the entry's primary key joined to the field key; for example, pk 1001 and
		// field "qty" give "1001qty".
		String id = entry.getPkValue() + fieldKey;
		TreeNode node =  ChangeHelper.findNodeById(root,id);
		if(node != null) {
			treeview.focusNode(node);
			treeview.expand(node.getId());
			// Sends the queued tree actions to the other page so that the focus and expand show up
			// there.
			this.getView().sendFormAction(view);
		}		
	}
	
	
    
	@Override
	public void cellDoubleClick(CellClickEvent cellClickEvent) {
	    
	}
}
