/*
 * Turns each @Traced annotation into a Trace that records through LogReadType and carries the
 * annotation's value.
 */
package example;

import org.springframework.stereotype.Component;

import shz.spring.trace.Trace;
import shz.spring.trace.TraceAnnotationHandler;

/**
 * 追踪处理器
 */
@Component
public class TracedHandler extends TraceAnnotationHandler<Traced> {
    @Override
    public Class<Traced> annotationType() {
        return Traced.class;
    }

    @Override
    public Trace<?, ?> trace(Traced annotation) {
        return new Trace<>(LogReadType.class, annotation.value());
    }
}
