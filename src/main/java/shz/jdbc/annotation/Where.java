/*
 * Marks a repository argument as a condition on column; condition chooses equality, an IN list or
 * a BETWEEN range, with equality as the default.
 */
package shz.jdbc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import shz.jdbc.enums.Condition;

/**
 * 查询条件
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface Where {
    String column();

    Condition condition() default Condition.EQ;
}
