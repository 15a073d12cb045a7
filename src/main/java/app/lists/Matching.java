package app.lists;

import java.util.Locale;

import app.core.Recipient;

/** How well a typed query matches a conversation or contact on the New Text screen. */
public final class Matching {
    private Matching() {
    }

    /**
     * Null when the query does not match; otherwise lower is better: 0 for an empty query (every
     * row shows), 1 when the name starts with it, 2 when a word of the name does, 3 when the name
     * contains it, 4 when the number's digits start with the query's digits, 5 when they contain them.
     */
    public static Integer matchScore(String query, Recipient c) {
        String q = query.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) return 0;
        String name = c.label == null ? "" : c.label.toLowerCase(Locale.ROOT);
        if (name.startsWith(q)) return 1;
        for (String word : name.split("[\\s,]+")) {
            if (!word.isEmpty() && word.startsWith(q)) return 2;
        }
        if (name.contains(q)) return 3;
        String digits = digitsOf(q);
        // Only a query made of a number (digits and the usual separators) is matched by digits.
        if (digits.isEmpty() || !q.matches("[0-9+()\\-.\\s]+")) return null;
        String number = digitsOf(c.address != null ? c.address : c.key);
        if (number.startsWith(digits)) return 4;
        return number.contains(digits) ? 5 : null;
    }

    public static boolean containsDigit(String q) {
        for (int i = 0; i < q.length(); i++) {
            if (Character.isDigit(q.charAt(i))) return true;
        }
        return false;
    }

    private static String digitsOf(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch >= '0' && ch <= '9') b.append(ch);
        }
        return b.toString();
    }
}
