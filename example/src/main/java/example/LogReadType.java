/*
 * Logs each finished trace with its data, the captured in and out values, and the cause, which is
 * null when the call succeeded.
 */
package example;

import org.slf4j.LoggerFactory;

import shz.PRException;
import shz.spring.trace.AbstractReadType;
import shz.spring.trace.Trace;

/**
 * 日志读操作
 */
public class LogReadType extends AbstractReadType {
    @Override
    public void record(Trace<?, ?> trace, PRException cause) {
        LoggerFactory.getLogger(LogReadType.class).info("trace {} in={} out={} cause={}", trace.data(), in, out, cause);
    }
}
