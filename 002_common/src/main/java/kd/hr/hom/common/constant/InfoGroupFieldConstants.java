/*
 * Holds the ids of the information-collection fields and builds grouped lookups from them:
 * unmodifiable Guava maps and sets, a comma-joined string of default address types, and two
 * mutable tables. These are boxed Long fields, not compile-time constants, so static
 * initialization runs in textual order. Each set, alias and the static block must therefore stay
 * below the fields they read. ImmutableSet.of and ImmutableMap reject null, so a reordered
 * reference would fail class loading rather than store a null. ADDRESS_ID_MAP is a final but
 * mutable HashMap and NO_HIS_TABLE a non-final field, so other code can add to the first and
 * replace the second.
 */
package kd.hr.hom.common.constant;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

/**
 * 信息采集字段（hom_standardfield）的id，以及按字段分组的集合。
 * 动态表单上字段的标识为 "field" + 字段id。
 */
public class InfoGroupFieldConstants {

    // ---------- 基本信息 ----------
    /** 出生日期 */
    public static final Long BASE_BIRTHDAY = 1249295829590573057L;
    /** 英文名 */
    public static final Long BASE_ENGLISH = 1249295829590573058L;
    /** 姓名拼音 */
    public static final Long BASE_PINYIN = 1249295829590573059L;

    // ---------- 证件信息 ----------
    /** 证件类型 */
    public static final Long CERT_TYPE = 1249296820501257216L;
    /** 证件号码 */
    public static final Long CERT_NUMBER = 1249296820501257217L;
    /** 证件姓名 */
    public static final Long CERT_NAME = 1249296820501257218L;
    /** 性别 */
    public static final Long CERT_GENDER = 1249296820501257219L;
    /** 出生日期 */
    public static final Long CERT_BIR = 1249296820501257220L;
    /** 国籍 */
    public static final Long CERT_NATIONALITY = 1249296820501257221L;
    /** 民族 */
    public static final Long CERT_NATION = 1249296820501257222L;
    /** 签发日期 */
    public static final Long CERT_ISSUEDATE = 1249296820501257223L;
    /** 到期日期 */
    public static final Long CERT_EXPIRATIONDATE = 1249296820501257224L;
    /** 英文名 */
    public static final Long CERT_FIRSTNAME_EN = 1249296820501257225L;
    /** 英文姓 */
    public static final Long CERT_SECONDNAME_EN = 1249296820501257226L;
    /** 中文名 */
    public static final Long CERT_FIRSTNAME_ZH = 1249296820501257227L;
    /** 中文姓 */
    public static final Long CERT_SECONDNAME_ZH = 1249296820501257228L;
    /** 证件照片正面 */
    public static final Long FACEIMAGE_ID = 1249296820501257236L;
    /** 证件照片反面 */
    public static final Long REVERSEIMAGE_ID = 1249296820501257237L;
    /** 身份证人像面 */
    public static final Long FACE_IMAGE = 1410112593770628096L;
    /** 身份证国徽面 */
    public static final Long FACE_REVERSE = 1410112593770628097L;
    /** 护照首页 */
    public static final Long FACE_IMAGE_PASSPORT = 1410112593770628098L;
    /** 长期有效 */
    public static final Long CERT_ISPERMANENT = 1452929340546243584L;
    /** 是否主要证件 */
    public static final Long ISMAJOR_CERT = 1592895928929368064L;
    /** 发证地点 */
    public static final Long CERT_CARDLOCATION_ID = 1592895928929368066L;

    // ---------- 联系方式 ----------
    /** 手机号码 */
    public static final Long CONTACT_PHONE = 1249297231723560961L;
    /** 个人邮箱 */
    public static final Long CONTACT_PEREMAIL = 1249297231723560962L;
    /** 户籍地址：国家地区 */
    public static final Long ADDRESSTYPE_HUKOU_CONYNTRY = 1249297231723560963L;
    /** 户籍地址：详细地址 */
    public static final Long ADDRESSTYPE_HUKOU_INFO = 1249297231723560964L;
    /** 家庭地址：国家地区 */
    public static final Long ADDRESSTYPE_PERSON_CONYNTRY = 1249297231723560965L;
    /** 家庭地址：详细地址 */
    public static final Long ADDRESSTYPE_PERSON_INFO = 1249297231723560966L;
    /** 通讯地址：国家地区 */
    public static final Long ADDRESSTYPE_COMMU_CONYNTRY = 1249297231723560967L;
    /** 通讯地址：详细地址 */
    public static final Long ADDRESSTYPE_COMMU_INFO = 1249297231723560968L;
    /** 所在城市 */
    public static final Long CITY_FIELD = 1249297231723560969L;

    // ---------- 教育经历 ----------
    /** 毕业院校 */
    public static final Long EDU_SCHOOLNAME = 1249297648691749888L;
    /** 其他院校名称 */
    public static final Long OTHER_SCHOOL = 1249297648691749889L;
    /** 专业 */
    public static final Long MAJOR = 1249297648691749890L;
    /** 入学时间 */
    public static final Long EDU_STARTTIME = 1249297648691749891L;
    /** 毕业时间 */
    public static final Long EDU_ENDTIME = 1249297648691749892L;
    /** 学历 */
    public static final Long EDUCATIONID = 1249297648691749899L;
    /** 学位 */
    private static final Long EDU_DEGREE = 1249297648691749900L;
    /** 是否最高学历 */
    public static final Long EDU_IS_HIGHEST_DEGREE = 1255753217539722240L;
    /** 院校：其他院校 */
    public static final Long OTHER_SCHOOL_ID = BaseDataIdConstants.HBSS_COLLEGE_OTHER_SCHOOL;

    // ---------- 工作经历 ----------
    /** 开始日期 */
    public static final Long WORK_STARTDATE = 1249298068466835457L;
    /** 结束日期 */
    public static final Long WORK_ENDDATE = 1249298068466835458L;
    /** 离职日期 */
    public static final Long WORK_EXITDATE = 1249298068466835459L;

    // ---------- 语言能力 ----------
    /** 语种 */
    public static final Long LANGUAGE_TYPE = 1249298440937807873L;
    /** 语言证书 */
    public static final Long LANG_CERT = 1249298440937807874L;
    /** 语言证书（按语种过滤） */
    public static final Long CERTIFICATE = LANG_CERT;
    /** 其他证书名称 */
    public static final Long LANG_OTHER_CERT = 1249298440937807875L;
    /** 取证时间 */
    public static final Long LANG_SIGNTIME = 1249298440937807876L;
    /** 考试时间 */
    public static final Long EXAM_TIME = 1249298440937807877L;
    /** 语言证书：其他证书 */
    public static final Long OTHER_LANGCERT_ID = BaseDataIdConstants.HBSS_LANGUAGECERT_1420;

    // ---------- 家庭成员、紧急联系人 ----------
    /** 家庭成员联系电话 */
    public static final Long CANFAMILY_PHONE = 1249298803484942337L;
    /** 紧急联系人联系电话 */
    public static final Long CANCONTACT_PHONE = 1249298977242374145L;

    // ---------- 银行卡 ----------
    /** 银行卡正面照片 */
    public static final Long BANK_CARDFACE = 1383497238491310080L;
    /** 银行账号 */
    public static final Long BANK_ACCOUNT = 1383497238491310081L;
    /** 银行卡用途 */
    public static final Long BANK_PURPOSE_FIELD = 1383497238491310082L;
    /** 开户银行 */
    private static final Long BANK_DEPOSIT = 1383497238491310083L;

    // ---------- 专利、附件 ----------
    /** 专利有效期（日期范围） */
    public static final Long RSM_PTDATA = 1371743948917223425L;
    /** 专利申请日期 */
    public static final Long RSMPATINV_APPLYTIME = 1371743948917223426L;
    /** 报到附件 */
    public static final Long CHECKIN_ATTACH = 1255756328329169921L;

    /** 教育证书附件字段 -> 教育证书类型id */
    public static final Map<Long, String> EDU_CERTIFICATE_MAP = ImmutableMap.<Long, String>builder()
        .put(1249297648691749896L, String.valueOf(BaseDataIdConstants.HBSS_EDUCERTTYPE_1010))
        .put(1249297648691749894L, String.valueOf(BaseDataIdConstants.HBSS_EDUCERTTYPE_1020))
        .put(1408187915879632900L, String.valueOf(BaseDataIdConstants.HBSS_EDUCERTTYPE_1030))
        .put(1408187915879632901L, String.valueOf(BaseDataIdConstants.HBSS_EDUCERTTYPE_1040))
        .put(1408187915879632899L, String.valueOf(BaseDataIdConstants.HBSS_EDUCERTTYPE_1050))
        .build();

    /** 较低学历时隐藏的教育字段 */
    public static final Set<Long> EDU_FIELD_SET = ImmutableSet.of(EDU_SCHOOLNAME, MAJOR, EDU_DEGREE);

    /** 上传后做证件识别（OCR）的字段 */
    public static final Set<Long> OCR_FIELD_SET = ImmutableSet.of(FACE_IMAGE, FACE_REVERSE, FACE_IMAGE_PASSPORT,
        1249297648691749896L, 1249297648691749894L, 1371742664319348736L, BANK_CARDFACE);

    /** 电话号码字段 */
    public static final Set<Long> PHONELIST = ImmutableSet.of(CONTACT_PHONE, CANFAMILY_PHONE, CANCONTACT_PHONE);

    /** 银行卡分组中必须采集且必录的字段 */
    public static final Set<Long> BANK_MUST_FIELD = ImmutableSet.of(BANK_ACCOUNT, BANK_DEPOSIT, BANK_PURPOSE_FIELD);

    /** 默认处理的地址类型：通讯、户籍、家庭 */
    public static final String ADDRESS_TYPE_DEFAULT_STR = HcfCandidateConstants.ADDRESSTYPE_CN_COMMUID + ","
        + HcfCandidateConstants.ADDRESSTYPE_CN_HUKOUID + "," + HcfCandidateConstants.ADDRESSTYPE_CN_PERSONID;

    /** "地址类型id_地址属性" -> 采集字段id；可由配置 ADDRESS_ID_MAP 补充 */
    public static final Map<String, Long> ADDRESS_ID_MAP = new HashMap<>(16);

    /** 没有历史版本的候选人实体（主键为 id 而不是 boid）；由配置 hcf_nonehisentity 覆盖 */
    public static Set<String> NO_HIS_TABLE = new HashSet<>(
        ImmutableSet.of("hcf_rsmpatinv", "hcf_canbankcard", "hcf_educertificate", "hcf_canocpqual"));

    static {
        // Keys join the address type id and the attribute with an underscore, so the
        // household-register country key is 1010_country. A lookup must build exactly this string,
        // since any other spelling returns null. The block runs once, when the class is first
        // initialized.
        ADDRESS_ID_MAP.put(HcfCandidateConstants.ADDRESSTYPE_CN_HUKOUID + "_country", ADDRESSTYPE_HUKOU_CONYNTRY);
        // The same type 1010 with attribute addressinfo gives 1010_addressinfo, mapped to the
        // detailed household-register address field.
        ADDRESS_ID_MAP.put(HcfCandidateConstants.ADDRESSTYPE_CN_HUKOUID + "_addressinfo", ADDRESSTYPE_HUKOU_INFO);
        // Type 1020, the home address, yields 1020_country. The constant is read here after its
        // declaration above, so the stored value is never null.
        ADDRESS_ID_MAP.put(HcfCandidateConstants.ADDRESSTYPE_CN_PERSONID + "_country", ADDRESSTYPE_PERSON_CONYNTRY);
        // 1020_addressinfo maps to the home detailed-address field. A second put with an existing
        // key would silently replace the earlier value, so each key is added once.
        ADDRESS_ID_MAP.put(HcfCandidateConstants.ADDRESSTYPE_CN_PERSONID + "_addressinfo", ADDRESSTYPE_PERSON_INFO);
        // The communication type 1030 is first in ADDRESS_TYPE_DEFAULT_STR, which concatenates to
        // 1030,1010,1020, yet its entries are added last here. HashMap keeps no order, so lookups
        // depend only on the key string.
        ADDRESS_ID_MAP.put(HcfCandidateConstants.ADDRESSTYPE_CN_COMMUID + "_country", ADDRESSTYPE_COMMU_CONYNTRY);
        // After this line the map holds six entries, two per address type (country and detailed
        // address). Other code may still add more, because the map itself stays mutable.
        ADDRESS_ID_MAP.put(HcfCandidateConstants.ADDRESSTYPE_CN_COMMUID + "_addressinfo", ADDRESSTYPE_COMMU_INFO);
    }

    /**
     * The private constructor means no instance is created outside the class; every member is
     * static and read through the class name.
     */
    private InfoGroupFieldConstants() {
    }
}
