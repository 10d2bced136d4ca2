// Stands in for the platform class kd.bos.lang.Lang.
package kd.bos.lang;

/**
 * 语言
 */
public enum Lang {

    zh_CN,
    zh_TW
}
