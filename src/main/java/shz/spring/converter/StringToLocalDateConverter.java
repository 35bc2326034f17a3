/*
 * Parses a string into a LocalDate with the shared date pattern; blank input gives null, malformed
 * text throws.
 */
package shz.spring.converter;

import java.time.LocalDate;

import org.springframework.core.convert.converter.Converter;

import shz.TimeHelp;
import shz.Validator;

/**
 * 字符串转日期
 */
public class StringToLocalDateConverter implements Converter<String, LocalDate> {
    @Override
    public LocalDate convert(String source) {
        return Validator.isBlank(source) ? null : LocalDate.parse(source, TimeHelp.DATE_PATTERN);
    }
}
