/*
 * Checks that startup fails when a @Repository type is a class, or has a @Query holding an update.
 * The error message has to name the cause. With jdbc.repository.check=false or
 * jdbc.repository.enabled=false, the same setups must start. Each nested class scans only its own
 * package, so each start sees one faulty repository.
 */
package refused;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.AutoConfigurationPackage;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

import shz.spring.BeanContainer;

class RefusedStartTest {
    @EnableAutoConfiguration
    @AutoConfigurationPackage(basePackages = "refused.klass")
    static class Klass {
    }

    @EnableAutoConfiguration
    @AutoConfigurationPackage(basePackages = "refused.query")
    static class Query {
    }

    private static ConfigurableApplicationContext start(Class<?> app, String... properties) {
        // No web server starts and SQL initialization is off, so only bean creation is exercised.
        return new SpringApplicationBuilder(app).web(WebApplicationType.NONE)
                .properties("spring.datasource.url=jdbc:h2:mem:refused", "spring.sql.init.mode=never").properties(properties).run();
    }

    private static String refusal(Class<?> app) {
        // getMostSpecificCause reaches the innermost exception, whose message holds the refusal
        // text.
        return assertThrows(BeanCreationException.class, () -> start(app)).getMostSpecificCause().getMessage();
    }

    @Test
    void startupIsRefusedByEachCheck() {
        // 失败的启动会替换静态上下文,结束后还原给其他测试
        ConfigurableApplicationContext context = (ConfigurableApplicationContext) BeanContainer.getContext();
        try {
            assertTrue(refusal(Klass.class).contains("ClassRepository 不是接口"));
            assertTrue(refusal(Query.class).contains("方法:update"));
            // With the check off, the update repository no longer blocks startup.
            start(Query.class, "jdbc.repository.check=false").close();
            start(Klass.class, "jdbc.repository.enabled=false").close();
        } finally {
            new BeanContainer().initialize(context);
        }
    }
}
