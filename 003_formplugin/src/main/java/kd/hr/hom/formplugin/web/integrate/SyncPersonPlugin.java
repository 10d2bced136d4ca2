/*
 * Acts on the list view's selected onboarding records to trigger a person-data synchronisation
 * through IIntegrateService.syncHpfs after the btn_syncperson operation succeeds.
 * showSyncPersonPage turns the selected primary keys into Long ids and loads the bills through
 * OnbrdConfirmAppServiceImpl. It then sorts them by their synchstatus value. For one record it
 * refuses or syncs directly. For several it hands off to batchRetryHpfs, which leaves out records
 * already synced or in progress. Every path that triggers a sync then invokes "refresh" so the
 * list shows the new status.
 */
package kd.hr.hom.formplugin.web.integrate;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.IListView;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hom.business.application.impl.onbrd.OnbrdConfirmAppServiceImpl;
import kd.hr.hom.business.domain.service.integrate.IIntegrateService;
import kd.hr.hom.common.enums.SynchStatusEnum;

public class SyncPersonPlugin extends HRDataBaseList {

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		// A null operation result is treated as success, so the sync still starts when the
		// operation reported nothing.
		boolean isSuccess = afterDoOperationEventArgs.getOperationResult() == null
				|| afterDoOperationEventArgs.getOperationResult().isSuccess();
		if (isSuccess) {
			if ("btn_syncperson".equals(operateKey)) {
				showSyncPersonPage();
			}
		}
	}

	public void showSyncPersonPage() {
		IFormView formView = this.getView();
		if (formView instanceof IListView) {
			IListView listview = (IListView) formView;
			ListSelectedRowCollection selectedRows = listview.getSelectedRows();
			// An empty selection stops here with an error, before any database lookup.
			if(selectedRows.size() <= 0) {
				this.getView().showErrorNotification(ResManager.loadKDString("请先选择需要同步信息的人员！", "SyncPersonPlugin_0", "hr-hom-formplugin", new Object[0]));
				return;
			}
			// Each primary key is converted through its string form, so a key whose text is not a
			// whole number throws NumberFormatException here.
			Long[] onbrdIdArray = Arrays.stream(selectedRows.getPrimaryKeyValues()).map(pkId -> Long.valueOf(pkId.toString())).toArray(Long[]::new);
			IIntegrateService service = IIntegrateService.getInstance();
			DynamicObject[] onbrdBillInfos = new OnbrdConfirmAppServiceImpl().getOnbrdBillsForShowPage(onbrdIdArray);
			if (HRArrayUtils.isEmpty(onbrdBillInfos)) {
				this.getView().showErrorNotification(ResManager.loadKDString("在数据库找不到对应的记录！", "OnbrdConfirmPlugin_1", "hr-hom-formplugin", new Object[0]));
				return;
			}
			// A single selection gets a status-specific message; two or more records go to the
			// batch partitioning below.
			if (onbrdBillInfos.length == 1) {
				DynamicObject dy = onbrdBillInfos[0];
				String syncStatus = dy.getString("synchstatus");
				if (SynchStatusEnum.SYNCH_SUCCESS.getValue().equals(syncStatus)) {
					this.getView().showTipNotification(ResManager.loadKDString("所选数据已同步成功，请勿重复操作", "SyncPersonPlugin_3", "hr-hom-formplugin", new Object[0]));
					return;
				}
				if (SynchStatusEnum.SYNCH_DOING.getValue().equals(syncStatus)) {
					this.getView().showTipNotification(ResManager.loadKDString("所选数据正在同步，请稍候重试", "SyncPersonPlugin_4", "hr-hom-formplugin", new Object[0]));
					return;
				}
				// The ids sent are the selected keys, not the id read from the loaded record.
				service.syncHpfs(onbrdIdArray);
				this.getView().showSuccessNotification(ResManager.loadKDString("已触发同步，请稍后查看同步结果", "SyncPersonPlugin_2", "hr-hom-formplugin", new Object[0]));
				this.getView().invokeOperation("refresh");
			} else {
				batchRetryHpfs(onbrdBillInfos);
			}
		}
	}

	/**
	 * Splits the loaded records into three id lists by synchstatus: already succeeded, in
	 * progress, and everything else, which includes a missing status and counts as syncable.
	 */
	private void batchRetryHpfs(DynamicObject[] onbrdInfos) {
		IIntegrateService service = IIntegrateService.getInstance();
		List<Long> ids = new ArrayList<>(onbrdInfos.length);
		List<Long> ingIds = new ArrayList<>(onbrdInfos.length);
		List<Long> canSyncIds = new ArrayList<>(onbrdInfos.length);
		if (onbrdInfos.length > 0) {
			for (DynamicObject dy : onbrdInfos) {
				String syncStatus = dy.getString("synchstatus");
				if (SynchStatusEnum.SYNCH_SUCCESS.getValue().equals(syncStatus)) {
					ids.add(dy.getLong("id"));
				} else if (SynchStatusEnum.SYNCH_DOING.getValue().equals(syncStatus)) {
					ingIds.add(dy.getLong("id"));
				} else {
					canSyncIds.add(dy.getLong("id"));
				}
			}
		}
		// Checks run in this order: all syncable, all succeeded, all in progress, otherwise mixed.
		// Example: 5 records, 2 succeeded, 1 in progress gives the message with count 3 and a sync
		// of the remaining 2 ids.
		if (canSyncIds.size() == onbrdInfos.length) {
			service.syncHpfs(canSyncIds.toArray(new Long[0]));
			this.getView().showSuccessNotification(ResManager.loadKDString("已触发同步，请稍后查看同步结果", "SyncPersonPlugin_2", "hr-hom-formplugin", new Object[0]));
			this.getView().invokeOperation("refresh");
		} else {
			if (ids.size() == onbrdInfos.length) {
				this.getView().showTipNotification(ResManager.loadKDString("所选数据已同步成功，请勿重复操作", "SyncPersonPlugin_3", "hr-hom-formplugin", new Object[0]));
			} else {
				if (ingIds.size() == onbrdInfos.length) {
					this.getView().showTipNotification(ResManager.loadKDString("所选数据正在同步，请稍候重试", "SyncPersonPlugin_4", "hr-hom-formplugin", new Object[0]));
				} else {
					this.getView().showTipNotification(MessageFormat.format(ResManager.loadKDString("所选数据包含{0}条已同步成功或同步中的数据，已自动为您排除", "SyncPersonPlugin_5", "hr-hom-formplugin", new Object[0]), ids.size() + ingIds.size()));
					service.syncHpfs(canSyncIds.toArray(new Long[0]));
					this.getView().showSuccessNotification(ResManager.loadKDString("已触发同步，请稍后查看同步结果", "SyncPersonPlugin_2", "hr-hom-formplugin", new Object[0]));
					this.getView().invokeOperation("refresh");
				}
			}
		}
	}

}
