/*
 * Bean-validation constraint for fields and parameters, checked by SexValidator; regexp defaults
 * to .*, and message, groups and payload are the members the validation API requires.
 */
package shz.spring.valid;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * 性别校验
 */
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = SexValidator.class)
public @interface Sex {
    String regexp() default ".*";

    String message() default "性别不合法";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
