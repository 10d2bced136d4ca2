package kd.hr.hom.common.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 入职单多实体导入
 */
public interface MultiEntityImportConstants {

    /** 入职单之后按此顺序处理的候选人子实体页签 */
    String[] ENTITY_SHEET_SEQUENCE = {"hcf_caneduexp", "hcf_cancontact_ext", "hcf_canfamily_ext", "hcf_canbankcard",
        "hcf_canlgability", "hcf_canprework", "hcf_rsmpatinv"};

    /** 候选人的附属实体，导入失败时随候选人一起删除 */
    String[] CANDIDATE_ATTACH_ENTITY = {"hcf_canbaseinfo", "hcf_cancre", "hcf_caneduexp", "hcf_cancontact",
        "hcf_canfamily", "hcf_canbankcard", "hcf_canlgability", "hcf_canprework", "hcf_rsmpatinv", "hcf_canaddress"};

    /** 专利信息的唯一性字段 */
    List<String> UNIQUE_FIELD_RSMPATINV = Collections.unmodifiableList(Arrays.asList("patentnumber"));
}
