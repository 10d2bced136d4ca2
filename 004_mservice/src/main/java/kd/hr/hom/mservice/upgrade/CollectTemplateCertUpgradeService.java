/*
 * Adds three certificate field rows to the certificate information group of every information
 * collection template and saves each changed template as a new history version; on the other
 * branch it runs a bundled SQL script. afterExecuteSqlWithResult picks the branch through
 * isDeploy, which looks for any template row outside the two preset id/version pairs. On the
 * object branch, initCollectTemplate calls addField to edit the template in memory. Only when the
 * certificate group exists does it then call saveNewDyn to store a history copy and point the
 * template's vid at it. All work runs in one required transaction, which is marked for rollback
 * when an exception reaches the outer catch.
 */
package kd.hr.hom.mservice.upgrade;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMetaDataServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.common.constant.InfoGroupFieldConstants;

/**
 * @Description 信息采集模版添加证件字段
 */
public class CollectTemplateCertUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(CollectTemplateCertUpgradeService.class);
    /**
     * 证件信息分组
     */
    private static final Long CERT_INFO_GROUP_ID = 1247809374760493056L;
    private static final Long CERT_ISIDENTITY_ID = 1592895928929368065L; // 证件是否标识人
    private static final Long CERT_ISMAJOR_ID = 1592895928929368064L; // 是否主要证件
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
                // All templates share one transaction, so an exception on any one of them marks
                // the whole batch for rollback.
                DynamicObject[] dynamicObjects = HomCommonRepository
                        .queryDynamicObjects("hom_infocollectconfig", "", new QFilter[] {QFilter.isNotNull("number")});
                for (DynamicObject collectConfig : dynamicObjects) {
                    this.initCollectTemplate(collectConfig);
                }

            }else {
                // Each non-empty line of the script runs as its own statement on the hrb.hom
                // route, so a statement in the file has to fit on one line. An IOException while
                // reading is logged here and leaves success true.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(this.getClass().getResourceAsStream("/upgrade/collect_template_cert_upgrade0302.sql")))) {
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
            // closed. The failure is reported through the result instead of being rethrown.
            status.markRollback();
            success = false;
        } finally {
            status.close();
        }
        logger.info("End Start CollectTemplateUpgrade");

        UpgradeResult upgradeResult = new UpgradeResult();
        // The level is warning on both outcomes; only the log text and the success flag depend on
        // success.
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
        final String sql = "select fid,fvid from t_hom_infocollectconfig;";
        DataSet dataSet = HRDBUtil.queryDataSet("PreStartDateUpgradeService",dbRoute, sql, null);
        // An empty template table also selects the script branch.
        if (dataSet.isEmpty()) {
            return false;
        }
        // Preset rows are matched by the exact fid_vid string. A row with the first preset fid but
        // any other fvid builds a key missing from this list, so the method returns true.
        List<String> knownKeys = new ArrayList<String>(){
            {
                // 预置模板的 id_vid
                add("1418346573317963776_1512348423276214272");
                add("1418375810309586944_1512348424391900160");
            }
        };
        Iterator<Row> iterator = dataSet.iterator();
        while (iterator.hasNext()) {
            Row next = iterator.next();
            String id = next.getString("fid");
            String vid = next.getString("fvid");
            // Returns on the first row that matches no preset pair. False is reached only when
            // every row matches one.
            if (!knownKeys.contains(id+"_"+vid)) {
                 return true;
            }
        }
        return false;
    }

    /**
     * 初始化信息采集模板
     * @param collectDyn 信息采集
     */
    private void initCollectTemplate(DynamicObject collectDyn) {
        //更新主表
        boolean result = addField(collectDyn);
        // A template without the certificate group gets no new version. A template with the group
        // is versioned even when all three fields were already present.
        if (!result) {
            return;
        }
        //新增一版
        saveNewDyn(collectDyn);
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
        // The history row has to be saved first, because the id of the saved object returned here
        // becomes the template's new vid.
        history = (DynamicObject)hrBaseServiceHelper.saveOne(history);
        collectDyn.set("vid", history.getLong("id"));
        // Writing the template back last stores the new vid together with the rows added by
        // addField.
        HomCommonRepository.updateDynamicObject("hom_infocollectconfig", collectDyn);
    }

    /**
     * 添加字段
     * @return 是否存在证件信息分组
     */
    private boolean addField(DynamicObject collectDyn) {
        // 遍历所有的分组
        Optional<DynamicObject> infogroupentity = collectDyn.getDynamicObjectCollection("infogroupentity")
                .stream()
                // 获取证件信息分组
                .filter(infoGroupEntry -> CERT_INFO_GROUP_ID.equals(infoGroupEntry.getLong("infogroup.id")))
                .findFirst();
        // Only the first entry with the certificate group id is edited. Returning false tells
        // initCollectTemplate to skip versioning.
        if (!infogroupentity.isPresent()) {
            return false;
        }
        DynamicObject certInfoGroup =  infogroupentity.get();
        DynamicObjectCollection infofieldentity = certInfoGroup.getDynamicObjectCollection("infofieldentity");
        // 判断字段是否已经存在
        Optional<DynamicObject> permanentField = infofieldentity.stream()
                .filter(fieldEntry -> InfoGroupFieldConstants.CERT_CARDLOCATION_ID.equals(fieldEntry.getLong("field.id")))
                .findFirst();
        // Each of the three checks searches the live collection, so a rerun adds no second row for
        // a field that is already there.
        if (!permanentField.isPresent()) {
            // 添加字段
            DynamicObject newField = infofieldentity.addNew();
            newField.set("field_id", InfoGroupFieldConstants.CERT_CARDLOCATION_ID);
            newField.set("fieldmustinput", Boolean.FALSE);// 必录
            newField.set("fieldapprove", Boolean.FALSE);
            newField.set("fieldrecheck", Boolean.FALSE);// 复核
            // Integer.MAX_VALUE gives the new row the largest possible seq, so it sorts after
            // existing fields; rows added together share this value.
            newField.set("seq", Integer.MAX_VALUE);
        }

        Optional<DynamicObject> certIdentityField = infofieldentity.stream()
                .filter(fieldEntry -> CERT_ISIDENTITY_ID.equals(fieldEntry.getLong("field.id")))
                .findFirst();
        if (!certIdentityField.isPresent()) {
            // 添加字段
            DynamicObject newField = infofieldentity.addNew();
            newField.set("field_id", CERT_ISIDENTITY_ID);
            newField.set("fieldmustinput", Boolean.FALSE);// 必录
            newField.set("fieldapprove", Boolean.FALSE);
            newField.set("fieldrecheck", Boolean.FALSE);// 复核
            newField.set("seq", Integer.MAX_VALUE);
        }
        Optional<DynamicObject> certMajorField = infofieldentity.stream()
                .filter(fieldEntry -> CERT_ISMAJOR_ID.equals(fieldEntry.getLong("field.id")))
                .findFirst();
        if (!certMajorField.isPresent()) {
            // 添加字段
            DynamicObject newField = infofieldentity.addNew();
            newField.set("field_id", CERT_ISMAJOR_ID);
            newField.set("fieldmustinput", Boolean.FALSE);// 必录
            newField.set("fieldapprove", Boolean.FALSE);
            newField.set("fieldrecheck", Boolean.FALSE);// 复核
            newField.set("seq", Integer.MAX_VALUE);
        }
        // True whenever the certificate group was found, whether or not any row was added.
        return true;
    }
}
