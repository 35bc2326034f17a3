/*
 * Parses a string into a LocalDateTime with the shared date-time pattern; blank input maps to
 * null, malformed text throws.
 */
package shz.spring.converter;

import java.time.LocalDateTime;

import org.springframework.core.convert.converter.Converter;

import shz.TimeHelp;
import shz.Validator;

/**
 * 字符串转时间
 */
public class StringToLocalDateTimeConverter implements Converter<String, LocalDateTime> {
    @Override
    public LocalDateTime convert(String source) {
        return Validator.isBlank(source) ? null : LocalDateTime.parse(source, TimeHelp.DATE_TIME_PATTERN);
    }
}
