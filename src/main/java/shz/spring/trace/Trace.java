/*
 * Immutable pair of an operation type class and the data handed to it, stored as passed.
 */
package shz.spring.trace;

/**
 * 追踪信息
 */
public class Trace<T extends OperationType, D> {
    private final Class<T> type;
    private final D data;

    public Trace(Class<T> type, D data) {
        this.type = type;
        this.data = data;
    }

    public Class<T> type() {
        return type;
    }

    public D data() {
        return data;
    }
}
