/*
 * Converts a request string to a Date in the JVM's default time zone; blank input yields null.
 */
package shz.spring.converter;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import org.springframework.core.convert.converter.Converter;

import shz.TimeHelp;
import shz.Validator;

/**
 * 字符串转时间
 */
public class StringToDateConverter implements Converter<String, Date> {
    @Override
    public Date convert(String source) {
        if (Validator.isBlank(source)) return null;
        // Length picks the format: over 10 characters parses as date-time, otherwise as a date at
        // midnight.
        LocalDateTime time = source.length() > 10 ? LocalDateTime.parse(source, TimeHelp.DATE_TIME_PATTERN)
                : LocalDate.parse(source, TimeHelp.DATE_PATTERN).atStartOfDay();
        return Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
    }
}
