/*
 * Unchecked exception used across the library. of wraps another throwable unless it already is
 * one, and requireNon throws when its condition holds.
 */
package shz;

import java.util.function.Supplier;

/**
 * 运行时异常
 */
public class PRException extends RuntimeException {
    public PRException(String message) {
        super(message);
    }

    public PRException(Throwable cause) {
        super(cause);
    }

    public static PRException of(Throwable t) {
        return t instanceof PRException ? (PRException) t : new PRException(t);
    }

    public static void requireNon(boolean condition, Supplier<?> msg) {
        // The message supplier runs only when the condition is true; a null result becomes the
        // text "null".
        if (condition) throw new PRException(String.valueOf(msg.get()));
    }
}
