/*
 * Upgrades the two preset information collection templates, numbered 1010_s and 1020_s. It adds
 * the PERMANENT_FIELD_ID and CERT_ATTACHMENT_ID rows to their certificate group, reorders their
 * education group fields while they still sit at a preset version, and saves each template as a
 * new history version. isDeploy chooses between this object path and running a bundled SQL script
 * line by line; the script runs only when both preset templates are still found at preset
 * versions. All changes share one required transaction, which is marked for rollback on any
 * exception that reaches the outer catch.
 */
package kd.hr.hom.mservice.upgrade;

import com.google.common.collect.Maps;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Optional;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMetaDataServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;

/**
 * @desc 信息采集模板加了字段，需要新加版本
 */
public class CollectTemplateUpgradeService implements IUpgradeService{
    private static final Log logger = LogFactory.getLog(CollectTemplateUpgradeService.class);
    /**
     * 证件信息分组
     */
    private static final Long CERT_INFO_GROUP_ID = 1247809374760493056L;
    /**
     * 获取人员教育信息分组
     */
    private static final Long EDU_INFO_GROUP_ID = 1247809451256209408L;
    /**
     * 永久
     */
    private static final Long PERMANENT_FIELD_ID = 1452929340546243584L;
    /**
     * 证件附件
     */
    private static final Long CERT_ATTACHMENT_ID = 1452929340546243585L;
    /**
     * 教育信息字段顺序
     */
    private static final String EDU_ORDER_STR = "1249297648691749899,1249297648691749900,1249297648691749891,1249297648691749892,1249297648691749888,1249297648691749889,1249297648691749890,1249297648691749893,1249297648691749898,1249297648691749902,1249297648691749901,1249297648691749903,1249297648691749906,1249297648691749904,1255753217539722240,1249297648691749905,1408187915879632897,1249297648691749896,1249297648691749894,1408187915879632900";

    /**
     * 执行SQL后调用该方法。返回的UpgradeResult需要传入操作日志，是否成功等信息。<br/>
     *
     * @param ver           当前升级的版本号X.Y.Z
     * @param iteration     当前升级的服务包号W
     * @param dbKey         DB路由
     * @param sqlFileName   SQL脚本文件名
     * @return {@link UpgradeResult}
     * @see UpgradeResult
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        logger.info("Start CollectTemplateUpgrade");
        boolean success = true;
        // Every path reaches the finally block, so the handle is always closed.
        TXHandle status = TX.required();;
        try {
            if (this.isDeploy()) {
                // These are the preset version ids that isDeploy queries. initCollectTemplate
                // reorders a template's education fields only while its vid still equals the value
                // passed here.
                Long lastVid = 1419610723138432000L;
                this.initCollectTemplate("1010_s", lastVid);
                lastVid = 1419610132085496832L;
                this.initCollectTemplate("1020_s", lastVid);
            }else {
                // Each non-empty line of the script runs as its own statement on the hrb.hom
                // route. An IOException while reading is logged here and leaves success true.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(this.getClass().getResourceAsStream("/upgrade/collect_template_upgrade.sql")))) {
                    String line = "";
                    DBRoute dbRoute = new DBRoute("hrb.hom");
                    while ((line = reader.readLine()) != null) {
                        if (HRStringUtils.isEmpty(line)) {
                            continue;
                        }
                        HRDBUtil.execute(dbRoute, line, null);
                    }
                } catch (IOException e) {
                    logger.error("CollectTemplateUpgrade exception:", e);
                }
            }

        } catch (Exception e) {
            logger.error("CollectTemplateUpgrade exception:", e);
            // Marks the transaction for rollback so its writes are not kept when the handle is
            // closed; the failure is reported in the result.
            status.markRollback();
            success = false;
        } finally {
            status.close();
        }
        logger.info("End Start CollectTemplateUpgrade");

        UpgradeResult upgradeResult = new UpgradeResult();
        // The level is warning on both outcomes.
        upgradeResult.setEl("warning");
        if (success) {
            upgradeResult.setLog("CollectTemplateUpgrade Success");
        } else {
            upgradeResult.setLog("CollectTemplateUpgrade Fail");
        }
        upgradeResult.setSuccess(success);
        return upgradeResult;
    }

    /**
     * 是否为部署产品
     */
    private boolean isDeploy() {
        // Without form metadata for hom_infocollectconfig, the SQL script branch is taken.
        if (HRStringUtils.isEmpty(HRMetaDataServiceHelper.getFormMetaId("hom_infocollectconfig", "1WXB5G9/BL46"))) {
            return false;
        }
        DBRoute dbRoute = new DBRoute("hrb.hom");
        // Matches rows whose fid is one of the two preset templates and whose fvid is one of the
        // two preset versions.
        final String sql = "select fid from  t_hom_infocollectconfig where  fid in (1418346573317963776,1418375810309586944) and fvid in (1419610723138432000,1419610132085496832);";
        DataSet dataSet = HRDBUtil.queryDataSet("PreStartDateUpgradeService",dbRoute, sql, null);
        // No matching row, for example when both templates already have newer versions, selects
        // the object path.
        if (dataSet.isEmpty()) {
            return true;
        }
        // With both preset templates still at a preset version the fid count is 2 and the script
        // path runs. A count of 1 still selects the object path.
        int fid = dataSet.count("fid", true);
        return fid != 2;
    }

    /**
     * 初始化信息采集模板
     * @param templateNumber 模板number
     * @param lastVid 最新版本id
     */
    private void initCollectTemplate(String templateNumber, Long lastVid) {
        // Looked up by template number; addField and changeFieldOrder edit this object in memory
        // before saveNewDyn persists it.
        DynamicObject collectDyn = HomCommonRepository.queryDynamicObjectByNumber("hom_infocollectconfig", "", templateNumber);
        //更新主表
        addField(collectDyn);
        // 版本id仍为预置版本时调整教育信息字段顺序
        Long currentId = collectDyn.getLong("vid");
        if (HRObjectUtils.equals(currentId, lastVid)) {
            changeFieldOrder(collectDyn);
        }
        //新增一版
        saveNewDyn(collectDyn);
    }

    /**
     * 修改字段的顺序
     */
    private void changeFieldOrder(DynamicObject collectDyn) {
        Optional<DynamicObject> infogroupentity = collectDyn.getDynamicObjectCollection("infogroupentity")
                .stream()
                // 获取教育信息分组
                .filter(dynamicObject -> EDU_INFO_GROUP_ID.equals(dynamicObject.getLong("infogroup.id")))
                .findFirst();
        // Without an education group the order is left as it is.
        if (!infogroupentity.isPresent()) {
            return;
        }
        // The 20 listed ids map to their position: the first id gets seq 0, the second 1, through
        // 19 for the last.
        String[] split = EDU_ORDER_STR.split(",");
        // 字段id到目标顺序的映射
        Map<Long, Integer> map = Maps.newHashMapWithExpectedSize(3);
        Integer index = 0;
        for (String str :  split) {
            map.put(Long.parseLong(str), index++);
        }
        DynamicObject certInfoGroup =  infogroupentity.get();
        DynamicObjectCollection infofieldentity = certInfoGroup.getDynamicObjectCollection("infofieldentity");
        // Every row gets a new seq. A field missing from the list gets Integer.MAX_VALUE and sorts
        // after all listed fields.
        infofieldentity.forEach(dynamicObject -> dynamicObject.set("seq", map.getOrDefault(dynamicObject.getLong("field.id"), Integer.MAX_VALUE)));
    }

    /**
     * 新增一版
     */
    private void  saveNewDyn(DynamicObject collectDyn) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hom_infocollectconfighis");
        DynamicObject history = hrBaseServiceHelper.generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(collectDyn, history);
        // The history copy stores the template id in its vid, which links the version back to its
        // template.
        history.set("vid", collectDyn.getLong("id"));
        // The history row has to be saved first, because the id of the returned saved object
        // becomes the template's new vid.
        history = (DynamicObject)hrBaseServiceHelper.saveOne(history);
        collectDyn.set("vid", history.getLong("id"));
        // Writing the template back last stores the new vid together with the edited rows.
        HomCommonRepository.updateDynamicObject("hom_infocollectconfig", collectDyn);
    }

    /**
     * 添加字段
     */
    private void addField(DynamicObject collectDyn) {
        Optional<DynamicObject> infogroupentity = collectDyn.getDynamicObjectCollection("infogroupentity")
                .stream()
                // 获取证件信息分组
                .filter(infoGroupEntry -> CERT_INFO_GROUP_ID.equals(infoGroupEntry.getLong("infogroup.id")))
                .findFirst();
        // Without the certificate group nothing is added here, but initCollectTemplate still
        // reorders and versions the template.
        if (!infogroupentity.isPresent()) {
            return;
        }
        DynamicObject certInfoGroup =  infogroupentity.get();
        DynamicObjectCollection infofieldentity = certInfoGroup.getDynamicObjectCollection("infofieldentity");
        // 判断字段是否已经存在
        Optional<DynamicObject> permanentField = infofieldentity.stream()
                .filter(fieldEntry -> PERMANENT_FIELD_ID.equals(fieldEntry.getLong("field.id")))
                .findFirst();
        // Each check searches the live collection, so a rerun adds no second row for a field
        // already present.
        if (!permanentField.isPresent()) {
            // 添加字段
            DynamicObject newField = infofieldentity.addNew();
            newField.set("field_id", PERMANENT_FIELD_ID);
            newField.set("fieldmustinput", Boolean.FALSE);// 必录
            // This row is set for approval but is neither required nor rechecked.
            newField.set("fieldapprove", Boolean.TRUE);
            newField.set("fieldrecheck", Boolean.FALSE);// 复核
            // Integer.MAX_VALUE places the new row after the existing ones until changeFieldOrder
            // reassigns seq.
            newField.set("seq", Integer.MAX_VALUE);
        }

        Optional<DynamicObject> certAttField = infofieldentity.stream()
                .filter(fieldEntry -> CERT_ATTACHMENT_ID.equals(fieldEntry.getLong("field.id")))
                .findFirst();
        if (!certAttField.isPresent()) {
            // 添加字段
            DynamicObject newField = infofieldentity.addNew();
            newField.set("field_id", CERT_ATTACHMENT_ID);
            // The attachment row is required, approved and rechecked, with a fieldcount of 1.
            newField.set("fieldmustinput", Boolean.TRUE);// 必录
            newField.set("fieldapprove", Boolean.TRUE);
            newField.set("fieldrecheck", Boolean.TRUE);// 复核
            // The recheck standard is the localized text stored under key
            // CollectTemplateUpgradeService_0 in hr-hom-mservice.
            newField.set("fieldrecheckstand", ResManager.getLocaleString("为本人证件，且证件清晰，并在有效期以内","CollectTemplateUpgradeService_0","hr-hom-mservice"));// 复核标准
            newField.set("seq", Integer.MAX_VALUE);
            newField.set("fieldcount", 1);
        }
    }
}
