/*
 * Extension hooks that name extra certificate-page fields, both overall and per certificate type,
 * keyed either by type code or by type id.
 */
package kd.sdk.hr.hom.business.personinfo;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * 证件信息页面扩展
 */
public interface ICertificateInfoService {

    /**
     * @return 证件页面额外的字段
     */
    default Set<String> getCertExtProperties() {
        // Each default returns an immutable empty collection, so no extra fields are declared.
        return Collections.emptySet();
    }

    /**
     * @return key：证件类型编码，value：该证件类型显示的字段
     */
    default Map<String, Set<String>> getExtPropertiesByCert() {
        return Collections.emptyMap();
    }

    /**
     * @return key：证件类型id，value：该证件类型显示的字段
     */
    default Map<Long, Set<String>> getExtPropertiesByCertID() {
        return Collections.emptyMap();
    }
}
