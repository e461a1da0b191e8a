package com.jalririx.playback.pattern;

import org.apache.commons.io.IOCase;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Matches filenames against '?' and '*' patterns. Case handling is left to IOCase.
 */
public class PatternUtils {

    /**
     * The Unix style pattern wildcard, which will match zero or more chars.
     */
    private static final String ASTERISK = "*";

    /**
     * The Windows/DOS style pattern wildcard, which matches any one char.
     */
    private static final String QUESTION_MARK = "?";

    /**
     * Represents a failed index search.
     */
    private static final int NOT_FOUND = -1;

    /**
     * Checks a filename to see if it matches the specified wildcard matcher,
     * always testing case-sensitive.
     *
     * @param filename  the filename to match on
     * @param wildcardMatcher  the wildcard string to match against
     * @return true if the filename matches the wilcard string
     */
    public static boolean wildcardMatch(String filename, String wildcardMatcher) {
        return wildcardMatch(filename, wildcardMatcher, IOCase.SENSITIVE);
    }

    /**
     * Checks a filename to see if it matches the specified wildcard matcher,
     * using the case rules of the system.
     *
     * @param filename  the filename to match on
     * @param wildcardMatcher  the wildcard string to match against
     * @return true if the filename matches the wilcard string
     */
    public static boolean wildcardMatchOnSystem(String filename, String wildcardMatcher) {
        // IOCase.SYSTEM is case-insensitive on Windows and case-sensitive elsewhere.
        return wildcardMatch(filename, wildcardMatcher, IOCase.SYSTEM);
    }

    /**
     * Checks a filename to see if it matches the specified wildcard matcher
     * allowing control over case-sensitivity.
     * <p/>
     * The wildcard matcher uses the characters '?' and '*' to represent a
     * single or multiple wildcard characters. This is the same as often
     * found on Dos/Unix command lines. A null case-sensitivity is treated
     * as case-sensitive.
     * <pre>
     * wildcardMatch("c.txt", "*.txt")      --&gt; true
     * wildcardMatch("c.txt", "*.jpg")      --&gt; false
     * wildcardMatch("a/b/c.txt", "a/b/*")  --&gt; true
     * wildcardMatch("c.txt", "*.???")      --&gt; true
     * wildcardMatch("c.txt", "*.????")     --&gt; false
     * </pre>
     * <p/>
     *
     * @param filename  the filename to match on
     * @param wildcardMatcher  the wildcard string to match against
     * @return true if the filename matches the wildcard string
     */
    public static boolean wildcardMatch(String filename, String wildcardMatcher, IOCase caseSensitivity) {
        // Two nulls match each other; a single null never matches.
        if (filename == null && wildcardMatcher == null) {
            return true;
        }
        if (filename == null || wildcardMatcher == null) {
            return false;
        }
        if (caseSensitivity == null) {
            caseSensitivity = IOCase.SENSITIVE;
        }

        // For example, "*.t?t" splits into ["*", ".t", "?", "t"].
        String[] wcs = splitOnTokens(wildcardMatcher);
        boolean anyChars = false;
        int textIdx = 0;
        int wcsIdx = 0;
        // Each entry is {token index, text index}: a later place where a token that follows '*'
        // also occurs. Matching resumes there if the first choice fails.
        Stack<int[]> backtrack = new Stack<int[]>();

        // loop around a backtrack stack, to handle complex * matching
        do {
            if (backtrack.size() > 0) {
                int[] array = backtrack.pop();
                wcsIdx = array[0];
                textIdx = array[1];
                // A resumed token always follows a '*', so free searching is switched back on.
                anyChars = true;
            }

            // loop whilst tokens and text left to process
            while (wcsIdx < wcs.length) {

                if (wcs[wcsIdx].equals(QUESTION_MARK)) {
                    // ? so move to next text char
                    textIdx++;
                    // '?' needs exactly one character, so running past the end ends this attempt.
                    if (textIdx > filename.length()) {
                        break;
                    }
                    anyChars = false;

                } else if (wcs[wcsIdx].equals(ASTERISK)) {
                    // set any chars status
                    anyChars = true;
                    // A trailing '*' takes all the remaining text at once.
                    if (wcsIdx == wcs.length - 1) {
                        textIdx = filename.length();
                    }

                } else {
                    // matching text token
                    if (anyChars) {
                        // any chars then try to locate text token
                        textIdx = caseSensitivity.checkIndexOf(filename, textIdx, wcs[wcsIdx]);
                        if (textIdx == NOT_FOUND) {
                            // token not found
                            break;
                        }
                        // With "abab" and "*b", the first 'b' at 1 leaves text over. The saved
                        // index 3 is tried next and matches.
                        int repeat = caseSensitivity.checkIndexOf(filename, textIdx + 1, wcs[wcsIdx]);
                        if (repeat >= 0) {
                            backtrack.push(new int[]{wcsIdx, repeat});
                        }
                    } else {
                        // matching from current position
                        if (!caseSensitivity.checkRegionMatches(filename, textIdx, wcs[wcsIdx])) {
                            // couldnt match token
                            break;
                        }
                    }

                    // matched text token, move text index to end of matched token
                    textIdx += wcs[wcsIdx].length();
                    // After a literal, the next literal must start exactly here unless a '*' comes
                    // between them.
                    anyChars = false;
                }

                wcsIdx++;
            }

            // full match
            if (wcsIdx == wcs.length && textIdx == filename.length()) {
                return true;
            }

        } while (backtrack.size() > 0);

        // Every saved resume point has failed.
        return false;
    }

    /**
     * Splits a string into a number of tokens.
     * The text is split by '?' and '*'.
     * Where multiple '*' occur consecutively they are collapsed into a single '*'.
     *
     * @param text  the text to split
     * @return the array of tokens, never null
     */
    static String[] splitOnTokens(String text) {
        // used by wildcardMatch

        if (text.indexOf(QUESTION_MARK) == -1 && text.indexOf(ASTERISK) == -1) {
            // With no wildcards the whole pattern is one literal, so the text must equal it under
            // the case rule. An empty pattern matches only an empty filename.
            return new String[]{text};
        }

        char[] array = text.toCharArray();
        ArrayList<String> list = new ArrayList<String>();
        StringBuilder buffer = new StringBuilder();
        // 0 means there is no previous character, so a leading '*' is always kept.
        char prevChar = 0;
        for (char ch : array) {
            if (ch == '?' || ch == '*') {
                if (buffer.length() != 0) {
                    list.add(buffer.toString());
                    buffer.setLength(0);
                }
                // '?' is never collapsed: "??" stays two tokens, each needing one character, while
                // "**" becomes a single '*'.
                if (ch == '?') {
                    list.add(QUESTION_MARK);
                } else if (prevChar != '*') {// ch == '*' here; check if previous char was '*'
                    list.add(ASTERISK);
                }
            } else {
                buffer.append(ch);
            }
            prevChar = ch;
        }
        if (buffer.length() != 0) {
            list.add(buffer.toString());
        }

        return list.toArray(new String[list.size()]);
    }

}
