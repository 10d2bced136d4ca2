// Stands in for the platform class kd.bos.servicehelper.coderule.CodeRuleServiceHelper.
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 编码规则取号。实体的规则取自实体 bos_coderule（bizobject：实体编码，prefix，seriallength），
 * 没有配置时每个实体都有默认规则：无前缀、6 位流水号。编号 = 前缀 + 补零的流水号，流水号按实体从 1 递增；
 * 回收的编号优先（从小到大）再次分配。
 */
public class CodeRuleServiceHelper {

    public static final String ENTITY = "bos_coderule";

    /**
     * Serials and recycled numbers live only in this process's memory and start empty again after
     * a restart, unlike the platform, which stores them.
     */
    private static final Map<String, Long> SERIALS = new ConcurrentHashMap<>();

    private static final Map<String, TreeSet<String>> RECYCLED = new ConcurrentHashMap<>();

    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject data, String orgId) {
        CodeRuleInfo rule = new CodeRuleInfo();
        rule.setBizObjectId(entityNumber);
        DynamicObject config = new HRBaseServiceHelper(ENTITY).loadDynamicObject(
            new QFilter("bizobject", "=", entityNumber));
        if (config != null) {
            rule.setPrefix(config.getString("prefix") == null ? "" : config.getString("prefix"));
            if (config.getInt("seriallength") > 0) {
                rule.setSerialLength(config.getInt("seriallength"));
            }
        }
        return rule;
    }

    public static String getNumber(CodeRuleInfo codeRule, DynamicObject data) {
        if (codeRule == null) {
            return "";
        }
        String entityNumber = codeRule.getBizObjectId();
        synchronized (CodeRuleServiceHelper.class) {
            TreeSet<String> recycled = RECYCLED.get(entityNumber);
            if (recycled != null && !recycled.isEmpty()) {
                return recycled.pollFirst();
            }
            long serial = SERIALS.getOrDefault(entityNumber, 0L) + 1;
            SERIALS.put(entityNumber, serial);
            StringBuilder number = new StringBuilder(String.valueOf(serial));
            while (number.length() < codeRule.getSerialLength()) {
                number.insert(0, '0');
            }
            return codeRule.getPrefix() + number;
        }
    }

    public static String[] getBatchNumber(String entityNumber, DynamicObject data, String orgId, int count) {
        CodeRuleInfo rule = getCodeRule(entityNumber, data, orgId);
        String[] numbers = new String[Math.max(count, 0)];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = getNumber(rule, data);
        }
        return numbers;
    }

    /**
     * 回收未使用的编号，供再次分配
     */
    public static void recycleNumber(String entityNumber, DynamicObject data, String orgId, String number) {
        synchronized (CodeRuleServiceHelper.class) {
            RECYCLED.computeIfAbsent(entityNumber, key -> new TreeSet<>()).add(number);
        }
    }
}
