/*
 * Runs one repository call from the reflected method and its arguments and returns the method's
 * result.
 */
package shz.jdbc;

import java.lang.reflect.Method;

/**
 * jdbc执行器
 */
public interface JdbcExecutor {
    Object proxyExecute(Method method, Object[] args);
}
