package kd.hr.hom.business.domain.service.rulecode;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 编码规则取号后的业务校验：剔除已被占用的编号
 */
public interface IRuleCodeBusinessCheckService {

    /**
     * @param list 编码规则生成的编号
     * @return 可用的编号
     */
    List<String> checkNumber(List<String> list);

    /**
     * @param list 待校验的编号
     * @param usedDys 已占用这些编号的数据
     * @param numberField 编号字段
     * @return 未被占用的编号
     */
    default List<String> getValidCode(List<String> list, DynamicObject[] usedDys, String numberField) {
        // A null usedDys array throws; an empty one leaves every number valid.
        Set<String> usedNumbers = Stream.of(usedDys).map(dy -> dy.getString(numberField))
            .collect(Collectors.toSet());
        // Keeps the order and any duplicates of list. Example: list A1, A2, A3 with A2 used gives
        // A1, A3.
        return list.stream().filter(number -> !usedNumbers.contains(number)).collect(Collectors.toList());
    }
}
