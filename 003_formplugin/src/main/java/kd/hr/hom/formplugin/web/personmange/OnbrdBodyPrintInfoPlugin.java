/*
 * Supplies data to a print template's custom data sources. On each call it loads the onboarding
 * bill and the candidate's address history, then fills one row according to the data source name.
 * For "hcf_address" it puts the home and communication addresses and skips the household-register
 * type. For "hom_onbrd" it picks the position name from the proposed-position type. Exactly one
 * row is added per call, empty when the name matches neither source.
 */
package kd.hr.hom.formplugin.web.personmange;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.hcf.IHomToHcfAppService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.common.constant.HcfCandidateConstants;
import kd.hr.hom.common.enums.PositionTypeEnum;

/**  
* @Description: 入职办理单打印格式业务解析插件
*/
public class OnbrdBodyPrintInfoPlugin extends AbstractPrintPlugin {

    /**
     * Logger used to trace each address row while it is mapped.
     */
    private static final Log LOGGER = LogFactory.getLog(OnbrdBodyPrintInfoPlugin.class);

    private static final String HCF_HOMEADDRESS = "hcf_homeaddress";
    private static final String HCF_ADDRESS = "hcf_address";
    private static final String HCF_TELLADDRESS = "hcf_telladdress";

    private static final String HOM_ONBRD = "hom_onbrd";
    private static final String HOM_POSITION = "hom_position";

    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {

        super.loadCustomData(evt);
        // 查询单据体字段
        String selProp = new StringBuilder().append("id").append(",")
                .append("name").append(",")
                .append("candidate").append(",")
                .append("apositiontype").append(",")
                .append("aposition").append(",")
                .append("stdposition").append(",")
                .append("ajob").toString();
        // The print data source's primary key is cast to Long and used as the bill id.
        Long pkId = (Long) evt.getDataSource().getPkId();
        DynamicObject onbrdDyObj = IOnbrdBillDomainService.getInstance().findOnbrdBillById(selProp, pkId);
        Long candidateId = onbrdDyObj.getLong("candidate.id");
        // 根据候选人id查询候选人地址
        DynamicObjectCollection hcfAddressList = IHomToHcfAppService.getInstance().getHisMultiRowEntity(candidateId, "hcf_canaddress");
        CustomDataSource customDataSource = evt.getDataSource();
        List<DataRowSet> customDataRows = evt.getCustomDataRows();
        DataRowSet dataRowSet = new DataRowSet();
        if (HCF_ADDRESS.equals(customDataSource.getDsName()) && !CollectionUtils.isEmpty(hcfAddressList)) {
            for (DynamicObject dynamicObject : hcfAddressList) {
                LOGGER.info("===ContactInfoPlugin dynamicObject==={}", dynamicObject.toString());
                // Rows without an address type are skipped.
                DynamicObject addressType = dynamicObject.getDynamicObject("addresstype");
                if(Objects.isNull(addressType)) {
                    continue;
                }
                Long addressTypeId = addressType.getLong("id");
                // 过滤户籍地址
                if (addressTypeId.equals(HcfCandidateConstants.ADDRESSTYPE_CN_HUKOUID)) {
                    continue;
                    // 家庭地址
                } else if (addressTypeId.equals(HcfCandidateConstants.ADDRESSTYPE_CN_PERSONID)) {
                    dataRowSet.put(HCF_HOMEADDRESS, new TextField(dynamicObject.getString("addressinfo")));
                    // 通讯地址
                } else if (addressTypeId.equals(HcfCandidateConstants.ADDRESSTYPE_CN_COMMUID)){
                    dataRowSet.put(HCF_TELLADDRESS, new TextField(dynamicObject.getString("addressinfo")));
                }
            }
        }

        if (HOM_ONBRD.equals(customDataSource.getDsName()) && !HRObjectUtils.isEmpty(onbrdDyObj)) {
            // 获取拟任信息
            String apositiontype = onbrdDyObj.getString("apositiontype");
            // 获取任职岗位名称
            if (HRStringUtils.equals(PositionTypeEnum.POSITIONTYPE_POSITION.getValue(), apositiontype)) {
                dataRowSet.put(HOM_POSITION, new TextField(onbrdDyObj.getString("aposition.name")));
            // 判断拟任信息-任职岗位类型为标准岗位
            } else if (PositionTypeEnum.POSITIONTYPE_STDPOSITION.getValue().equals(apositiontype)) {
                dataRowSet.put(HOM_POSITION, new TextField(onbrdDyObj.getString("stdposition.name")));
                // 其他类型取职位名称
            } else {
                dataRowSet.put(HOM_POSITION, new TextField(onbrdDyObj.getString("ajob.name")));
            }
        }
        // The row is added even when nothing was put into it.
        customDataRows.add(dataRowSet);
    }

}
