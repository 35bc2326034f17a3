/*
 * Base for trace-recording operations: setIn and setOut are no-ops unless overridden, and log
 * reports failures under the subclass's logger.
 */
package shz.spring.trace;

import org.slf4j.LoggerFactory;

import shz.PRException;

/**
 * 操作类型
 */
public abstract class OperationType {
    public void setIn(Object in) {
    }

    public void setOut(Object out) {
    }

    public abstract void record(Trace<?, ?> trace, PRException cause);

    public void log(Throwable t) {
        LoggerFactory.getLogger(getClass()).error("追踪记录失败", t);
    }
}
