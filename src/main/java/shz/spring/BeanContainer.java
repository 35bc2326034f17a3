/*
 * Keeps the application context in a static field once Spring calls initialize. It then offers
 * static bean lookup, plus a scan that registers a bean definition for each type carrying a given
 * annotation. Each definition uses a factory class whose constructor arguments are computed per
 * found type, so annotated interfaces can get beans without an implementation. Every other method
 * depends on initialize having run.
 */
package shz.spring;

import java.lang.annotation.Annotation;
import java.util.function.Function;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.boot.autoconfigure.AutoConfigurationPackages;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;

import shz.PRException;

/**
 * Bean容器
 */
public class BeanContainer implements ApplicationContextInitializer<ConfigurableApplicationContext> {
    /**
     * One field for the whole JVM; the latest initialize replaces it for every caller.
     */
    private static ConfigurableApplicationContext context;

    @Override
    public void initialize(ConfigurableApplicationContext applicationContext) {
        context = applicationContext;
    }

    public static ApplicationContext getContext() {
        return context;
    }

    public static <T> T get(Class<T> cls) {
        // getBean throws unless exactly one matching bean exists.
        return context.getBean(cls);
    }

    public static <T> T get(Class<? extends T> cls, Supplier<? extends T> supplier) {
        // The supplier is used only when no bean of this type exists; its object is not
        // registered.
        T bean = context.getBeanProvider(cls).getIfAvailable();
        return bean != null ? bean : supplier.get();
    }

    /**
     * 注册被注解的类或接口
     */
    public static void registerBeanDefinitionAnnotatedWith(Class<? extends Annotation> annotation, Class<?> factoryClass, Function<Class<?>, Object[]> args) {
        // The cast requires the bean factory to also be a definition registry.
        BeanDefinitionRegistry registry = (BeanDefinitionRegistry) context.getBeanFactory();
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false, context.getEnvironment()) {
            @Override
            protected boolean isCandidateComponent(AnnotatedBeanDefinition beanDefinition) {
                // Accepting every candidate lets interfaces and abstract types through, which the
                // default check would skip.
                return true;
            }
        };
        scanner.setResourceLoader(context);
        scanner.addIncludeFilter(new AnnotationTypeFilter(annotation));
        // Only auto-configuration packages are scanned; RefusedStartTest, for example, points them
        // at refused.klass or refused.query.
        for (String basePackage : AutoConfigurationPackages.get(context.getBeanFactory())) {
            for (BeanDefinition candidate : scanner.findCandidateComponents(basePackage)) {
                try {
                    Class<?> cls = ClassUtils.forName(candidate.getBeanClassName(), context.getClassLoader());
                    BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(factoryClass);
                    // args receives the found type and returns the factory's constructor arguments
                    // in order.
                    for (Object arg : args.apply(cls)) builder.addConstructorArgValue(arg);
                    // The bean is named after the type's fully qualified name.
                    registry.registerBeanDefinition(cls.getName(), builder.getBeanDefinition());
                } catch (ClassNotFoundException e) {
                    throw PRException.of(e);
                }
            }
        }
    }
}
