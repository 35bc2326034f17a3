/*
 * Converts camelCase to lower snake case; for example, userName becomes user_name and Person
 * becomes person.
 */
package shz.jdbc.db;

/**
 * 数据库工具
 */
public final class DBHelp {
    private DBHelp() {
    }

    public static String humpToUnderlineLowerCase(String name) {
        return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
    }
}
