// Stands in for the platform class kd.bos.form.MobileFormShowParameter.
package kd.bos.form;

public class MobileFormShowParameter extends FormShowParameter {
}
