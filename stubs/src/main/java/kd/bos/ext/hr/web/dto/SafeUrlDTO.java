// Stands in for the platform class kd.bos.ext.hr.web.dto.SafeUrlDTO.
package kd.bos.ext.hr.web.dto;

/**
 * 安全短链接
 */
public class SafeUrlDTO {

    private String safeUrl;

    public SafeUrlDTO(String safeUrl) {
        this.safeUrl = safeUrl;
    }

    public String getSafeUrl() {
        return safeUrl;
    }

    @Override
    public String toString() {
        return "SafeUrlDTO{safeUrl=" + safeUrl + "}";
    }
}
