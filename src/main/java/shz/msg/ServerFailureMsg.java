/*
 * Formats a failure message with String.format. requireNon throws it as a PRException when its
 * condition holds, and toString returns the formatted text.
 */
package shz.msg;

import shz.PRException;

/**
 * 服务失败信息
 */
public final class ServerFailureMsg {
    private final String msg;

    private ServerFailureMsg(String msg) {
        this.msg = msg;
    }

    public static ServerFailureMsg fail(String format, Object... args) {
        return new ServerFailureMsg(String.format(format, args));
    }

    public static void requireNon(boolean condition, String format, Object... args) {
        if (condition) throw new PRException(fail(format, args).toString());
    }

    @Override
    public String toString() {
        return msg;
    }
}
