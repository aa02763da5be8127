/*
 * Guards Spring MVC requests with a single-sign-on check against a passport service. Paths other
 * than static resources and login endpoints get CORS headers. The "token" cookie is then validated
 * by POSTing to the passport API, reissued for 1800 seconds, and checked for permission on the
 * current URL. Any failure redirects to the passport login page, with the current URL (or
 * "nopermission") as an encoded returnurl parameter. preHandle first writes the passport base URLs
 * into instance fields, which checkToken and hasPermisson then read, so those calls depend on
 * preHandle having set them for the current host.
 */
package cn.com.dravazo.passportsdk.module.login;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

import utils.ConstantsUtil;
import utils.HttpsUtil;

public class LoginInterceptor extends HandlerInterceptorAdapter {
    /**
     * Defaults only: preHandle overwrites both base URLs on every matched request, according to
     * whether the request URL contains localhost.
     */
    private String passportBaseUrl=ConstantsUtil.passportDomain;
    private String passportapiBaseUrl =ConstantsUtil.passportapiDomain;
    String origin="";



    /**
     * Returns true to let the handler run and false after issuing a redirect; paths matching the
     * skip pattern pass with no CORS headers and no token check.
     */
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
            throws Exception {

        StringBuilder returnurl = new StringBuilder();
        boolean hasLocalhostFlag=false;
        String cookieDomain = ConstantsUtil.cookiedomain;

        //静态资源与登录路径:关键字须为整段路径或扩展名,路径参数(;...)不计
        String path = request.getRequestURI().replaceAll(";[^/]*", "");
        // Semicolon path parameters are already stripped, e.g. /a/b;jsessionid=x/c becomes /a/b/c.
        // The keyword must be preceded by / or . and followed by /, . or the end, so /app/main.js
        // and /app/login skip the check but /app/loginpage does not.
        if (!path.matches(".*[/.](res|js|png|css|jpg|jpeg|login|logout|checkPermission)([/.].*)?")){
              //跨域
              String requestOrigin = request.getHeader("Origin");
              origin = requestOrigin;
              // Vary: Origin goes out whenever Allow-Origin may echo the caller, so caches don't
              // reuse one origin's response for another.
              response.addHeader("Vary", "Origin");
              if (isAllowedOrigin(requestOrigin, cookieDomain, request.getServerName())) {
                  response.addHeader("Access-Control-Allow-Credentials", "true");
                  response.addHeader("Access-Control-Allow-Origin", requestOrigin);
              }
              response.addHeader("Access-Control-Allow-Methods", "POST,GET,DELETE,PUT,OPTIONS");
              response.addHeader("Access-Control-Allow-Headers", "X-Requested-With,Content-Type,Accept");

              // indexOf > 0 is true when localhost appears anywhere after the first character of
              // the full URL, including in the path.
              hasLocalhostFlag=request.getRequestURL().indexOf("localhost")>0;
              returnurl.append(request.getScheme());
              returnurl.append("://");
              returnurl.append(request.getServerName());

              if (request.getServerPort() != 80) {
                  returnurl.append(":");
                  returnurl.append(request.getServerPort());
              }

              returnurl.append(request.getRequestURI());

              // Hosts other than localhost use the test passport domains, and localhost uses the
              // local ones.
              if(!hasLocalhostFlag){
                  passportBaseUrl = ConstantsUtil.testPassportDomain;
                  passportapiBaseUrl = ConstantsUtil.testPassportapiDomain;
              }else{
                  passportBaseUrl = ConstantsUtil.passportDomain;
                  passportapiBaseUrl = ConstantsUtil.passportapiDomain;
              }

               String cookieTicket="";
        
             Cookie[] cookies = request.getCookies();
             if (cookies != null) {
	             for (Cookie cookie : cookies) {
	                 // If several token cookies arrive, the last one wins.
	                 if ("token".equals(cookie.getName())) {
	                	 cookieTicket=cookie.getValue();
	                 }
	             }
             }

             if ((cookieTicket != null)&&(!"".equals(cookieTicket))) {

                 boolean isEffectiveToken=false;
                 //判断用户token是否有效
                 isEffectiveToken=checkToken(cookieTicket);
                 if(isEffectiveToken){
                     // Reissuing the cookie with a 1800-second max age extends the session window
                     // on each valid request.
                     Cookie cookie = new Cookie("token",cookieTicket);
                     cookie.setDomain(cookieDomain);
                     cookie.setPath("/");
                     cookie.setMaxAge(1800);
                     response.addCookie(cookie);


                      //判断用户是否有访问当前地址的权限
                      boolean isEffectiveUrl=false;

                          // Decorator paths need only a valid token and skip the permission call.
                          if(path.matches(".*/decorator([/.].*)?")){
                              return true;
                          }


                        // The permission key is host:port plus path on localhost, e.g.
                        // localhost:8080/app/page, and host plus path otherwise.
                        if(hasLocalhostFlag){
                            isEffectiveUrl= hasPermisson(cookieTicket,request.getServerName()+":"+request.getServerPort()+path);//授权验证
                        }else{
                            isEffectiveUrl= hasPermisson(cookieTicket,request.getServerName()+path);//授权验证
                        }

                        if(isEffectiveUrl){
                            return true;
                        }
                     // The literal nopermission is sent as the returnurl value instead of the page
                     // address.
                     sendRedirect(response,  passportBaseUrl + "login","nopermission") ;
                     return false;


                 }else{
                     sendRedirect(response, passportBaseUrl + "login",returnurl.toString()) ;
                     return false;
                 }
             } else {
                 sendRedirect(response, passportBaseUrl + "login",returnurl.toString()) ;
                 return false;
             }
        }

        return true;
    }

    @Override
    public void postHandle( HttpServletRequest request,  HttpServletResponse response, Object handler,
                            ModelAndView modelAndView) throws Exception {
        System.out.println("===========HandlerInterceptor1 postHandle");
    }

    @Override
    public void afterCompletion( HttpServletRequest request,
                                 HttpServletResponse response, Object handler, Exception ex)
            throws Exception {
        System.out.println("===========HandlerInterceptor1 afterCompletion");
    }

    /**
     * Returns true only when the API body is exactly the string true; any exception, including a
     * network failure, is printed and counts as an invalid token.
     */
    public boolean checkToken(Object token) {
        boolean rev=false;
        try {
            String url = passportapiBaseUrl + "user/checkToken";
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("token", token);
            String result = HttpsUtil.doPost(url, null, map);
            if(result!=null&&"true".equals(result)){
                        rev=true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return rev;
    }

    /**
     * Same contract as checkToken: only a body of exactly true grants access, and errors deny it.
     */
    public boolean hasPermisson(Object token,Object sendUrl){
        boolean rev=false;
        try {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("token", token);
            map.put("url", sendUrl);
            String url = passportapiBaseUrl+ "user/checkPermission";
            String result= HttpsUtil.doPost(url, null, map);

            if(result!=null&&"true".equals(result)){
                rev=true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return rev;
    }

    public void sendRedirect(HttpServletResponse response,String url,String returnurl) throws IOException {

        // A null or empty returnurl redirects to the bare login URL.
        if ((returnurl== null) || (returnurl.equals("")) ) {
            response.sendRedirect(url);
        } else {
            response.sendRedirect(url+"?returnurl="+encode(returnurl));
        }


    }

    private static boolean isAllowedOrigin(String requestOrigin, String cookieDomain, String serverName) {
        if (requestOrigin == null || requestOrigin.isEmpty()) {
            return false;
        }
        String host;
        try {
            host = new URI(requestOrigin).getHost();
        } catch (URISyntaxException e) {
            return false;
        }
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        if (serverName != null && host.equalsIgnoreCase(serverName)) {
            return true;
        }
        if (cookieDomain != null) {
            String domain = cookieDomain.startsWith(".") ? cookieDomain.substring(1) : cookieDomain;
            domain = domain.toLowerCase(Locale.ROOT);
            if (!domain.isEmpty() && (host.equals(domain) || host.endsWith("." + domain))) {
                return true;
            }
        }
        return false;
    }

    public static String encode(String url)
    {
        try {
            // UTF-8 support is guaranteed by Java, so the fallback message is never returned;
            // spaces encode as +.
            return URLEncoder.encode( url, "UTF-8" );
        } catch (UnsupportedEncodingException e) {
            return "Issue while encoding" +e.getMessage();
        }
    }
}
