/*
 * Blocks opening a form from the message center unless the current user is a handler of the
 * activity task named by the "cooperationId" parameter. Forms opened from any other parent pass
 * unchecked. Otherwise the event is cancelled with a localized message when the activity, its task
 * instance or the user's handler entry is missing.
 */
package kd.hr.hom.business.domain.service.impl.common;

import java.util.Collections;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hom.business.domain.service.activity.IActivityCommonInfoService;
import kd.hr.hom.business.domain.service.common.IPreOpenFormCheckService;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @Description 打开表单前的处理人检查服务
 */
public class PreOpenFormCheckServiceImpl implements IPreOpenFormCheckService {


    /**
     * Only the first returned activity is examined, and its "activityins" task instance must exist
     * before its handlers are read.
     */
    @Override
    public void isHandlerCheck(PreOpenFormEventArgs e) {
        FormShowParameter formShowParameter =  e.getFormShowParameter();
        // 消息中心打开
        if (!"wf_msg_center".equals(formShowParameter.getParentFormId())){
            return ;
        }

        // The parameter must be a numeric string, since Long.valueOf parses it below.
        String cooperationId = (String) formShowParameter.getCustomParam("cooperationId");
        // 获取当前用户
        long userId = UserServiceHelper.getCurrentUserId();
        // 获取活动参数
        DynamicObject[] dynamicObjects = IActivityCommonInfoService.getInstance().getActivityInfo(Collections.singletonList(Long.valueOf(cooperationId)));
        if (dynamicObjects.length == 0){
            e.setCancelMessage(ResManager.loadKDString("活动的实例数据不存在","PreOpenFormCheckServiceImpl_1","hr-hom-business", new Object[0]));
            e.setCancel(true);
            return ;
        }
        // 判断活动的任务实例是否存在
        if (ObjectUtils.isEmpty(dynamicObjects[0].getDynamicObject("activityins"))){
            e.setCancelMessage(ResManager.loadKDString("活动的任务实例数据不存在","PreOpenFormCheckServiceImpl_3","hr-hom-business", new Object[0]));
            e.setCancel(true);
            return ;
        }

        // 获取任务处理人
        DynamicObjectCollection handlers = dynamicObjects[0].getDynamicObject("activityins").getDynamicObjectCollection("handlers");
        // 判断当前用户是否为处理人
        Optional<DynamicObject> isHandler = handlers.stream().filter(user -> userId == user.getLong("fbasedataId.id")).findAny();
        if (!isHandler.isPresent()){
            e.setCancelMessage(ResManager.loadKDString("您不是当前任务的处理人","PreOpenFormCheckServiceImpl_2","hr-hom-business", new Object[0]));
            e.setCancel(true);
        }
    }
}
