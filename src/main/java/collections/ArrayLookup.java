package collections;

public abstract class ArrayLookup {
    /** The element at index, or null when index is outside the array. */
    public static <T> T getOrNull(T[] array, int index) {
        return index >= 0 && index < array.length ? array[index] : null;
    }
}
