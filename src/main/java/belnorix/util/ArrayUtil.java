package belnorix.util;

public class ArrayUtil {

	/**
	 * Index of the first element equal to s, or -1.
	 */
	public static int positionString(String s, String[] arr) {
		for (int i = 0; arr != null && i < arr.length; i++) {
			if (arr[i] != null && arr[i].equals(s)) {
				return i;
			}
		}
		return -1;
	}
}
