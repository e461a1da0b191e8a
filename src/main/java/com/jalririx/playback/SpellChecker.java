/*
 * Offers a blocking spell-correction call on top of an Android SpellCheckerSession. check stores
 * the text and a new sequence number, then requests sentence suggestions. It polls until
 * onGetSentenceSuggestions has applied the first suggestion of each flagged span, or until about
 * five seconds pass, and returns the current text. The caller and the callback share text and
 * sequence under this object's lock. spellCheckDone is volatile so the polling loop sees the
 * callback's update. After done closes the session, check returns its input unchanged.
 */
package com.jalririx.playback;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.textservice.SentenceSuggestionsInfo;
import android.view.textservice.SpellCheckerSession;
import android.view.textservice.SuggestionsInfo;
import android.view.textservice.TextInfo;
import android.view.textservice.TextServicesManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Encapsulates API for spell check.
 */
public class SpellChecker implements SpellCheckerSession.SpellCheckerSessionListener {
    private SpellCheckerSession mSpellCheckerSession;
    private String text;
    /**
     * Set only by the callback, once a result for the current request has been applied.
     */
    private volatile boolean spellCheckDone;
    /**
     * Incremented for each request and sent as the TextInfo sequence, so results of earlier
     * requests can be told apart.
     */
    private int sequence;

    private static class SpellCheckSuggestion {
        public String suggestion;
        public int offset;
        public int length;
    }

    public SpellChecker(Context context, String tag) {
        final TextServicesManager tsm = (TextServicesManager) context.getSystemService(
                Context.TEXT_SERVICES_MANAGER_SERVICE);
        // newSpellCheckerSession returns null when no spell checker service is available, which
        // isSpellCheckSupported reports. It asks for English, without following the user's
        // language settings.
        mSpellCheckerSession = tsm.newSpellCheckerSession(null, Locale.ENGLISH, this, false);
    }

    public boolean isSpellCheckSupported() {
        return (mSpellCheckerSession != null);
    }

    /**
     * Checks the spelling of the text.
     * @param input Text to spell check.
     * @return The spell corrected text. If there is no modification, then the original text is returned.
     */
    public String check(String input) {
        if(TextUtils.isEmpty(input) || mSpellCheckerSession == null) return input;

        final int seq;
        synchronized (this) {
            text = input;
            seq = ++sequence;
        }
        // The whitespace-separated word count serves as the suggestion limit. For example, "teh
        // quick fox" gives 3.
        int n = input.split("\\s+").length;
        // Cleared before the request so that a flag left by an earlier call cannot end this wait
        // early.
        spellCheckDone = false;
        mSpellCheckerSession.getSentenceSuggestions(new TextInfo[] { new TextInfo(input, 0, seq) }, n);
        final int MAX_CHECKS = 50;
        // The loop is capped at 50 sleeps of 100 ms, about five seconds. After that the text is
        // returned without this request's corrections.
        for (int i = 0; !spellCheckDone; ++i) {
            SystemClock.sleep(100);
            // make sure we don't overstay our welcome in the case when getSentenceSuggestions
            // doesn't call onGetSentenceSuggestions and assume no change.
            if (i >= MAX_CHECKS) break;
        }

        synchronized (this) {
            return text;
        }
    }

    public void done() {
        if(mSpellCheckerSession != null) {
            mSpellCheckerSession.close();
            mSpellCheckerSession = null;
        }
    }

    @Override
    public void onGetSentenceSuggestions(SentenceSuggestionsInfo[] info) {
        List<SpellCheckSuggestion> suggestions = new ArrayList<SpellCheckSuggestion>();
        // Keeps the first suggestion for each span that has one and a non-zero length, with
        // zero-width spaces trimmed.
        for (int i = info.length - 1; i >= 0; --i) {
            SentenceSuggestionsInfo ssi = info[i];
            for (int j = 0; j < ssi.getSuggestionsCount(); ++j) {
                final SuggestionsInfo si = ssi.getSuggestionsInfoAt(j);
                int offset = ssi.getOffsetAt(j);
                int length = ssi.getLengthAt(j);
                if (si.getSuggestionsCount() > 0 && length > 0) {
                    SpellCheckSuggestion sugg = new SpellCheckSuggestion();
                    sugg.suggestion = trim(si.getSuggestionAt(0));
                    sugg.length = length;
                    sugg.offset = offset;
                    suggestions.add(sugg);
                }
            }
        }

        // sort by descending offset so replacements don't shift the offsets of the remaining ones
        boolean swapped = suggestions.size() > 1;
        // Example: "teh quikc" with spans (0, 3) "the" and (4, 5) "quick". The span at offset 4 is
        // replaced first, so offset 0 is still correct afterwards.
        while (swapped) {
            swapped = false;
            for (int i = 0; i < suggestions.size() - 1; ++i) {
                SpellCheckSuggestion curr = suggestions.get(i);
                SpellCheckSuggestion next = suggestions.get(i + 1);
                if (curr.offset < next.offset) {
                    suggestions.remove(i + 1);
                    suggestions.add(i, next);
                    swapped = true;
                }
            }
        }


        synchronized (this) {
            // A result for an earlier request is discarded without setting spellCheckDone, so the
            // current caller keeps waiting for its own result.
            if (!isCurrent(info)) return;
            for (SpellCheckSuggestion sugg : suggestions) {
                text = text.substring(0, sugg.offset) + sugg.suggestion + text.substring(sugg.offset + sugg.length);
            }

            spellCheckDone = true;
        }
    }

    /**
     * Returns true only if every returned sequence is 0 or the current one. It reads sequence
     * under the lock held by its caller.
     */
    private boolean isCurrent(SentenceSuggestionsInfo[] info) {
        for (SentenceSuggestionsInfo ssi : info) {
            for (int j = 0; j < ssi.getSuggestionsCount(); ++j) {
                int seq = ssi.getSuggestionsInfoAt(j).getSequence();
                // A word the service had no result for comes back with sequence 0.
                if (seq != 0 && seq != sequence) return false;
            }
        }
        return true;
    }

    @Override
    public void onGetSuggestions(SuggestionsInfo[] si) {
        // not used
    }

    /**
     * Strips at most one zero-width space (U+200B) from each end; null is returned as is.
     */
    private String trim(String suggestion) {
        if (suggestion == null) return suggestion;
        if (suggestion.startsWith("\u200B")) {
            suggestion = suggestion.substring(1);
        }
        if (suggestion.endsWith("\u200B")) {
            suggestion = suggestion.substring(0, suggestion.length() - 1);
        }
        return suggestion;
    }

}
