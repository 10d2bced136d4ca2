package kd.hr.hom.api;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 待入职名单日历日程服务
 */
public interface IOnbrdCalendarService {

    /**
     * 查询日期区间内的日程数据
     *
     * @param rangeStart 开始日期
     * @param rangeEnd 结束日期
     * @param params 穿透参数（hrbuids、adminorgids）
     * @return 日期(yyyy-MM-dd) -> 当天的日程列表
     */
    Map<String, List<Map<String, String>>> getCalendarData(Date rangeStart, Date rangeEnd, Map<String, Object> params);
}
