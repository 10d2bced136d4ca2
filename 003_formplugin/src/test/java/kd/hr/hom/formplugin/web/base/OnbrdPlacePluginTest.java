/*
 * Exercises the onboarding place page through a list view opened in setUp, which parents every new
 * place form and receives its save message; store snapshots keep each test's records apart.
 * openNewPlace shows an ADDNEW form from that list, and pickedPoint builds the map's selection
 * payload. The tests cover the map's initial address from hom_config and the default flag set on a
 * city's first place but refused for a second. They also cover the radius becoming mandatory with
 * GPS on, and a saved position drawn on the map after client callbacks without marking the model
 * changed.
 */
package kd.hr.hom.formplugin.web.base;

import static kd.hr.hom.formplugin.HomTestData.last;
import static kd.hr.hom.formplugin.HomTestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.control.MapControl;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * An onboarding place (入职地点) is entered on its page (OnbrdPlacePlugin): its city, whether it is the city's
 * default place, and its position picked on the map.
 */
public class OnbrdPlacePluginTest {

    /**
     * Reset per test: the store snapshot, the one city every place refers to, and the
     * hom_placeentry list that parents the forms.
     */
    private Object snapshot;
    private DynamicObject shenzhen;
    private FormView list;

    @Before
    public void setUp() {
        snapshot = DataStore.snapshot();
        shenzhen = save("bd_admindivision", "number", "440300", "name", "深圳市");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("hom_placeentry");
        list = FormHost.open(parameter);
    }

    @After
    public void tearDown() {
        DataStore.restore(snapshot);
    }

    @Test
    public void entersFirstPlaceOfCityAsDefaultWithMapPosition() {
        // Saved before the form opens, since the map's initial address is read from this entry's
        // JSON value.
        save("hom_config", "businesskey", "onbrdplace_default_location", "value", "{\"address\":\"深圳市南山区\"}");
        FormView place = openNewPlace();
        MapControl map = place.getControl("mapcontrolap");
        assertEquals("深圳市南山区", map.getAddress());

        IDataModel model = place.getModel();
        model.setValue("number", "SZ01");
        model.setValue("name", "深圳南山科技园");
        // No place exists yet for this city, so choosing it turns isdefaultaddress on by itself.
        model.setValue("city", shenzhen.getPkValue());
        assertEquals(Boolean.TRUE, model.getValue("isdefaultaddress"));
        // Turning GPS on makes effectradius mandatory, so the radius is filled before the save
        // below.
        model.setValue("issetgpsinfo", Boolean.TRUE);
        assertTrue(((FieldEdit) place.getControl("effectradius")).isMustInput());
        model.setValue("effectradius", 500);
        // The picked payload is copied into the model: lat 22.54 becomes the BigDecimal latitude
        // and the address becomes the map point's address.
        map.select(pickedPoint("深圳市南山区科技园南区", 22.54, 113.95));
        assertEquals(new BigDecimal("22.54"), model.getValue("latitude"));
        assertEquals("深圳市南山区科技园南区", map.getPoint().getAddress());

        place.invokeOperation("save");
        assertTrue(place.isClosed());
        assertEquals("保存成功。", last(list).getText());
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(model.getDataEntity().getPkValue(),
            "hom_placeentry");
        assertTrue(saved.getBoolean("isdefaultaddress"));
        assertEquals("深圳市南山区科技园南区", saved.getString("address"));
        // compareTo instead of equals so a stored value with another scale, such as 113.950, still
        // matches.
        assertEquals(0, new BigDecimal("113.95").compareTo(saved.getBigDecimal("longitude")));
    }

    @Test
    public void cityKeepsOneDefaultPlace() {
        // An existing default place for the same city, so the new form must start non-default and
        // refuse the flag.
        save("hom_placeentry", "number", "SZ01", "name", "深圳南山科技园", "city", shenzhen,
            "isdefaultaddress", true);
        FormView place = openNewPlace();
        IDataModel model = place.getModel();
        model.setValue("city", shenzhen.getPkValue());
        assertEquals(Boolean.FALSE, model.getValue("isdefaultaddress"));

        // Turning the flag on shows a warning and reverts it to false, keeping one default per
        // city.
        model.setValue("isdefaultaddress", Boolean.TRUE);
        assertEquals("该城市已有默认地址,请先修改原数据为非默认地址", last(place).getText());
        assertEquals(Boolean.FALSE, model.getValue("isdefaultaddress"));
    }

    @Test
    public void savedPlaceIsShownOnTheMapWhenTheClientCallsBack() {
        DynamicObject saved = save("hom_placeentry", "number", "SZ01", "name", "深圳南山科技园", "city", shenzhen,
            "issetgpsinfo", true, "address", "深圳市南山区科技园南区", "latitude", new BigDecimal("22.54"),
            "longitude", new BigDecimal("113.95"), "effectradius", new BigDecimal("500"));
        FormView place = FormHost.openBill("hom_placeentry", saved.getPkValue(), OperationStatus.EDIT);
        // The map point is drawn only once client callbacks fire; afterwards it shows the stored
        // address and coordinates while the model stays unchanged.
        place.fireClientCallBacks();

        MapControl map = place.getControl("mapcontrolap");
        assertEquals("深圳市南山区科技园南区", map.getPoint().getAddress());
        // getLat and getLng are compared as doubles with a 1e-9 tolerance.
        assertEquals(22.54, map.getPoint().getLat(), 1e-9);
        assertEquals(113.95, map.getPoint().getLng(), 1e-9);
        assertFalse(place.getModel().getDataChanged());
    }

    /**
     * Shown through the list, so FormHost.child finds it under the list and the save message
     * reaches the list.
     */
    private FormView openNewPlace() {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("hom_placeentry");
        parameter.setStatus(OperationStatus.ADDNEW);
        list.showForm(parameter);
        return FormHost.child(list, "hom_placeentry");
    }

    /** What the map hands over when the user picks a place: its address and a point of lat/lng. */
    private static Map<String, Object> pickedPoint(String address, double lat, double lng) {
        // Nested as {address, point: {lat, lng}}, the shape map.select takes.
        Map<String, Object> point = new HashMap<>();
        point.put("lat", lat);
        point.put("lng", lng);
        Map<String, Object> picked = new HashMap<>();
        picked.put("address", address);
        picked.put("point", point);
        return picked;
    }
}
