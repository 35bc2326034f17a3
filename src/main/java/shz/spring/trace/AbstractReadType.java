/*
 * Stores the input and output handed to setIn and setOut so subclasses can use them in record.
 */
package shz.spring.trace;

/**
 * 读操作类型
 */
public abstract class AbstractReadType extends OperationType {
    protected Object in;
    protected Object out;

    @Override
    public void setIn(Object in) {
        this.in = in;
    }

    @Override
    public void setOut(Object out) {
        this.out = out;
    }
}
