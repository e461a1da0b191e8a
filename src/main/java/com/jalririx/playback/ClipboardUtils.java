/*
 * Copies script records between screens through the system clipboard by packing them into an
 * Intent clip. copy2Clipboard writes an action, a color group, a count and one serialized string
 * per record, keyed x_data0, x_data1 and so on. Flow strings carry the "____" prefix, and Material
 * script and screenshot payloads are first written to cache files named with "@" and the entry
 * index. peek reads only the header, while getClipboardData rebuilds the records and reloads
 * script text from those files. The result counts as available only when its action is one of the
 * two copy actions.
 */
package com.jalririx.playback;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import com.jalririx.playback.dao.ActiveRecord;
import com.jalririx.playback.dao.Flow;
import com.jalririx.playback.dao.Material;
import com.jalririx.playback.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class ClipboardUtils {
    public static final String ACT_NODES_COPY = "datum/playback/nodes";
    public static final String ACT_IMG_COPY = "datum/playback/img";

    /**
     * Marks a serialized Flow entry; any entry without it is read back as a Material.
     */
    private static final String PREFIX_FLOW = "____";
    private static final String PREFIX_FILE_NAME = "@";

    public static final String KEY_ACTION = "x_action";
    public static final String KEY_CLR = "x_clr";
    public static final String KEY_DATA_TOTAL = "x_total";
    public static final String KEY_DATA_ENTRY = "x_data";

    /**
     * Copies one Material as a single-entry clip with color group 0.
     */
    public static void copy2Clipboard(Context context, Material material, String action) {
        ArrayList<ActiveRecord> data = new ArrayList<>();
        data.add(material);
        copy2Clipboard(context, data, action, 0);
    }

    /**
     * Records that are neither Material nor Flow still use up an index and count toward x_total
     * but get no entry. Each Material is changed for the moment it is serialized, and its saved
     * content and extra are set back afterward.
     */
    public static void copy2Clipboard(Context context, ArrayList<ActiveRecord> bunch, String action, int clr) {
        Intent intent = new Intent();
        intent.putExtra(KEY_ACTION, action);
        intent.putExtra(KEY_CLR, clr);
        intent.putExtra(KEY_DATA_TOTAL, bunch.size());
        int i = 0;
        for (ActiveRecord ar: bunch) {
            String id = KEY_DATA_ENTRY + i;
            if (ar instanceof Material) {
                Material material = (Material) ar;
                // save all file stuffs in cache directory
                String tmpContent = material.getContent();
                String tmpExtra = material.getExtra();
                // The script body goes to a cache file "@<index>.replay", and the serialized
                // record holds that path in its file extra with null content, so the Intent
                // carries a path instead of the script text.
                if (material.isScript()) {
                    String fName = PlaybackStorage.getInstance().getCacheFile(PREFIX_FILE_NAME + i + ".replay");
                    FileUtils.save2file(material.getContent(), fName);
                    material.setFileExtra(fName);
                    material.setContent(null);
                } else if (material.isScreenshot()) {
                    // A node copy takes the original screenshot path as its source, and any other
                    // action takes the current content path; the serialized record then points at
                    // the cache copy.
                    String oldPath = ACT_NODES_COPY.equals(action) ? material.getOriginalScreenshotPath() : material.getContent();
                    String fName = PlaybackStorage.getInstance().getCacheFile(PREFIX_FILE_NAME + i+ new File(oldPath).getName());

                    PlaybackHelper.copyScreenshot(oldPath, fName);
                    material.setContent(fName);
                }
                intent.putExtra(id, material.serialize(true));
                // restore file stuffs
                material.setContent(tmpContent);
                material.setExtra(tmpExtra);
            }
            else if (ar instanceof Flow){
                Flow flow = (Flow) ar;
                // The prefix lets getClipboardData tell Flow entries apart from Material ones.
                intent.putExtra(id, PREFIX_FLOW +flow.serialize(true));
            }
            i++;
        }
        // Builds an intent clip, which carries the MIME type that peek checks for, and replaces
        // the current primary clip.
        ClipData clip = ClipData.newIntent("Playback Script", intent);
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Reads only the header without deserializing entries or touching files. The color group
     * defaults to -1, and a zero total clears the action so isDataAvailable returns false. The
     * item count here is x_total, which can be higher than the count getClipboardData gives after
     * it skips entries whose files are gone.
     */
    public static PlaybackClipboardData peek(Context context) {
        PlaybackClipboardData cbData = new PlaybackClipboardData();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (!clipboard.hasPrimaryClip()) {
            return cbData;
        }
        // A clip that is not an intent clip, such as the empty plain text set by clear, yields an
        // empty result.
        if (!clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_INTENT)) {
            return cbData;
        }
        ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);

        Intent intent = item.getIntent();
        if (intent == null) {
            return cbData;
        }
        String action = intent.getStringExtra(KEY_ACTION);
        cbData.setAction(action);
        if (!ACT_NODES_COPY.equals(action) && !ACT_IMG_COPY.equals(action)) {
            return cbData;
        }
        cbData.setClrGroup(intent.getIntExtra(KEY_CLR, -1));
        int total = intent.getIntExtra(KEY_DATA_TOTAL, 0);
        if (total > 0) {
            cbData.setItemCount(total);
        } else {
            cbData.setAction(null);
        }
        return cbData;
    }

    /**
     * Full read of the clip. Unlike peek, it does not check the MIME type and uses Color.GREEN as
     * the default color group. Flows are added but not counted, so the item count covers only kept
     * Materials: 3 entries with one Flow and one screenshot whose file is gone give j = 1. When j
     * is 0 the action is cleared even if Flows were added.
     */
    public static PlaybackClipboardData getClipboardData(Context context) {
        PlaybackClipboardData cbData = new PlaybackClipboardData();

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (!clipboard.hasPrimaryClip()) {
            return cbData;
        }
        ClipData clip = clipboard.getPrimaryClip();
        ClipData.Item item = clip.getItemAt(0);

        // Get the Intent corresponding to the ClipData.  This can either be
        // passed as an explicit argument, or (as done here) retrieved from the
        // item.
        Intent intent = item.getIntent();
        if (intent == null) {
            return cbData;
        }
        String action = intent.getStringExtra(KEY_ACTION);
        cbData.setAction(action);
        if (!ACT_NODES_COPY.equals(action) && !ACT_IMG_COPY.equals(action)) {
            return cbData;
        }
        cbData.setClrGroup(intent.getIntExtra(KEY_CLR, Color.GREEN));
        int total = intent.getIntExtra(KEY_DATA_TOTAL, 0);
        int j = 0;
        for (int i = 0; i< total;i++) {
            String dat = intent.getStringExtra(KEY_DATA_ENTRY +i);
            if (dat.startsWith(PREFIX_FLOW)) {
                String sub = dat.substring(PREFIX_FLOW.length());
                Flow flow = new Flow();
                flow.deserialize(sub);
                cbData.add(flow);
            }
            else {
                Material material = new Material();
                material.deserialize(dat);
                // Skip materials whose backing file no longer exists
                String path = null;
                if (material.isScript()) {
                    path = material.getFileExtra();
                } else if (material.isScreenshot()) {
                    path = material.getContent();
                }
                if (path != null && !new File(path).exists()) {
                    continue;
                }
                // Script text was stored in the cache file at copy time, so it is read back into
                // content here while the file extra keeps pointing at that file.
                if (material.isScript()) {
                    material.setContent(FileUtils.loadFile(path));
                }
                cbData.add(material);
                ++j;
            }
        }
        if (j > 0) {
            cbData.setItemCount(j);
        } else {
            cbData.setAction(null);
        }
        return cbData;
    }

    /**
     * Replaces the primary clip with empty plain text; because it holds no intent, both readers
     * then report no data.
     */
    public static void clear(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("", "");
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Result of reading the clip: action, color group, item count and the rebuilt records in clip
     * order.
     */
    public static class PlaybackClipboardData {
        private String action;
        private int clrGroup;
        private int itemCount;

        private ArrayList<ActiveRecord> all = new ArrayList<>();

        public void add(ActiveRecord ar) {
            all.add(ar);
        }

        public void setAction(String action) {
            this.action = action;
        }

        public void setItemCount(int itemCount) {
            this.itemCount = itemCount;
        }

        public ArrayList<ActiveRecord> getData() {
            return all;
        }

        public boolean isDataAvailable() {
            return isImgCopy() || isNodeCopy();
        }

        /**
         * True only when itemCount is above 1; itemCount stays 0 when no data was found.
         */
        public boolean isMultiple() {
            return itemCount > 1;
        }

        public boolean isNodeCopy() {
            return ACT_NODES_COPY.equals(action);
        }

        public boolean isImgCopy() {
            return ACT_IMG_COPY.equals(action);
        }

        public int getClrGroup() {
            return clrGroup;
        }

        public void setClrGroup(int clrGroup) {
            this.clrGroup = clrGroup;
        }
        /**
         * Returns the record only when the list holds exactly one element and it is a Material; a
         * single Flow gives null.
         */
        public Material getSingleton() {
            if (all.size() != 1) {
                return null;
            }
            if ( !(all.get(0) instanceof Material) ) {
                return null;
            }
            return (Material) all.get(0);
        }
        /**
         * Returns the first Material in list order, passing over Flows, or null when there is
         * none.
         */
        public Material getFirst() {
            if (all.isEmpty()) {
                return null;
            }
            for (ActiveRecord ar: all) {
                if (ar instanceof Material) {
                    return (Material) ar;
                }
            }
            return null;
        }
    }
}
