/*
 * Mutable static cookie domain, localhost by default; the login test checks cookies against it.
 */
package cn.com.dravazo.core.util;

/**
 * @description 公共常量
 */
public class Constants {

    public static  String cookieDomain = "localhost";
}
