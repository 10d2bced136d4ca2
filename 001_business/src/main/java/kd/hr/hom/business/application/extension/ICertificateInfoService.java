package kd.hr.hom.business.application.extension;

import java.util.Map;
import java.util.Set;

/**
 * 证件信息页面扩展
 */
public interface ICertificateInfoService {

    /**
     * @return 证件页面额外的字段
     */
    Set<String> getCertExtProperties();

    /**
     * @return key：证件类型编码，value：该证件类型显示的字段
     */
    Map<String, Set<String>> getExtPropertiesByCert();
}
