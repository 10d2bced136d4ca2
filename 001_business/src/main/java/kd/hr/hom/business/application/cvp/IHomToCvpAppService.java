/*
 * Declares the OCR flow used by onboarding pages: images given as URLs are recognized against a
 * template number into AlgoResultData, which is then turned into result objects, with overloads
 * that take a form view or a client callback event. The same interface also answers whether OCR is
 * licensed and enabled, globally, for a view, for an organization id, or for data collection. The
 * implementation comes from ServiceFactory.
 */
package kd.hr.hom.business.application.cvp;

import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.common.entity.ocr.AlgoResultData;

public interface IHomToCvpAppService {

    /**
     * OCR识别的线程池
     */
    ThreadPool OCR_THREAD_POOL = ThreadPools.newCachedThreadPool("HomToCvpAppService#OCR", 5, 1000);

    static IHomToCvpAppService getInstance() {
        return ServiceFactory.getService(IHomToCvpAppService.class);
    }

    Object getResultData(String templateNumber, AlgoResultData algoResultData);

    AlgoResultData distinguishOcrImage(String businessObject, String templateNumber, String url);

    List<AlgoResultData> attachmentToDistinguishOcr(Object[] urls, String businessObject, String templateNumber);

    List<Object> getResultData(List<AlgoResultData> algoResultDataList, String templateNumber, IFormView view);

    void algoResultData(Object[] urls, String businessObject, String templateNumber, IFormView view);

    List<Object> getOcrResult(ClientCallBackEvent event, IFormView view, String type);

    Boolean ocrIsEnable();

    Boolean isHasLicense();

    Boolean isEnableOcr(IFormView view);

    Boolean isEnableOcr(IFormView view, long orgId);

    Boolean isEnableOcr();

    Boolean isCollectEnableOcr();

    Boolean isCollectEnableOcr(long orgId);
}

