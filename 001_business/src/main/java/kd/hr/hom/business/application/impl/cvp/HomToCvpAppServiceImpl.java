/*
 * Runs OCR on attachment images through the platform's ai/cvp OcrService and turns the replies
 * into typed recognition results shown on a form. algoResultData starts a background job that
 * resolves each URL, loads the image as Base64 and calls the remote service, with a 60-second wait
 * per image. The job then stores the list of AlgoResultData in the "hom:ocr" app cache under a
 * template-number and page-id key. getOcrResult is polled from a client callback and re-arms
 * itself until that entry appears, then consumes it, converts the successful entries and notifies
 * the user. The remaining methods decide whether OCR is enabled from a licence check, a system
 * property and an app parameter, keeping the page-level decision in the page cache.
 */
package kd.hr.hom.business.application.impl.cvp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.common.HROcrValidateServiceHelper;
import kd.hr.hom.business.application.cvp.IHomToCvpAppService;
import kd.hr.hom.business.application.utils.HomAppConfigUtil;
import kd.hr.hom.common.entity.ocr.AlgoResultData;
import kd.hr.hom.common.entity.ocr.CertificateOfDegreeResult;
import kd.hr.hom.common.entity.ocr.CertificateOfResignationResult;
import kd.hr.hom.common.entity.ocr.DiplomaResult;
import kd.hr.hom.common.entity.ocr.OcrBankCardResult;
import kd.hr.hom.common.entity.ocr.OcrIdCardResult;
import kd.hr.hom.common.util.FileServiceUtils;

/**
 * description: OCR识别文件解析服务接口实现
 */
public class HomToCvpAppServiceImpl implements IHomToCvpAppService {

	private static final Log logger = LogFactory.getLog(HomToCvpAppServiceImpl.class);

	/**
	 * Runs only the outer job started by algoResultData; each remote call inside it goes through
	 * OCR_THREAD_POOL instead.
	 */
	private static final ThreadPool threadPool = ThreadPools.newCachedThreadPool("HomToCvpAppServiceImpl", 5, 1000);

	/**
	 * 模板与消息提示对应关系
	 */
	private static final Map<String, LocaleString> ocrTipInfo = ImmutableMap.<String, LocaleString>builder()
			.put("OPM-Diploma", ResManager.getLocaleString("学历证", "HomToCvpAppServiceImpl_2", "hr-hom-business"))
			.put("OPM-CertificateOfResignation", ResManager.getLocaleString("离职证明", "HomToCvpAppServiceImpl_3", "hr-hom-business"))
			.put("OPM-CertificateOfDegree", ResManager.getLocaleString("学位证", "HomToCvpAppServiceImpl_4", "hr-hom-business"))
			.put("OPM-IDCardFront", ResManager.getLocaleString("国徽面", "HomToCvpAppServiceImpl_7", "hr-hom-business"))
			.put("OPM-IdCardBack", ResManager.getLocaleString("人像面", "HomToCvpAppServiceImpl_8", "hr-hom-business"))
			.put("OPM-BankCard", ResManager.getLocaleString("银行卡", "HomToCvpAppServiceImpl_9", "hr-hom-business"))
			.build();

	@Override
	public Object getResultData(String templateNumber, AlgoResultData algoResultData) {
		// 识别失败情况
		if (ObjectUtils.isEmpty(algoResultData.getData())) {
			return null;
		}
		// The data is round-tripped through JSON so that whatever structure the service returned
		// binds by field name onto the result class. Both ID card sides share OcrIdCardResult, and
		// an unknown template number yields null, as empty data does.
		switch (templateNumber) {
			case "OPM-IDCardFront":
			case "OPM-IdCardBack":
				return JSON.parseObject(JSON.toJSONString(algoResultData.getData()), OcrIdCardResult.class);
			case "OPM-CertificateOfDegree":
				return JSON.parseObject(JSON.toJSONString(algoResultData.getData()), CertificateOfDegreeResult.class);
			case "OPM-Diploma":
				return JSON.parseObject(JSONObject.toJSONString(algoResultData.getData()), DiplomaResult.class);
			case "OPM-CertificateOfResignation":
				return JSON.parseObject(JSON.toJSONString(algoResultData.getData()), CertificateOfResignationResult.class);
			case "OPM-BankCard":
				return JSON.parseObject(JSON.toJSONString(algoResultData.getData()), OcrBankCardResult.class);
			default:
				return null;
		}
	}

	/**
	 * Never throws: every failure path returns an AlgoResultData with error code 40000, the
	 * current trace id and a localized description, so callers can treat results uniformly.
	 */
	@Override
	public AlgoResultData distinguishOcrImage(String businessObject, String templateNumber,
											  String url) {
		try {
			// The request context is passed with the task so the remote call runs under the
			// caller's context on the pool thread.
			Future<String> result = IHomToCvpAppService.OCR_THREAD_POOL.submit(() -> {
				String syncResult = syncDistinguishOcrImage(businessObject, templateNumber, url);
				return syncResult;
			}, RequestContext.get());
			// Waits at most 60 seconds; a timeout is reported with its own message, and any other
			// failure is reported as a generic call error.
			String resultStr = result.get(60, TimeUnit.SECONDS);

			// A null result from syncDistinguishOcrImage, for example an image that could not be
			// read, parses to null and is reported by the check below.
			AlgoResultData algoResultData = JSON.parseObject(resultStr, AlgoResultData.class);
			if (algoResultData == null) {
				logger.error("ocr result empty:{}, {}, {}.", businessObject, templateNumber, url);
				return new AlgoResultData(RequestContext.get().getTraceId(), 40000,
						ResManager.loadKDString("OCR调用异常", "HomToCvpAppServiceImpl_1", "hr-hom-business"));
			}
			return algoResultData;
		} catch (TimeoutException exception) {
			logger.error(" OCR API request time out:{}, {}, {}.", businessObject, templateNumber, url);
			return new AlgoResultData(RequestContext.get().getTraceId(), 40000, ResManager.loadKDString(
					"OCR调用超时","HomToCvpAppServiceImpl_0", "hr-hom-business"));
		} catch (Exception exception) {
			logger.error("ocr fail:{}, {}, {}.", businessObject, templateNumber, url);
			return new AlgoResultData(RequestContext.get().getTraceId(), 40000,
					ResManager.loadKDString("OCR调用异常", "HomToCvpAppServiceImpl_1", "hr-hom-business"));
		}
	}

	/**
	 * 异步OCR识别图片内容描述
	 * 
	 * @param businessObject
	 *            接口区分参数
	 * @param templateNumber
	 *            接口区分参数
	 * @param url
	 *            文件服务器图片路径
	 * @return OCR识别结果
	 * @throws IOException
	 */
	private String syncDistinguishOcrImage(String businessObject, String templateNumber,
										   String url) throws IOException {
		long start = System.currentTimeMillis();
		logger.info(MessageFormat.format(
				"syncDistinguishOcrImage-start-businessObject {0}, templateNumber {1},imageData {2}", businessObject,
				templateNumber, url));
		// An empty Base64 string means the image could not be loaded; returning null makes
		// distinguishOcrImage report a call error instead of sending an empty image.
		String imageData = FileServiceUtils.getImageBase64(url);
		if (HRStringUtils.isEmpty(imageData)) {
			logger.error("imageToBase64 empty, url:{}!", url);
			return null;
		}
		logger.info("imageData url: {}", url);
		logger.info("Base64 imageData.length():" + imageData.length());
		//设置接口参数
		Object[] params = { businessObject, templateNumber, imageData };
		// Parameters are positional: business object, template number, then the Base64 image. The
		// reply is expected to be the JSON text of an AlgoResultData.
		String result = (String)DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrService", "distinguishOcrImage", params);
		logger.info(MessageFormat.format(
				"syncDistinguishOcrImage-end-businessObject {0}, templateNumber {1},imageData {2} time {3}",
				businessObject, templateNumber, url, System.currentTimeMillis() - start));
		return result;
	}

	@Override
	public List<AlgoResultData> attachmentToDistinguishOcr(Object[] urls, String businessObject,
														   String templateNumber) {
		// Each entry may be a Map carrying a "url" key or a plain String; other types and empty
		// URLs are skipped, so the list can be shorter than the input. For example, [{"url":"a"},
		// 5, "b"] gives two results. Images are processed one after another.
		List<AlgoResultData> resultDataList = new ArrayList<>(urls.length);
		for (Object attachmentUrl : urls) {
			String imageFullUrl = null;
			if (attachmentUrl instanceof Map) {
				Map<String, Object> url = (Map<String, Object>) attachmentUrl;
				imageFullUrl = (String) url.get("url");
			} else if (attachmentUrl instanceof String) {
				imageFullUrl = (String) attachmentUrl;
			}
			if (HRStringUtils.isNotEmpty(imageFullUrl)) {
				AlgoResultData algoResultData = distinguishOcrImage(businessObject, templateNumber, imageFullUrl);
				resultDataList.add(algoResultData);
			}
		}
		return resultDataList;
	}

	@Override
	public List<Object> getResultData(List<AlgoResultData> algoResultDataList, String templateNumber, IFormView view) {
		List<Object> resultDataList = new ArrayList<>(algoResultDataList.size());
		StringBuilder messages = new StringBuilder();
		for (AlgoResultData algoResultData : algoResultDataList) {
			// Only entries with error code 0 are converted, and such an entry still adds null when
			// its data is empty. Descriptions of failed entries are concatenated without a
			// separator.
			if (Integer.valueOf(0).equals(algoResultData.getErrorCode())) {
				resultDataList.add(getResultData(templateNumber, algoResultData));
			} else {
				messages.append(algoResultData.getDescription());
			}
		}
		// One notification covers the whole batch, so a single failure turns it into an error
		// notification.
		showMessage(templateNumber, view, messages);
		return resultDataList;
	}

	private void showMessage(String templateNumber, IFormView view, StringBuilder messages) {
		// 与图片类型对应的提示
		String tip = ocrTipInfo.getOrDefault(templateNumber, new LocaleString()).getLocaleValue();
		if (StringUtils.isNotBlank(messages.toString())) {
			// The error text is the document-type tip followed directly by the collected failure
			// descriptions.
			view.showErrorNotification(String.format(Locale.ROOT, "%s%s", tip, messages.toString()));
		} else {
			view.showSuccessNotification(
					String.format(Locale.ROOT, ResManager.loadKDString("%s内容识别成功！","HomToCvpAppServiceImpl_6", "hr-hom-business"), tip));
		}
	}

	@Override
	public void algoResultData(Object[] urls, String businessObject, String templateNumber, IFormView view) {
		// Fire-and-forget: the method returns at once, and results reach the form only through
		// getOcrResult polling the cache.
		threadPool.execute(() -> {
			logger.info("algoResultData-start");
			// 调用OCR识别
			List<AlgoResultData> algoResultData = attachmentToDistinguishOcr(urls, businessObject, templateNumber);
			// When every URL was skipped nothing is cached, so a polling form keeps re-arming its
			// callback.
			if (CollectionUtils.isEmpty(algoResultData)) {
				logger.error("algoResultData error");
				return;
			}
			// The key must match the one getOcrResult builds from the callback name, so the
			// callback has to be named after the template number.
			HRAppCache.get("hom:ocr").put(getCacheKey(view, templateNumber), algoResultData);
			logger.info("algoResultData-end");
		}, RequestContext.get());
	}

	@Override
	public List<Object> getOcrResult(ClientCallBackEvent event, IFormView view, String type) {
		IHRAppCache ihrAppCache = HRAppCache.get("hom:ocr");
		String templateNumber = event.getName();
		List<Object> resultList = ihrAppCache.get(getCacheKey(view, templateNumber), List.class);
		if (CollectionUtils.isEmpty(resultList)) {
			// Polls again in 2000 ms under the same callback name until the background job has
			// stored a result.
			view.addClientCallBack(event.getName(), 2000);
			if ("H5".equals(type)) {
				view.showTipNotification(ResManager.loadKDString("OCR文本识别中…", "InfoGroupDynViewMobilePlugin_10", "hr-hom-formplugin"), 2000);
			}
			return Collections.EMPTY_LIST;
		}
		if ("PC".equals(type)) {
			view.hideLoading();
		}
		// Removing the entry means each result is consumed once; a second callback would find it
		// empty and start polling again.
		ihrAppCache.remove(getCacheKey(view, templateNumber));
		// The cache returns generic objects, so they are rebuilt as AlgoResultData through JSON
		// before conversion.
		List<AlgoResultData> algoResultDataList = JSON.parseArray(JSONObject.toJSONString(resultList), AlgoResultData.class);
		return IHomToCvpAppService.getInstance().getResultData(algoResultDataList, templateNumber, view);
	}

	@Override
	public Boolean ocrIsEnable() {
		// True only when the system property hr.ocr.enable parses as true and the app parameter
		// for the request's organisation is true.
		return Boolean.parseBoolean(System.getProperty("hr.ocr.enable", "false")) && enableOcr();
	}

	@Override
	public Boolean isHasLicense() {
		return HROcrValidateServiceHelper.checkOcrLicenseGroup() && enableOcr();
	}

	@Override
	public Boolean isEnableOcr(IFormView view) {
		// The decision is stored as "1" or "0" under "enableOcr"; both overloads share this key,
		// so whichever runs first on a page fixes the value.
		String enableOcrStr = view.getPageCache().get("enableOcr");
		if (HRStringUtils.isEmpty(enableOcrStr)) {
			enableOcrStr = isHasLicense() ? "1" : "0";
			view.getPageCache().put("enableOcr", enableOcrStr);
		}
		return "1".equals(enableOcrStr);
	}

	@Override
	public Boolean isEnableOcr(IFormView view, long orgId) {
		String enableOcrStr = view.getPageCache().get("enableOcr");
		if (HRStringUtils.isEmpty(enableOcrStr)) {
			// Uses the given organisation instead of the request's organisation.
			enableOcrStr = isHasLicenseMobile(orgId) ? "1" : "0";
			logger.info("{}==ocrenable=={}", view.getEntityId(), enableOcrStr);
			view.getPageCache().put("enableOcr", enableOcrStr);
		}
		return "1".equals(enableOcrStr);
	}

	private Boolean isHasLicenseMobile(long orgId) {
		return HROcrValidateServiceHelper.checkOcrLicenseGroup()
				&& Boolean.parseBoolean(HomAppConfigUtil.getAppParam("1XL6VIDTDRXN", Long.valueOf(orgId), "homisocr") + "");
	}

	@Override
	public Boolean isEnableOcr() {
		return isHasLicense();
	}

	@Override
	public Boolean isCollectEnableOcr() {
		return HROcrValidateServiceHelper.checkOcrLicenseGroup();
	}

	@Override
	public Boolean isCollectEnableOcr(long orgId) {
		return HROcrValidateServiceHelper.checkOcrLicenseGroup()
				&& Boolean.parseBoolean(HomAppConfigUtil.getAppParam("1XL6VIDTDRXN", Long.valueOf(orgId), "homisocr") + "");
	}

	public Boolean enableOcr() {
		// Reads the parameter for the organisation of the current request context.
		return Boolean.valueOf(HomAppConfigUtil.getAppParam("1XL6VIDTDRXN", Long.valueOf(RequestContext.get().getOrgId()), "homisocr") + "");
	}

	private String getCacheKey(IFormView view, String templateNumber) {
		// For template "OPM-BankCard" on page "p1" the key is "OPM-BankCard-p1", so each page
		// keeps a separate entry per document type.
		return String.format("%s-%s", templateNumber, view.getPageId());
	}
}
