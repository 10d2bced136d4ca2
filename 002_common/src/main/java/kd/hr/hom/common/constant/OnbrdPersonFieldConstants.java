/*
 * Collects the string keys used to read, write and query the fields of an onboarding person
 * record, plus a few fixed values that are compared against those fields. Keys come in families
 * such as org, org.id, org.name and org.number. The dotted forms name a property of the record
 * that the undotted reference field points to. Several field keys appear twice under different
 * constant names with identical strings, so code using either name reaches the same field. Nothing
 * here holds state or logic: every member is a compile-time constant that other code uses in place
 * of a literal.
 */
package kd.hr.hom.common.constant;

/**
 * Interface fields are implicitly public static final, so the written modifiers change nothing.
 * Because each value is a compile-time constant, the compiler copies it into every class that uses
 * it, and changing a string here takes effect there only after those classes are recompiled.
 */
public interface OnbrdPersonFieldConstants {
    /**
     * Same string as ENROLLSTATUS further down, so both names address one field; renaming the key
     * means updating both constants.
     */
    public static final String ENROLL_STATUS = "enrollstatus";

    // 雇员状态-在职的编码
    public static final String LABORRELSTATUSCLS_ONJOB_NUMBER = "1020_S";
    /**
     * This key is the undotted onbrdid. OnbrdPersonIdentifyConstants also declares ONBRD_ID, as
     * the path onbrd.id, and RepealConfirmConstants declares it as plain id. Static-importing more
     * than one of these interfaces makes the name ambiguous.
     */
    public static final String ONBRD_ID = "onbrdid";
    public static final String CANDIDATEID = "candidateid";
    public static final String CREATOR_NAME = "creator.name";
    public static final String ORG_NAME = "org.name";
    /**
     * Holds the same key as CHECKINSTATUS, so the two constants are interchangeable.
     */
    public static final String CHECKIN_STATUS = "checkinstatus";
    public static final String BARCODE = "barcode";
    /**
     * Holds the same key as PICTUREFIELD.
     */
    public static final String PICTURE_FIELD = "picturefield";
    public static final String GENDER = "gender";
    public static final String GENDER_NAME = "gender.name";
    public static final String BILLNO = "billno";
    public static final String ORG = "org";
    /**
     * Spelled ORGID without an underscore, unlike other id paths such as ACOMPANY_ID, but it
     * follows the same reference-then-id form.
     */
    public static final String ORGID = "org.id";
    public static final String ENTERPRISEIN = "enterprisein";
    public static final String ENTERPRISE = "enterprise";
    /**
     * ONBRDTYPE_NAME and ONBRDTYPE_NUMBER below are paths into the record this field refers to.
     */
    public static final String ONBRDTYPE = "onbrdtype";
    public static final String ONBRDTYPE_NAME = "onbrdtype.name";
    public static final String ONBRDTYPE_NUMBER = "onbrdtype.number";
    /**
     * The flat key onbrdtypename is a separate field from the onbrdtype.name path above, so the
     * two can hold different text.
     */
    public static final String ONBRDTYPENAME = "onbrdtypename";
    public static final String EMPLOYEENO = "employeeno";
    public static final String ISCADRE = "iscadre";
    public static final String CADRETYPE = "cadretype";
    public static final String APP_DISPATCHNUM = "appdispatchnum";
    public static final String APP_REMOVEREL = "appremoverel";
    public static final String NAME = "name";
    public static final String CERTIFICATETYPE = "certificatetype";
    public static final String CERTIFICATETYPE_NAME = "certificatetype.name";
    public static final String CERTIFICATETYPE_ID = "certificatetype.id";
    public static final String CERTIFICATENUMBER = "certificatenumber";
    public static final String APOSITION = "aposition";
    public static final String APOSITION_ID = "aposition.id";
    public static final String WORKROLE = "workrole";
    public static final String STDPOSITION = "stdposition";
    public static final String STDPOSITION_NAME = "stdposition.name";
    public static final String AJOB_NAME = "ajob.name";
    public static final String STDPOSITION_ID = "stdposition.id";
    public static final String APOSITIONTYPE = "apositiontype";
    public static final String AADMINORG = "aadminorg";
    public static final String AADMINORG_ID = "aadminorg.id";
    public static final String ACOMPANY = "acompany";
    public static final String ACOMPANY_ID = "acompany.id";
    public static final String AJOBSCMORG = "ajobscmorg";
    public static final String AJOBSCMORG_ID = "ajobscmorg.id";
    public static final String AJOBSCM = "ajobscm";
    public static final String AJOB = "ajob";
    public static final String AJOB_ID = "ajob.id";
    public static final String AJOBLEVEL = "ajoblevel";
    public static final String AJOBLEVEL_ID = "ajoblevel.id";
    public static final String AJOBLEVELTEXT = "ajobleveltext";
    public static final String AJOBGRADE = "ajobgrade";
    public static final String AJOBGRADE_ID = "ajobgrade.id";
    public static final String AJOBGRADETEXT = "ajobgradetext";
    public static final String PROBATIONTIME = "probationtime";
    /**
     * Boxed Integer rather than int, so the value can go straight into Object-typed field setters
     * and be compared with equals against values read back as Integer.
     */
    public static final Integer PROBATIONTIME_VALUE_ZERO = 0;
    public static final String PERPROBATIONTIME = "perprobationtime";
    /**
     * The name is used as it stands. The number is 4, and STR_FOUR further down holds the same
     * digit as text for comparisons against String values.
     */
    public static final Integer PERPROBATIONTIME_VALUE_FORE = 4;
    public static final Integer PERPROBATIONTIME_VALUE_ONE = 1;
    public static final String HRBU = "hrbu";
    public static final String AFFILIATEADMINORG = "affiliateadminorg";
    public static final String EMPGROUP = "empgroup";
    public static final String EMPGROUP_ID = "empgroup.id";
    public static final String DEPENDENCY = "dependency";
    public static final String DEPENDENCY_ID = "dependency.id";
    public static final String DEPENDENCYTYPE = "dependencytype";
    public static final String DEPENDENCYTYPE_ID = "dependencytype.id";
    public static final String PICTUREFIELD = "picturefield";
    public static final String MANAGEMENTSCOPEIN = "managementscopein";
    public static final String MANAGEMENTSCOPE = "managementscope";
    public static final String BASELOCATION = "baselocation";
    public static final String BASELOCATION_NAME = "baselocation.name";
    /**
     * The constant names carry an A prefix but the keys do not: the strings actually used are
     * laborreltype and laborrelstatus, along with their .id and .number paths.
     */
    public static final String ALABORRELTYPE = "laborreltype";
    public static final String ALABORRELTYPE_ID = "laborreltype.id";
    public static final String ALABORRELSTATUS = "laborrelstatus";
    public static final String ALABORRELSTATUS_NUMBER = "laborrelstatus.number";
    public static final String ALABORRELSTATUS_ID = "laborrelstatus.id";
    /**
     * Key for the record's end-of-validity field, distinct from EFFECTDATE and from the backup
     * field EFFECTDATEBAK.
     */
    public static final String VALIDUNTIL = "validuntil";
    public static final String POSTYPE = "postype";
    public static final String POSSTATUS = "posstatus";
    public static final String ROLE = "role";
    public static final String RESUMENO = "resumeno";
    /**
     * The pre-prefixed keys here form a parallel set beside ENROLLSTATUS, EFFECTDATE and
     * ONBRDTCITY, so the record holds both values side by side.
     */
    public static final String PREENROLLSTATUS = "preenrollstatus";
    public static final String PREENEFFECTDATE = "preeneffectdate";
    public static final String PREENONBRDTCITY = "preenonbrdtcity";
    /**
     * Second constant for checkinstatus; see CHECKIN_STATUS.
     */
    public static final String CHECKINSTATUS = "checkinstatus";
    public static final String EFFECTDATE = "effectdate";
    public static final String EFFECTDATEBAK = "effectdatebak";
    public static final String ONBRDTCITY = "onbrdtcity";
    public static final String CHECKINTYPE = "checkintype";
    public static final String ISCHECKINEXCEPTION = "ischeckinexception";
    public static final String ISELIGIBLEONBOARD = "iseligibleonboard";
    public static final String CANDIDATE = "candidate";
    public static final String CANDIDATE_ID = "candidate.id";
    public static final String BOID = "boid";
    public static final String CANDIDATE_NUMBER = "candidate.number";
    public static final String STARTTIME = "starttime";
    public static final String PROCESSSTATUS = "processstatus";
    /**
     * Second constant for enrollstatus; see ENROLL_STATUS.
     */
    public static final String ENROLLSTATUS = "enrollstatus";
    public static final String ISINVALID = "isinvalid";
    public static final String BREAKUPDATE = "breakupdate";
    public static final String BREAKUPTYPE = "breakuptype";
    public static final String BREAKUPREASON = "breakupreason";
    public static final String BREAKUPREMARKS = "breakupremarks";
    public static final String SENDSTATUS = "sendstatus";
    public static final String SENDMODE = "sendmode";
    public static final String SENDTIME = "sendtime";
    public static final String LOGINSTATUS = "loginstatus";
    public static final String PHONE = "phone";
    public static final String PEREMAIL = "peremail";
    public static final String OFFERNUMBER = "offernumber";
    public static final String OFFERID = "offerid";
    public static final String ADDRESS = "address";
    /**
     * The flat key candidatenumber is separate from the candidate.number path above, just as
     * CANDIDATEID differs from CANDIDATE_ID.
     */
    public static final String CANDIDATENUMBER = "candidatenumber";
    public static final String NAME1 = "name1";
    /**
     * These name paths read the display name of the referenced position, company and
     * administrative organisation. They pair with the .id paths declared earlier.
     */
    public static final String APOSITION_NAME = "aposition.name";
    public static final String ACOMPANY_NAME = "acompany.name";
    public static final String AADMINORG_NAME = "aadminorg.name";
    public static final String AFFACTION = "affaction";
    public static final String AFFACTION_ID = "affaction.id";
    /**
     * Besides the id, the referenced record is read by its number and by its chgcategory property.
     */
    public static final String AFFACTION_NUMBER = "affaction.number";
    public static final String AFFACTION_CHGCATEGORY = "affaction.chgcategory";
    public static final String AFFRECORD = "affrecord";
    public static final String ORG_NUMBER = "org.number";
    public static final String ONBRDBILL = "onbrdbill";
    //异常类型原因
    public static final String EXCEPTIONCAUSE = "exceptioncause";
    //是否存在多学历信息
    public static final String ISEXISTDEGREE = "isexistdegree";
    //工作地点
    public static final String WORKPLACE = "workplace";
    //合同签署地
    public static final String CONTRACTLOCATION = "contractlocation";
    //是信息中工作地与合同地一致
    public static final String ISCONTRACTWORKPLACE = "iscontractworkplace";
    // 是否试用期
    public static final String ISPROBATION = "isprobation";
    /**
     * The keys from here to the next commented block have no descriptions. Their strings are the
     * only definition of which field they address.
     */
    public static final String DARKPOSITION = "darkposition";
    public static final String TEACHER = "teacher";
    public static final String TEACHERNUMBER = "teachernumber";
    public static final String HANDLER = "handler";
    public static final String HANDLER_ID = "handler.id";
    public static final String ISPERMANWORKPLACE = "ispermanworkplace";
    public static final String TRANSDATE = "transdate";
    public static final String LEADERTYPE = "leadertype";
    public static final String LEADER = "leader";
    public static final String RESPONSIBLE = "responsible";
    public static final String URL = "url";
    public static final String SYNCHSTATUS = "synchstatus";
    public static final String LOGINCONFIG = "loginconfig";
    //人员国籍
    public static final String NATIONALITY = "nationality";
    /**
     * Id path of the nationality reference declared just above.
     */
    public static final String NATIONALITY_ID = "nationality.id";
    public static final String JOBSEQ = "jobseq";
    //职务族类
    public static final String JOBFAMILY = "jobfamily";
    //职务职类
    public static final String JOBCLASS = "jobclass";
    //任职职类全称
    public static final String JOBCLASS_LONGNAME = "jobclasslongname";
    //职级体系
    public static final String JOBLEVELSCM = "joblevelscm";
    /**
     * Id path of the job-level scheme reference; JOBGRADESCM_ID below follows the same pattern for
     * the grade scheme.
     */
    public static final String JOBLEVELSCM_ID = "joblevelscm.id";
    //职等
    public static final String JOBGRADESCM = "jobgradescm";
    public static final String JOBGRADESCM_ID = "jobgradescm.id";
    /**
     * Same string as OnbrdTsc2HomConstants.DATASOURCE, so both constants address one field.
     */
    public static final String DATASOURCE = "datasource";
    /**
     * Holds the digit 4 as a String, so it matches text values. It does not equal the Integer
     * constant of the same number, since equals between a String and an Integer is always false.
     */
    public static final String STR_FOUR = "4";
    public static final String TIP_MESSAGE = "tipmessage";
    /**
     * 发送emt邀请的模板
     */
    public static final String SEND_INVITE_MESSAGE_TPL = "sendinvitemessagetpl";
    /**
     * Id path of the invite template reference declared just above. LOGIN_SCHEME_ID on the next
     * line is declared ahead of the loginscheme key it extends.
     */
    public static final String SEND_INVITE_MESSAGE_TPL_ID = "sendinvitemessagetpl.id";
    public static final String LOGIN_SCHEME_ID = "loginscheme.id";
    /**
     * 开户方案
     */
    public static final String LOGIN_SCHEME = "loginscheme";
    /**
     * 新员工登录的提醒消息模板
     */
    public static final String LOGIN_REMIND_MESSAGE_TPL = "loginremindmessagetpl";
    // Welcome Letter Send Status
    public static final String WELCOME_LETTER_SEND_STATUS = "welcomelettersendstatus";
    /**
     * 邀请消息发送状态
     */
    public static final String INVITE_MESSAGE_SEND_STATUS = "invitemessagesendstatus";
    /**
     * Only the id path of the welcome-letter template has a constant here; the reference field
     * itself has none.
     */
    public static final String WELCOME_LETTER_TPL_ID = "welcomelettertpl.id";
    /**
     * <p>
     * 入职签到
     */
    public static final Long ACTIVITY_CHECKIN_ID = 1296914540574989312L;

    /**
     * Key used as written; no other member here refers to it.
     */
    public static final String SENDINVITESINGLE = "sendinvitesingle";
    /**
     * <p>
     * 预入职手机号
     */
    public static final String ONBRD_PHONE = "onbrd.phone";
    /**
     * <p>
     * 单据状态
     */
    public static final String BILLSTATUS = "billstatus";
    /**
     * 审核状态
     */
    public static final String AUDIT_STATUS = "auditstatus";
    /**
     * VIEW_TYPE，页面视图类型
     */
    public static final String VIEW_TYPE = "viewtype";
    /**
     * 指定人员
     */
    public static final String PERSONFIELD = "personfield";
    /**
     * 新员工号
     */
    public static final String NEWEMPLOYEENO = "newemployeeno";
    /**
     * 旧员工号
     */
    public static final String OLDEMPLOYEENO = "oldemployeeno";
    /**
     * 原员工号
     */
    public static final String OEMPLOYEENO = "oemployeeno";
    /**
     * 员工号规则
     */
    public static final String EMPLOYEENOSCHEME = "employeenoscheme";
    /**
     * 服务年限计算方案
     */
    public static final String SERVICEAGESCHEME = "serviceagescheme";
    /**
     * 起算日
     */
    public static final String STARTSCHEMA = "startschema";
    /**
     * 起算日弹性域
     */
    public static final String STARTSCHEMAFLEX = "startschemaflex";
    /**
     * 生成人员身份信息
     */
    public static final String AUTOMATICINFO = "automaticinfo";
    /**
     * 再核查结果集合
     */
    public static final String AGAINCHECKRESULTS = "againcheckresults";
    /**
     * tsc 返回的 人员标识
     */
    public static final String PERSON_INDEX_ID = "personindexid";
    /**
     * id识别数据
     */
    public static final String PIDDATA = "piddata";
    /**
     * 是否替换员工号
     */
    public static final String ISREPLACENUMBER = "isreplacenumber";
    /**
     * 首次任职开始日期
     */
    public static final String FIRSTEMTSTARTDATE = "firstemtstartdate";
    /**
     * Id path of the personfield reference declared earlier in this interface.
     */
    public static final String PERSONFIELD_ID = "personfield.id";
    /**
     * 入职邀约
     */
	public static final String INVITE_INS = "inviteins";
    /**
     * Id path of the inviteins reference declared on the previous line.
     */
    public static final String INVITE_INS_ID = "inviteins.id";

    /**
     * 入职信息来源缓存key
     */
	public static final String ORG_CACHE = "org_cache";

    /**
     * 忽略原因
     */
    public static final String IGNOREREASON = "ignorereason";

    /**
     * id识别结果
     */
    public static final String PASSBLACKLISTSTATUS = "passblackliststatus";
    /**
     * 更新基本人员信息
     */
    public static final String CHANGE_B_ERMANFILE = "change_b_ermanfile";

    /**
     * 入职自动废弃事件ID
     */
    public static final String DISCARD_EVENT = "discardevent";
}
