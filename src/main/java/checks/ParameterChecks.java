package checks;

public abstract class ParameterChecks {
    /** Throws NullPointerException naming the parameter when value is null. */
    public static void checkNotNull(Object value, String paramName) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + paramName);
        }
    }
}
