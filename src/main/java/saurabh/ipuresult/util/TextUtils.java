/*
 * Formats text for display by title-casing the part before the first hyphen, word by word, and
 * upper-casing every later hyphen-separated part, rejoined with " - ".
 */
package saurabh.ipuresult.util;

public class TextUtils {
    public static final String TAG = TextUtils.class.getSimpleName();

    /**
     * For example, "computer science-cse" splits into "computer science" and "cse" and becomes
     * "Computer Science - CSE". Null returns null, and strings of length 0 or 1 are returned
     * unchanged.
     */
    public static String getCapWords(String str) {
        if (str == null)
            return null;
        if (str.isEmpty() || str.length() == 1)
            return str;
        String[] arr = str.split("-");
        StringBuilder builder =new StringBuilder(getCapWordsBeforeHiphen(arr[0]));
        if(arr.length>1){
            builder.append(' ');
            builder.append('-');
        }
        for (int i = 1; i < arr.length; i++) {
            // The separator is added before each later part, so the result never ends with " -".
            if (i > 1)
                builder.append(" -");
            builder.append(' ');
            builder.append(arr[i].toUpperCase());
        }
        return builder.toString();
    }

    /**
     * Upper-cases the first character and each character after a space, and lower-cases the rest,
     * so "INFORMATION TECHNOLOGY" becomes "Information Technology". Leading and trailing spaces
     * are trimmed, but only for inputs longer than one character.
     */
    public static String getCapWordsBeforeHiphen(String str) {
        if (str == null)
            return null;
        if (str.isEmpty() || str.length() == 1)
            return str;
        str = str.trim();
        if (str.isEmpty())
            return str;
        StringBuilder builder = new StringBuilder(str);
        builder.setCharAt(0, Character.toUpperCase(str.charAt(0)));

        boolean space = false;
        for (int i = 1; i < str.length(); i++) {
            // A run of spaces keeps the flag set, so the first non-space character after it is
            // still capitalized.
            if(str.charAt(i) == ' ') {
                space = true;
            }  else if (!space) {
                builder.setCharAt(i, Character.toLowerCase(str.charAt(i)));
            } else {
                builder.setCharAt(i, Character.toUpperCase(str.charAt(i)));
                space = false;
            }
        }
        return builder.toString();
    }
}
