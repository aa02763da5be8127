/*
 * Holds the passport service base URLs for the test and local setups, plus the cookie domain, as
 * mutable public statics read by the login interceptor.
 */
package utils;

import cn.com.dravazo.core.util.Constants;

/**
 * @description 常量工具类
 */
public class ConstantsUtil {

    public static  String testPassportDomain = "http://cms.passport.test.example/";

    public static  String testPassportapiDomain = "http://api.passport.test.example/";

    public static  String passportDomain = "http://localhost:8881/dravazo-passport/";

    public static  String passportapiDomain ="http://localhost:8889/dravazo-passportapi/";

    public static  String cookiedomain =Constants.cookieDomain;
}
