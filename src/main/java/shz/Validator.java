package shz;

/**
 * 校验工具
 */
public final class Validator {
    private Validator() {
    }

    public static boolean isBlank(CharSequence cs) {
        if (cs == null) return true;
        for (int i = 0; i < cs.length(); ++i) if (!Character.isWhitespace(cs.charAt(i))) return false;
        return true;
    }
}
