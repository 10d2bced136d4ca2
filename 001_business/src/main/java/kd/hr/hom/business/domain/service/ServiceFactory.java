/*
 * Resolves service instances by name for the rest of the module. A static table maps simple type
 * names to implementation class names. A lookup by class uses only its simple name; a lookup by
 * name tries the table first, falls back to the platform's service factory, and throws when
 * neither has an entry. Table entries are obtained through TypesContainer's singleton registry.
 * The two getImplService variants instead discover providers with java.util.ServiceLoader and pick
 * them by the value of their Service annotation.
 */
package kd.hr.hom.business.domain.service;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sdk.hr.hom.common.annotation.Service;

/**
 * 按接口简单类名获取服务实现，未登记的接口交由平台服务工厂查找
 *
 */
public class ServiceFactory<T> {

    /**
     * Keyed by simple name only, so two interfaces with the same simple name in different packages
     * would resolve to the same implementation. Keys are matched exactly and case-sensitively. The
     * table is filled only in the static block, and no shown method changes it afterwards.
     */
    private static Map<String, String> serviceMap = new HashMap<>(16);

    static {
        serviceMap.put("IShowEmbedPageService", "kd.hr.hom.business.application.impl.page.ShowEmbedPageServiceImpl");
        serviceMap.put("IPutValueToModelService",
            "kd.hr.hom.business.application.impl.page.PutValueToModelService");
        serviceMap.put("IHomToHcfAppService", "kd.hr.hom.business.application.impl.hcf.HomToHcfAppServiceImpl");
        serviceMap.put("IAttachmentAppService", "kd.hr.hom.business.application.impl.onbrd.AttachmentAppServiceImpl");
        serviceMap.put("IHomToHrcsAppService", "kd.hr.hom.business.application.impl.hrcs.HomToHrcsAppServiceImpl");
        serviceMap.put("IOnbrdCommonAppService",
            "kd.hr.hom.business.application.impl.onbrd.OnbrdCommonAppServiceImpl");
        serviceMap.put("IPersonFileIntegrateService",
            "kd.hr.hom.business.application.impl.hpfs.PersonFileIntegrateServiceImpl");
        serviceMap.put("IAcceptManageService",
            "kd.hr.hom.business.domain.service.impl.collect.AcceptManageServiceImpl");
        serviceMap.put("IMobCommonAppService",
            "kd.hr.hom.business.application.impl.mobile.MobMobCommonAppServiceImpl");
        serviceMap.put("IHomToCvpAppService", "kd.hr.hom.business.application.impl.cvp.HomToCvpAppServiceImpl");
        serviceMap.put("IOnbrdReservationService",
            "kd.hr.hom.business.application.impl.onbrd.OnbrdReservationServiceImpl");
        serviceMap.put("IHomFaceDetectService",
            "kd.hr.hom.business.application.impl.cvp.HomFaceDetectServiceImpl");
        serviceMap.put("IOnbrdCommonValidator",
            "kd.hr.hom.business.application.impl.rule.OnbrdCommonValidator");
        serviceMap.put("IOnbrdImportCacheService",
            "kd.hr.hom.business.application.impl.rule.OnbrdImportCacheService");
        serviceMap.put("IOnbrdBreakupAppService",
            "kd.hr.hom.business.application.impl.onbrd.OnbrdBreakupAppServiceImpl");
        serviceMap.put("IOnbrdBillService",
            "kd.hr.hom.business.application.impl.tsc.OnbrdBillServiceImpl");
        serviceMap.put("IBreakupOnbrdBillService",
            "kd.hr.hom.business.application.impl.tsc.BreakupOnbrdBillServiceImpl");
        serviceMap.put("IStaffUseService",
            "kd.hr.hom.business.application.impl.staff.StaffUseServiceImpl");
        serviceMap.put("IContactInfoService",
            "kd.hr.hom.business.application.impl.extension.ContactInfoServiceImpl");
        serviceMap.put("IOnbrdConfirmValidatorService",
            "kd.hr.hom.business.application.impl.rule.OnbrdConfirmValidatorService");
        serviceMap.put("IOnbrdBillDomainService",
            "kd.hr.hom.business.domain.service.impl.onbrd.OnbrdBillDomainService");
        serviceMap.put("IOnbrdCheckinDomainService",
            "kd.hr.hom.business.domain.service.impl.checkin.OnbrdCheckinDomainService");
        serviceMap.put("IHcfDataDomainService",
            "kd.hr.hom.business.domain.service.impl.hcf.HcfDataDomainService");
        serviceMap.put("IActivityDomainService",
            "kd.hr.hom.business.domain.service.impl.activity.ActivityDomainService");
        serviceMap.put("ICollectService",
            "kd.hr.hom.business.domain.service.impl.collect.CollectServiceImpl");
        serviceMap.put("IUploadConfigDomainService",
            "kd.hr.hom.business.domain.service.impl.base.UploadConfigDomainServiceImpl");
        serviceMap.put("ICollectMatchTemplateService",
            "kd.hr.hom.business.domain.service.impl.collect.CollectMatchTemplateServiceImpl");
        serviceMap.put("IHomRuleEngineService",
            "kd.hr.hom.business.domain.service.impl.common.HomRuleEngineServiceImpl");
        serviceMap.put("ISendMessageService",
            "kd.hr.hom.business.domain.service.impl.common.SendMessageServiceImpl");
        serviceMap.put("IActivityManageService",
            "kd.hr.hom.business.domain.service.impl.activity.ActivityManageServiceImpl");
        serviceMap.put("IHomDataMutexService",
            "kd.hr.hom.business.domain.service.impl.common.HomDataMutexServiceImpl");
        serviceMap.put("IBaseDataDomainService",
            "kd.hr.hom.business.domain.service.impl.common.BaseDataDomainServiceImpl");
        serviceMap.put("ISyncCollectToHcf",
            "kd.hr.hom.business.domain.service.impl.collect.SyncCollectToHcfImpl");
        serviceMap.put("ISyncCollectFromHcf",
            "kd.hr.hom.business.domain.service.impl.collect.SyncCollectFromHcfImpl");
        serviceMap.put("ICollectApproveLogService",
            "kd.hr.hom.business.domain.service.impl.collect.CollectApproveLogServiceImpl");
        serviceMap.put("IOnbrdInviteDomainService",
            "kd.hr.hom.business.domain.service.impl.invite.OnbrdInviteDomainService");
        serviceMap.put("ICollectGroupStatusService",
            "kd.hr.hom.business.domain.service.impl.collect.CollectGroupStatusServiceImpl");
        serviceMap.put("ICooperationManageService",
            "kd.hr.hom.business.domain.service.impl.collect.CooperatonManageServiceImpl");
        serviceMap.put("IActivityCommonInfoService",
            "kd.hr.hom.business.domain.service.impl.activity.ActivityCommonInfoServiceImpl");
        serviceMap.put("ICollectFieldVerifyService",
            "kd.hr.hom.business.domain.service.impl.collect.CollectFieldVerifyServiceImpl");
        serviceMap.put("IHbpmDataDomainService",
            "kd.hr.hom.business.domain.service.impl.hbpm.HbpmDataDomainService");
        serviceMap.put("IHbjmDataDomainService",
            "kd.hr.hom.business.domain.service.impl.hbjm.HbjmDataDomainService");
        serviceMap.put("IHrCertCommonAppService",
            "kd.hr.hom.business.application.impl.hbp.IHrCertCommonAppServiceImpl");
        serviceMap.put("IIntegrateService", "kd.hr.hom.business.domain.service.impl.integrate.IntegrateService");
        serviceMap.put("IHomToHrpiAppService", "kd.hr.hom.business.application.impl.hrpi.HomToHrpiAppService");
        serviceMap.put("IHomConfigDomainService",
            "kd.hr.hom.business.domain.service.impl.base.HomConfigDomainServiceImpl");
        serviceMap.put("IPreOpenFormCheckService",
            "kd.hr.hom.business.domain.service.impl.common.PreOpenFormCheckServiceImpl");
        serviceMap.put("IHomConfigService",
            "kd.hr.hom.business.domain.service.impl.common.HomConfigServiceImpl");
        serviceMap.put("ICreateOnbrdBillDomainService",
            "kd.hr.hom.business.domain.service.impl.tsc.CreateOnbrdBillDomainServiceImpl");
        serviceMap.put("IOnbrdInfoInitService",
            "kd.hr.hom.business.domain.service.impl.onbrd.OnbrdInfoInitService");
        serviceMap.put("IBreakupOnbrdBillDomainService",
            "kd.hr.hom.business.domain.service.impl.tsc.BreakupOnbrdBillDomainServiceImpl");
        serviceMap.put("ICollectValidateService",
            "kd.hr.hom.business.domain.service.impl.collect.CollectValidateServiceImpl");
        serviceMap.put("ICertificatePageService",
            "kd.hr.hom.business.application.impl.page.CertificatePageServiceImpl");
        serviceMap.put("IOnbrdWorkTableService",
            "kd.hr.hom.business.application.impl.onbrd.OnbrdWorkTableServiceImpl");
        serviceMap.put("IOnbrdService", "kd.hr.hom.business.domain.service.impl.onbrd.OnbrdServiceImpl");
        serviceMap.put("IOnbrdConfirmAppService",
            "kd.hr.hom.business.application.impl.onbrd.OnbrdConfirmAppServiceImpl");
        serviceMap.put("IDevParamConfigExternalService",
            "kd.hr.hom.business.application.impl.hpfs.DevParamConfigExternalServiceImpl");
        serviceMap.put("IHrmpExternalService",
            "kd.hr.hom.business.application.impl.hbpm.HrmpExternalServiceImpl");
        serviceMap.put("IQueryVidService", "kd.hr.hom.business.application.impl.onbrd.QueryVidServiceImpl");
        serviceMap.put("IPerChgBizService",
            "kd.hr.hom.business.application.impl.hpfs.IPerChgBizServiceImpl");
        serviceMap.put("IHsbsExternalService",
            "kd.hr.hom.business.application.impl.hsbs.HsbsExternalServiceImpl");
        serviceMap.put("IRepealOnbrdConfirmService",
            "kd.hr.hom.business.application.impl.onbrd.RepealOnbrdConfirmServiceImpl");
        serviceMap.put("IHpfsDataDomainService",
            "kd.hr.hom.business.domain.service.impl.hpfs.HpfsDataDomainService");
        serviceMap.put("IBlackListService",
            "kd.hr.hom.business.application.impl.blacklist.BlackListServiceImpl");
        serviceMap.put("IPreOnBrdService", "kd.hr.hom.business.domain.service.impl.preonbrd.PreOnBrdServiceImpl");
        serviceMap.put("IValidEntryDateService", "kd.hr.hom.business.application.impl.onbrd.ValidEntryDateServiceImpl");
        // These two keys are concrete strategy class names rather than interface names; lookup
        // still works by exact simple-name match, so callers must pass these exact names.
        serviceMap.put("BuildApproveFailFormStrategy", "kd.hr.hom.business.application.impl.common.BuildApproveFailFormStrategy");
        serviceMap.put("BuildApproveRejectFormStrategy", "kd.hr.hom.business.application.impl.common.BuildApproveRejectFormStrategy");
        serviceMap.put("IOnbrdShareService", "kd.hr.hom.business.application.impl.onbrd.OnbrdShareServiceImpl");
    }

    /**
     * The method-level T shadows the class-level T. The cast is unchecked, so a mismatched
     * registration surfaces as a ClassCastException at the caller's assignment. Example:
     * ICollectService.class yields "ICollectService", which maps to CollectServiceImpl.
     */
    public static <T> T getService(Class<T> clazz) {
        return (T) getService(clazz.getSimpleName());
    }

    public static Object getService(String serviceName) {
        // A null result means the name is not in the local table, and that is the only case that
        // reaches the platform fallback.
        String className = serviceMap.get(serviceName);
        if (className == null) {
            // The platform factory is asked under the same simple name, so services not registered
            // locally can still be resolved if the platform knows them.
            Object service = kd.bos.service.ServiceFactory.getService(serviceName);
            if (service == null) {
                // The message text is loaded through ResManager for the current locale, and the
                // requested name is placed into its %s slot. The exception is unchecked and
                // propagates to the caller.
                throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的服务实现未找到", "ServiceFactory_0", "hr-hom-business", new Object[0]), serviceName));
            }
            return service;
        }
        // Locally mapped names are resolved by class name through TypesContainer's singleton
        // registry rather than by calling a constructor here, so callers asking for the same key
        // are served from that registry.
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }

    /**
     * Returns the first provider whose annotation value equals serviceName, ignoring case; for
     * example, a provider annotated "Foo" matches "foo". A null serviceName with any annotated
     * provider throws a NullPointerException. Returns null when nothing matches.
     */
    public static <T> T getImplService(Class<T> clazz, String serviceName) {
        // A new loader is created on every call, and providers are instantiated lazily while
        // iterating, so each call builds fresh provider instances instead of reusing earlier ones.
        ServiceLoader<T> load = ServiceLoader.load(clazz);
        for (T chain : load) {
            Service annotation = chain.getClass().getAnnotation(Service.class);
            kd.hr.hom.business.application.common.Service annotationDeprecated = chain.getClass()
                .getAnnotation(kd.hr.hom.business.application.common.Service.class);
            // The SDK annotation takes precedence. A provider carrying both annotations is judged
            // only by the SDK value, even when the older annotation's value would have matched.
            if (!HRObjectUtils.isEmpty(annotation)) {
                String value = annotation.value();
                if (serviceName.equalsIgnoreCase(value)) {
                    return chain;
                }
            } else if (!HRObjectUtils.isEmpty(annotationDeprecated)) {
                String value = annotationDeprecated.value();
                if (serviceName.equalsIgnoreCase(value)) {
                    return chain;
                }
            }
        }
        // Reached when no provider exists or none has a matching annotation value, so callers must
        // handle null.
        return null;
    }

    /**
     * Collects every provider that carries the SDK Service annotation, keyed by its exact value.
     * Providers with only the older annotation, or with none, are left out, and the map is empty
     * when no provider qualifies.
     */
    public static <T> Map<String, T> getImplService(Class<T> clazz) {
        Map<String, T> result = new HashMap<>();
        ServiceLoader<T> load = ServiceLoader.load(clazz);
        for (T chain : load) {
            Service annotation = chain.getClass().getAnnotation(Service.class);
            if (!HRObjectUtils.isEmpty(annotation)) {
                String value = annotation.value();
                // When two providers share a value, the later one in ServiceLoader's iteration
                // order replaces the earlier one in the map.
                result.put(value, chain);
            }
        }
        return result;
    }

}
