/*
 * Runnable sample app: Spring MVC inside an embedded Tomcat on port 8080, with the login
 * interceptor registered. Every GET path answers with its own URI. The login test reuses only the
 * Pages controller, with MockMvc.
 */
package example;

import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

import cn.com.dravazo.passportsdk.module.login.LoginInterceptor;

/**
 * 示例 web 应用:Tomcat 8080 上的 Spring MVC,注册 LoginInterceptor;每个页面回显其路径
 */
public class ExampleApp {

    @RestController
    public static class Pages {
        /**
         * Matches every GET path, so any request that passes the interceptor gets page plus its
         * URI; for example, /hello gives "page /hello".
         */
        @GetMapping("/**")
        public String page(HttpServletRequest request) {
            return "page " + request.getRequestURI();
        }
    }

    @Configuration
    @EnableWebMvc
    public static class WebConfig implements WebMvcConfigurer {
        @Override
        public void addInterceptors(InterceptorRegistry registry) {
            registry.addInterceptor(new LoginInterceptor());
        }
    }

    public static void main(String[] args) throws Exception {
        AnnotationConfigWebApplicationContext spring = new AnnotationConfigWebApplicationContext();
        // Pages is registered by hand because no component scan is configured.
        spring.register(WebConfig.class, Pages.class);
        Tomcat tomcat = new Tomcat();
        tomcat.setPort(8080);
        // Calling getConnector creates the HTTP connector on the set port; without this call the
        // embedded server would have no listener.
        tomcat.getConnector();
        // Root context with no document base, since only the dispatcher serves content.
        Context context = tomcat.addContext("", null);
        Tomcat.addServlet(context, "dispatcher", new DispatcherServlet(spring));
        context.addServletMappingDecoded("/", "dispatcher");
        tomcat.start();
        // Blocks the main thread until the server is shut down.
        tomcat.getServer().await();
    }
}
