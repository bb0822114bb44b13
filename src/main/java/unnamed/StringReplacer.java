/*
 * Replaces only the first occurrence of a substring.
 */
package unnamed;

public abstract class StringReplacer {
	
	public static String replaceFirst(String search, String replace, String target) {
		String result = target;
		int pos = target.indexOf(search);
		
		// When the search string is absent, target is returned unchanged. For example,
		// replaceFirst("a", "b", "banana") gives "bbnana".
		if (pos >= 0) {
			result = target.substring(0, pos) + replace + target.substring(pos + search.length());
		}
		return result;
	}
}
