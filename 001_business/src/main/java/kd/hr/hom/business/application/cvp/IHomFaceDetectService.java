/*
 * Declares face detection on an image given by URL, returning a FaceDetectResult; the
 * implementation is obtained from ServiceFactory.
 */
package kd.hr.hom.business.application.cvp;

import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.common.entity.ocr.FaceDetectResult;

public interface IHomFaceDetectService {

    static IHomFaceDetectService getInstance() {
        return ServiceFactory.getService(IHomFaceDetectService.class);
    }

    /**
     * 人脸检测
     * @param imageUrl 照片url
     */
    FaceDetectResult detectFaceImage(String imageUrl);
}

