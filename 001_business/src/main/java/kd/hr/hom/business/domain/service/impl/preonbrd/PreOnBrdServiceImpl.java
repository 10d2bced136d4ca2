/*
 * Handles pre-onboarding bills: it loads them by id or by certificate number, blocks an undo
 * unless the bill status allows it, and checks incoming onboarding records for duplicates.
 * Duplicate checking is a chain of three steps. validatePreOnbrd calls buildPreOnbrdQFilter to
 * build the filters, queries hom_preonbrdentry with them, and then matches results back to the
 * inputs by certificate type and number. The query matches on phone, employee number, email or
 * certificate number, but only certificate matches are reported. No state is shared between calls
 * apart from the logger.
 */
package kd.hr.hom.business.domain.service.impl.preonbrd;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.domain.repository.PreOnBrdBillRepository;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.business.domain.service.preonbrd.IPreOnBrdService;
import kd.hr.hom.common.enums.PreOnBrdBillStatusEnum;

public class PreOnBrdServiceImpl implements IPreOnBrdService {

    private static final Log LOGGER = LogFactory.getLog(PreOnBrdServiceImpl.class);

    /**
     * Delegates straight to the repository singleton, with no extra filtering.
     */
    @Override
    public DynamicObject queryOne(String fields, long id) {
        return PreOnBrdBillRepository.getInstance().queryOne(fields, id);
    }

    @Override
    public void beforeValidateUnSubmit(AbstractFormPlugin formPlugin, BeforeDoOperationEventArgs args,
                                       String billStatus) {
        // Only the submitted and approving codes pass. Any other code, including null, fails both
        // equals checks, so the error is shown.
        if (!PreOnBrdBillStatusEnum.ALREADYSUBMIT.getCode().equals(billStatus)
                && !PreOnBrdBillStatusEnum.APPROVING.getCode().equals(billStatus)) {

            formPlugin.getView().showErrorNotification(ResManager.loadKDString(
                    "只可撤销单据状态为已提交/审批中的单据，"
                            + "当前单据状态为%s，不可撤销",
                    "PreOnBrdServiceImpl_24", "hr-hom-business", PreOnBrdBillStatusEnum.getName(billStatus)));

            // Cancelling the event stops the undo operation after the notification is shown.
            args.setCancel(true);
        }

    }

    @Override
    public DynamicObject[] query(String fields, List<Long> preOnBrdBillIds) {
        // Matches bills by primary key only, with no status restriction.
        QFilter qFilter = new QFilter("id", QCP.in, preOnBrdBillIds);
        return PreOnBrdBillRepository.getInstance().query(fields, new QFilter[]{qFilter});
    }

    @Override
    public DynamicObject[] queryByCerNos(String fields, List<String> perCerNos) {
        QFilter qFilter = new QFilter("entryentity.certificatenumber", QCP.in, perCerNos);
        // Restricts matches to bills in temporary storage, submitted, waiting for resubmission or
        // approving, so bills in any other status are ignored.
        QFilter eFilter = new QFilter("billstatus", QCP.in,
                new String[]{PreOnBrdBillStatusEnum.TEMPSTORAGE.getCode(),
                        PreOnBrdBillStatusEnum.ALREADYSUBMIT.getCode(),
                        PreOnBrdBillStatusEnum.WAITRESUBMIT.getCode(),
                        PreOnBrdBillStatusEnum.APPROVING.getCode()});
        return PreOnBrdBillRepository.getInstance().query(fields, new QFilter[]{qFilter, eFilter});
    }

    @Override
    public Table<Integer, String, DynamicObject> validatePreOnbrd(DynamicObject[] onbrdInfoList) {
        List<QFilter> qFilterList = buildPreOnbrdQFilter(onbrdInfoList);

        // Fetches the entries that match the filters built for all inputs at once, so the whole
        // batch needs only one query.
        DynamicObject[] dynamicObject = HomCommonRepository.queryDynamicObjects("hom_preonbrdentry", "",
                qFilterList.toArray(new QFilter[0]));

        Table<Integer, String, DynamicObject> table = HashBasedTable.create();
        // Entries with an empty certificate number are dropped, and the rest are grouped by
        // "typeId-number". For example, type id 10 with number "X1" gives the key "10-X1", so the
        // same number under another type does not collide.
        Map<String, List<DynamicObject>> certificatenumberCollect = Arrays.stream(dynamicObject)
                .filter((onbrd) -> HRStringUtils.isNotEmpty(onbrd.getString("certificatenumber")))
                .collect(Collectors.groupingBy((onbrd) -> onbrd.getString("certificatetype.id") + "-" + onbrd.getString("certificatenumber")));
        // Row keys start at 1, so row n of the table refers to the nth element of onbrdInfoList.
        Integer index = 0;

        for (DynamicObject onbrdInfo : onbrdInfoList) {
            // The index is incremented before any check, so inputs that are skipped still use up
            // their position and later rows keep the right number.
            index = index + 1;

            // When no stored entry has a certificate number, nothing is added and the returned
            // table is empty.
            if (!HRMapUtils.isEmpty(certificatenumberCollect)) {
                if (HRStringUtils.isNotEmpty(onbrdInfo.getString("certificatenumber")) && certificatenumberCollect
                        .containsKey(onbrdInfo.getString("certificatetype.id") + "-" + onbrdInfo.getString("certificatenumber"))) {
                    // Only the first stored entry in the matching group is recorded, in the single
                    // column "certificatenumber".
                    table.put(index, "certificatenumber",
                            certificatenumberCollect.get(onbrdInfo.getString("certificatetype.id") + "-" + onbrdInfo.getString("certificatenumber")).get(0));
                }
            }
        }
        return table;
    }

    /**
     * Builds the filter list used by validatePreOnbrd. It has two fixed conditions plus one
     * OR-combined condition over every non-empty phone, employee number, email and certificate
     * number from the inputs.
     */
    private List<QFilter> buildPreOnbrdQFilter(DynamicObject[] onbrdInfoList) {
        List<QFilter> qFilterList = new ArrayList<>();
        List<String> phoneList = new ArrayList<>();
        List<String> peremailList = new ArrayList<>();
        List<String> certificatenumberList = new ArrayList<>();
        List<String> employeenoList = new ArrayList<>();

        for (DynamicObject onbrdInfo : onbrdInfoList) {
            setValue(phoneList, onbrdInfo.getString("phone"));
            setValue(employeenoList, onbrdInfo.getString("employeeno"));
            setValue(peremailList, onbrdInfo.getString("peremail"));
            setValue(certificatenumberList, onbrdInfo.getString("certificatenumber"));
        }
        // Each non-empty value list either starts the OR chain or is OR-ed onto it. If all four
        // lists are empty, qFilter stays null and only the two fixed filters are returned.
        QFilter qFilter = null;
        if (!CollectionUtils.isEmpty(phoneList)) {
            QFilter tempQFilter = new QFilter("phone", QCP.in, phoneList);
            qFilter = qFilter == null ? tempQFilter : qFilter.or(tempQFilter);
        }
        if (!CollectionUtils.isEmpty(employeenoList)) {
            QFilter tempQFilter = new QFilter("employeeno", QCP.in, employeenoList);
            qFilter = qFilter == null ? tempQFilter : qFilter.or(tempQFilter);
        }
        if (!CollectionUtils.isEmpty(peremailList)) {
            QFilter tempQFilter = new QFilter("peremail", QCP.in, peremailList);
            qFilter = qFilter == null ? tempQFilter : qFilter.or(tempQFilter);
        }
        if (!CollectionUtils.isEmpty(certificatenumberList)) {
            QFilter tempQFilter = new QFilter("certificatenumber", QCP.in, certificatenumberList);
            qFilter = qFilter == null ? tempQFilter : qFilter.or(tempQFilter);
        }
        // Keeps only entries that are linked to an onboarding bill.
        qFilterList.add(QFilter.isNotNull("onbrd"));
        // The linked batch bill's status must be one of the four listed codes.
        List<String> billStatus = new ArrayList<String>(Arrays.asList("A,B,G,D".split(",")));
        qFilterList.add(new QFilter("prebatchonbrd.billstatus", QCP.in, billStatus));
        if (!HRObjectUtils.isEmpty(qFilter)) {
            qFilterList.add(qFilter);
        }
        return qFilterList;
    }


    /**
     * Null and empty values are skipped. Duplicates are kept, so repeated values appear more than
     * once in the IN list.
     */
    private void setValue(List<String> list, String value) {
        if (!StringUtils.isEmpty(value)) {
            list.add(value);
        }
    }

}
