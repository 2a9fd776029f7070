package unnamed;

final class ArrayUtil {
    // Длина массива; 0 для null.
    static int length(byte[] array) {
        return array == null ? 0 : array.length;
    }
}
