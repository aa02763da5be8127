/*
 * Tests the login interceptor through MockMvc, placed in front of the example controller, which
 * echoes each path. One passport API process is started before all tests from a temporary data
 * file and is destroyed after them. The tests assert redirects to login, served pages, the
 * refreshed token cookie, untouched static paths and CORS headers.
 */
package cn.com.dravazo.passportsdk.module.login;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Collections;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.*;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

import cn.com.dravazo.core.util.Constants;
import example.ExampleApp;
import utils.ConstantsUtil;

class LoginInterceptorTest {

    static final String LOGIN = "http://localhost:8881/dravazo-passport/login?returnurl=";
    static Process passportApi;
    /**
     * The interceptor is added directly in standalone mode, so no Spring context or server runs.
     */
    MockMvc mvc = MockMvcBuilders.standaloneSetup(new ExampleApp.Pages()).addInterceptors(new LoginInterceptor()).build();

    @BeforeAll
    static void startPassportApi() throws Exception {
        File data = File.createTempFile("passport", ".properties");
        data.deleteOnExit();
        // Token good may open /hello on localhost:80 and on app.test.example; every other token is
        // unknown to the server.
        Files.write(data.toPath(), Collections.singleton("good=localhost:80/hello,app.test.example/hello"));
        // Runs the single-file source program with the current JVM and shows its stderr in the
        // test output.
        passportApi = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/PassportApi.java", data.getPath()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until the server prints its start line, so no test runs before it is listening.
        new BufferedReader(new InputStreamReader(passportApi.getInputStream())).readLine();
        // Copies the local passport API domain into the test one, so token checks made for
        // app.test.example are answered by the same local server.
        ConstantsUtil.testPassportapiDomain = ConstantsUtil.passportapiDomain;
    }

    @AfterAll
    static void stopPassportApi() {
        passportApi.destroy();
    }

    /**
     * Attaches the token cookie only when token is non-null.
     */
    ResultActions page(String url, String token) throws Exception {
        return mvc.perform(token == null ? get(url) : get(url).cookie(new Cookie("token", token)));
    }

    @Test
    void noTokenOrUnknownTokenGoesToLogin() throws Exception {
        page("/hello", null).andExpect(redirectedUrl(LOGIN + "http%3A%2F%2Flocalhost%2Fhello"));
        page("/hello", "nobody").andExpect(redirectedUrl(LOGIN + "http%3A%2F%2Flocalhost%2Fhello"));
    }

    @Test
    void knownTokenOnPermittedUrlIsServedAndCookieRefreshed() throws Exception {
        // A valid token must come back as a fresh cookie with a 30-minute lifetime, path / and the
        // shared domain.
        page("/hello", "good").andExpect(content().string("page /hello")).andExpect(cookie().value("token", "good"))
                .andExpect(cookie().domain("token", Constants.cookieDomain)).andExpect(cookie().path("token", "/"))
                .andExpect(cookie().maxAge("token", 1800));
    }

    @Test
    void knownTokenOnForbiddenUrlGoesToNoPermission() throws Exception {
        // A known token without permission for the URL redirects to login with returnurl
        // nopermission.
        page("/other", "good").andExpect(redirectedUrl(LOGIN + "nopermission"));
    }

    @Test
    void decoratorNeedsTokenButNoPermission() throws Exception {
        // Paths under /decorator need a known token but skip the permission check; /mydecorator
        // does not count as such a path.
        page("/decorator/menu", "good").andExpect(content().string("page /decorator/menu"));
        page("/mydecorator", "good").andExpect(redirectedUrl(LOGIN + "nopermission"));
    }

    @Test
    void staticAndLoginPathsAreUntouched() throws Exception {
        // When one of these words appears as a path segment, the request passes with no cookie and
        // no CORS Vary header, so the interceptor leaves it alone.
        for (String word : "res js png css jpg jpeg login logout checkPermission".split(" ")) {
            page("/page/" + word, null).andExpect(content().string("page /page/" + word))
                    .andExpect(cookie().doesNotExist("token")).andExpect(header().doesNotExist("Vary"));
        }
        // Look-alikes still need login and get a 302: a word inside a longer segment, or a path
        // parameter.
        for (String url : new String[] {"/address", "/logins", "/hello;jsessionid=1"}) {
            page(url, null).andExpect(status().isFound());
        }
    }

    @Test
    void corsAllowsSameHostAndCookieDomainOnly() throws Exception {
        // Vary and the method and header lists are always sent. The allow-origin and credentials
        // headers appear only for the same host on any port or a subdomain of the cookie domain.
        for (String origin : new String[] {"http://localhost:3000", "http://app." + Constants.cookieDomain, "http://other.example"}) {
            boolean allowed = !origin.contains("other");
            mvc.perform(get("/hello").header("Origin", origin)).andExpect(header().string("Vary", "Origin"))
                    .andExpect(header().string("Access-Control-Allow-Methods", "POST,GET,DELETE,PUT,OPTIONS"))
                    .andExpect(header().string("Access-Control-Allow-Headers", "X-Requested-With,Content-Type,Accept"))
                    .andExpect(header().stringValues("Access-Control-Allow-Origin", allowed ? new String[] {origin} : new String[0]))
                    .andExpect(header().stringValues("Access-Control-Allow-Credentials", allowed ? new String[] {"true"} : new String[0]));
        }
    }

    @Test
    void otherHostUsesTestPassportThenLocalhostUsesLocalPassportAgain() throws Exception {
        // A request to another host without a token goes to that host's passport login page.
        page("http://app.test.example/hello", null)
                .andExpect(redirectedUrl("http://cms.passport.test.example/login?returnurl=http%3A%2F%2Fapp.test.example%2Fhello"));
        page("http://app.test.example/hello", "good").andExpect(content().string("page /hello"));
        // The local login is chosen again afterwards, so the passport choice is made per request.
        page("/hello", null).andExpect(redirectedUrl(LOGIN + "http%3A%2F%2Flocalhost%2Fhello"));
    }
}
