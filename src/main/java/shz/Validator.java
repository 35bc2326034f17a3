/*
 * Treats null, empty and whitespace-only text as blank.
 */
package shz;

import org.springframework.util.StringUtils;

/**
 * 校验工具
 */
public final class Validator {
    private Validator() {
    }

    public static boolean isBlank(CharSequence cs) {
        return !StringUtils.hasText(cs);
    }
}
