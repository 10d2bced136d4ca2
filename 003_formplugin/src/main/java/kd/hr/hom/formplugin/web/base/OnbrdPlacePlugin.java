/*
 * Edit-form plugin for an office place record that keeps a map control, the latitude and longitude
 * fields and the address in step, and keeps one default address per city. A point picked on the
 * map is written into the model. Later edits to the coordinates or the address push the point back
 * to the map when GPS info is turned on. After binding, a client callback fires after 2000 ms and
 * re-centres the map, unless a page-cache flag shows that a configured default location was just
 * loaded. A successful plain save closes the form and notifies the parent view.
 */
package kd.hr.hom.formplugin.web.base;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.form.control.MapControl;
import kd.bos.ext.form.control.events.MapSelectEvent;
import kd.bos.ext.form.control.events.MapSelectListener;
import kd.bos.ext.form.dto.MapSelectPointOption;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.field.DecimalEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hom.business.domain.repository.common.HomConfigRepository;
import kd.hr.hom.business.domain.service.common.IBaseDataDomainService;
import kd.hr.hom.business.domain.service.impl.common.BaseDataDomainServiceImpl;

import org.apache.commons.collections4.MapUtils;

/**
 * Description : 入转调离-办公地点
 *
 */
public class OnbrdPlacePlugin extends HRDataBaseEdit implements MapSelectListener {

    private static final Log logger = LogFactory.getLog(OnbrdPlacePlugin.class);

    /**
     * Bound to the hom_placeentry entity; isExistCity uses it to look for other default entries in
     * the same city.
     */
    private static final HRBaseServiceHelper PLACE_HELPER = new HRBaseServiceHelper(
        "hom_placeentry");

    private static final String MAP_CONTROL = "mapcontrolap";

    /**
     * Page-cache key whose value "1" is written only in afterCreateNewData, after a default
     * location was sent to the map; clientCallBack then skips its refresh.
     */
    private static final String CACHE_ISFIRSTLOAD = "isfirstload";

    private static final String LONGITUDE = "longitude";

    private static final String LATITUDE = "latitude";

    private static final String LAT = "lat";

    private static final String LNG = "lng";

    private static final String POINT = "point";

    private static final String ADDRESS = "address";

    private static final String SELECT_POINT = "selectPoint";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Registers this plugin so that points chosen on the map reach select.
        MapControl control = getControl(MAP_CONTROL);
        control.addSelectListener(this);
    }

    @Override
    public void select(MapSelectEvent evt) {
        // Expects a nested "point" map holding lat and lng, with the address at the top level of
        // the event map.
        Map<String, Object> locationInfo = evt.getPoint();
        logger.info(MessageFormat.format("OnbrdPlacePlugin-select {0}", String.valueOf(locationInfo)));
        if (CollectionUtils.isEmpty(locationInfo)) {
            return;
        }
        // If either the outer map or the point map is empty, the method returns early and the
        // model is left unchanged.
        Map<String, Object> point = (Map<String, Object>) locationInfo.get(POINT);
        if (CollectionUtils.isEmpty(point)) {
            return;
        }
        // MapUtils.getDouble gives null when a key is absent or cannot be converted, so the
        // coordinate fields may be set to null.
        Double lat = MapUtils.getDouble(point, LAT);
        Double lng = MapUtils.getDouble(point, LNG);
        this.getModel().setValue(LONGITUDE, lng);
        this.getModel().setValue(LATITUDE, lat);
        this.getModel().setValue(ADDRESS, locationInfo.get(ADDRESS));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        final String fieldKey = args.getProperty().getName();
        switch (fieldKey) {
            // If another entry is already the default for the chosen city, this record is forced
            // to non-default; the warning appears only if the user had ticked it. If no other
            // default exists, this record becomes the default automatically.
            case "city": {
                if (this.isExistCity()) {
                    if (Boolean.TRUE.equals(this.getModel().getValue("isdefaultaddress"))) {
                        String tip = ResManager.loadKDString("该城市已有默认地址,请先修改原数据为非默认地址",
                            "OnbrdPlacePlugin_0", "hr-hom-formplugin", new Object[0]);
                        this.getView().showTipNotification(tip);
                    }
                    this.getModel().setValue("isdefaultaddress", Boolean.FALSE);
                } else {
                    this.getModel().setValue("isdefaultaddress", Boolean.TRUE);
                }
                break;
            }
            case "isdefaultaddress": {
                Boolean isDefaultAddress = (Boolean) this.getModel().getValue("isdefaultaddress");
                // The check runs only when the flag is switched on, so unticking it needs no
                // database lookup.
                if (isDefaultAddress && this.isExistCity()) {
                    String tip = ResManager.loadKDString("该城市已有默认地址,请先修改原数据为非默认地址",
                        "OnbrdPlacePlugin_0", "hr-hom-formplugin", new Object[0]);
                    this.getView().showTipNotification(tip);
                    this.getModel().setValue("isdefaultaddress", Boolean.FALSE);
                }
                break;
            }
            case "issetgpsinfo": {
                this.setMustInput();
                break;
            }
            case LONGITUDE:
            case LATITUDE:
            case "address": {
                this.setMapControl(true);
                break;
            }
        }
    }

    /**
     * When flag is true, the call comes from a field edit: title, province and city are blanked,
     * and coordinates of exactly 0,0 make the map geocode the address text instead of placing a
     * pin. For example, lat 0, lng 0 and the address "X" lead to selectAddress("X"). When flag is
     * false, the call comes from the callback and always places the stored point.
     */
    private void setMapControl(boolean flag) {
        // Nothing happens unless GPS info is enabled and the address has a value in the current
        // locale.
        if (!(Boolean) this.getModel().getValue("issetgpsinfo")) {
            return;
        }
        OrmLocaleValue address = (OrmLocaleValue) this.getModel().getValue(ADDRESS);
        if (ObjectUtils.isEmpty(address.getLocaleValue())) {
            return;
        }
        MapControl control = (MapControl) this.getControl(MAP_CONTROL);
        MapSelectPointOption mapSelectPointOption = new MapSelectPointOption();
        mapSelectPointOption.setLat(((BigDecimal) getModel().getValue(LATITUDE)).doubleValue());
        mapSelectPointOption.setLng(((BigDecimal) getModel().getValue(LONGITUDE)).doubleValue());
        mapSelectPointOption.setAddress(address.getLocaleValue());
        if (flag) {
            mapSelectPointOption.setTitle(" ");
            mapSelectPointOption.setProvince(" ");
            mapSelectPointOption.setCity(" ");
            // compareTo is used so that zero values with any scale, such as 0.000000, count as
            // zero.
            if (BigDecimal.ZERO.compareTo((BigDecimal) this.getModel().getValue(LATITUDE)) == 0
                && BigDecimal.ZERO.compareTo((BigDecimal) this.getModel().getValue(LONGITUDE)) == 0) {
                control.selectAddress(address.getLocaleValue());
                return;
            }
        }
        control.selectPoint(mapSelectPointOption);
    }

    /**
     * Returns true only when a city is set and some other hom_placeentry row, one whose id differs
     * from this record's, has the same city and isdefaultaddress "1".
     */
    private boolean isExistCity() {
        DynamicObject cityDy = (DynamicObject) this.getModel().getValue("city");
        if (cityDy != null) {
            long cityId = cityDy.getLong("id");
            QFilter cityQilter = new QFilter("city", "=", cityId);
            cityQilter.and(new QFilter("isdefaultaddress", "=", "1"));
            cityQilter.and(new QFilter("id", "!=", this.getModel().getValue("id")));
            IBaseDataDomainService baseDataDomainService = new BaseDataDomainServiceImpl();
            return baseDataDomainService.isExists(PLACE_HELPER, cityQilter);
        }
        return false;
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        // This is the delayed callback registered in afterBindData.
        if (SELECT_POINT.equals(e.getName())) {
            logger.info("clientCallBack");
            String isfirstload = this.getPageCache().get(CACHE_ISFIRSTLOAD);
            if (HRStringUtils.equals("1", isfirstload)) {
                logger.info("Don't need to refresh location when first load");
                return;
            }
            this.setMapControl(false);
        }
        // Runs for every callback name and clears the dirty flag, so values changed by the map
        // refresh are not treated as unsaved edits.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setMustInput();
        // Delays the first map sync by 2000 ms, giving the map control time to load before
        // selectPoint is called.
        this.getView().addClientCallBack(SELECT_POINT, 2000);
    }

    /**
     * Longitude, latitude and effectradius are required exactly when issetgpsinfo is ticked; this
     * runs after binding and whenever that box changes.
     */
    private void setMustInput() {
        DecimalEdit longitude = (DecimalEdit) this.getView().getControl(LONGITUDE);
        DecimalEdit latitude = (DecimalEdit) this.getView().getControl(LATITUDE);
        DecimalEdit effectRadius = (DecimalEdit) this.getView().getControl("effectradius");
        if (!(Boolean) this.getModel().getValue("issetgpsinfo")) {
            longitude.setMustInput(false);
            latitude.setMustInput(false);
            effectRadius.setMustInput(false);
        } else {
            longitude.setMustInput(true);
            latitude.setMustInput(true);
            effectRadius.setMustInput(true);
        }
    }

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        // A non-zero id means a stored entity; the configured default location is applied only to
        // brand-new records.
        long pkId = this.getModel().getDataEntity().getLong("id");
        logger.info(new StringBuilder("afterCreateNewData pkId:").append(pkId).toString());
        if (pkId != 0L) {
            return;
        }
        // The configuration value is parsed as a JSON object; only its "address" entry is used,
        // and the map geocodes it.
        String defaultLocation =
            HomConfigRepository.queryValueByBusinessKey("onbrdplace_default_location");
        if (HRStringUtils.isEmpty(defaultLocation)) {
            return;
        }
        Map<String, String> locationInfoMap = JSONObject.parseObject(defaultLocation, Map.class);
        String defaultAddress = locationInfoMap.get(ADDRESS);
        MapControl mapCtl = (MapControl) this.getView().getControl(MAP_CONTROL);
        mapCtl.selectAddress(defaultAddress);
        // Set after the geocode request so that the delayed callback does not replace the result
        // with a point built from the still-empty coordinates.
        this.getPageCache().put(CACHE_ISFIRSTLOAD, "1");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // 保存操作成功后,关闭界面
        if ("save".equals(operateKey) && operationResult.isSuccess()) {
            // Save-and-new keeps this form open for the next record, so it is neither closed nor
            // reported to the parent.
            if (afterDoOperationEventArgs.getSource() instanceof SaveAndNew) {
                return;
            }
            // The parent is looked up after closing; sendFormAction pushes the parent's pending
            // notification to the client.
            this.getView().close();
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                parentView.showSuccessNotification(ResManager.loadKDString("保存成功。",
                    "OnbrdPlacePlugin_1", "hr-hom-formplugin", new Object[0]));
                this.getView().sendFormAction(parentView);
            }
        }
    }
}
