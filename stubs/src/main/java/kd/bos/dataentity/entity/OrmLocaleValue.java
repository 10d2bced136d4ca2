// Stands in for the platform class kd.bos.dataentity.entity.OrmLocaleValue.
package kd.bos.dataentity.entity;

/**
 * The value of a multi-language field of a data object.
 */
public class OrmLocaleValue extends LocaleString {

    private static final long serialVersionUID = 1L;

    public OrmLocaleValue() {
    }
}
