/*
 * Mutable, serializable configuration made of a name, a list of information groups and a list of
 * selectable certificate types. Both lists start as empty ArrayLists, so the getters return
 * non-null lists until a setter assigns null. The getters return the live lists, so callers can
 * add to them directly, and the setters replace the reference rather than copying.
 */
package kd.hr.hom.common.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import kd.sdk.hr.hom.common.InfoGroupEntity;

/**
 * 信息采集配置：信息分组与可选证件类型
 */
public class InfoGroupConfigEntity implements Serializable {

    private static final long serialVersionUID = 3471990215318220517L;

    /** 配置名称 */
    private String configName;

    /** 信息分组 */
    private List<InfoGroupEntity> infoGroupEntityList  = new ArrayList<>();

    /** 可选证件类型 */
    private List<InfoGroupCertEntity> infoGroupCertEntityList  = new ArrayList<>();

    public String getConfigName() {
        return configName;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    public List<InfoGroupEntity> getInfoGroupEntityList () {
        return infoGroupEntityList ;
    }

    public void setInfoGroupEntityList (List<InfoGroupEntity> infoGroupEntityList ) {
        this.infoGroupEntityList  = infoGroupEntityList ;
    }

    public List<InfoGroupCertEntity> getInfoGroupCertEntityList () {
        return infoGroupCertEntityList ;
    }

    public void setInfoGroupCertEntityList (List<InfoGroupCertEntity> infoGroupCertEntityList ) {
        this.infoGroupCertEntityList  = infoGroupCertEntityList ;
    }
}
