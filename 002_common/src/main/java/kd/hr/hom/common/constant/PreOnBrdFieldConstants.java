package kd.hr.hom.common.constant;

/**
 * @Description: 雇员预入职FTL字段常量
 */
public interface PreOnBrdFieldConstants {

    /**
     * Most keys here match OnbrdPersonFieldConstants. Several carry a "p" prefix, though:
     * paffaction, plaborreltype, plaborrelstatus, pposstatus and ppostype stand where that
     * interface has affaction, laborreltype, laborrelstatus, posstatus and postype. Moving values
     * between the two needs an explicit key-by-key mapping.
     */
    String BILLSTATUS = "billstatus";
    //审核状态
    String AUDIT_STATUS = "auditstatus";
    //单据编号
    String BILLNO = "billno";
    //建单日期
    String CREATETIME = "createtime";
    //建单人
    String CREATOR = "creator";
    //外部员工号
    String PBILLNO = "pbillno";
    //姓名
    String NAME = "name";
    //性别
    String GENDER = "gender";
    //行政组织
    String AADMINORG = "aadminorg";
    //证件类型
    String CERTIFICATETYPE = "certificatetype";
    //证件号
    String CERTIFICATENUMBER = "certificatenumber";
    //邮箱
    String PEREMAIL = "peremail";
    //国籍
    String NATIONALITY = "nationality";
    //员工号
    String EMPLOYEENO = "employeeno";
    //户籍方管理关系
    String ENTERPRISE = "enterprise";
    //人员管理关系
    String MANAGEMENTSCOPE = "managementscope";
    //工作关系公司
    String ACOMPANY = "acompany";
    //驻在国
    String BASELOCATION = "baselocation";
    //合同地点
    String CONTRACTLOCATION = "contractlocation";
    //工作日历
    String WORKCALENDAR = "workcalendar";
    //任职类型
    String APOSITIONTYPE = "apositiontype";
    //任职职位
    String AJOB = "ajob";
    /**
     * Path to the id of the referenced ajob. JOBGRADESCM_ID and JOBLEVELSCM_ID use the same ".id"
     * form.
     */
    String AJOB_ID = "ajob.id";
    //职务职等体系
    String JOBGRADESCM = "jobgradescm";
    String JOBGRADESCM_ID = "jobgradescm.id";
    //职等
    String JOBGRADE = "jobgrade";
    //职务职级体系
    String JOBLEVELSCM = "joblevelscm";
    String JOBLEVELSCM_ID = "joblevelscm.id";
    /**
     * 职级
     */
    String JOBLEVEL = "joblevel";
    //入职类型
    String ONBRDTYPE = "onbrdtype";
    //入职事由
    String PAFFACTION = "paffaction";
    //类型
    String PLABORRELTYPE = "plaborreltype";
    //状态
    String PLABORRELSTATUS = "plaborrelstatus";
    //任职状态
    String PPOSSTATUS = "pposstatus";
    //入职地点
    String ONBRDTCITY = "onbrdtcity";
    //部门成本承担部门
    String DEPENDENCY = "dependency";
    //归属类型
    String DEPENDENCYTYPE = "dependencytype";
    //员工类别
    String EMPGROUP = "empgroup";
    //生效日期
    String EFFECTDATE = "effectdate";
    //截至日期
    String VALIDUNTIL = "validuntil";
    //办理人
    String HANDLER = "handler";
    //是否试用期
    String ISPROBATION = "isprobation";
    //试用期月数
    String PROBATIONTIME = "probationtime";
    //人事标准期限(天数)
    String PERPROBATIONTIME = "perprobationtime";
    //雇员类型
    String PPOSTYPE = "ppostype";
    //调动日期
    String TRANSDATE = "transdate";
    //录用渠道
    String RECRUITTYPE = "recruittype";
    //招聘来源
    String RECRUITSOURCE = "recruitsource";
    //简历编号
    String RESUMENO = "resumeno";
    //offer编号
    String OFFERNUMBER = "offernumber";
    //负责HRBP
    String TEACHER = "teacher";
    //国家地区代码
    String LOCATIONCODE = "locationcode";
    //手机国家编码
    String PHONECODE = "phonecode";
    //手机号码
    String PHONE = "phone";
    //入职参考设置
    String ONBRD = "onbrd";
    //主键id
    String ID = "id";
    //分录
    String ENTRYENTITY = "entryentity";
    //入职状态
    String ONBRDSTATUS = "onbrdstatus";
    //外部人事异动id
    String PREPKID = "prepkid";
}
