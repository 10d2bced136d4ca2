/*
 * Closing this reservation list also closes its parent form. After a successful "btn_reservation"
 * operation it opens "hom_reservationonbrd" as a modal for the selected bills, unless any of them
 * is enrolled. The selected primary keys are passed under both "id" and "onboardBillsid", with the
 * row count as "allperson".
 */
package kd.hr.hom.formplugin.web.reservation;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.IListView;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;

/**
 * 预约列表操作插件
 */
public class ReservationListOperationPlugin extends HRDataBaseList {


	@Override
	public void beforeClosed(BeforeClosedEvent event) {
		super.beforeClosed(event);
		// 关闭时一并关闭父页面
		IFormView parentView = this.getView().getParentView();
		// The parent closes first and sendFormAction pushes that change to the client.
		if(parentView != null){
			parentView.close();
			this.getView().sendFormAction(parentView);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// Empty or failed results stop here, so the modal opens only after success.
		if (HRObjectUtils.isEmpty(args.getOperationResult()) || !args.getOperationResult().isSuccess()) {
			return;
		}
		String operateKey = args.getOperateKey();
		IFormView formView = this.getView();
		// Only a list view has selected rows; other views skip the switch.
		if (formView instanceof IListView) {
			IListView listView = (IListView)formView;
			ListSelectedRowCollection selectedRows = listView.getSelectedRows();

			switch(operateKey) {
				case "btn_reservation":
					// Checks all selected keys together; an enrolled result shows a tip and no
					// form opens.
					if (IOnbrdBillDomainService.getInstance().isEnrolled(selectedRows.getPrimaryKeyValues())) {
						getView().showTipNotification(ResManager.loadKDString("单据已终止入职或已入职，请重新刷新页面",
							"ReservationOnbrdPlugin_0", "hr-hom-formplugin", new Object[0]));
						return;
					}
					BaseShowParameter baseShowParameter = new BaseShowParameter();
					baseShowParameter.setFormId("hom_reservationonbrd");
					baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
					baseShowParameter.setCustomParam("id", selectedRows.getPrimaryKeyValues());
					baseShowParameter.setCustomParam("allperson", selectedRows.size());
					baseShowParameter.setCustomParam("onboardBillsid", selectedRows.getPrimaryKeyValues());
					getView().showForm(baseShowParameter);
					break;
				default:
					break;
			}
		}
	}
}
