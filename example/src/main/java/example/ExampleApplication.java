/*
 * Boots the example Spring application and adds an MVC interceptor for /echo. Before the
 * controller runs, the interceptor reads the whole request body as UTF-8 text and stores it in the
 * "peek" request attribute. ExampleController.echo returns that attribute next to the parsed body.
 */
package example;

import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.util.StreamUtils;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 示例应用
 */
@SpringBootApplication
public class ExampleApplication implements WebMvcConfigurer {
    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * 在控制器之前读取请求体
     */
    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // The interceptor matches only /echo, so the input stream of every other endpoint is left
        // untouched here.
        registry.addInterceptor(new HandlerInterceptor() {
            @Override
            public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
                request.setAttribute("peek", StreamUtils.copyToString(request.getInputStream(), StandardCharsets.UTF_8));
                // Returning true lets the request go on to the controller; false would end it here
                // with no handler call.
                return true;
            }
        }).addPathPatterns("/echo");
    }
}
