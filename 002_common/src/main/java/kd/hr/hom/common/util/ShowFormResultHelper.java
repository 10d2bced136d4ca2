/*
 * Builds result maps that report whether a form can be shown, each holding four keys: a success
 * flag, an error message, a show-type code and the form show parameter. Success maps always carry
 * show type 20 and an empty message.
 */
package kd.hr.hom.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;

public class ShowFormResultHelper {

    private static final String SUCCESS = "success";

    private static final String ERRMSG = "errmsg";

    private static final String SHOW_TYPE = "showtype";

    private static final String FORM_SHOWPARAMETER = "formshowparameter";

    public static final String SHOWTYPE_10 = "10";

    public static final String SHOWTYPE_11 = "11";

    public static final String SHOWTYPE_12 = "12";
    // 成功时返回的显示类型
    public static final String SHOWTYPE_20 = "20";

    public static Map<String, Object> resultOk(FormShowParameter formShowParameter) {
        Map<String, Object> resultMap = new HashMap<>(4);
        resultMap.put(SUCCESS, Boolean.TRUE);
        resultMap.put(ERRMSG, "");
        resultMap.put(SHOW_TYPE, SHOWTYPE_20);
        resultMap.put(FORM_SHOWPARAMETER, formShowParameter);
        return resultMap;
    }

    /**
     * The caller picks the show type, for example one of the 10, 11 or 12 codes. The parameter key
     * is still written, as null, so readers find all four keys.
     */
    public static Map<String, Object> resultFail(String errmsg, String showType) {
        Map<String, Object> resultMap = new HashMap<>(4);
        resultMap.put(SUCCESS, Boolean.FALSE);
        resultMap.put(ERRMSG, errmsg);
        resultMap.put(SHOW_TYPE, showType);
        resultMap.put(FORM_SHOWPARAMETER, null);
        return resultMap;
    }
}
