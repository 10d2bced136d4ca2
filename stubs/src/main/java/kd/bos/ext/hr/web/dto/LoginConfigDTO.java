// Stands in for the platform class kd.bos.ext.hr.web.dto.LoginConfigDTO.
package kd.bos.ext.hr.web.dto;

/**
 * HR 登录配置
 */
public class LoginConfigDTO {

    private String bannerPic;

    public LoginConfigDTO(String bannerPic) {
        this.bannerPic = bannerPic;
    }

    public String getBannerPic() {
        return bannerPic;
    }
}
