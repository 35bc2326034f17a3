/*
 * Shared formatters for dates as yyyy-MM-dd and date-times as yyyy-MM-dd HH:mm:ss, the same shapes
 * the example's date tests expect.
 */
package shz;

import java.time.format.DateTimeFormatter;

/**
 * 时间工具
 */
public final class TimeHelp {
    private TimeHelp() {
    }

    public static final DateTimeFormatter DATE_PATTERN = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    public static final DateTimeFormatter DATE_TIME_PATTERN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
}
