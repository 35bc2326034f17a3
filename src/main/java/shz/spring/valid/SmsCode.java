/*
 * Bean-validation constraint for SMS codes on fields and parameters, checked by SmsCodeValidator;
 * regexp defaults to .*, and message, groups and payload are the members the validation API
 * requires.
 */
package shz.spring.valid;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * 短信验证码校验
 */
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = SmsCodeValidator.class)
public @interface SmsCode {
    String regexp() default ".*";

    String message() default "短信验证码不合法";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
