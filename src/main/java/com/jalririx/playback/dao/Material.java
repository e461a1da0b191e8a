/*
 * Models one step of a stored playback flow, such as a script, screenshot check, wait, tap,
 * command or decision point, and persists it as a row of the "materials" table through the
 * ActiveRecord base class. Scalar settings are packed into the int option bit mask. Keyed settings
 * live in the extra string, which every getter and setter decodes and re-serializes on each call.
 * For screenshots, content holds an image path, and the original and cropped file names are
 * derived from it. getBitmap loads the image into a cache that lasts until releaseBitmap.
 * serialize and deserialize convert the persistent fields to and from one tab-separated line of
 * key=value pairs.
 */
package com.jalririx.playback.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class Material extends ActiveRecord {
    /**
     * Material type codes stored in the material_type column. The is* predicates below compare
     * materialType against these exact values.
     */
    public static final int MT_SCRIPT = 0;
    public static final int MT_SCREENSHOT = 1;
    public static final int MT_WAIT = 2;
    public static final int MT_TAP = 3;
    public static final int MT_CMD = 4;
    public static final int MT_DECISION_POINT = 5;
    public static final int MT_DATUM_TEST_SET = 6;
    public static final int MT_START_POINT = 100;
    public static final int MT_ASSET_SEGMENT = 110;
    /**
     * Command code for taking a screenshot; nothing in this class reads it.
     */
    public static final int CMD_SCREENSHOT = 1;

    // Enumerator of opt field. An int field with bit mask.
    public static final int OPTION_WAKEUP_DEVICE = 1; // bit 0. 0 by default. 1: wake up device from standby
    /**
     * Shares bit 0 with OPTION_WAKEUP_DEVICE, so isAllowMultiImg and isWakeupDevice read and write
     * the same bit of option.
     */
    public static final int OPTION_MULTI_IMG = 0x01; // bit 0. 0 by default
    public static final int OPTION_FULL_SCREEN_SCAN = 0x02; // bit 1. 0 by default
    /**
     * The swipe and tap values are small ordinals rather than bit masks, and no method here tests
     * them against option.
     */
    public static final int OPTION_SWIPE_UP = 1;
    public static final int OPTION_SWIPE_DOWN = 2; // iterate up-to-down
    public static final int OPTION_SWIPE_LEFT = 3; // iterate right-to-left
    public static final int OPTION_SWIPE_RIGHT = 4; // iterate left-to-right
    public static final int OPTION_TAP_IMG = 0; // tab the img center by default
    // Bit 2/3, 0-ImgRecgnt 1-OCR 2-ImgRecgnt+OCR 3-UIMatch
    public static final int OPTION_IR_OCR = 0xC; // 1100b
    public static final int VALUE_IR = 0; // Image recognition
    public static final int VALUE_OCR = 1; // Optical character recognition
    public static final int VALUE_IR_OCR = 2; // first IR, then OCR
    public static final int VALUE_UI_MATCH = 3; // UIMatch
    public static final int OPTION_ROUND_SHAPE = 0x10; // bit 4. Default: rect
    public static final int OPTION_REMOVE_LN_BREAKS = 0x20; // bit 5.
    public static final int OPTION_SPELL_CHECK = 0x40; // bit 6.
    public static final int OPTION_TAP_SCR_CTR = 5; // tab the screen center

    // UIMatch method
    public static final int UM_METHOD_ID = 0;
    public static final int UM_METHOD_TEXT = 1;
    public static final int UM_METHOD_ID_TEXT = 2;
    /**
     * UM_METHOD_* values are kept in the extra entry "uimmethod", not in option; getUIMatchMethod
     * falls back to this one when the key is absent.
     */
    public static final int UM_METHOD_ID_OR_TEXT = 3;  // Default

    /**
     * Marker inserted just before the file extension to name the original, uncropped screenshot:
     * "shot.png" becomes "shotss.png".
     */
    public static final String SS_IMG_EXT = "ss";

    /**
     * Rid of the owning playback, set directly or through setPlayback, and used as the filter in
     * findAllByPlayback.
     */
    private String pbRid;
    private int materialType;
    private int duration;
    private String name;
    private String section;
    /**
     * For script materials, serialize leaves this out and deserialize ignores it.
     */
    private String content; // Script content or screenshot image path
    private String extra;
    private int timeout; // timeout duration
    private int option; // options bit mask, bits from 8 up hold the screen orientation
    /**
     * Transient and not written by doFill or serialize, so it must be set again after each load.
     */
    private transient String segment; // which section the material belongs to. Ex: "main", "asset_xxxxx"
    /**
     * Transient; like segment, it is neither stored in the row nor serialized.
     */
    private transient Material appliedAsset; // Active asset for the material

    // The image displayed under preview mode. Not null, while preview mode only.
    private String previewImgPath;

    /**
     * Cache filled lazily by getBitmap and cleared only by releaseBitmap or by deserialize when a
     * screenshot's content changes.
     */
    private transient Bitmap bitmap;

    public static final String SG_MAIN = "main"; // Main flow group name
    public static final String SG_ISOLATED = "isolated"; // Isolated flow group name
    public static final String SG_ASSET_PREFIX = "asset_";

    // ----------------------------------------------
    public Material() {
        // Binds this record to the "materials" table used by the ActiveRecord base.
        super("materials");
    }

    public String getPbRid() {
        return pbRid;
    }

    public void setPbRid(String pbRid) {
        this.pbRid = pbRid;
    }

    public int getMaterialType() {
        return materialType;
    }

    public void setMaterialType(int materialType) {
        this.materialType = materialType;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getName() {
        return name;
    }

    public String getExtendedName() {
        // Falls back to the record's rid when name is null or empty, so a label is still available
        // for unnamed materials.
        return name != null && !name.isEmpty() ? name : rid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setPlayback(Playback playback) {
        // Stores only the playback's rid, not a reference to the Playback object.
        this.pbRid = playback.getRid();
    }

    public boolean isScript() {
        return materialType == MT_SCRIPT;
    }

    public boolean isScreenshot() {
        return materialType == MT_SCREENSHOT;
    }

    public boolean isStartPoint() {
        return materialType == MT_START_POINT;
    }

    public boolean isWait() {
        return materialType == MT_WAIT;
    }

    public boolean isTap() {
        return materialType == MT_TAP;
    }

    public boolean isCmd() {
        return materialType == MT_CMD;
    }

    public boolean isDecisionPoint() {
        return materialType == MT_DECISION_POINT;
    }

    public boolean isAssetSegmentStartPoint() {
        return materialType == MT_ASSET_SEGMENT;
    }

    public boolean isDatumTestSet() {
        return materialType == MT_DATUM_TEST_SET;
    }

    /**
     * Groups every type that runs as an action: script, wait, tap, command and datum test set.
     */
    public boolean isScriptEx() {
        return materialType == MT_SCRIPT
                || materialType == MT_WAIT
                || materialType == MT_TAP
                || materialType == MT_CMD
                || materialType == MT_DATUM_TEST_SET;
    }

    /**
     * Groups the types that branch the flow: screenshot checks and explicit decision points.
     */
    public boolean isDecisionPointEx() {
        return materialType == MT_SCREENSHOT
                || materialType == MT_DECISION_POINT;
    }

    public boolean isLocalizable() {
        return isScreenshot() || isScript();
    }

    public int getTimeout() {
        return timeout;
    }

    public String getTimeoutEx() { // Timeout text in content takes precedence
        // For example, content "30" returns "30" whatever timeout holds; with empty content and
        // timeout 15, the result is "15".
        if (!TextUtils.isEmpty(content))
            return content;
        return "" + timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getOption() {
        return option;
    }

    public void setOption(int option) {
        this.option = option;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public boolean isAllowMultiImg() {
        return isOption(OPTION_MULTI_IMG);
    }

    public void setAllowMultiImg(boolean allowMultiImg) {
        setOption(OPTION_MULTI_IMG, allowMultiImg);
    }

    public boolean isFullScreenScan() {
        return isOption(OPTION_FULL_SCREEN_SCAN);
    }

    public void setFullScreenScan(boolean enable) {
        setOption(OPTION_FULL_SCREEN_SCAN, enable);
    }

    public void setRoundShape(boolean enable) {
        setOption(OPTION_ROUND_SHAPE, enable);
    }

    public boolean isRoundShape() {
        return isOption(OPTION_ROUND_SHAPE);
    }

    public void setRemoveLnBreaks(boolean enable) {
        setOption(OPTION_REMOVE_LN_BREAKS, enable);
    }

    public boolean isRemoveLnBreaks() {
        return isOption(OPTION_REMOVE_LN_BREAKS);
    }

    public void setSpellCheck(boolean enable) {
        setOption(OPTION_SPELL_CHECK, enable);
    }

    public boolean isSpellCheck() {
        return isOption(OPTION_SPELL_CHECK);
    }

    public boolean isImgRecognition() {
        return getOptionImgRecognitionOcr() == VALUE_IR;
    }

    public boolean isOcr() {
        return getOptionImgRecognitionOcr() == VALUE_OCR;
    }

    public boolean isImgRecognitionOcr() {
        return getOptionImgRecognitionOcr() == VALUE_IR_OCR;
    }

    public boolean isUIMatch() {
        return getOptionImgRecognitionOcr() == VALUE_UI_MATCH;
    }

    public void setOptionImgRecognitionOcr(int optValue) {
        // Clearing bits 2 and 3 first keeps the old mode from merging with the new one. optValue
        // should be 0 to 3, because larger values are not masked and would spill into bit 4
        // (OPTION_ROUND_SHAPE).
        option &= ~OPTION_IR_OCR; // Clear OPTION field
        // For example, VALUE_IR_OCR (2) shifted left by 2 gives 8 (1000b), and
        // getOptionImgRecognitionOcr then returns (8 & 0xC) >> 2 = 2.
        option |= optValue << 2; // Set OPTION field
    }

    public int getOptionImgRecognitionOcr() {
        return (option & OPTION_IR_OCR) >> 2;
    }

    public boolean isWakeupDevice() {
        return isOption(OPTION_WAKEUP_DEVICE);
    }

    public void setWakeupDevice(boolean wakeup) {
        setOption(OPTION_WAKEUP_DEVICE, wakeup);
    }

    /**
     * True if any bit of opt is set. Every caller passes a single-bit mask.
     */
    private boolean isOption(int opt) {
        return (option & opt) != 0;
    }

    /**
     * Sets or clears only the bits in opt and leaves the rest of option, including the orientation
     * in bits 8 and above, unchanged.
     */
    private void setOption(int opt, boolean isOpt) {
        if (isOpt)
            option |= opt;
        else
            option &= ~opt;
    }

    public int getScreenOrientation() {
        // The orientation takes all bits above the low byte; a signed shift is used, so a negative
        // option yields a negative orientation.
        return option >> 8;
    }

    public void setScreenOrientation(int orientation) {
        // Keeps only the low 8 option bits and replaces everything above them. For example, option
        // 0x13 with orientation 2 becomes 0x213, and getScreenOrientation returns 2.
        this.option = (option & 0x000000FF) | (orientation << 8);
    }

    public String getSegment() {
        return segment;
    }

    public void setSegment(String segment) {
        this.segment = segment;
    }

    public Material getAppliedAsset() {
        return appliedAsset;
    }

    public void setAppliedAsset(Material appliedAsset) {
        this.appliedAsset = appliedAsset;
    }

    public String getPreviewImgPath() {
        return previewImgPath;
    }

    public void setPreviewImgPath(String previewImgPath) {
        this.previewImgPath = previewImgPath;
    }

    public boolean isPreviewMode() {
        // Preview mode is defined only by previewImgPath being non-null, and setting the path back
        // to null leaves it.
        return previewImgPath != null;
    }

    public boolean isWithinAssetSegment() {
        // Asset segments are recognised by the "asset_" prefix, for example "asset_xxxxx". A null
        // segment counts as neither asset nor main.
        return segment != null && segment.startsWith(SG_ASSET_PREFIX);
    }

    public boolean isWithinMainSegment() {
        return SG_MAIN.equals(segment);
    }

    // Crop area of screenshot, null if none
    // extra "left":"0", "top":"0", "right":"37", "bottom":"50"
    public Rect getCropArea() {
        // Without this check a null extra would be passed to decodeContext. Here it returns null
        // at once.
        if (extra == null)
            return null;
        HashMap<String, String> m = super.decodeContext(extra);
        // Missing or empty keys become 0 through toInt, so an extra with no crop keys yields
        // Rect(0,0,0,0). For example, left 0, top 0, right 37, bottom 50 gives a 37x50 area.
        Rect area = new Rect(toInt(m.get("left")), toInt(m.get("top")), toInt(m.get("right")), toInt(m.get("bottom")));
        // Rect.isEmpty is true when left >= right or top >= bottom, so a zero or inverted area is
        // reported as no crop at all.
        return !area.isEmpty() ? area : null;
    }

    public void setCropArea(Rect area) {
        // Rewrites only the four crop keys and keeps the other extra entries. The stored values
        // are decimal strings that toInt parses back.
        HashMap<String, String> m = super.decodeContext(extra);
        m.put("left", "" + area.left);
        m.put("top", "" + area.top);
        m.put("right", "" + area.right);
        m.put("bottom", "" + area.bottom);
        extra = super.serializeContext(m);
    }

    // Second crop area, null if none
    // extra "left2":"0", "top2":"0", "right2":"37", "bottom2":"50"
    public Rect getCropArea2() {
        if (extra == null)
            return null;
        HashMap<String, String> m = super.decodeContext(extra);
        Rect area = new Rect(toInt(m.get("left2")), toInt(m.get("top2")), toInt(m.get("right2")), toInt(m.get("bottom2")));
        return !area.isEmpty() ? area : null;
    }

    public void setCropArea2(Rect area) {
        // Writes the suffixed keys only, so the first crop area stays untouched.
        HashMap<String, String> m = super.decodeContext(extra);
        m.put("left2", "" + area.left);
        m.put("top2", "" + area.top);
        m.put("right2", "" + area.right);
        m.put("bottom2", "" + area.bottom);
        extra = super.serializeContext(m);
    }

    // UIMatch method: id, text, or id/text(default)
    public void setUIMatchMethod(int method) {
        setIntExtra("uimmethod", method);
    }

    public int getUIMatchMethod() {
        return getIntExtra("uimmethod", UM_METHOD_ID_OR_TEXT);
    }

    // UIMatch: Resource Id
    public void setUIResourceId(String rid) {
        setStrExtra("uimrid", rid);
    }

    public String getUIResourceId() {
        return getStrExtra("uimrid");
    }

    // UIMatch: Text
    public void setUIText(String text) {
        setStrExtra("uimtxt", text);
    }

    public String getUIText() {
        return getStrExtra("uimtxt");
    }

    // Associated decision-point rid
    public String getAssociatedRid() {
        return getStrExtra("arid");
    }

    public void setAssociatedRid(String rid) {
        setStrExtra("arid", rid);
    }

    // Expected OCR text
    public String getExpectedOcrText() {
        return getStrExtra("ocrText");
    }

    public void setExpectedOcrText(String text) {
        setStrExtra("ocrText", text);
    }

    // Filter settings
    public String getFilterSettings() {
        return getStrExtra("filter");
    }

    public void setFilterSettings(String filter) {
        setStrExtra("filter", filter);
    }

    // File name stored in the "file" extra
    public String getFileExtra() {
        return getStrExtra("file");
    }

    public void setFileExtra(String filename) {
        setStrExtra("file", filename);
    }

    public String getStrExtra(String key) {
        HashMap<String, String> m = super.decodeContext(extra);
        // Decodes the whole extra string on every call, so getters that read several keys decode
        // it once per key.
        return m.get(key);
    }

    public void setStrExtra(String key, String value) {
        HashMap<String, String> m = super.decodeContext(extra);
        // A null or empty value removes the key instead of storing an empty entry, so getStrExtra
        // then returns null for it.
        if (value != null && value.length() > 0)
            m.put(key, value);
        else
            m.remove(key);
        extra = super.serializeContext(m);
    }

    public int getIntExtra(String key, int def) {
        String v = getStrExtra(key);
        // A non-numeric stored value makes Integer.parseInt throw NumberFormatException. Only a
        // missing or empty value yields def.
        return v != null && !v.isEmpty() ? Integer.parseInt(v) : def;
    }

    public void setIntExtra(String key, int value) {
        setStrExtra(key, "" + value);
    }

    // OCR PSM
    public int getPsm() {
        // Defaults to 6 when "ocrPsm" is absent from extra.
        return getIntExtra("ocrPsm", 6);
    }

    public void setPsm(int psm) {
        setIntExtra("ocrPsm", psm);
    }

    // ----------------------------------------------

    public Material deepCopy(boolean ignoreScreenshot) {
        // Copies the persistent columns but not rid, segment, appliedAsset, previewImgPath or the
        // cached bitmap, so the copy is saved as a separate record. A screenshot copy shares the
        // same content path and therefore the same image files.
        Material m = new Material();
        m.setPbRid(this.pbRid);
        m.setMaterialType(this.materialType);
        m.setDuration(this.duration);
        m.setName(this.name);
        m.setSection(this.section);
        m.setContent(this.content);
        m.setExtra(this.extra);
        m.setTimeout(this.timeout);
        m.setOption(this.option);
        // The check runs after the copy is built, so a screenshot with ignoreScreenshot set throws
        // and returns nothing.
        if (this.isScreenshot() && ignoreScreenshot)
            throw new RuntimeException("Not supported");
        return m;
    }

    private int toInt(String v) {
        // Unlike toInteger, this lets a non-numeric value throw. Null or empty gives 0.
        return v != null && v.length() > 0 ? Integer.parseInt(v) : 0;
    }

    public void destroy() {
        destroy(false);
    }

    /**
     * Order: image files first, then flow rows that reference this rid at either end, then the
     * base class removes the material row itself.
     */
    public void destroy(boolean keepScreenShotFiles) {
        // Delete screenshot related files
        if (!keepScreenShotFiles)
            deleteScreenshotImageIf();

        // Delete flow lines connected to this material
        SQLiteDatabase db = Dao.getWritableDatabase();
        // Removes every flow whose from or to end is this material, so no flow is left pointing at
        // a deleted rid.
        db.delete("flows",
                "from_material_rid=? or to_material_rid=?",
                new String[]{String.valueOf(rid), String.valueOf(rid)});
        Dao.close(db);

        super.destroy();
    }

    private void deleteScreenshotImageIf() {
        // Only screenshots own image files. Both the cropped and the original names derived from
        // content are tried, and the result of File.delete is ignored.
        if (isScreenshot() && content != null) {
            String path = getCroppedScreenshotPath();
            if (path != null) {
                File f = new File(path);
                f.delete();
            }
            path = getOriginalScreenshotPath();
            if (path != null) {
                File f = new File(path);
                f.delete();
            }
        }
    }

    public String getOriginalScreenshotPath() {
        return getOriginalScreenshotPath(content);
    }

    private String getOriginalScreenshotPath(String path) {
        if (isScreenshot() && path != null) {
            int i = path.lastIndexOf(".");
            // The extension is taken from the last dot, so for "a/b.png" ext is ".png".
            String ext = path.substring(i);
            // "a/b.png" becomes "a/bss.png", while "a/bss.png" already carries the marker and is
            // returned unchanged.
            return path.endsWith(SS_IMG_EXT + ext) ? path :
                    (path.substring(0, i) + SS_IMG_EXT + ext);
        }
        return null;
    }

    public String getCroppedScreenshotPath() {
        return getCroppedScreenshotPath(content);
    }

    private String getCroppedScreenshotPath(String path) {
        if (isScreenshot() && path != null) {
            // Inverse of getOriginalScreenshotPath: "a/bss.png" loses the "ss" marker and becomes
            // "a/b.png", and a path without the marker is returned as is.
            String ext = path.substring(path.lastIndexOf("."));
            String ext2 = SS_IMG_EXT + ext;
            return path.endsWith(ext2) ? (path.substring(0, path.length() - ext2.length()) + ext) : path;
        }
        return null;
    }

    public String getUiHierarchyPath() {
        // The UI hierarchy file sits beside the original screenshot with an .xml extension:
        // "a/bss.png" gives "a/bss.xml".
        final String fpath = getOriginalScreenshotPath();
        final int i2 = fpath.lastIndexOf(".");
        return fpath.substring(0, i2) + ".xml";
    }

    public Bitmap getBitmap(boolean cropped, int maxDim) {
        // The cropped image is built from the original "ss" file, while the uncropped one decodes
        // content as stored.
        String path = cropped ? getOriginalScreenshotPath() : content;
        // Once bitmap is cached, later calls return it no matter which cropped or maxDim values
        // they pass, until releaseBitmap clears it.
        if (isScreenshot() && bitmap == null && path != null) {
            try {
                if (cropped) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // RGB_565 uses two bytes per pixel and has no alpha channel.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    Bitmap src = BitmapFactory.decodeFile(path, options);
                    if (src == null)
                        return null;

                    // Crop area
                    Rect r = getCropArea();
                    int width, height;
                    // Without a crop area, the whole image is scaled to an eighth of its size: a
                    // 1080x1920 source gives a 135x240 bitmap.
                    if (r == null) { // Defaults to one-eighth sized image
                        r = new Rect(0, 0, src.getWidth(), src.getHeight());
                        width = r.width() / 8;
                        height = r.height() / 8;
                    } else {
                        width = r.width();
                        height = r.height();
                    }

                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                    Canvas canvas = new Canvas(bitmap);
                    // Draws source rectangle r into the full destination bitmap, cropping and
                    // scaling in one step.
                    canvas.drawBitmap(src,
                            r,
                            new Rect(0, 0, width, height),
                            null);
                    // The decoded source is recycled at once, because only the cropped copy is
                    // kept.
                    src.recycle();
                } else {
                    // Obtain the image's width and height:
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Bounds-only decode fills outWidth and outHeight without allocating pixels.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, options);
                    int imageHeight = options.outHeight;
                    int imageWidth = options.outWidth;

                    // Calculate an inSampleSize to the dimensions of the UI widget.
                    int inSampleSize = 1;
                    // No downsampling when both sides already fit within maxDim.
                    if (imageHeight > maxDim || imageWidth > maxDim) {
                        final int halfHeight = imageHeight / 2;
                        final int halfWidth = imageWidth / 2;

                        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                        // height and width larger than the requested height and width.
                        while ((halfHeight / inSampleSize) >= maxDim
                                && (halfWidth / inSampleSize) >= maxDim) {
                            // For 4000x3000 with maxDim 500, the halves are 2000x1500. The size
                            // doubles to 2, then 4, and stops when 1500/4 = 375 < 500, so the
                            // image decodes at about 1000x750.
                            inSampleSize *= 2;
                        }
                    }

                    // Decode the image file into a Bitmap sized to fill the view
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = inSampleSize;
                    // Errors thrown while decoding are caught below, so the method then returns
                    // whatever bitmap holds, possibly null.
                    bitmap = BitmapFactory.decodeFile(path, options);
                }
            } catch (Throwable t) {
            }
        }
        return bitmap;
    }

    public void releaseBitmap() {
        // Recycling frees the pixel memory, and nulling the field lets the next getBitmap decode
        // again.
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    public static int toInteger(String v) {
        // Returns 0 for null, empty or unparsable input instead of throwing.
        try {
            return v != null && v.length() > 0 ? Integer.parseInt(v) : 0;
        } catch (Exception ex) {
            return 0;
        }
    }

    // ---------------- Static methods
    public static Material findByRid(String rid) {
        SQLiteDatabase db = Dao.getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from materials where rid=?",
                new String[]{rid});
        // Returns null when no row has the rid. Otherwise the first row is loaded.
        Material m = cursor.moveToFirst() ? new Material() : null;
        if (m != null)
            m.doLoad(cursor);
        cursor.close();
        Dao.close(db);
        return m;
    }

    // Find all by playback
    public static ArrayList<Material> findAllByPlayback(String pbRid, int type) {
        ArrayList<Material> a = new ArrayList<Material>();
        String sql = "select * from materials where pb_rid=?";
        // A negative type means all material types. Otherwise the type is appended to the SQL as
        // an int literal.
        if (type >= 0) {
            sql += " and material_type=" + type;
        }
        SQLiteDatabase db = Dao.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(pbRid)});
        // Loads every matching row into a new Material, in the order the cursor returns them.
        for (boolean next = cursor.moveToFirst(); next; next = cursor.moveToNext()) {
            Material m = new Material();
            m.doLoad(cursor);
            a.add(m);
        }

        cursor.close();
        Dao.close(db);
        return a;
    }

    // ---------------- Begin: ActiveRecord methods
    protected void doLoad(Cursor c) {
        // Column names here and in doFill must match. The option field maps to the "opt" column.
        super.setRid(c.getString(c.getColumnIndex("rid")));
        this.pbRid = c.getString(c.getColumnIndex("pb_rid"));
        this.materialType = c.getInt(c.getColumnIndex("material_type"));
        this.duration = c.getInt(c.getColumnIndex("duration"));
        this.name = c.getString(c.getColumnIndex("name"));
        this.section = c.getString(c.getColumnIndex("section"));
        this.content = c.getString(c.getColumnIndex("content"));
        this.extra = c.getString(c.getColumnIndex("extra"));
        this.timeout = c.getInt(c.getColumnIndex("timeout"));
        this.option = c.getInt(c.getColumnIndex("opt"));
    }

    protected ContentValues doFill() {
        ContentValues v = new ContentValues();
        // Transient fields and previewImgPath are not written, so they do not survive a save and
        // reload.
        v.put("rid", this.rid);
        v.put("pb_rid", this.pbRid);
        v.put("material_type", this.materialType);
        v.put("duration", this.duration);
        v.put("name", this.name);
        v.put("section", this.section);
        v.put("content", this.content);
        v.put("extra", this.extra);
        v.put("timeout", this.timeout);
        v.put("opt", this.option);
        return v;
    }
    // ---------------- End: ActiveRecord methods

    private boolean copyFile(String fromPath, String toPath) {
        // Copies in 1024-byte chunks and reports failure as false rather than throwing.
        try {
            InputStream fromFileInputStream = new FileInputStream(new File(fromPath));
            OutputStream toFileOutputStream = new FileOutputStream(new File(toPath));
            byte[] buffer = new byte[1024];
            int count;
            while ((count = fromFileInputStream.read(buffer)) > 0) {
                toFileOutputStream.write(buffer, 0, count);
            }
            fromFileInputStream.close();
            toFileOutputStream.close();
            return true;
        } catch (IOException ioe) {
            return false;
        }
    }

    public String serialize() {
        return serialize(false);
    }

    public String serialize(boolean withType) {
        ArrayList<String> a = new ArrayList<>();
        // With withType, "type" comes first, so deserialize sets materialType before it reaches
        // "content" and can decide whether to skip it.
        if (withType)
            a.add("type=" + this.materialType);
        a.add("name=" + emptyIfNull(this.name));
        a.add("section=" + emptyIfNull(this.section));
        // Script content is left out, so only non-script content, such as a screenshot path, is
        // exported.
        if (!this.isScript()) // Ignore script content
            a.add("content=" + emptyIfNull(this.content)); // Contains screenshot path only
        a.add("extra=" + emptyIfNull(this.extra));
        a.add("timeout=" + this.timeout);
        a.add("option=" + this.option);
        if (withType)
            a.add("id=" + emptyIfNull(this.rid));

        // Joins the pairs with tabs, for example "name=A\tsection=\textra=\ttimeout=0\toption=0".
        String s = null;
        for (String v : a) {
            if (s == null)
                s = v;
            else
                s += "\t" + v;
        }
        return s;
    }

    public void deserialize(String v) {
        if (v == null)
            return;
        // Each pair is split at its first "=", so values may themselves contain "=", and unknown
        // keys are ignored.
        for (String a : v.split("\t")) {
            int i = a.indexOf("=");
            String key = a.substring(0, i);
            String value = a.substring(i + 1);
            if (key.equals("name"))
                this.name = sanitize(value);
            else if (key.equals("section"))
                this.section = sanitize(value);
            else if (key.equals("content")) {
                // The test uses the type at this point in the loop, so a "type" pair earlier in
                // the line takes effect before content is judged.
                if (!this.isScript()) {
                    this.content = sanitize(value);
                    if (this.isScreenshot()) {
                        // The cached bitmap belongs to the old path and is dropped so the next
                        // getBitmap reloads from the new content.
                        this.releaseBitmap();
                    }
                }
            } else if (key.equals("extra"))
                this.extra = sanitize(value);
            else if (key.equals("timeout"))
                this.timeout = Integer.parseInt(value);
            else if (key.equals("option"))
                this.option = Integer.parseInt(value);
            else if (key.equals("type"))
                this.materialType = Integer.parseInt(value);
            else if (key.equals("id"))
                this.rid = super.sanitize(value);
        }
    }
}
