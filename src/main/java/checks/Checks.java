package checks;

/**
 * 参数与相等性检查
 */
public final class Checks {

    private Checks() {
    }

    /**
     * 参数为 null 时抛出异常，异常信息里带参数名
     */
    public static void checkParameter(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: parameter " + name);
        }
    }

    /**
     * 允许 null 的相等比较
     */
    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

}
