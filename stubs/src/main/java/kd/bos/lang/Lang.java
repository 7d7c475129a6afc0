// Stand-in for the platform's language enum: language codes whose name is the locale text (zh_CN ...).
package kd.bos.lang;

public enum Lang {
    zh_CN,
    en_US
}
