/*
 * Handles the "getempno" list operation. It requires at least one selected row and tries to lock
 * every selected id under hom_personwaitonbrd/getempno. If all locks succeed, it opens the
 * hom_empnumberrule form as a modal editor with the ids; if any lock fails, it releases the locks
 * it did get and lists the names of the blocked bills. On success the locks are left held, since
 * this class releases them only on partial failure.
 */
package kd.hr.hom.formplugin.web.personmange;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.business.domain.service.common.IHomDataMutexService;
import kd.hr.hom.common.constant.EmpNoRuleCodeConstants;

public class OnbrdGetEmpNoPlugin extends HRDataBaseList implements EmpNoRuleCodeConstants {
    static final Log LOGGER = LogFactory.getLog(OnbrdGetEmpNoPlugin.class);

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();

        if (HRStringUtils.equals("getempno", operateKey)) {
            this.showNumberCodePage();
        }
    }

    /**
     * 生成工号
     */
    public void showNumberCodePage() {
        IListView listView = (IListView) this.getView();
        ListSelectedRowCollection rows = listView.getSelectedRows();
        // With no selected rows, an error is shown and no lock is attempted.
        if (rows.size() <= 0) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请先选择需要生成工号的数据！", "OnbrdGetEmpNoPlugin_1", "hr-hom-formplugin",
                            new Object[0]));
            return;
        }
        this.showPage(rows);
    }


    /**
     * 生成工号
     */
    public void showPage(ListSelectedRowCollection rows) {
        // This repeats the emptiness check for callers that invoke showPage directly.
        if (CollectionUtil.isEmpty(rows)) {
            return;
        }
        // Primary keys are converted through toString, so each must be a numeric string or
        // Long.valueOf throws.
        Long[] onbrdIdArray = Arrays.stream(rows.getPrimaryKeyValues()).map(pkId -> Long.valueOf(pkId.toString()))
                .toArray(Long[]::new);

        List<Long> failList = getBatchLock(rows);
        if (!CollectionUtils.isEmpty(failList)) {
            showLockString(failList);
            return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("hom_empnumberrule");
        showParameter.setStatus(OperationStatus.EDIT);
        // The form receives the ids as a Long array under "select_ids".
        showParameter.setCustomParam("select_ids", onbrdIdArray);
        this.getView().showForm(showParameter);
    }

    /**
     * Locking is all or nothing. For example, if three rows are selected and one lock fails, the
     * two acquired locks are released and the list with the single failed id is returned. An empty
     * list means every row is locked.
     */
    public List<Long> getBatchLock(ListSelectedRowCollection selectRows) {
        List<Long> ids = selectRows.stream().map(selRow -> Long.valueOf(selRow.getPrimaryKeyValue().toString()))
                .collect(Collectors.toList());
        IHomDataMutexService homDataMutexService = IHomDataMutexService.getInstance();
        Map<Long, Boolean> batchRequireResult = homDataMutexService.batchRequire(ids, "hom_personwaitonbrd", "getempno",
                true);
        List<Long> failLockIds = batchRequireResult.entrySet().stream().filter(entry -> !entry.getValue())
                .map(Map.Entry::getKey).collect(Collectors.toList());
        List<Long> successLockIds = batchRequireResult.entrySet().stream().filter(entry -> entry.getValue())
                .map(Map.Entry::getKey).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(failLockIds)) {
            homDataMutexService.batchRelease(successLockIds, "hom_personwaitonbrd", "getempno");
        }
        return failLockIds;
    }

    private void showLockString(List<Long> ids) {
        // Bill names are read from hom_onbrdbillbase for the failed ids.
        DynamicObject[] onbrdBills = HomCommonRepository.queryDynamicObjectByPks("hom_onbrdbillbase", "name",
                ids.toArray(new Long[ids.size()]));
        // If no bills are found for the ids, it only logs and shows no message.
        if (ArrayUtils.isEmpty(onbrdBills)) {
            LOGGER.info("OnbrdGetEmpNoPlugin_showLockString_nothing");
            return;
        }
        List<String> nameList = Arrays.stream(onbrdBills).map(dy -> dy.getString("name")).collect(Collectors.toList());
        // List.toString yields "[a, b]", and the substring strips the brackets, so the message
        // embeds "a, b".
        String msg = nameList.toString();
        String tipText = ResManager.loadKDString("%s正在生成工号，不能进行此操作。", "OnbrdGetEmpNoPlugin_2",
                "hr-hom-formplugin", msg.substring(1, msg.length() - 1));
        this.getView().showTipNotification(tipText);
    }
}
