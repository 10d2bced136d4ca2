/*
 * Wraps the platform code-rule service to hand out numbers for an entity and to give unused ones
 * back. codeRuleHandler fetches a batch through getCodeNo and lets an entity-specific check
 * service drop numbers that are already in use. It then calls itself for the shortfall until the
 * collected list reaches the expected total. recycleNumber returns a single number to the rule.
 */
package kd.hr.hom.business.application.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hom.business.domain.service.rulecode.CodeServiceFactory;
import kd.hr.hom.business.domain.service.rulecode.IRuleCodeBusinessCheckService;

/**
 * 编码规则工具：取号（排除业务上已被占用的编号）和回收编号
 */
public class RuleCodeUtils {

    private static final Log LOGGER = LogFactory.getLog(RuleCodeUtils.class);

    /**
     * 编码规则所在组织，为空时按编码规则的默认组织
     */
    private static final String ORG_ID = "";

    private RuleCodeUtils() {
    }

    /**
     * 按编码规则取号，直到取够期望数量的可用编号
     *
     * @param dy 用来匹配编码规则的数据，实体编码取自其实体类型
     * @param numberList 收集可用编号
     * @param count 本次取号数量
     * @param expectNum 期望的编号总数
     */
    public static void codeRuleHandler(DynamicObject dy, List<String> numberList, int count, int expectNum) {
        // A null target list or a non-positive count stops the handler without fetching anything.
        if (numberList == null || count <= 0) {
            return;
        }
        String entityId = dy.getDataEntityType().getName();
        List<String> codes = getCodeNo(entityId, dy, count);
        // An empty batch means the rule produced nothing, so the recursion stops here instead of
        // asking again.
        if (codes.isEmpty()) {
            LOGGER.info("codeRuleHandler: no code from rule, entity:{}", entityId);
            return;
        }
        // When no check service is returned for the entity, every fetched number is kept as it is.
        IRuleCodeBusinessCheckService service = CodeServiceFactory.getService(entityId);
        if (service != null) {
            codes = service.checkNumber(codes);
        }
        // A null result from checkNumber adds nothing this round, and the shortfall is requested
        // again below.
        if (codes != null) {
            numberList.addAll(codes);
        }
        // 编号数量满足预期后结束，否则继续补取差额
        if (numberList.size() >= expectNum) {
            return;
        }
        // E.g. expectNum is 5 and the first batch has 5 codes, 2 of them taken: the list now holds
        // 3, so the next call asks for 5 - 3 = 2.
        codeRuleHandler(dy, numberList, expectNum - numberList.size(), expectNum);
    }

    /**
     * 按编码规则取号
     *
     * @return 编号，无编码规则时为空列表
     */
    public static List<String> getCodeNo(String entityId, DynamicObject dy, int count) {
        String[] numbers = CodeRuleServiceHelper.getBatchNumber(entityId, dy, ORG_ID, count);
        if (HRArrayUtils.isEmpty(numbers)) {
            return new ArrayList<>(0);
        }
        // The result is copied into an ArrayList so it can be resized, since codeRuleHandler hands
        // it on to checkNumber and its callers append to it.
        return new ArrayList<>(Arrays.asList(numbers));
    }

    /**
     * 回收未使用的编号，供编码规则再次分配
     *
     * @param dy 用来匹配编码规则的数据，实体编码取自其实体类型
     * @param number 要回收的编号
     */
    public static void recycleNumber(DynamicObject dy, String number) {
        // A null or empty number is ignored and nothing is sent to the code-rule service.
        if (number == null || number.isEmpty()) {
            return;
        }
        String entityId = dy.getDataEntityType().getName();
        CodeRuleServiceHelper.recycleNumber(entityId, dy, ORG_ID, number);
        LOGGER.info("recycleNumber entity:{}, number:{}", entityId, number);
    }
}
