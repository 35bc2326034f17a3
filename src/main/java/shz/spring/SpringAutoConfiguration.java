/*
 * Registers JDBC repository beans for @Repository interfaces at startup and contributes a set of
 * optional beans. These are converters, a Jackson customizer built on those converters, a request
 * filter, method validation, an id producer feeding a JDBC executor, and a tracing advice with its
 * advisor. Most beans can be switched off by a property and give way to a bean the application
 * defines itself. The class runs after DataSource auto-configuration, so the DataSource condition
 * on the executor can match. It runs before Jackson and validation auto-configuration, so their
 * own missing-bean checks see the customizer and MethodValidationPostProcessor defined here.
 */
package shz.spring;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ser.std.DateSerializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateSerializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.annotation.PostConstruct;
import javax.servlet.DispatcherType;
import javax.sql.DataSource;

import org.aopalliance.aop.Advice;
import org.aopalliance.intercept.MethodInterceptor;
import org.springframework.aop.Advisor;
import org.springframework.aop.aspectj.AspectJExpressionPointcut;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.jackson.Jackson2ObjectMapperBuilderCustomizer;
import org.springframework.boot.autoconfigure.jackson.JacksonAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.validation.ValidationAutoConfiguration;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.validation.beanvalidation.MethodValidationPostProcessor;

import shz.AccessibleHelp;
import shz.PRException;
import shz.TimeHelp;
import shz.Validator;
import shz.id.IdInfo;
import shz.id.IdProducer;
import shz.id.SFIdProducer;
import shz.jdbc.DefaultJdbcExecutor;
import shz.jdbc.JdbcExecutor;
import shz.jdbc.annotation.Query;
import shz.jdbc.annotation.Repository;
import shz.msg.ServerFailureMsg;
import shz.spring.converter.LogConverter;
import shz.spring.converter.StringToDateConverter;
import shz.spring.converter.StringToLocalDateConverter;
import shz.spring.converter.StringToLocalDateTimeConverter;
import shz.spring.filter.ReusableRequestFilter;
import shz.spring.jdbc.JdbcRepositoryFactory;
import shz.spring.trace.AbstractReadType;
import shz.spring.trace.OperationType;
import shz.spring.trace.Trace;
import shz.spring.trace.TraceAnnotationHandler;

/**
 * 自动配置
 */
@Configuration(proxyBeanMethods = false)
@AutoConfigureAfter(DataSourceAutoConfiguration.class)
@AutoConfigureBefore({JacksonAutoConfiguration.class, ValidationAutoConfiguration.class})
class SpringAutoConfiguration {
    /**
     * JDBC仓储工厂
     */
    @PostConstruct
    @SuppressWarnings("unchecked")
    void init() {
        // BeanContainer must already hold the application context when this @PostConstruct runs,
        // because the environment is read from it straight away.
        ApplicationContext context = BeanContainer.getContext();
        Environment environment = context.getEnvironment();
        // Checking is on unless the property is exactly "false" in any letter case, so a missing
        // property also enables it.
        boolean check = !"false".equalsIgnoreCase(environment.getProperty("jdbc.repository.check"));
        // JDBC自动实现必须声明为@Repository注解,并加入IOC中
        if (!"false".equalsIgnoreCase(environment.getProperty("jdbc.repository.enabled"))) {
            // For every type carrying @Repository, a bean definition backed by
            // JdbcRepositoryFactory is registered. The lambda validates the type and returns an
            // array holding only that type for the definition.
            BeanContainer.registerBeanDefinitionAnnotatedWith(Repository.class, JdbcRepositoryFactory.class, c -> {
                // Rejects any annotated type that is not an interface, naming the type in the
                // message.
                ServerFailureMsg.requireNon(!c.isInterface(), "Repository注解应在接口上,类:%s 不是接口", c.getTypeName());
                if (check) {
                    // Collects @Query methods whose value is blank or does not start with select;
                    // methods without @Query are ignored.
                    List<Method> methods = AccessibleHelp.methods(c, method -> {
                        Query query = method.getAnnotation(Query.class);
                        if (query == null) { return false;}
                        String value = query.value();
                        if (Validator.isBlank(value)) { return true;}
                        // After trimming, the value is split into at most two parts on whitespace,
                        // so only the first word is tested. For example, "  SELECT * from t" gives
                        // "SELECT" and passes, while "update t set a=1" gives "update" and is
                        // collected.
                        String[] split = value.trim().split("\\s+", 2);
                        return !"select".equalsIgnoreCase(split[0]);
                    }, 1);
                    // Fails when any offending method was found. The message is built lazily, so
                    // methods.get(0) is only read when the list is non-empty, and only the first
                    // offending method is named.
                    PRException.requireNon(!methods.isEmpty(), () -> ServerFailureMsg.fail("Query注解value值不合法,必须为select查询语句,类:%s,方法:%s", c.getTypeName(), methods.get(0).getName()));
                }
                return new Object[]{c};
            });
        }
    }

    /**
     * 日志转换器
     */
    @Bean
    @ConditionalOnProperty(name = "spring.auto.converter.log", havingValue = "true", matchIfMissing = true)
    @ConditionalOnMissingBean(LogConverter.class)
    LogConverter logConverter(){
        // This and the three converter beans below are on when their property is missing or
        // "true", and are skipped if the application already has a bean of the same type.
        return new LogConverter();
    }

    /**
     * 时间转换器
     */
    @Bean
    @ConditionalOnProperty(name = "spring.auto.converter.string-date", havingValue = "true", matchIfMissing = true)
    @ConditionalOnMissingBean(StringToDateConverter.class)
    public StringToDateConverter stringToDateConverter(){
        // Also required, together with the two converters below, by the Jackson customizer.
        return new StringToDateConverter();
    }

    /**
     * 日期转换器
     */
    @Bean
    @ConditionalOnProperty(name = "spring.auto.converter.string-local-date", havingValue = "true", matchIfMissing = true)
    @ConditionalOnMissingBean(StringToLocalDateConverter.class)
    public StringToLocalDateConverter stringToLocalDateConverter(){
        return new StringToLocalDateConverter();
    }

    /**
     * 时间转换器
     */
    @Bean
    @ConditionalOnProperty(name = "spring.auto.converter.string-local-date-time", havingValue = "true", matchIfMissing = true)
    @ConditionalOnMissingBean(StringToLocalDateTimeConverter.class)
    public StringToLocalDateTimeConverter stringToLocalDateTimeConverter(){
        return new StringToLocalDateTimeConverter();
    }

    /**
     * JSON序列化包装器
     */
    @Bean
    @ConditionalOnProperty(name = "spring.auto.converter.json-mapper", havingValue = "true", matchIfMissing = true)
    @ConditionalOnBean({StringToDateConverter.class, StringToLocalDateConverter.class, StringToLocalDateTimeConverter.class})
    @ConditionalOnMissingBean(Jackson2ObjectMapperBuilderCustomizer.class)
    Jackson2ObjectMapperBuilderCustomizer jackson2ObjectMapperBuilderCustomizer(StringToDateConverter stringToDateConverter, StringToLocalDateConverter stringToLocalDateConverter, StringToLocalDateTimeConverter stringToLocalDateTimeConverter){
        // Created only when all three converters exist. Dates read from JSON go through those
        // converters. Dates written to JSON use fixed patterns: Date as "yyyy-MM-dd HH:mm:ss" text
        // rather than a timestamp, and the local types use the TimeHelp patterns.
        return builder -> builder
                .deserializerByType(Date.class, new JsonDeserializer<Date>() {
                    @Override
                    public Date deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
                        // The current token's text is handed to the converter unchanged, so JSON
                        // accepts exactly the formats that converter accepts.
                        return stringToDateConverter.convert(p.getText());
                    }
                })
                .deserializerByType(LocalDate.class, new JsonDeserializer<LocalDate>() {
                    @Override
                    public LocalDate deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
                        return stringToLocalDateConverter.convert(p.getText());
                    }
                })
                .deserializerByType(LocalDateTime.class, new JsonDeserializer<LocalDateTime>() {
                    @Override
                    public LocalDateTime deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
                        return stringToLocalDateTimeConverter.convert(p.getText());
                    }
                })
                .serializerByType(Date.class, new DateSerializer(Boolean.FALSE, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")))
                .serializerByType(LocalDate.class, new LocalDateSerializer(TimeHelp.DATE_PATTERN))
                .serializerByType(LocalDateTime.class, new LocalDateTimeSerializer(TimeHelp.DATE_TIME_PATTERN));
    }

    /**
     * 可复用请求流过滤器
     */
    @Bean("reusableRequestFilter")
    @ConditionalOnProperty(name = "spring.auto.filter.reusable", havingValue = "true")
    @ConditionalOnMissingBean(name = "reusableRequestFilter")
    FilterRegistrationBean<ReusableRequestFilter> reusableRequestFilter(){
        // Unlike the other beans, this filter is off by default; the property must be exactly
        // "true".
        FilterRegistrationBean<ReusableRequestFilter> frb = new FilterRegistrationBean<>();
        frb.setAsyncSupported(true);
        // Applied only to the initial REQUEST dispatch, not to forwards, includes or error
        // dispatches.
        frb.setDispatcherTypes(DispatcherType.REQUEST);
        frb.setEnabled(true);
        frb.setFilter(new ReusableRequestFilter());
        frb.setName("reusableRequestFilter");
        // Order 1 places this filter early among the registered filters.
        frb.setOrder(1);
        // Covers every URL.
        frb.addUrlPatterns("/*");
        return frb;
    }

    /**
     * spring校验开启
     */
    @Bean
    @ConditionalOnProperty(name = "spring.auto.validated", havingValue = "true", matchIfMissing = true)
    @ConditionalOnMissingBean(MethodValidationPostProcessor.class)
    MethodValidationPostProcessor methodValidationPostProcessor(){
        // Enables method-level validation on beans marked @Validated, unless the property is set
        // to something other than "true".
        return new MethodValidationPostProcessor();
    }

    //--------------------IdProducer--------------------

    /**
     * id信息装配
     */
    @Bean
    @ConfigurationProperties(prefix = "id-info", ignoreUnknownFields = false)
    IdInfo idInfo(){
        // Bound from "id-info.*" properties. Because ignoreUnknownFields is false, any unknown key
        // under that prefix fails binding at startup.
        return new IdInfo();
    }

    /**
     * id生成器
     */
    @Bean
    @ConditionalOnBean(IdInfo.class)
    @ConditionalOnMissingBean(IdProducer.class)
    IdProducer<?,?> idProducer(IdInfo idInfo){
        // The default producer is built from the bound IdInfo and is replaced by any IdProducer
        // the application defines.
        return new SFIdProducer(idInfo);
    }

    //--------------------jdbc--------------------

    /**
     * jdbc执行器
     */
    @Bean
    @ConditionalOnProperty(name = "jdbc.executor.enabled", havingValue = "true", matchIfMissing = true)
    @ConditionalOnBean({DataSource.class, IdProducer.class})
    @ConditionalOnMissingBean(JdbcExecutor.class)
    JdbcExecutor jdbcExecutor(DataSource dataSource, IdProducer<?,?> idProducer){
        // Needs both a DataSource and an IdProducer bean. The producer is set after construction
        // and before the executor is returned.
        DefaultJdbcExecutor jdbcExecutor = new DefaultJdbcExecutor(dataSource);
        jdbcExecutor.setIdProducer(idProducer);
        return jdbcExecutor;
    }

    //--------------------AOP--------------------

    /**
     * 追踪通知
     *
     * 声明:{@link Trace}
     */
    @Bean("traceAdvice")
    @ConditionalOnProperty(name = "trace.enabled", havingValue = "true", matchIfMissing = true)
    @ConditionalOnBean(TraceAnnotationHandler.class)
    <A extends Annotation> Advice traceAdvice(TraceAnnotationHandler<A> traceHandler){
        // Wraps each intercepted call. It resolves the operation type and binds it on the handler,
        // records inputs and outputs for read types, then records the trace whether or not the
        // call failed. The binding is always released in finally before any exception is rethrown.
        return (MethodInterceptor) invocation -> {
            // 处理钩子
            A annotation = invocation.getMethod().getAnnotation(traceHandler.annotationType());
            Trace<?,?> trace = traceHandler.trace(annotation);

            // 加载操作类型
            Class<? extends OperationType> type = trace.type();
            // A container bean of the trace's type is preferred. Otherwise a new instance is
            // created reflectively, and a null result fails right away.
            OperationType operationType = BeanContainer.get(type, () -> AccessibleHelp.newObject(type));
            Objects.requireNonNull(operationType);
            // The type set here is paired with remove() in the finally block below, so every path
            // through the call releases it.
            traceHandler.setType(operationType);
            if (operationType instanceof AbstractReadType) {
                Object[] args = invocation.getArguments();
                // A single argument is recorded unwrapped; for example, find(5) records 5 rather
                // than [5]. No arguments, several arguments or a null array are recorded as the
                // array itself.
                if (args != null && args.length == 1) {
                    operationType.setIn(args[0]);
                } else {
                    operationType.setIn(args);
                }
            }

            // 执行方法
            Object proceed = null;
            PRException cause = null;
            // Any Throwable from the call is wrapped into PRException and held, so the trace is
            // recorded before the failure reaches the caller.
            try {
                proceed = invocation.proceed();
            } catch (Throwable t) {
                cause = PRException.of(t);
            } finally {
                // 追踪记录
                if (operationType instanceof AbstractReadType) {
                    // On failure, proceed is still null, so read types record a null output.
                    operationType.setOut(proceed);
                }
                // A failure inside record is only logged, so tracing never replaces the method's
                // own result or exception.
                try {
                    operationType.record(trace, cause);
                } catch (Throwable t) {
                    operationType.log(t);
                }

                // 类型移除
                traceHandler.remove();
            }

            // 异常抛出
            if (cause != null) {
                // The wrapped exception is rethrown only after recording and cleanup have
                // finished.
                throw cause;
            }
            return proceed;
        };
    }

    /**
     * 追踪通知者
     */
    @Bean("traceAdvisor")
    @ConditionalOnBean(name = "traceAdvice")
    Advisor traceAdvisor(TraceAnnotationHandler<?> traceHandler, @Qualifier("traceAdvice") Advice traceAdvice){
        AspectJExpressionPointcut pointcut = new AspectJExpressionPointcut();
        // Matches any method carrying the handler's annotation type; for example, a type a.b.Log
        // gives the expression "@annotation(a.b.Log)".
        pointcut.setExpression("@annotation(" + traceHandler.annotationType().getTypeName() + ")");
        return new DefaultPointcutAdvisor(pointcut, traceAdvice);
    }
}
