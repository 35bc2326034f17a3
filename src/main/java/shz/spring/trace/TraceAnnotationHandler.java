/*
 * Turns one annotation type into a Trace and holds an OperationType per thread; without remove,
 * the value stays on that thread for its next use.
 */
package shz.spring.trace;

import java.lang.annotation.Annotation;

/**
 * 追踪注解处理器
 */
public abstract class TraceAnnotationHandler<A extends Annotation> {
    private final ThreadLocal<OperationType> type = new ThreadLocal<>();

    public abstract Class<A> annotationType();

    public abstract Trace<?, ?> trace(A annotation);

    public final void setType(OperationType operationType) {
        type.set(operationType);
    }

    public final OperationType getType() {
        return type.get();
    }

    public final void remove() {
        type.remove();
    }
}
