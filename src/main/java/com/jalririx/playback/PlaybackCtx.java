/*
 * Lazily created singleton that maps numeric node-type codes and result codes to localized strings
 * loaded from resources. init must be called with a Context before lookups return resource text.
 * Until then, and for codes with no entry, the getters build fallback text such as "Unknown 7" or
 * "Code 500".
 */
package com.jalririx.playback;

import android.content.Context;

import java.util.HashMap;

public class PlaybackCtx {
    private static PlaybackCtx instance;
    private HashMap<Integer, String> names = new HashMap<Integer, String>(), results = new HashMap<Integer, String>();
    private String abortMsg;

    public static PlaybackCtx getInstance() {
        if (instance == null)
            instance = new PlaybackCtx();
        return instance;
    }

    /**
     * Runs only once: a non-empty names map means the strings are already loaded, so later calls,
     * even with another Context, change nothing.
     */
    public void init(Context ctx) {
        if (!names.isEmpty())
            return;

        names.put(0,   ctx.getString(R.string.node_type_script));
        names.put(1,   ctx.getString(R.string.node_type_image));
        names.put(2,   ctx.getString(R.string.node_type_wait));
        names.put(3,   ctx.getString(R.string.node_type_tap_it));
        names.put(4,   ctx.getString(R.string.node_type_cmd));
        names.put(5,   ctx.getString(R.string.node_type_decision_point));
        names.put(100, ctx.getString(R.string.node_type_start_point));
        names.put(110, ctx.getString(R.string.node_type_asset));

        results.put(200, ctx.getString(R.string.msg_result_200));
        results.put(401, ctx.getString(R.string.msg_result_401));
        results.put(402, ctx.getString(R.string.msg_result_402));
        results.put(403, ctx.getString(R.string.msg_result_403));
        results.put(404, ctx.getString(R.string.msg_result_404));
        results.put(405, ctx.getString(R.string.msg_result_405));
        results.put(406, ctx.getString(R.string.msg_result_406));
        results.put(300, ctx.getString(R.string.msg_result_300));
        results.put(303, ctx.getString(R.string.msg_result_303));
        results.put(304, ctx.getString(R.string.msg_result_304));
        abortMsg = ctx.getString(R.string.msg_playback_aborted);
    }

    public String getName(int nodeCode) {
        String str = names.get(nodeCode);
        return (str == null? ("Unknown " + nodeCode) : str);
    }

    public String getResultCodeMsg(int code) {
        String str = results.get(code);
        return (str == null? ("Code " + code) : str);
    }

    /**
     * Codes 401 and above get the abort message appended, joined by a space if the message already
     * ends in a period and by ". " otherwise; e.g. unmapped code 500 yields "Code 500. " followed
     * by the abort text.
     */
    public String getFullResultCodeMsg(int code) {
        String msg = getResultCodeMsg(code);
        if (code >= 401)
            msg += (msg.endsWith(".")? " " : ". ") + this.abortMsg;
        return msg;
    }
}
