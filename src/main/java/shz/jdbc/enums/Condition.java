/*
 * Kinds of argument conditions DefaultJdbcExecutor renders: equal, in a list, or between two
 * bounds.
 */
package shz.jdbc.enums;

/**
 * 条件类型
 */
public enum Condition {
    EQ, IN, BETWEEN
}
