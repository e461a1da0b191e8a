/*
 * Hosts the graphical editor for one Playback. The playback comes from the saved-instance bundle,
 * a JSON recovery file or its rid, and is handed to PlaybackEditView. The view's selection, tap,
 * long-tap and drag callbacks return here to create Material and Flow records, open property and
 * image editors, and copy or paste through ClipboardUtils. Recording and training run in
 * PlaybackService, which is started by an intent carrying the dumped playback; a local broadcast
 * receiver merges their results. Material edits are made between acquireScriptMutualAccess and
 * releaseScriptMutualAccess and reported with elementModified. Saving inserts, updates or destroys
 * records, and finishing deletes screenshot files that no stored material names.
 */
package com.jalririx.playback;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalririx.playback.customviews.PlaybackDialog;
import com.jalririx.playback.dao.ActiveRecord;
import com.jalririx.playback.dao.Flow;
import com.jalririx.playback.dao.Material;
import com.jalririx.playback.dao.Playback;
import com.jalririx.playback.dialogs.GroupNamesDialog;
import com.jalririx.playback.prop.AssetPropertiesDialog;
import com.jalririx.playback.prop.CommandPropertiesDialog;
import com.jalririx.playback.prop.DecisionPointPropertiesDialog;
import com.jalririx.playback.prop.FlowPropertiesDialog;
import com.jalririx.playback.prop.ImagePropertiesDialog;
import com.jalririx.playback.prop.ImgEditorDialog;
import com.jalririx.playback.prop.MaterialCommonPropertiesDialog;
import com.jalririx.playback.prop.MaterialPropertiesDialog;
import com.jalririx.playback.prop.PropertiesDialog;
import com.jalririx.playback.prop.ScriptPropertiesDialog;
import com.jalririx.playback.prop.StartPointPropertiesDialog;
import com.jalririx.playback.prop.TapPropertiesDialog;
import com.jalririx.playback.prop.TestSetPropertiesDialog;
import com.jalririx.playback.prop.UIElementEditorDialog;
import com.jalririx.playback.prop.WaitPropertiesDialog;
import com.jalririx.playback.uimatch.UIElementMatcher;
import com.jalririx.playback.uimatch.UIElementNode;
import com.jalririx.playback.utils.FileUtils;
import com.jalririx.playback.utils.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.regex.Pattern;

public class PlaybackEditorActivity extends PbBaseActivity implements PlaybackEditView.SelectionListener,
        IDialogDelegate,
        NavigationView.OnNavigationItemSelectedListener, PropertiesDialog.PropertyChangeListener {

    /**
     * Result extra, set only by a save with exit that asks to run the playback; it carries the
     * playback rid back to whoever started this activity.
     */
    public static final  String RUN_SCRIPT_RID        = "run_script_rid";
    /**
     * Launch extra naming the playback to open. When it is empty or absent, onCreate loads the
     * recovery file instead and turns on recovery mode.
     */
    public static final  String KEY_PB_RID            = "playback_rid";
    /**
     * Launch extra naming a follow-up action for handleExtraAction. That method removes this extra
     * after reading it, so the action runs once.
     */
    public static final  String KEY_EXTRA_ACT         = "extract_act";
    public static final  String EXT_ACT_COPY          = "copy_";
    /**
     * Used as the key of the extra that carries the action's parameters: a material rid for a
     * copy, or four '|'-separated fields for an update.
     */
    public static final  String EXT_ACT_NODE_INF      = "node_";
    public static final  String EXT_ACT_UPDATE        = "update_";
    /**
     * Bundle key under which onSaveInstanceState stores the whole serialized Playback and onCreate
     * reads it back.
     */
    private static final String KEY_STATE_PLAYBACK    = "_playback_";
    /**
     * Buttons that start a drag on touch; the drop is routed to customOptions with the drop point.
     */
    private static       int[]  dragableOptionIds     = new int[]{ R.id.decisionPointButton, R.id.waitButton,
            R.id.tapItButton, R.id.commandButton, R.id.clipboardButton };
    /**
     * Buttons handled by a plain click; they are routed to customOptions with NaN coordinates.
     */
    private static       int[]  tapableOptionIds      = new int[]{ R.id.undoButton,
            R.id.redoButton,
            R.id.assetButton,
            R.id.recordNewScriptTextButtonButton,
            R.id.captureNewScreenshot, R.id.clearClipboard };
    public final         String TAG                   = "PBEditor";
    /**
     * Appended to the section name shown in the common properties dialog when the selected
     * materials do not all share one section.
     */
    private final        String HYBRID                = "…";
    /**
     * Navigation items for sections get ids from this value upward, and onNavigationItemSelected
     * treats any id at or above it as a section to highlight.
     */
    private final        int    USER_DEFINED_MENU_ITEM_ID = 100;
    private Menu actionBarMenu;
    /**
     * Set once by finishDecently. It also stops the showcase polling thread and keeps the showcase
     * from appearing during shutdown.
     */
    private boolean           shuttingdown;
    private PlaybackEditView  editView;
    private Playback          playback;
    /**
     * The element the properties dialog edits. editMaterialOrFlow sets it on every call, even when
     * no dialog is shown, and copy, paste, update, image editing and training all act on it.
     */
    private ActiveRecord      elementEditing;
    private PropertiesDialog  propertiesDialog;
    private ImgEditorDialog   imgEditorDlg;
    private UIElementEditorDialog uiElementEditorDlg;

    /**
     * Registered by startPlay and startRecorder for the filter 'filter_script_x', and unregistered
     * here once a session finishes. The running mode defaults to 12 when the extra is absent.
     */
    private BroadcastReceiver mPlaybackBroadcaseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getStringExtra("com.jalririx.scriptx.event");
            int mode     = intent.getIntExtra("com.jalririx.scriptx.running.mode", 12);
            int result   = intent.getIntExtra("com.jalririx.scriptx.result", -1);
            // finish stays true only for a stopped recording or a stopped training run. Then busy
            // is cleared, the service stopped and this receiver unregistered; any other event
            // keeps the session alive.
            boolean finish = true;
            if (event.equalsIgnoreCase("com.jalririx.scriptx.event.record.stopped")) {
                // recorderStopped appends the recorded materials in order and links them with new
                // flows.
                ArrayList<Material> newMaterials = (ArrayList<Material>) intent.getSerializableExtra("com.jalririx.scriptx.materials");
                String ctr            = intent.getStringExtra("com.jalririx.scriptx.ctr");
                recorderStopped(result, newMaterials, ctr);

            } else if (event.equalsIgnoreCase("com.jalririx.scriptx.event.play.stopped")) {
                // Mode 12 is the replay that btnRecordTouched starts before recording from a
                // selected node. When it stops, the recorder starts in continue mode with the
                // saved recordForType. The receiver stays registered because startRecorder with
                // resumeCapture true does not register it again.
                if (mode == 12) {
                    finish = false;
                    startRecorder(recordForType, true);
                } else if (mode == 13) {
                    result = intent.getIntExtra("com.jalririx.scriptx.result", 0);
                    Material newMaterial   = (Material) intent.getSerializableExtra("com.jalririx.scriptx.materials");
                    String ctr             = intent.getStringExtra("com.jalririx.scriptx.ctr");
                    afterTraining(result, newMaterial, ctr);
                } else {
                    finish = false;
                }
            } else {
                // Events other than a stopped recording or a stopped playback are ignored and keep
                // the session alive.
                finish = false;
            }

            if (finish) {
                busy = false;
                Intent serviceIntent = new Intent(PlaybackEditorActivity.this, PlaybackService.class);
                stopService(serviceIntent);

                LocalBroadcastManager.getInstance(PlaybackEditorActivity.this).unregisterReceiver(mPlaybackBroadcaseReceiver);
            }

        }
    };
    private View               menu_layout;
    /**
     * Recorder type (0 for a script, 1 for a screenshot, as passed by customOptions), kept while
     * the replay that precedes recording runs.
     */
    private int                recordForType;
    /**
     * True from the start of a recording or training run until the receiver sees the session
     * finish. While it is set, btnRecordTouched and btnTrainingTouched do nothing.
     */
    private boolean busy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view and listeners are set up before setPlaybackInf, refreshMenuItemStatus and
        // wireUpMenuOptions, because all three read editView.
        super.onCreate(savedInstanceState);

        super.setContentView(R.layout.layout_playback_editor_navigation_root);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle refreshes the drawer once per opening. On the first slide after a close it
        // applies and dismisses the properties dialog, writes the test name into the header and
        // rebuilds the menu. updated blocks repeats until onDrawerClosed clears it.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            private boolean closed  = true;
            private boolean updated = false;

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                if (closed && !updated) {
                    dismissPropertiesDialog(true);
                    // Show the test name in the navigation header

                    TextView navigation_header_title = (TextView) drawerView.findViewById(R.id.navigation_header_title);
                    if (navigation_header_title != null) {
                        navigation_header_title.setText(playback.getTestName());
                    }

                    refreshMenuItemStatus();

                    updated = true;
                }
                super.onDrawerSlide(drawerView, slideOffset);
            }

            /** Called when a drawer has settled in a completely open state. The drawer is interactive at this point. */
            @Override
            public void onDrawerOpened(View drawerView) {
                // Hide options menu
                hideMenu();
                super.onDrawerOpened(drawerView);
            }

            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View drawerView) {
                // Redraws the chart without a relayout once the drawer is closed.
                editView.scheduleRedraw(PlaybackEditView.VRO_NO_REFRESH);
                closed = true;
                updated = false;
                super.onDrawerClosed(drawerView);
            }
        };

        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);


        editView = (PlaybackEditView) super.findViewById(R.id.playbackEditView);
        editView.setListener(this);

        // Becomes true only when the playback comes from the recovery file; the view is told so
        // below.
        boolean recoveryMode = false;
        if (savedInstanceState != null) {
            Log.i(TAG, "Playback restored...............");
            // A recreated activity takes the playback saved in onSaveInstanceState, unsaved edits
            // included, instead of reloading it from storage.
            playback = (Playback) savedInstanceState.getSerializable(KEY_STATE_PLAYBACK);
        } else {
            Intent intent = super.getIntent();
            String playbackRid = intent.getStringExtra(KEY_PB_RID);
            if (TextUtils.isEmpty(playbackRid)) {
                Log.i(TAG, "Tried to recover");
                // saveRecoveryFile writes this file before each recording or training run, so a
                // relaunch without a rid gets the playback as it was at that moment.
                playback = loadRecoveryFile();
                recoveryMode = true;
            } else {
                // The material and flow lists are fetched here, before the view receives the
                // playback; the returned lists are not kept.
                playback = Playback.findByRid(playbackRid);
                playback.getMaterials();
                playback.getFlows();
            }
        }

        // The recovery file is deleted on every start, whether or not it was read, so it is used
        // at most once.
        removeRecoveryFile();

        // Show the test name as the title
        String title = playback.getTestName();
        getSupportActionBar().setTitle(title);

        // Tapping the toolbar shows the full test name in a long toast at the top of the screen.
        findViewById(R.id.toolbar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Toast toast = Toast.makeText(getApplicationContext(), playback.getTestName(), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP|Gravity.CENTER, 0, 0);
                toast.show();
            }
        });


        // No element is being edited until the view reports a selection.
        elementEditing = null;

        SharedPreferences preferences;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Layout orientation defaults to vertical; finishDecently writes the current value back.
        boolean b = preferences.getBoolean(PrefSettings.KEY_LAYOUT_ORIENTATION_VERTICAL, true);
        editView.setLayoutOrientationVertical(b);

        editView.setRecoveryMode(recoveryMode);
        // Edit mode 2 is the locked mode and 1 the unlocked one; the lock menu item maps them the
        // same way.
        editView.setPlaybackInf(playback, playback.isLocked() ? 2 : 1);

        //drag handler to handle drag from menu to designer
        // Create the listener for drag events on a view

        View.OnDragListener dragListen = new View.OnDragListener() {

            // Only drags whose clip carries mime type 'datum/addnode', which wireUpMenuOptions
            // builds, are accepted. Returning true on ACTION_DRAG_STARTED keeps this view
            // receiving the drag's later events. The grid follows the finger while the drag is
            // over the view, and is hidden when the drag leaves, drops or ends.
            @Override
            public boolean onDrag(View a_v, DragEvent a_dragEvent) {
                // only handle nodes dragged from the options menu
                if (null != a_dragEvent.getClipDescription() && a_dragEvent.getClipDescription()
                        .hasMimeType("datum/addnode") == true) {
                    switch (a_dragEvent.getAction()) {
                        case DragEvent.ACTION_DRAG_STARTED:
                            return true;
                        case DragEvent.ACTION_DRAG_ENTERED:
                            editView.showGrid(true, a_dragEvent.getX(), a_dragEvent.getY());
                            return true;
                        case DragEvent.ACTION_DRAG_EXITED:
                            editView.showGrid(false, 0, 0);
                            return true;
                        case DragEvent.ACTION_DROP:
                            editView.showGrid(false, a_dragEvent.getX(), a_dragEvent.getY());

                            try {
                                // The clip label is the id of the dragged button written as text.
                                // A label that does not parse is logged, and the drop is still
                                // consumed.
                                Integer buttonId = Integer.parseInt("" + a_dragEvent.getClipDescription().getLabel());
                                // getX and getY are in the edit view's coordinates and are passed
                                // on as the new node's position.
                                customOptions(buttonId, a_dragEvent.getX(), a_dragEvent.getY());
                            } catch (Exception ee) {
                                ee.printStackTrace();
                            }

                            return true;

                        case DragEvent.ACTION_DRAG_ENDED:
                            editView.showGrid(false, 0, 0);
                            return true;
                        case DragEvent.ACTION_DRAG_LOCATION:
                            editView.showGrid(true, a_dragEvent.getX(), a_dragEvent.getY());
                            return true;
                        default:
                            return false;
                    }
                }//if

                return false;
            }// onDrag
        };// View.OnDragListener


        editView.setOnDragListener(dragListen);
        refreshMenuItemStatus();


        wireUpMenuOptions();

        //show showcase guide if necessary
        final ShowcaseHelper showcaseHelper    = new ShowcaseHelper(this, 102);

        // The thread polls every 200 ms, up to 20 times (about four seconds), for the refresh
        // action item to exist, then shows the guide on the UI thread. After 20 failed polls it
        // still shows the guide; only shutdown stops it.
        if (!showcaseHelper.hasFired()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int times = 0;
                    while (!shuttingdown && times < 20) {
                        if (findViewById(R.id.miRefresh) == null) {
                            times++;
                        } else {
                            break;
                        }

                        SystemClock.sleep(200);
                    }//while

                    if (!shuttingdown) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showcaseHelper.show();
                            }
                        });
                    }
                }
            }).start();
        }

    }

    /**
     * Runs at most once. The order is: mark shutdown, write the view's lock state to the playback
     * if it changed during editing, store the layout orientation, delete unreferenced screenshot
     * files, then finish. It is reached from exit when nothing changed, from the Exit button of
     * the unsaved-changes dialog, and at the end of a save with exit, which runs on a worker
     * thread.
     */
    private void finishDecently() {
        if (shuttingdown) return;

        shuttingdown = true;
        editView.setShuttingDown(true);

        // may be auto unlocked during editing.
        boolean current = editView.isLocked();
        // The lock can change through the lock item or autoUnlock. Only that option is written
        // here; other unsaved edits are not.
        if (current != playback.isLocked()) {
            playback.setLocked(current);
            playback.updateOption();
        }

        //save status
        SharedPreferences preferences;
        SharedPreferences.Editor editor;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();
        editor.putBoolean(PrefSettings.KEY_LAYOUT_ORIENTATION_VERTICAL, editView.isLayoutOrientationVertical());
        // commit writes the preference synchronously, before the activity finishes.
        editor.commit();

        cleanup();
        super.finish();
    }

    @Override
    public void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        Log.i(TAG, "Playback instance state restored: " + state);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        Log.i(TAG, "Playback instance state saved");
        // The image and UI element editors are dismissed and forgotten, because their references
        // would not survive recreation. The state may be saved after onStop, so the dismissal is
        // allowed to lose state.
        if(imgEditorDlg!=null){
            imgEditorDlg.dismissAllowingStateLoss();
            imgEditorDlg = null;
        }

        if(uiElementEditorDlg!=null){
            uiElementEditorDlg.dismissAllowingStateLoss();
            uiElementEditorDlg = null;
        }
        // Pending edits in the properties dialog are applied first, so the serialized playback
        // includes them.
        dismissPropertiesDialog(true);
        // The whole playback, edits included, goes into the bundle, and onCreate restores it
        // without touching storage.
        state.putSerializable(KEY_STATE_PLAYBACK, playback);
        super.onSaveInstanceState(state);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_playback_editor, menu);

        // The lock icon starts from the playback's stored lock. actionBarMenu is kept so the lock
        // item and autoUnlock can change the icon later.
        MenuItem item = menu.findItem(R.id.miLock);
        item.setIcon(playback.isLocked() ? R.drawable.ic_lock : R.drawable.ic_unlock);
        actionBarMenu = menu;
        return true;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Opening the overflow menu applies and closes the properties dialog.
        dismissPropertiesDialog(true);
        return super.onMenuOpened(featureId, menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is swallowed until the view is ready.
        if(!editView.isReady()){
            return true;
        }

        int id = item.getItemId();
        if (id == R.id.customOptions) {
            dismissPropertiesDialog(true);
            // The properties dialog is applied and closed before the floating options menu is
            // toggled.
            toggleMenu();
        } else if(id == R.id.miLock){
            //update Icon
            hideMenu();
            // Flips the lock: a locked view goes to mode 1 and an unlocked one to mode 2. The icon
            // is then read back from the view's new state. Locking also applies and closes the
            // properties dialog.
            editView.setEditMode(editView.isLocked() ? 1 : 2);

            MenuItem item1 = actionBarMenu.findItem(R.id.miLock);
            item1.setIcon(editView.isLocked() ? R.drawable.ic_lock : R.drawable.ic_unlock);

            if(editView.isLocked()){
                dismissPropertiesDialog(true);
            }
        } else if(id==R.id.miRefresh){
            hideMenu();
            // Forces a full redraw with relayout.
            editView.scheduleRedraw(PlaybackEditView.VRO_REFRESH_N_RELAYOUT);
        }else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }



    /**
     * Dispatches a tapped or dropped menu button. posX and posY are the drop point in view
     * coordinates, or NaN for a tap. Node buttons create materials of type 5 (decision point), 2
     * (wait), 3 (tap) and 4 (command), the same codes editMaterialOrFlow uses to pick a properties
     * dialog. The clipboard button pastes at the point.
     */
    private void customOptions(int id, float posX, float posY) {
        // Handle options menu item taps and drops here.
        switch (id) {
            case R.id.decisionPointButton: {
                Material nMaterial = createNewMaterialNode(5);
                playback.getMaterials().add(nMaterial);
                editView.addMaterial(nMaterial, posX, posY, true);
                break;
            }
            case R.id.waitButton: {
                btnWaitTouched(null, posX, posY);
                break;
            }
            case R.id.tapItButton: {
                btnTapTouched(null, posX, posY);
                break;
            }
            case R.id.commandButton: {
                btnCmdTouched(null, null, null, posX, posY);
                break;
            }
            case R.id.clipboardButton: {
                btnPasteTouched(posX, posY, true);
                break;
            }
            case R.id.undoButton: {
                editView.performUndo();
                break;
            }
            case R.id.redoButton: {
                editView.performRedo();
                break;
            }

            case R.id.assetButton: {
                // The asset group is built on a new thread, not on the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        btnAssetTouched(null);
                    }
                }).start();
                break;
            }
            case R.id.captureNewScreenshot: {
                // Recorder type 1 records a new screenshot; type 0, below, records a script.
                btnRecordTouched(1);
                break;
            }
            case R.id.recordNewScriptTextButtonButton: {
                btnRecordTouched(0);
                break;
            }

            case R.id.clearClipboard: {
                // Clearing the clipboard asks for confirmation first; only OK clears it.
                AlertDialog dlg = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle).create();

                dlg.setTitle(R.string.title_warning);
                dlg.setIcon(android.R.drawable.ic_dialog_alert);
                dlg.setMessage(getString(R.string.msg_clear_clipboard));

                dlg.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg,
                                        int i) {
                        dlg.dismiss();
                        ClipboardUtils.clear(PlaybackEditorActivity.this);
                    }
                });

                dlg.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg,
                                        int i) {
                        dlg.dismiss();
                    }
                });

                dlg.show();
                break;
            }

        }
    }

    /**
     * Creates an unsaved node with a random UUID rid, owned by this playback and flagged new so
     * that saveAndOptionallyExit inserts it. The caller still has to add it to the playback's
     * materials and to the view.
     */
    private Material createNewMaterialNode(int type) {
        Material nMaterial = new Material();
        nMaterial.setRid(generateRid());
        nMaterial.setPlayback(playback);
        nMaterial.setNewRecord(true);
        nMaterial.setMaterialType(type);

        return nMaterial;
    }

    /**
     * Type 110 is the asset group start node. It is named after the device model and carries the
     * device condition in its extra, which addNewAssetNode later matches.
     */
    private Material createNewAssetGroupNode() {
        Material material = createNewMaterialNode(110);
        material.setName(Build.MODEL);
        material.setExtra(getNewAssetGroupCondition());
        return material;
    }

    private String getNewAssetGroupCondition() {
        // The condition is the device model in double quotes after #devicemodel==. addNewAssetNode
        // compares this exact string with getExtra() to find the group for this device.
        return "#devicemodel==\"" + Build.MODEL + "\"";
    }


    /**
     * A new flow with condition 0 and a random rid, flagged new so the next save inserts it.
     */
    private Flow createNewFlow(String fromMaterialRid, String toMaterialRid) {
        Flow aFlow = new Flow();
        aFlow.setRid(generateRid());
        aFlow.setNewRecord(true);
        aFlow.setFromMaterialRid(fromMaterialRid);
        aFlow.setToMaterialRid(toMaterialRid);
        aFlow.setCondition(0);
        return aFlow;
    }


    /**
     * If something has been edited, ask the user before exiting the editor.
     */
    private void exit() {
        // A save clears the view's modified flag, so any edit made after the last save leads to
        // the dialog.
        if (editView.isPlaybackModified()) {
            showUnsavedChangesialog();
        } else
            finishDecently();
    }

    private void showUnsavedChangesialog() {
        // The dialog's content and buttons come from UnsavedChangesDialogInitializer. Its Exit
        // button calls finishDecently without saving.
        PlaybackDialog dialog =  PlaybackDialog.newInstance(new UnsavedChangesDialogInitializer());
        dialog.show(getSupportFragmentManager(), "logging_options_dialog");
    }

    @Override
    public void onBackPressed() {
        exit();
    }

    /**
     * Linear search over all materials, deleted ones included; returns the first rid match or
     * null.
     */
    private Material findMaterialByRid(String rid) {
        Material material = null;
        for (Material m : playback.getMaterials()) {
            if (m.getRid().equals(rid)) {
                material = m;
                break;
            }
        }
        return material;
    }


    /**
     * Handles the end of a training run. A returned position that differs, ignoring case, from the
     * stored 'pos' context value replaces it and marks the playback modified. newMaterial carries
     * the rid of an existing material and a screenshot taken during training. If that material
     * sits in an asset group, its image is replaced; otherwise a new screenshot node associated
     * with it is appended to the asset group named by newMaterial's extra, or to this device's
     * group. An unknown rid adds nothing.
     */
    private void afterTraining(int result, Material newMaterial, String ctr) {
        // The editor is brought back and resumed before anything is changed.
        bringToFront();

        if (ctr != null) {
            HashMap<String, String> context = playback.decodeContext(playback.getContext());
            String currentPos = context.get("pos");
            boolean different = !ctr.equalsIgnoreCase(currentPos);
            if (different) {
                context.put("pos", ctr);
                playback.setContext(playback.serializeContext(context));
                editView.setPlaybackModified(true);
            }
        }

        // Only result 404 is reported to the user, using the message PlaybackCtx keeps for that
        // code.
        if (result == 404) {
            PlaybackCtx aCtx = PlaybackCtx.getInstance();
            ToastUtil.longMessage(this, aCtx.getResultCodeMsg(result));
        }

        if (newMaterial == null) {
            return;
        }


        // The lock is held from here to the release below; the early returns above happen before
        // it is taken.
        editView.acquireScriptMutualAccess();

        String assetRid        = newMaterial.getRid();
        // The training screenshot is copied to a new file in the playback folder; the result is
        // null if the copy fails.
        String screenshot      = copyScreenshot(newMaterial.getContent());
        String assetCondition  = newMaterial.getExtra();
        Material existingMaterial = findMaterialByRid(assetRid);
        if (existingMaterial != null) {
            editView.switchSelection(existingMaterial, false);

            //existing asset image within an existing asset group, just update asset image.
            if (existingMaterial.isWithinAssetSegment()) {
                // With copyNew true, replaceScreenshotImage copies the file once more before using
                // it.
                replaceScreenshotImage(existingMaterial, screenshot, true);
            } else {
                // existing asset, but no asset group found for this asset image.
                Material newNode = createNewMaterialNode(1);
                newNode.setContent(screenshot);
                newNode.setName(existingMaterial.getName());
                // associatedRid links the asset image to the material it shows; findAssetHost and
                // addNewAssetNode match on it.
                newNode.setAssociatedRid(existingMaterial.getRid());
                addNewAssetNode(assetCondition, newNode);
            }


        }

        editView.releaseScriptMutualAccess();
    }

    /**
     * Create a new asset material image and connect to the terminate point of an existing asset group.
     * If there's no asset group available, create a new one
     *
     * @param assetCond
     * @param newNode
     */
    private Material addNewAssetNode(String assetCond, Material newNode) {
        // Returns the node that now holds the screenshot: newNode when it was appended, the
        // existing node when that node's image was replaced, or null when no group end could be
        // found.
        boolean found             = false;
        boolean replaceScreenshot = false;

        Material lastAssetNode = null;
        // First choice: a live asset group start whose rid equals assetCond, which callers pass as
        // an asset rid or as a training material's extra.
        if (!TextUtils.isEmpty(assetCond)) {
            for (Material m : playback.getMaterials()) {
                if (m.isDeleted()) continue;
                if (m.isAssetSegmentStartPoint() && m.getRid().equals(assetCond)) {
                    lastAssetNode = m;
                    break;
                }
            }
        }

        //try to find existing asset group node.
        if (lastAssetNode == null) {
            // Fallback: the live group start whose extra is this device's condition.
            String condition = getNewAssetGroupCondition();
            for (Material m : playback.getMaterials()) {
                if (m.isDeleted()) continue;

                if (m.isAssetSegmentStartPoint() && condition.equals(m.getExtra())) {
                    lastAssetNode = m;
                    break;
                }
            }
        }

        ArrayList<ActiveRecord> records = new ArrayList<>();

        //there's no asset group image, just create a new group image node.
        if (lastAssetNode == null) {
            // The new group is empty, so newNode is linked directly after it below.
            lastAssetNode = createNewAssetGroupNode();
            playback.getMaterials().add(lastAssetNode);
            records.add(lastAssetNode);
        } else {
            //traverse existing nodes chain, to find the terminate node, or existing asset image.
            String startRid = lastAssetNode.getRid();
            boolean matched = true;
            while (matched) {
                matched = false;
                for (Flow f : playback.getFlows()) {
                    if (f.isDeleted()) continue;

                    if (f.getFromMaterialRid().equals(startRid)) {
                        startRid = f.getToMaterialRid();
                        matched = true;
                        break;
                    }
                }

                //check whether end node of existing asset group has the same associated rid -- same asset.
                //we just replace the old screenshot image instead of creating new node.
                if (matched) {
                    Material q = findMaterialByRid(startRid);
                    if (newNode.getAssociatedRid().equals(q.getAssociatedRid())) {
                        replaceScreenshot = true;
                        lastAssetNode = q;
                        break;
                    }
                }
            }

            // startRid ends on the matching node or on the chain's last node, and the material is
            // looked up again from it.
            lastAssetNode = findMaterialByRid(startRid);
        }

        if (lastAssetNode != null) {
            if (!replaceScreenshot) {
                playback.getMaterials().add(newNode);
                records.add(newNode);

                Flow aFlow = createNewFlow(lastAssetNode.getRid(), newNode.getRid());
                playback.getFlows().add(aFlow);
                records.add(aFlow);
            } else {
                String screenShotImg = newNode.getContent();
                replaceScreenshotImage(lastAssetNode, screenShotImg, false);
                // A replacement adds no records, so the view gets nothing new to place and the
                // existing node is returned.
                records.clear();
                newNode = lastAssetNode;
            }

            found = true;
        }


        // found is false only when lastAssetNode is null, for example when startRid names no
        // material.
        if (!found) {
            newNode = null;
            records.clear();
        }

        if (!records.isEmpty()) {
            // NaN coordinates are passed because these records have no drop point.
            editView.addMaterialFlow(records, Float.NaN, Float.NaN);
        }
        return newNode;
    }

    public void btnEditTouched(View view) {
        // Action 0 shows the properties dialog for the current element, or leaves an open dialog
        // for the same element as it is.
        editMaterialOrFlow(elementEditing, 0);
    }

    public void btnInfoTouched(View view) {
        editView.showInfo();
    }

    /**
     * Finds the main-segment material of the same type whose rid equals material's associatedRid,
     * that is, the node an asset image belongs to; returns null when there is none.
     */
    private Material findAssetHost(Material material) {
        Material host = null;
        for (int i = 0; i < playback.getMaterials().size(); i++) {
            Material m = playback.getMaterials().get(i);
            if (!m.isWithinMainSegment()) continue;

            if(m.getMaterialType() != material.getMaterialType()) continue;

            if (m.getRid().equals(material.getAssociatedRid())) {
                host = m;
                break;
            }
        }

        return host;
    }

    /**
     * Opens an editor for the selected screenshot only. An asset image first takes the OCR option
     * (0 without a host) and the match method of its host. UI-match images open
     * UIElementEditorDialog on the screenshot and hierarchy file. Others decode the original
     * screenshot and open ImgEditorDialog, with crop areas defaulting to the whole image and a
     * second crop area only for OCR. A nextAction of 'properties' reopens the properties dialog
     * when the editor closes. A screenshot that fails to decode opens nothing.
     */
    public void btnImgEditorTouched(View view, String nextAction) {
        if ((elementEditing instanceof Material)) {
            Material material = (Material) elementEditing;

            if (!material.isScreenshot()) {
                return;
            }

            if (material.isWithinAssetSegment()) {
                Material host = findAssetHost(material);
                int optionImgRecognitionOcr = host == null ? 0 : host.getOptionImgRecognitionOcr();
                material.setOptionImgRecognitionOcr(optionImgRecognitionOcr);
                if (host != null) {
                    material.setUIMatchMethod(host.getUIMatchMethod());
                }
            }

            if(material.isUIMatch()) {
                UIElementNode pattern = new UIElementNode(material.getUIResourceId(), material.getUIText(), material.getUIMatchMethod());
                uiElementEditorDlg = new UIElementEditorDialog();
                uiElementEditorDlg.setDelegate(this);
                uiElementEditorDlg.setNextAction(nextAction);
                uiElementEditorDlg.setElements(material.getOriginalScreenshotPath(),  material.getUiHierarchyPath(), pattern);
                uiElementEditorDlg.show(super.getSupportFragmentManager(), "ui_element_editor");
            }else {
                String screenShot = material.getOriginalScreenshotPath();
                Bitmap b = BitmapFactory.decodeFile(screenShot);
                if (b != null) {
                    Rect cropArea = material.getCropArea();
                    if (cropArea == null) {
                        cropArea = new Rect(0, 0, b.getWidth(), b.getHeight());
                    }

                    Rect cropArea2 = null;
                    if(material.isImgRecognitionOcr()){
                        cropArea2 = material.getCropArea2();
                        if (cropArea2 == null) {
                            cropArea2 = new Rect(0, 0, b.getWidth(), b.getHeight());
                        }
                    }

                    imgEditorDlg = new ImgEditorDialog();
                    imgEditorDlg.setDelegate(this);
                    imgEditorDlg.setNextAction(nextAction);
                    imgEditorDlg.setBitmap(material.getRid(), b, cropArea, cropArea2,
                            material.isImgRecognition(), material.isRoundShape());
                    imgEditorDlg.show(super.getSupportFragmentManager(), "img_editor");
                }
            }
        }
    }

    public void btnDeleteTouched(View view) {
        // The properties dialog is closed without applying its pending edits first.
        dismissPropertiesDialog(false);

        // A false result ends here without asking. The confirmation button repeats the call, forced.
        if (!editView.deleteSelection(false)) {
            return;
        }

        AlertDialog dlg = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.msg_confirm)
                .setMessage(R.string.msg_confirm_sure)
                .setPositiveButton(R.string.btn_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        editView.deleteSelection(true);
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }

    /**
     * Runs the launch action once, when the view reports action 100. Copy: params is a material
     * rid, which is selected, with assets shown first for an asset image. Update: params splits
     * into revRid, tstRid, assetRid and a screenshot path; any other field count does nothing. The
     * screenshot is copied, the material is found by tstRid or else revRid, the editor is unlocked
     * and assets are shown. An asset image gets the new screenshot in place; any other material
     * gets a new asset image appended through addNewAssetNode, with assetRid naming the group.
     */
    private void handleExtraAction() {
        //check whether it is called to navigate to a specific element
        String action = super.getIntent().getStringExtra(KEY_EXTRA_ACT);
        String params = super.getIntent().getStringExtra(EXT_ACT_NODE_INF);
        // Only the action extra is removed; the parameter extra stays, but does nothing without
        // it.
        super.getIntent().removeExtra(KEY_EXTRA_ACT);

        if (EXT_ACT_COPY.equals(action)) {
            Material m = findMaterialByRid(params);
            if (m != null) {
                if (m.isWithinAssetSegment()) {
                    ensureAssetVisible();
                }
                editView.switchSelection(m, true);
            }
        } else if (EXT_ACT_UPDATE.equals(action)) {
            params = super.getIntent().getStringExtra(EXT_ACT_NODE_INF);
            // split takes a regular expression, so the bar is quoted to split on the literal
            // character. For example, 'a|b|c|/x.png' gives four fields, and an empty params gives
            // none.
            String[] ids = TextUtils.isEmpty(params) ? new String[0] : params.split(Pattern.quote("|"));

            if (ids.length == 4) {
                String revRid  = ids[0];
                String tstRid  = ids[1];
                String assetRid = ids[2];
                String screenshot = copyScreenshot(ids[3]);

                if (screenshot != null) {
                    Material material = findMaterialByRid(tstRid);
                    if (material == null) {
                        material = findMaterialByRid(revRid);
                    }

                    if (material != null) {
                        autoUnlock();
                        ensureAssetVisible();


                        Material screenshotMaterial = null;
                        if (material.isWithinAssetSegment()) {
                            //replace old screenshot with new image.
                            replaceScreenshotImage(material, screenshot, false);
                            // The file was already copied above, so copyNew is false here.
                            screenshotMaterial = material;
                        } else {
                            Material newNode = createNewMaterialNode(1);
                            newNode.setContent(screenshot);
                            newNode.setAssociatedRid(material.getRid());
                            screenshotMaterial = addNewAssetNode(assetRid, newNode);
                        }

                        editView.switchSelection(screenshotMaterial, true);
                    }

                }
            }

        }
    }

    /**
     * Copies the selection to the clipboard as nodes. Start points and asset group starts are
     * never copied. Pending dialog edits are applied first, so the copy holds them. A section copy
     * takes every material in the selected material's section plus the flows among them, tagged
     * with the section colour taken from the first material.
     */
    public void btnCopyTouched(boolean copySection) {
        if (!(elementEditing instanceof Material)) {
            return;
        }

        Material material = (Material) elementEditing;
        if (material.isStartPoint()) return;
        if (material.isAssetSegmentStartPoint()) return;

        // make sure script content is the latest.
        updateIf();

        if (copySection) {
            ArrayList<Material> materials = editView.getMaterialsInSection(material.getSection());
            Material             m             = materials.get(0);

            int clr = editView.getColor4Section(m.getSection(), editView.getPlaybackChartCtx().getClrMaterialBg());

            ArrayList<ActiveRecord> copies = new ArrayList<>();
            copies.addAll(materials);

            ArrayList<Flow> flows = editView.getFlowsAmong(materials);
            copies.addAll(flows);

            ClipboardUtils.copy2Clipboard(this, copies, "datum/playback/nodes", clr);
        } else {
            ClipboardUtils.copy2Clipboard(this, material, "datum/playback/nodes");
        }
    }

    /**
     * Pastes clipboard content at (mouX, mouY), or with NaN when there is no point. Copied nodes
     * get fresh rids and are flagged new, and screenshots get their own copy of the file. Old rids
     * map to new ones so copied flows reconnect to the pasted nodes; this works because
     * btnCopyTouched puts materials before flows. A single material is placed at the point with
     * anchorReady, several are placed together, and an image copy becomes a new screenshot node.
     */
    public void btnPasteTouched(float mouX, float mouY, boolean anchorReady) {
        ClipboardUtils.PlaybackClipboardData clipboardData = ClipboardUtils.getClipboardData(this);
        if (clipboardData.isNodeCopy()) {
            ArrayList<ActiveRecord> items = new ArrayList<>();
            HashMap<String, String> rids = new HashMap<>();
            for (ActiveRecord r : clipboardData.getData()) {
                if (r instanceof Material) {
                    Material m = (Material) r;
                    if (m.isScreenshot()) {
                        // create copy
                        String screenshot = copyScreenshot(m.getContent());
                        if (screenshot != null) {
                            m.setContent(screenshot);
                        }
                    }

                    String t = m.getRid();
                    m.setRid(generateRid());
                    m.setNewRecord(true);
                    m.setPlayback(playback);
                    playback.getMaterials().add(m);
                    items.add(m);

                    // Maps the old rid to the new one for the flows that follow.
                    rids.put(t, m.getRid());
                } else if (r instanceof Flow) {
                    Flow f = (Flow) r;
                    String s = rids.get(f.getFromMaterialRid());
                    String e = rids.get(f.getToMaterialRid());
                    f.setFromMaterialRid(s);
                    f.setToMaterialRid(e);
                    f.setRid(generateRid());
                    f.setNewRecord(true);
                    playback.getFlows().add(f);
                    items.add(f);
                }
            }

            if (!items.isEmpty()) {
                if (items.size() == 1 && items.get(0) instanceof Material) {
                    Material m = (Material) items.get(0);
                    editView.addMaterial(m, mouX, mouY, anchorReady);
                } else {
                    editView.addMaterialFlow(items, mouX, mouY);
                }

            }
        } else if (clipboardData.isImgCopy()) {
            Material mImg = clipboardData.getSingleton();
            String id = mImg.getRid();
            String screenshot = copyScreenshot(mImg.getContent());

            if (screenshot != null) {
                Material newNode = createNewMaterialNode(1);
                newNode.setContent(screenshot);
                playback.getMaterials().add(newNode);
                editView.addMaterial(newNode, mouX, mouY);
            }
        }
    }

    /**
     * Replaces the selected screenshot's image with the clipboard image. With copyNew true the
     * clipboard file is copied, not shared.
     */
    public void btnUpdateTouched(View view) {
        if (!(elementEditing instanceof Material)) {
            return;
        }

        Material m = (Material) elementEditing;
        if (!m.isScreenshot()) {
            return;
        }

        ClipboardUtils.PlaybackClipboardData clipboardData = ClipboardUtils.getClipboardData(this);
        if (clipboardData.isImgCopy()) {
            Material mImg      = clipboardData.getSingleton();
            String   screenshot = mImg.getContent();
            replaceScreenshotImage(m, screenshot, true);
        }
    }

    /**
     * copyNew false means the path is already a fresh copy, and a null path changes nothing. The
     * old serialized state is taken before the change so the view can record it, and releaseBitmap
     * drops the cached image so the new file is loaded. For UI-match screenshots the crop area is
     * recomputed from the element found in the hierarchy file, scaled so that the longer screen
     * side maps to 1280.
     */
    private void replaceScreenshotImage(Material material, String screenshot, boolean copyNew) {
        if (copyNew) {
            screenshot = copyScreenshot(screenshot);
        }

        if (screenshot == null) return;

        // unreferenced screenshots are removed when the editor finishes.
        editView.acquireScriptMutualAccess();

        String oldState = material.serialize();
        material.setContent(screenshot);
        material.releaseBitmap();
        material.setModified(true);

        //update crop area if screenshot is UIMatch.
        if(material.isScreenshot() && material.isUIMatch()) {
            UIElementMatcher matcher = new UIElementMatcher();
            matcher.addTemplate(new UIElementNode(material.getUIResourceId(), material.getUIText(), material.getUIMatchMethod()));
            UIElementNode pattern = matcher.match(material.getUiHierarchyPath());
            //override existing crop area with new UIElement information.
            if(pattern!=null){
                int[] dim = PlaybackHelper.parseScreenDimension(material.getUiHierarchyPath());
                int max = dim[0] > dim[1]? dim[0]:dim[1];
                if(max>0){
                    // Example: a 1280x2560 hierarchy gives a max of 2560 and a scale of 0.5, so
                    // bounds (300, 400, 500, 600) become (150, 200, 250, 300). A zero dimension,
                    // or no matching element, leaves the crop area as it was.
                    double scale = 1280.0/max;
                    Rect q = pattern.getRcBounds();
                    q.left = (int) (q.left * scale);
                    q.top = (int) (q.top * scale);
                    q.right = (int) (q.right * scale);
                    q.bottom = (int) (q.bottom * scale);
                    material.setCropArea(q);
                }
            }
        }

        // elementModified gets the pre-change state taken above; the redraw is scheduled after the
        // lock is released.
        editView.elementModified(material, oldState, true);
        editView.setPlaybackModified(true);
        editView.releaseScriptMutualAccess();

        editView.scheduleRedraw(PlaybackEditView.VRO_NO_REFRESH);
    }

    /**
     * The file is named from the current time and a random id and placed in the playback folder. Null on a failed
     * copy, and every caller checks for it.
     */
    private String copyScreenshot(String screenshot) {
        String actualName = PlaybackHelper.assembleScreenshotFileName(PlaybackUtils.getCurrentTime() + "" + generateRid(), screenshot);
        String target     = playback.getPlaybackFilePath(actualName);
        if (!PlaybackHelper.copyScreenshot(screenshot, target)) {
            return null;
        }

        return target;
    }

    /**
     * Adds a wait node (type 2) at the given point.
     */
    private void btnWaitTouched(View view, float mouX, float mouY) {
        Material nMaterial = createNewMaterialNode(2);
        playback.getMaterials().add(nMaterial);
        editView.addMaterial(nMaterial, mouX, mouY, true);
    }

    /**
     * Adds a tap node (type 3) at the given point.
     */
    private void btnTapTouched(View view, float mouX, float mouY) {
        Material nMaterial = createNewMaterialNode(3);
        playback.getMaterials().add(nMaterial);
        editView.addMaterial(nMaterial, mouX, mouY, true);
    }

    /**
     * Runs on a worker thread started by customOptions. Without an active asset group, it creates
     * one for this device and appends a deep copy of each asset material the view finds. Each copy
     * gets a new rid, is associated with its original and is chained after the previous one:
     * G→A1'→A2'. Screenshots get their own copy of the original file. Assets are shown afterwards
     * in either case.
     */
    private void btnAssetTouched(View view) {

        if (!editView.isActiveAssetAvailable()) {
            ArrayList<ActiveRecord> records     = new ArrayList<>();
            Material       lastAssetNode = createNewAssetGroupNode();
            playback.getMaterials().add(lastAssetNode);
            records.add(lastAssetNode);

            int i = 0;
            for (Material m : editView.findAllAssetMaterials()) {
                Material nAssetNode = m.deepCopy(false);
                nAssetNode.setRid(generateRid());
                nAssetNode.setNewRecord(true);
                nAssetNode.setPlayback(playback);
                nAssetNode.setAssociatedRid(m.getRid());

                if (nAssetNode.isScreenshot()) {
                    //keep original screenshot image, just make a copy.
                    String screenShot  = nAssetNode.getOriginalScreenshotPath();
                    // i counts every asset, copied or not, and prefixes the time, so names made in
                    // the same instant differ. Example: with three assets where the second copy
                    // fails, files are named from 0 and 2, and the chain is G→A1'→A3'.
                    String actualName = PlaybackHelper.assembleScreenshotFileName(i + "" + PlaybackUtils.getCurrentTime(), screenShot);
                    String target     = playback.getPlaybackFilePath(actualName);
                    if (!PlaybackHelper.copyScreenshot(screenShot, target)) {
                        // Without a file of its own the copy would share the original's, which its destroy deletes.
                        i++;
                        continue;
                    }
                    nAssetNode.setContent(target);
                }

                playback.getMaterials().add(nAssetNode);
                records.add(nAssetNode);
                Flow aFlow = createNewFlow(lastAssetNode.getRid(), nAssetNode.getRid());
                playback.getFlows().add(aFlow);
                records.add(aFlow);

                lastAssetNode = nAssetNode;
                i++;
            }

            editView.addMaterialFlow(records, Float.NaN, Float.NaN);

        }

        ensureAssetVisible();
    }

    /**
     * Adds a command node (type 4) with an optional name and command text; the menu passes null
     * for both.
     */
    private void btnCmdTouched(View view, String name, String cmd, float mouX, float mouY) {

        Material nMaterial = createNewMaterialNode(4);
        nMaterial.setName(name);
        nMaterial.setContent(cmd);
        playback.getMaterials().add(nMaterial);
        editView.addMaterial(nMaterial, mouX, mouY, true);
    }

    /**
     * Starts a training run (mode 13). It refuses while busy, when the playback agent is not
     * running, or when overlay permission is not granted. It then marks busy, applies an open
     * properties dialog, shows assets, pauses the editor and writes the recovery file. A selected
     * main-segment screenshot's rid is sent as the continuation rid. The receiver ends the session
     * when the run stops.
     */
    private void btnTrainingTouched() {
        if (busy || !isPlaybackAgentRunning(true)) return;

        if(!super.isOverlayPermissionGranted(true)){
            return;
        }

        busy = true;

        //save pending property changes.
        editMaterialOrFlow(elementEditing, 1);
        ensureAssetVisible();
        editView.pauseEditor(true);

        //save to a temp file in case app crash.
        //so we can restore change on next launch.
        saveRecoveryFile();
        String rid = null;
        if (elementEditing instanceof Material) {
            Material aMaterial = (Material) elementEditing;
            if (aMaterial.isWithinMainSegment() && aMaterial.isScreenshot()) {
                rid = aMaterial.getRid();
            }
        }

        startPlay(13, rid);
    }


    /**
     * Records a script (type 0) or a screenshot (type 1) after the same checks and preparation as
     * training, except that assets are not shown. A selected main-segment node other than the
     * start point first replays the main flow to it (mode 12), and the receiver starts the
     * recorder with recordForType when that replay stops. Otherwise recording starts at once.
     */
    public void btnRecordTouched(int type) {
        if (busy || !isPlaybackAgentRunning(true)) return;
        if (!super.isOverlayPermissionGranted(true)) {
            return;
        }

        busy = true;

        //save pending property changes.
        editMaterialOrFlow(elementEditing, 1);
        editView.pauseEditor(true);

        //save to a temp file in case app crash.
        //so we can restore change on next launch.
        saveRecoveryFile();

        boolean replay = false;
        if (elementEditing instanceof Material) {
            Material aMaterial = (Material) elementEditing;

            //replay main flow, before create/append new nodes in the test set.
            if ("main".equals(aMaterial.getSegment()) && !aMaterial.isStartPoint()) {
                startPlay(12, aMaterial.getRid());
                recordForType = type;
                replay = true;
            }
        }

        //no path selected, just start record immediately.
        if (!replay) {
            startRecorder(type, false);
        }
    }

    /**
     * Applies open dialog edits, then validates. A non-zero code from isPlaybackValid is formatted
     * into the error message, and nothing is saved. runScript matters only when exitAfterSave is
     * true.
     */
    public void btnSaveTouched(View view, boolean exitAfterSave, boolean runScript) {
        updateIf();
        int err = editView.isPlaybackValid(true);
        if(err == 0){
            continueSave(exitAfterSave, runScript);
        }else {
            String msg = super.getString(R.string.msg_playback_error);
            ToastUtil.longMessage(this, String.format(msg, err));
        }
    }

    /**
     * Prepares temp files and starts PlaybackService. Each script material with content is written
     * to a numbered .replay temp file, whose path goes into fileExtra. Each screenshot loses its
     * preview and gets a cropped preview in a numbered .png temp file. The counters are separate:
     * script, screenshot, script give 0.replay, 0.png, 1.replay. A screenshot without a crop area
     * is left with no preview.
     */
    private void startPlay(int mode, String continuationRid) {
        //dump scripts and cropped screenshots to temp files
        int cnt = 0;
        int idx = 0;
        for (Material m : playback.getMaterials()) {
            if (m.isScript() && m.getContent() != null) {
                String nm = PlaybackStorage.getInstance().getTmpFile(cnt++ + ".replay");
                FileUtils.save2file(m.getContent(), nm);
                m.setFileExtra(nm);
            } else if (m.isScreenshot()) {
                m.setPreviewImgPath(null);

                String file = PlaybackStorage.getInstance().getTmpFile(idx++ + ".png");
                cropImageIf(m, true, file);
            }
        }

        // listen for events from the playback service
        LocalBroadcastManager.getInstance(this).registerReceiver(mPlaybackBroadcaseReceiver,
                new IntentFilter("filter_script_x"));

        Intent iStartMeLater = new Intent(this, PlaybackService.class);
        iStartMeLater.putExtra("com.jalririx.scriptx.event", "com.jalririx.scriptx.event.playback");
        // The in-memory playback, unsaved edits included, is dumped into the intent.
        iStartMeLater.putExtra("com.jalririx.scriptx.playback", PlaybackUtils.dumpPlayback(playback));
        if (continuationRid != null) {
            iStartMeLater.putExtra("com.jalririx.scriptx.extra", continuationRid);
        }
        iStartMeLater.putExtra("com.jalririx.scriptx.running.mode", mode);

        // The stored position and scale factor come from the 'pos' and 'f' context entries when a
        // context exists.
        if (playback.getContext() != null) {
            HashMap<String, String> context = playback.decodeContext(playback.getContext());
            iStartMeLater.putExtra("com.jalririx.scriptx.ctr", context.get("pos"));
            iStartMeLater.putExtra("com.jalririx.scriptx.screen.scale.factor", context.get("f"));
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            //If we are after 8.0
            startForegroundService(iStartMeLater);
        } else {
            //If we are before 8.0
            startService(iStartMeLater);
        }
    }

    /**
     * Starts the recorder with the dumped playback and the recorder type. resumeCapture is true
     * only when called from the receiver after the replay that precedes recording; the receiver is
     * then still registered, and the 'continue' extra is added. Unlike startPlay, this always uses
     * startService.
     */
    private void startRecorder(int type, boolean resumeCapture) {
        if (!resumeCapture) {
            LocalBroadcastManager.getInstance(this).registerReceiver(mPlaybackBroadcaseReceiver,
                    new IntentFilter("filter_script_x"));
        }

        Intent iStartMeLater = new Intent(this, PlaybackService.class);
        iStartMeLater.putExtra("com.jalririx.scriptx.event", "com.jalririx.scriptx.event.record");
        iStartMeLater.putExtra("com.jalririx.scriptx.playback", PlaybackUtils.dumpPlayback(playback));
        iStartMeLater.putExtra("com.jalririx.scriptx.extra2", type);
        if (resumeCapture) {
            iStartMeLater.putExtra("com.jalririx.scriptx.extra", "continue");
        }
        super.startService(iStartMeLater);
    }

    /**
     * Save the changes done to the playback/test, on a background thread when exiting,
     * optionally exiting the editor afterwards.
     *
     * @param exitAfterSave
     */
    private void continueSave(final boolean exitAfterSave, final boolean runPlaybackAfterExit) {
        // When exiting, the view is disabled and marked as shutting down before the background
        // save, so it takes no further input. A plain save runs synchronously on the calling
        // thread.
        if (exitAfterSave) {
            editView.setEnabled(false);
            editView.setShuttingDown(true);
        }

        if (!exitAfterSave) {
            saveAndOptionallyExit(false, runPlaybackAfterExit);
            return;
        }

        //save changes to db and exit the editor
        new Thread(new Runnable() {
            @Override
            public void run() {
                saveAndOptionallyExit(exitAfterSave, runPlaybackAfterExit);
            }

        }).start();
    }

    /**
     * Releases cached bitmaps. It then deletes every supported image file in the playback folder
     * whose name is neither the original nor the cropped screenshot of a material returned by
     * Material.findAllByPlayback(rid, 1), together with the file of the same base name and an .xml
     * extension. The name list comes from storage, so files used only by unsaved nodes are removed
     * when the editor exits without saving.
     */
    private void cleanup() {
        for (Material m : playback.getMaterials()) {
            if (m.isScreenshot()) {
                m.releaseBitmap();
            }
        }


        //cleanup image files in playback folder
        ArrayList<Material> all = Material.findAllByPlayback(playback.getRid(), 1);
        ArrayList<String>   names = new ArrayList<>();
        for(Material m:all){
            names.add(new File(m.getOriginalScreenshotPath()).getName());
            names.add(new File(m.getCroppedScreenshotPath()).getName());
        }

        File   test = new File(playback.getPath());
        File[] filesA = test.listFiles();
        if (filesA != null && filesA.length > 0) {
            for (File txt : filesA) {
                String fName = txt.getName();
                if(!PlaybackUtils.isSupportedScreenshotImage(fName)){
                    continue;
                }
                if(names.contains(fName)){
                    continue;
                }
                Log.i(TAG, "Deleted " + txt.getAbsolutePath());
                txt.delete();
                fName = PlaybackHelper.changeFileExtName(fName, ".xml");
                File xml = new File(txt.getParentFile(), fName);
                xml.delete();
            }
        }//if

    }

    /**
     * When exiting, this runs on the worker thread started by continueSave. A plain save runs it on
     * the UI thread.
     */
    private void saveAndOptionallyExit(boolean exitAfterSave, boolean runPlaybackAfterExit) {
        // Writes only when the view reports changes or the playback has no build value yet.
        boolean playbackModified = editView.isPlaybackModified();
        if (playbackModified || playback.getBuild() == null) {
            // Flows are written before materials. Deleted records are skipped, new ones are
            // inserted and flagged as saved, and changed ones are updated.
            for (Flow flow : playback.getFlows()) {
                if (flow.isDeleted()) continue;

                if (flow.isNewRecord()) {
                    flow.insert();
                    flow.setNewRecord(false);
                } else if (flow.isModified()) {
                    flow.update();
                }
                flow.setModified(false);
            }

            for (Material material : playback.getMaterials()) {
                if (material.isDeleted()) continue;

                if (material.isNewRecord()) {
                    // Cropping before the write sets the material's content to the cropped file,
                    // so that path is what gets stored.
                    cropImageIf(material, false, null);
                    material.insert();
                    material.setNewRecord(false);
                } else if (material.isModified()) {
                    cropImageIf(material, false, null);
                    material.update();
                }
                material.setModified(false);
            }

            //update playback information as well.
            playback.setLocked(editView.isLocked());

            // The playback row records the lock, the modification time and a build number raised
            // by one; status 1 moves to 2.
            playback.setModifiedAt(PlaybackUtils.getCurrentTime());
            playback.incBuildNumber();
            if(playback.getStatus() == 1){
                playback.setStatus(2);
            }
            playback.update();


            if (exitAfterSave) {
                //no need to keep deleted record anymore
                for (Material m : playback.getMaterials()) {
                    if (m.isDeleted() && !m.isNewRecord()) {
                        m.destroy();
                    }
                }
                for (Flow f : playback.getFlows()) {
                    if (f.isDeleted() && !f.isNewRecord()) {
                        f.destroy();
                    }
                }
            } else {

                //just destroy data persistent record, keep object.
                //so if failed to commit changes later, we can undo deletion later on.
                for (Material m : playback.getMaterials()) {
                    if (m.isDeleted() && !m.isNewRecord()) {
                        m.destroy(true);
                        m.setNewRecord(true);
                    }
                }
                for (Flow f : playback.getFlows()) {
                    if (f.isDeleted() && !f.isNewRecord()) {
                        f.destroy();
                        f.setNewRecord(true);
                    }
                }
            }

            // The undo history is reset after a save, so undo cannot reach changes made before it.
            editView.setPlaybackModified(false);
            editView.resetUndoManager();
        }

        if (!exitAfterSave) {
            return;
        }


        // RESULT_OK is set in both cases; the rid extra is added only when the caller should run
        // the playback. The extra goes onto the same Intent object already passed to setResult.
        Intent i = new Intent();
        if (runPlaybackAfterExit) {
            setResult(RESULT_OK, i);
            i.putExtra(RUN_SCRIPT_RID, playback.getRid());
        } else {
            setResult(RESULT_OK, i);
        }

        finishDecently();
    }

    /**
     * Writes the crop area of a screenshot to a file. With preview true it writes to
     * normalizedPath and stores that as the preview path; with false it writes to the material's
     * cropped path and makes that its content. Without a crop area nothing happens. Errors are
     * logged, and the material is left unchanged.
     */
    private void cropImageIf(Material material, boolean preview, String normalizedPath) {
        if (!material.isScreenshot()) {
            return;
        }

        //crop image if necessary
        Rect tapArea = material.getCropArea();
        if (tapArea != null) {
            String fileName    = material.getOriginalScreenshotPath();
            String destination = preview ? normalizedPath : material.getCroppedScreenshotPath();

            try {
                BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(
                        fileName, false);
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap                subImage;
                try {
                    // The decoder is recycled even when decoding the region throws.
                    subImage = decoder.decodeRegion(tapArea, options);
                } finally {
                    decoder.recycle();
                }

                // Round image-recognition targets are masked to a circle centred in the region,
                // with a radius of half its width; everything outside is transparent. Example: a
                // 200x120 region gets centre (100, 60) and radius 100, so the circle reaches the
                // side edges and is cut at the top and bottom.
                if(material.isImgRecognition() && material.isRoundShape()){
                    Bitmap target = Bitmap.createBitmap(subImage.getWidth(), subImage.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(target);
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    Path path = new Path();
                    path.addCircle(subImage.getWidth() / 2, subImage.getHeight() / 2, subImage.getWidth() / 2, Path.Direction.CCW);
                    canvas.clipPath(path);
                    canvas.drawBitmap(subImage, 0, 0, null);

                    subImage.recycle();
                    subImage = target;
                }

                FileOutputStream out = new FileOutputStream(destination);
                try {
                    // The extension picks the format: .png is written lossless at quality 100,
                    // anything else as JPEG at 95.
                    if(destination.endsWith(".png")) {
                        subImage.compress(Bitmap.CompressFormat.PNG, 100, out);
                    } else{
                        subImage.compress(Bitmap.CompressFormat.JPEG, 95, out);
                    }
                } finally {
                    out.close();
                }

                if(preview){
                    material.setPreviewImgPath(normalizedPath);
                }else{
                    material.setContent(destination);
                }

            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
    }


    @Override
    public void onElementSelected(ActiveRecord element, int propertiesAction) {
        // Action 100 runs the launch action from the intent, and 4 opens the shared properties
        // dialog for a multi-selection; any other code goes to editMaterialOrFlow unchanged.
        hideMenu();

        if(propertiesAction == 100){
            handleExtraAction();

        }else if(propertiesAction==4){
            dismissPropertiesDialog(true);
            ArrayList<Material> materials = editView.getSelection(true);

            String s = null;
            boolean p = false;
            // Works out the section shown in the dialog. Null sections count as empty, the first
            // non-empty one wins, and any disagreement appends HYBRID. Example: sections A, empty,
            // A give A plus HYBRID; empty then B gives B plus HYBRID; A, A gives A.
            for(Material m:materials){
                String g = m.getSection();
                if(g==null){
                    g = "";
                }
                if(s==null){
                    s = g;
                }else if(!s.equals(g)){
                    if(TextUtils.isEmpty(s)){
                        s = g;
                    }

                    p = true;
                }
            }

            if(p){
                s += HYBRID;
            }

            MaterialCommonPropertiesDialog dlg = new MaterialCommonPropertiesDialog();
            dlg.setListener(this);
            dlg.setSection(s);

            dlg.show(super.getSupportFragmentManager(), "common_properties_dlg");

        }else {
            editMaterialOrFlow(element, propertiesAction);
        }
    }

    @Override
    public void onDoubleTap(ActiveRecord element){
        // A double tap on empty space flips the layout orientation, on a material it shows the
        // properties dialog, and on a flow it does nothing.
        if(element == null){
            dismissPropertiesDialog(true);
            editView.setLayoutOrientationVertical(!editView.isLayoutOrientationVertical());
        }else if(element instanceof Material){
            editMaterialOrFlow(element, 0);
        }
    }

    @Override
    public void onLongTap(ActiveRecord element, Rect area) {
        // Shows a popup of actions for a long-tapped material or flow; anything else just ends the
        // user action. changed records whether the tap hit an element other than the current one.
        // current is captured before the dialog closes, so swap compares against the previous
        // selection.
        hideMenu();
        boolean materialMode = element instanceof Material;
        if (!materialMode && !(element instanceof Flow)) {
            editView.finalizeUserAction();
            return;
        }

        final ArrayList<String> options = new ArrayList<>();
        //whether this LongTap triggers a new selection.
        boolean changed = elementEditing != element;
        Material m = materialMode ? (Material) element : null;
        final Material current = elementEditing instanceof Material ? (Material) elementEditing : null;

        dismissPropertiesDialog(true);

        int[] coordinate = new int[2];
        editView.getLocationOnScreen(coordinate);
        // build the popup menu options for the long-tapped element
        if (materialMode) {
            // Start points and asset group starts cannot be copied, and a section copy needs a
            // named section in the main segment.
            if(!m.isStartPoint() && !m.isAssetSegmentStartPoint()) {
                options.add(super.getString(R.string.menu_item_copy));
            }

            if(m.isWithinMainSegment() && !TextUtils.isEmpty(m.getSection())){
                options.add(super.getString(R.string.menu_item_copy_section));
            }

            ClipboardUtils.PlaybackClipboardData clip = ClipboardUtils.peek(this);
            if (clip.isDataAvailable()) {
                options.add(super.getString(R.string.menu_item_paste));
            }

            // Update appears only when a screenshot is tapped and the clipboard holds an image.
            if (m.isScreenshot() && clip.isImgCopy()) {
                options.add(super.getString(R.string.menu_item_update));
            }

            if(!m.isStartPoint()) {
                options.add(super.getString(R.string.menu_item_delete));
            }

            //here start point could be the asset group start point.
            if(m.isAssetSegmentStartPoint()){
                options.add(super.getString(R.string.menu_item_sort));
            }

            options.add(super.getString(R.string.menu_item_properties));
            options.add(super.getString(R.string.menu_item_info));

            if (m.isScreenshot()) {
                options.add(super.getString(R.string.menu_item_edit_img));
            }

            if(m.isScreenshot() && m.isWithinMainSegment()){
                options.add(super.getString(R.string.menu_item_train));
            }

            // Swap is offered when another material of the same type is already selected and that
            // material is a script or a screenshot.
            if (changed && current != null && current.getMaterialType() == m.getMaterialType() &&
                    (current.isScript() || current.isScreenshot())) {
                options.add(super.getString(R.string.menu_item_swap));
            }

        } else if (element instanceof Flow) {
            options.add(super.getString(R.string.menu_item_delete));
            options.add(super.getString(R.string.menu_item_properties));
            options.add(super.getString(R.string.menu_item_info));
        }

        if (options.isEmpty()) {
            return;
        }

        final PopupWindow listPopupWindow = new PopupWindow(this, null, R.attr.popupMenuStyle);
        // The popup is dismissed by a choice or by a touch outside, and either way the user action
        // ends.
        listPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                editView.finalizeUserAction();
            }
        });

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layout_list_popup_window, null);
        ListView listView = (ListView) view.findViewById(R.id.listView);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, options);
        listView.setAdapter(adapter);

        final boolean autoSelect = changed;

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // Choices other than training and swap first select the tapped element when it
                // differs from the current one. When it was already selected, hide is false and no
                // redraw is scheduled. Choices are matched by their label text.
                boolean hide = true;
                if (options.get(position).equals(getString(R.string.menu_item_copy))) {
                    if (autoSelect) {
                        editView.switchSelection(m, false);
                    } else {
                        hide = false;
                    }
                    btnCopyTouched(false);

                } else if (options.get(position).equals(getString(R.string.menu_item_copy_section))) {
                    if (autoSelect) {
                        editView.switchSelection(m, false);
                    } else {
                        hide = false;
                    }
                    btnCopyTouched(true);

                } else if (options.get(position).equals(getString(R.string.menu_item_paste))) {
                    if (autoSelect) {
                        editView.switchSelection(m, false);
                    } else {
                        hide = false;
                    }
                    btnPasteTouched(Float.NaN, Float.NaN, false);

                } else if (options.get(position).equals(getString(R.string.menu_item_update))) {
                    if (autoSelect) {
                        editView.switchSelection(m, false);
                    } else {
                        hide = false;
                    }
                    btnUpdateTouched(null);

                } else if (options.get(position).equals(getString(R.string.menu_item_delete))) {
                    if (autoSelect) {
                        editView.switchSelection(element, false);
                    } else {
                        hide = false;
                    }
                    btnDeleteTouched(null);

                }else if (options.get(position).equals(getString(R.string.menu_item_sort))) {
                    if (autoSelect) {
                        editView.switchSelection(m, false);
                    } else {
                        hide = false;
                    }
                    editView.normalizeAsset(m);
                }
                else if (options.get(position).equals(getString(R.string.menu_item_properties))) {
                    if (autoSelect) {
                        editView.switchSelection(element, false);
                    } else {
                        hide = false;
                    }

                    btnEditTouched(null);

                } else if (options.get(position).equals(getString(R.string.menu_item_info))) {
                    if (autoSelect) {
                        editView.switchSelection(element, false);
                    } else {
                        hide = false;
                    }
                    btnInfoTouched(null);

                } else if (options.get(position).equals(getString(R.string.menu_item_edit_img))) {
                    if (autoSelect) {
                        editView.switchSelection(m, false);
                    } else {
                        hide = false;
                    }
                    btnImgEditorTouched(null, null);

                } else if (options.get(position).equals(getString(R.string.menu_item_train))) {
                    // Training and swap act without changing the selection and schedule no redraw.
                    btnTrainingTouched();
                    hide = false;

                } else if (options.get(position).equals(getString(R.string.menu_item_swap))) {
                    editView.handleSwap(current, m);
                    hide = false;

                }

                if (hide) {
                    editView.scheduleRedraw(PlaybackEditView.VRO_NO_REFRESH);
                }
                listPopupWindow.dismiss();
            }
        });

        listPopupWindow.setContentView(view);
        listPopupWindow.setFocusable(true);
        listPopupWindow.setOutsideTouchable(true);
        // The width is one and a half times the widest row, so a widest row of 200 px gives 300.
        listPopupWindow.setWidth(measureContentWidth(adapter) * 3 / 2);
        listPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // area is in the edit view's coordinates, so the view's screen position is added to place
        // the popup at the area's bottom-right corner.
        listPopupWindow.showAtLocation(editView, Gravity.TOP | Gravity.LEFT, area.right + coordinate[0], area.bottom + coordinate[1]);
    }



    /**
     * Measures each adapter row without constraints, reusing the row view while the view type
     * stays the same, inside a throwaway FrameLayout parent. Returns the widest width, or 0 for an
     * empty adapter.
     */
    private int measureContentWidth(ListAdapter listAdapter) {
        int maxWidth = 0;
        View itemView = null;
        FrameLayout fakeParent = null;
        int itemType = 0;

        final int widthMeasureSpec =
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int heightMeasureSpec =
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        final int count = listAdapter.getCount();
        for (int i = 0; i < count; i++) {
            final int positionType = listAdapter.getItemViewType(i);
            if (positionType != itemType) {
                itemType = positionType;
                // A row of a new view type cannot reuse the previous row view.
                itemView = null;
            }

            if (fakeParent == null) {
                fakeParent = new FrameLayout(this);
            }

            itemView = listAdapter.getView(i, itemView, fakeParent);

            itemView.measure(widthMeasureSpec, heightMeasureSpec);

            final int itemWidth = itemView.getMeasuredWidth();

            if (itemWidth > maxWidth) {
                maxWidth = itemWidth;
            }
        }

        return maxWidth;
    }


    /**
     * Anytime that possibly modification is done in properties dialog, let's just update immediately.
     */
    private void updateIf() {
        // Nothing is done without an element, without a dialog, without a created Dialog inside
        // it, or when the dialog was cancelled.
        if (elementEditing == null || propertiesDialog == null || propertiesDialog.getDialog() == null) {
            return;
        }

        if (propertiesDialog.isCancelled()) return;

        // The state is taken before the dialog writes its values, so the view can record the
        // change. A flow dialog's restore() runs before the flow is serialized.
        String oldState = null;
        if (elementEditing instanceof Material) {
            oldState = ((Material) elementEditing).serialize();
        } else if (elementEditing instanceof Flow) {
            if (propertiesDialog instanceof FlowPropertiesDialog) {
                FlowPropertiesDialog aFlowPropertiesDialog = (FlowPropertiesDialog) propertiesDialog;
                aFlowPropertiesDialog.restore();
            }
            oldState = ((Flow) elementEditing).serialize();
        }

        // The dialog's updateIf returns true when it changed the element; only then is the change
        // recorded and the playback marked modified.
        if (propertiesDialog.updateIf()) {
            editView.acquireScriptMutualAccess();
            editView.elementModified(elementEditing, oldState, true);
            editView.setPlaybackModified(true);
            editView.releaseScriptMutualAccess();
        }
    }

    /**
     * Applies the image editor's result only if the selection is still the screenshot the editor
     * was opened for (same rid) and the editor reports a change. The second crop area is kept only
     * with OCR. The editor reference is cleared in every case.
     */
    private void updateImageCropInfoIf() {
        if (imgEditorDlg == null) return;
        if (elementEditing instanceof Material) {
            Material material = (Material) elementEditing;

            if (material.isScreenshot() && material.getRid().equals(imgEditorDlg.getRid()) && imgEditorDlg.isModified()) {
                editView.acquireScriptMutualAccess();

                Rect cropArea = imgEditorDlg.getCropArea();
                Rect cropArea2 = imgEditorDlg.getCropArea2();

                String oldState = material.serialize();
                material.setCropArea(cropArea);

                if (material.isImgRecognitionOcr()) {
                    material.setCropArea2(cropArea2);
                }

                material.setRoundShape(imgEditorDlg.isRoundShape());
                material.releaseBitmap();
                material.setModified(true);

                editView.elementModified(material, oldState, true);
                editView.setPlaybackModified(true);
                editView.releaseScriptMutualAccess();

                editView.scheduleRedraw(PlaybackEditView.VRO_NO_REFRESH);
            }
        }

        //not required anymore.
        imgEditorDlg = null;
    }

    @Override
    public void onDialogDismissed(Intent args) {
        // Results of child dialogs arrive here by tag. A _result_ of -1 is the OK button, the
        // value of RESULT_OK, and a _next_ of 'properties' reopens the properties dialog
        // afterwards.
        String tag    = args.getStringExtra("_tag_");
        int result = args.getIntExtra("_result_", 0);
        boolean buttonOK = result == -1;
        if ("img_editor".equals(tag)) {
            if (buttonOK) {
                updateImageCropInfoIf();
            }

            if ("properties".equals(args.getStringExtra("_next_"))) {
                editMaterialOrFlow(elementEditing, 0);
            }
        } else if("ui_element_editor".equals(tag)) {
            // The chosen UI element's resource id and text become the match pattern, and its area
            // becomes the crop area.
            if (buttonOK && uiElementEditorDlg!=null && uiElementEditorDlg.isModified()) {
                UIElementNode pattern = uiElementEditorDlg.getSelected();
                if (pattern != null && (elementEditing instanceof Material)) {
                    editView.acquireScriptMutualAccess();
                    Material material = (Material) elementEditing;
                    String oldState = material.serialize();
                    material.setUIResourceId(pattern.getResourceIdEx());
                    material.setUIText(pattern.getText());
                    material.setCropArea(uiElementEditorDlg.getSelectedArea());
                    material.setModified(true);
                    material.releaseBitmap();
                    editView.elementModified(material, oldState, true);
                    editView.setPlaybackModified(true);
                    editView.releaseScriptMutualAccess();
                    editView.scheduleRedraw(PlaybackEditView.VRO_NO_REFRESH);
                }
            }

            if ("properties".equals(args.getStringExtra("_next_"))) {
                editMaterialOrFlow(elementEditing, 0);
            }

            uiElementEditorDlg = null;
        } else if ("stmt_builder".equals(tag)) {
            // The statement builder's text becomes the decision point's content. The properties
            // dialog reopens whether or not OK was pressed.
            if (buttonOK) {
                String stmt = args.getStringExtra("_data_");
                if (elementEditing instanceof Material) {
                    Material m = (Material) elementEditing;
                    String oldState = m.serialize();
                    if (m.isDecisionPoint()) {
                        editView.acquireScriptMutualAccess();
                        m.setContent(stmt);
                        m.setModified(true);
                        editView.elementModified(m, oldState, true);
                        editView.setPlaybackModified(true);
                        editView.releaseScriptMutualAccess();
                        editView.scheduleRedraw(PlaybackEditView.VRO_NO_REFRESH);
                    }
                }
            }

            editMaterialOrFlow(elementEditing, 0);
        } else if ("group_names".equals(tag)) {
            if (buttonOK) {
                // The map of renamed sections goes to the view.
                HashMap<String, String> modifications = (HashMap<String, String>) args.getSerializableExtra("modifications");
                editView.modifyGroupNames(modifications);
            }
        }
    }


    /**
     * Show, toggle or hide the properties dialog for the given element.
     * 0: toggle the dialog for the same element, otherwise show it for the new one.
     * 1: refresh the dialog only if it is open.
     * 2: show only if a dialog is already open.
     * 3: hide the dialog.
     */
    private void editMaterialOrFlow(ActiveRecord element, int action) {
        boolean show = true;
        switch (action) {
            case 0: {
                // For the same element, a dialog is shown only when none is open, and an open one
                // is left as it is. For another element, the open dialog's edits are applied
                // before the switch.
                if (elementEditing == element) {
                    show = propertiesDialog == null;
                } else {
                    updateIf();
                }
                break;
            }
            case 1: {
                show = true;
                // Action 1 refreshes: with a dialog open it applies the edits and rebuilds the
                // dialog for the element; with none open it shows nothing.
                if (propertiesDialog == null) {
                    show = false;
                } else {
                    updateIf();
                }
                break;
            }
            case 2: {
                // Action 2 rebuilds the dialog without applying the open dialog's edits first.
                if (propertiesDialog == null) {
                    show = false;
                }
                break;
            }
            case 3: {
                show = false;
                dismissPropertiesDialog(true);
                break;
            }
        }

        //make sure internal state has been updated anyway.
        elementEditing = element;

        if (!show) {
            return;
        }

        // The old dialog is detached and told beforeDismiss before the new one is made; it is
        // dismissed at the end.
        PropertiesDialog aDialog  = propertiesDialog;
        PropertiesDialog previous = null;
        propertiesDialog = null;
        if (aDialog != null) {
            aDialog.beforeDismiss();
            previous = aDialog;
        }
        aDialog = null;

        // create the properties dialog for the element
        if (element != null) {

            if (element instanceof Material) {
                Material m = (Material) element;
                // The dialog class follows the material type: 0 script, 1 image, 2 wait, 3 tap, 4
                // command, 5 decision point, 6 test set, 110 asset group, 100 start point. Any
                // other type gets no dialog.
                switch (m.getMaterialType()) {
                    case 0: {
                        aDialog = new ScriptPropertiesDialog();
                        ((ScriptPropertiesDialog) aDialog).setMaterial(m);
                        break;
                    }
                    case 1: {
                        // An asset image takes the OCR option of its host, or 0 without a host, so
                        // the dialog shows the host's setting.
                        if (m.isWithinAssetSegment()) {
                            Material host = findAssetHost(m);
                            int ocr = host == null?0: host.getOptionImgRecognitionOcr();
                            m.setOptionImgRecognitionOcr(ocr);
                        }

                        aDialog = new ImagePropertiesDialog();
                        ((ImagePropertiesDialog) aDialog).setMaterial(m);
                        break;
                    }
                    case 2: {
                        aDialog = new WaitPropertiesDialog();
                        ((WaitPropertiesDialog) aDialog).setMaterial(m);
                        break;
                    }
                    case 3: {
                        aDialog = new TapPropertiesDialog();
                        ((TapPropertiesDialog) aDialog).setMaterial(m);
                        break;
                    }
                    case 4: {
                        aDialog = new CommandPropertiesDialog();
                        ((CommandPropertiesDialog) aDialog).setMaterial(m);
                        break;
                    }
                    case 5: {
                        aDialog = new DecisionPointPropertiesDialog();
                        ((DecisionPointPropertiesDialog) aDialog).setMaterial(m);
                        break;
                    }
                    case 6:{
                        aDialog = new TestSetPropertiesDialog();
                        ((TestSetPropertiesDialog)aDialog).setMaterial(m);
                        break;
                    }

                    case 110: {
                        aDialog = new AssetPropertiesDialog();
                        ((AssetPropertiesDialog)aDialog).setMaterial(m);
                        break;
                    }
                    case 100: {
                        aDialog = new StartPointPropertiesDialog();
                        ((StartPointPropertiesDialog) aDialog).setMaterial(m);
                        break;
                    }
                }

            } else if (element instanceof Flow) {
                Flow f = (Flow) element;
                aDialog = new FlowPropertiesDialog();
                ((FlowPropertiesDialog) aDialog).setFlow(f);
                ((FlowPropertiesDialog) aDialog).setListener(this);
            }

        }

        propertiesDialog = aDialog;
        if (aDialog != null) {
            aDialog.setListener(this);

            // Material dialogs get every existing section name to choose from.
            if (aDialog instanceof MaterialPropertiesDialog) {
                ArrayList<String> existingSections = editView.getAllSections();
                ((MaterialPropertiesDialog) aDialog).setExistingSections(existingSections);
            }
            aDialog.show(super.getSupportFragmentManager(), "properties_dlg");
        }

        // With no replacement the old dialog closes at once. Otherwise it closes 800 ms later on a
        // worker thread, after show has been called for the new dialog.
        final PropertiesDialog dismissDialog = previous;
        if (dismissDialog != null) {
            if (aDialog == null) {
                dismissDialog.dismissOnRequest();
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SystemClock.sleep(800);
                        dismissDialog.dismissOnRequest();
                    }
                }).start();
            }
        }
    }

    /**
     * Optionally applies pending edits, then closes the dialog and forgets it; nothing happens
     * when no dialog is open.
     */
    private void dismissPropertiesDialog(boolean updateIf) {
        if (propertiesDialog != null) {
            if (updateIf) {
                updateIf();
            }
            propertiesDialog.dismissOnRequest();
            propertiesDialog = null;
        }
    }

    /**
     * Handles the end of a recording; only result 200 with materials adds anything. Each recorded
     * material gets a fresh rid, is flagged new and given to this playback, and scripts load their
     * content from the file named in their extra. They are chained in recorded order, so three
     * recorded materials add three nodes and two flows; the first is not linked to any existing
     * node.
     */
    private void recorderStopped(int result, ArrayList<Material> newMaterials, String ctr) {
        //after run, bring this playback testset editor page to front.
        bringToFront();

        if (result == 200 && newMaterials != null && !newMaterials.isEmpty()) {
            ArrayList<ActiveRecord> records = new ArrayList<>();
            Material                last    = null;
            for (Material m : newMaterials) {
                m.setRid(generateRid());
                m.setNewRecord(true);
                m.setPlayback(playback);
                if (m.isScript()) {
                    //load script content from the recorded file.
                    m.setContent(FileUtils.loadFile(m.getExtra()));
                }

                playback.getMaterials().add(m);
                records.add(m);

                if (last != null) {
                    Flow aFlow = createNewFlow(last.getRid(), m.getRid());
                    playback.getFlows().add(aFlow);
                    records.add(aFlow);
                }

                last = m;
            }

            if (!records.isEmpty()) {
                editView.addMaterialFlow(records, Float.NaN, Float.NaN);
            }
        }
    }

    /**
     * Random UUID string, used for materials, flows and screenshot file names.
     */
    private String generateRid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Brings the running editor back to the front through the application context. NEW_TASK is
     * needed to start an activity from a non-activity context, and REORDER_TO_FRONT reuses the
     * running instance. The editor paused for recording or training is then resumed.
     */
    private void bringToFront() {
        Intent i = new Intent();
        i.setComponent(new ComponentName(super.getPackageName(), this.getClass().getName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PlaybackApplication.getInstance().startActivity(i);

        if (editView != null) {
            editView.pauseEditor(false);
        }
    }


    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        int id = item.getItemId();
        switch (id) {
            // nav_save passes runScript true, but without exit this has no effect, because
            // saveAndOptionallyExit returns before the result is set.
            case R.id.nav_save: {
                btnSaveTouched(null, false, true);
                break;
            }
            case R.id.nav_save_and_exit: {
                btnSaveTouched(null, true, false);
                break;
            }
            case R.id.nav_save_and_run: {
                btnSaveTouched(null, true, true);
                break;
            }
            case R.id.nav_exit: {
                exit();
                break;
            }
            case R.id.nav_view_flow: {
                // View modes are 1 flow chart, 2 active assets and 4 all assets, matching the
                // checks in refreshMenuItemStatus.
                editView.toggleViewMode(1);
                break;
            }
            case R.id.nav_view_active_assets:{
                editView.toggleViewMode(2);
                break;
            }
            case R.id.nav_view_all_assets:{
                editView.toggleViewMode(4);
                break;
            }
            case R.id.nav_training: {
                btnTrainingTouched();
                break;
            }
            case R.id.nav_edit_group_names: {
                ArrayList<String> groups = editView.getAllSections();
                // The group names dialog opens only when sections exist; its result comes back
                // through onDialogDismissed under 'group_names'.
                if(!groups.isEmpty()){
                    GroupNamesDialog dlg = new GroupNamesDialog();
                    dlg.setDelegate(this);
                    dlg.setGroupNames(groups);
                    dlg.show(super.getSupportFragmentManager(), "group_names");
                }

                break;
            }

            case R.id.nav_highlight_all: {
                // This literal marks highlight-all, and refreshMenuItemStatus checks for the same
                // string; null means no highlight.
                editView.setHighlightSection("**********");
                break;
            }

            case R.id.nav_highlight_none: {
                editView.setHighlightSection(null);
                break;
            }
            default: {
                // Ids from USER_DEFINED_MENU_ITEM_ID upward are the section items built by
                // refreshMenuItemStatus, and their title is the section name.
                if (id >= USER_DEFINED_MENU_ITEM_ID) {
                    String section = item.getTitle().toString();
                    editView.setHighlightSection(section);
                }
            }
        }

        return true;
    }

    /**
     * Brings the navigation menu up to date. Training and group renaming are disabled while the
     * editor is locked. Section items are removed from id 100 upward until an id is not found,
     * then one item is added per section, with ids from 100 and order 60, checked when it is the
     * highlighted section. Example: three old items, 100 to 102, and two current sections leave
     * items 100 and 101. The view-mode and highlight items are then checked to match the view.
     */
    private void refreshMenuItemStatus() {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        Menu navMenu = navigationView.getMenu();

        MenuItem item = navMenu.findItem(R.id.nav_training);
        item.setEnabled(!editView.isLocked());

        ArrayList<String> existingGroups = editView.getAllSections();

        item = navMenu.findItem(R.id.nav_edit_group_names);
        item.setEnabled(!existingGroups.isEmpty() && !editView.isLocked());

        navMenu.setGroupVisible(R.id.group_section, !existingGroups.isEmpty());

        int itemId = USER_DEFINED_MENU_ITEM_ID;
        int order  = 60;
        int i      = 0;
        while (navMenu.findItem(itemId + i) != null) {
            navMenu.removeItem(itemId + i);
            i++;
        }

        for (String existingGroup : existingGroups) {
            MenuItem menuItem = navMenu.add(R.id.group_section, itemId++, order, existingGroup);
            menuItem.setIcon(existingGroup.equals(editView.getHighlightSection()) ? R.drawable.ic_menu_checked
                    : R.drawable.ic_menu_transparent);
        }

        boolean enabled = false;
        int     mode    = editView.getViewMode();
        int[]   menuIds = new int[]{ R.id.nav_view_flow, R.id.nav_view_active_assets, R.id.nav_view_all_assets, R.id.nav_highlight_all, R.id.nav_highlight_none };
        for (int id : menuIds) {
            MenuItem menuItem = navigationView.getMenu().findItem(id);
            if (menuItem == null) continue;

            switch (menuItem.getItemId()) {
                case R.id.nav_view_flow: {
                    enabled = editView.isFlowChartVisible();
                    break;
                }

                case R.id.nav_view_active_assets: {
                    enabled = editView.isActiveAssetVisible();
                    break;
                }

                case R.id.nav_view_all_assets: {
                    enabled = editView.isAllAssetVisible();
                    break;
                }

                case R.id.nav_highlight_none: {
                    enabled = editView.getHighlightSection() == null;
                    break;
                }

                case R.id.nav_highlight_all: {
                    enabled = "**********".equals(editView.getHighlightSection());
                    break;
                }

            }

            menuItem.setIcon(enabled ? R.drawable.ic_menu_checked
                    : R.drawable.ic_menu_transparent);

        }
    }

    @Override
    public void onPropertyChange(String part, String newText) {
        // Each property change redraws the chart without a relayout.
        editView.scheduleRedraw(PlaybackEditView.VRO_NO_REFRESH);

    }


    @Override
    public void dialogWillDismiss(DialogFragment form, int modalResult) {
        // Called by a properties dialog as it closes. For every result other than 1, the pending
        // edits are applied and the chart is redrawn. Result 3 on a decision point opens the
        // statement builder with the current expression. Result 4 on a screenshot opens the image
        // editor with 'properties' as the next action, so the properties dialog comes back
        // afterwards.
        boolean save = modalResult == 1;
        if (form instanceof PropertiesDialog) {
            //save nodes when exiting.
            if (!save) {
                updateIf();
                editView.scheduleRedraw(PlaybackEditView.VRO_NO_REFRESH);
            }

            // The dialog is closing itself, so only the reference is dropped.
            propertiesDialog = null;

            if (modalResult == 3) {
                if (elementEditing instanceof Material) {
                    Material aMaterial = (Material) elementEditing;
                    if (aMaterial.isDecisionPoint()) {
                        String expr = aMaterial.getContent();
                        StmtBuilderDialog aDialog = new StmtBuilderDialog();
                        aDialog.setDelegate(this);
                        aDialog.setStmt(expr);
                        aDialog.show(super.getSupportFragmentManager(), "stmt_builder");
                    }
                }
            }else if (modalResult == 4) {
                if (elementEditing instanceof Material) {
                    Material q = (Material) elementEditing;
                    if (q.isScreenshot()) {
                        btnImgEditorTouched(null, "properties");
                    }
                }
            }
        }

    }

    /**
     * Wires the floating menu. Drag buttons start a drag on any touch and hide the menu; the
     * clip's label and item are the button id as text, with the mime type 'datum/addnode' that the
     * edit view's drag listener accepts. Tap buttons hide the menu and call customOptions with NaN
     * coordinates.
     */
    private void wireUpMenuOptions() {
        this.menu_layout = findViewById(R.id.menu_layout);
        View.OnTouchListener picListen = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View a_view,
                                   MotionEvent a_motionEvent) {
                menu_layout.setVisibility(View.GONE);
                ClipData.Item item = new ClipData.Item("" + a_view.getId());
                // Create ClipData.Item from the ImageView object's tag
                final ClipData.Item clipDataItem = item;
                final ClipData clipData = new ClipData("" + a_view.getId(),
                        new String[] { "datum/addnode" }, clipDataItem);

                Material m = null;
                int type = 0;
                boolean sectionDrag = false;
                int clr = 0;

                // The shadow shows a blank node of the button's type; the clipboard button shows
                // its content instead.
                switch (a_view.getId()) {
                    case R.id.commandButton: {
                        type = 4;
                        break;
                    }
                    case R.id.waitButton: {
                        type = 2;
                        break;
                    }
                    case R.id.tapItButton: {
                        type = 3;
                        break;
                    }
                    case R.id.decisionPointButton: {
                        type = 5;
                        break;
                    }

                    case R.id.clipboardButton:{

                        ClipboardUtils.PlaybackClipboardData data = ClipboardUtils.getClipboardData(PlaybackEditorActivity.this);
                        // Several copied nodes drag as one section shadow: a type-0 material named
                        // after the first node's section and tinted with the group colour.
                        if(data.isMultiple()){
                            sectionDrag = true;
                            clr = data.getClrGroup();
                            Material foo = data.getFirst();
                            m = new Material();
                            m.setMaterialType(0);
                            m.setName(foo.getSection());
                            m.setFileExtra(foo.getFileExtra());
                        }else {
                            m = data.getSingleton();
                        }
                        break;
                    }
                }

                // Falls back to a blank material of the chosen type.
                if (m == null) {
                    m = new Material();
                    m.setMaterialType(type);
                    m.setName(null);
                }

                //Define a new Drag Shadow Builder
                final NodeShadowBuilder dragShadow = new NodeShadowBuilder(m, sectionDrag, clr);

                // No local state is passed; the drop handler reads the button id from the clip
                // description label.
                a_view.startDrag(clipData, dragShadow, null, 0);
                return true;
            }// onTouch
        };// View.OnTouchListener


        View.OnClickListener tapListen = new View.OnClickListener() {
            @Override
            public void onClick(View a_view) {
                int id = a_view.getId();
                /**
                 * It is a predefined button
                 */
                try {
                    menu_layout.setVisibility(View.GONE);
                } catch (Exception ee) {
                    ee.printStackTrace();
                }

                customOptions(a_view.getId(), Float.NaN, Float.NaN);
            }
        };//

        /*
         * Set on touch or click handlers
         */
        for (int id : dragableOptionIds) {
            View v = findViewById(id);
            v.setOnTouchListener(picListen);
        }

        for (int id : tapableOptionIds) {
            View v = findViewById(id);
            v.setOnClickListener(tapListen);
        }

    }

    /**
     * Shadow builder for the drag and drop, customize what shadow (projection)
     * will be displayed when the user is dragging
     */
    private class NodeShadowBuilder extends View.DragShadowBuilder {

        /**
         * The material drawn as the shadow: a blank node of the button's type, the clipboard item,
         * or a type-0 material named after a copied section.
         */
        private Material material;
        private int      sectionClr;
        // true to draw as a copied section, false: draw alone.
        private boolean  sectionCopy;

        /**
         * Built with no view, so the shadow's size and drawing come only from the overrides below.
         */
        public NodeShadowBuilder(Material material, boolean sectionCopy, int clr) {
            super(null);
            this.material = material;
            this.sectionCopy = sectionCopy;
            this.sectionClr = clr;
        }

        @Override
        public void onProvideShadowMetrics(Point shadowSize, Point touchPoint) {
            // The shadow is a square of the chart's node body size, with the touch point at its
            // bottom-right corner, so the node appears above and to the left of the finger.
            int zoomedSize = editView.getPlaybackChartCtx().getNodeBodySize();
            // Define a shadow size based on the node body size
            shadowSize.set(zoomedSize, zoomedSize);

            // Define a pivot point instance based
            // on the touch point inside the
            // canvas
            touchPoint.set(zoomedSize, zoomedSize);
        }

        @Override
        public void onDrawShadow(Canvas a_canvas) {

            // Draws a temporary MaterialNode that fills the shadow; a section drag is tinted with
            // the group colour and drawn without its icon.
            PlaybackChartCtx ctx = editView.getPlaybackChartCtx();

            int zoomedSize = ctx.getNodeBodySize();
            MaterialNode node = new MaterialNode(material);
            node.setRcDisplay(new Rect(0, 0, zoomedSize, zoomedSize));

            if (sectionCopy) {
                node.setClr(sectionClr);
                node.setIconVisible(false);
            }

            node.drawNode(a_canvas, ctx, true, false, false);
        }
    }


    /**
     * Unlocks only a locked view. The change and the lock icon update are posted to the UI thread,
     * so any thread may call this.
     */
    private void autoUnlock(){
        if(editView.isLocked()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    editView.setEditMode(1);
                    MenuItem item1 = actionBarMenu.findItem(R.id.miLock);
                    item1.setIcon(R.drawable.ic_unlock);
                }
            });
        }
    }

    /**
     * show or hide the customized menu.
     */
    private void showMenu() {
        // Opening the menu unlocks the editor first.
        autoUnlock();

        // Undo and redo are greyed out and disabled when unavailable. A filter colour of 0 is
        // fully transparent and leaves the icon unchanged.
        int colorDisabled = Color.argb(0xff, 128, 128, 128);
        boolean enabled        = editView.canUndo();
        ImageView    imageView = (ImageView) menu_layout.findViewById(R.id.undoButton);
        imageView.setColorFilter(enabled ? 0 : colorDisabled);
        imageView.setEnabled(enabled);

        enabled = editView.canRedo();
        imageView = (ImageView) menu_layout.findViewById(R.id.redoButton);
        imageView.setColorFilter(enabled ? 0 : colorDisabled);
        imageView.setEnabled(enabled);

        // Clipboard options appear only when the clipboard holds data.
        boolean clipboardAvailable = ClipboardUtils.getClipboardData(this).isDataAvailable();
        int clipboardVisible = clipboardAvailable ? View.VISIBLE:View.GONE;

        View groupClipboardOptions = menu_layout.findViewById(R.id.clipboardOptions);
        groupClipboardOptions.setVisibility(clipboardVisible);

        View mImageClipBoard = menu_layout.findViewById(R.id.clipboardButton);
        mImageClipBoard.postInvalidate();
        menu_layout.setVisibility(View.VISIBLE);
    }

    private void hideMenu() {
        // Does nothing before wireUpMenuOptions or when the menu is already hidden. The change is
        // posted to the UI thread, so any thread may call this.
        if (this.menu_layout != null && this.menu_layout.getVisibility() != View.GONE) {
            super.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    menu_layout.setVisibility(View.GONE);
                }
            });

        }
    }

    /**
     * Toggle between showing and hiding the menu options
     */
    private void toggleMenu() {
        if (menu_layout.getVisibility() == View.VISIBLE) {
            hideMenu();
        } else {
            showMenu();
        }
    }

    /**
     * Switches to the active-asset view (mode 2) only when no asset view is visible, and returns
     * whether it switched.
     */
    private boolean ensureAssetVisible(){
        boolean changed = false;
        if(!editView.isAnyAssetVisible()){
            editView.toggleViewMode(2);
            changed = true;
        }

        return changed;
    }


    /**
     * On a worker thread, deletes any old copy and then writes the in-memory playback, unsaved
     * edits included, as JSON to ~playback.json in the cache. onCreate reads it back when launched
     * without a rid.
     */
    private void saveRecoveryFile(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String cache = PlaybackStorage.getInstance().getCacheFile("~playback.json");
                File f = new File(cache);
                f.delete();

                Gson gson = new GsonBuilder().create();
                FileUtils.save2file(gson.toJson(playback), cache);
            }
        }).start();
    }

    /**
     * Parses the cache file back into a Playback with Gson.
     */
    private Playback loadRecoveryFile(){
        String cache = PlaybackStorage.getInstance().getCacheFile("~playback.json");
        Gson gson = new GsonBuilder().create();
        String content = FileUtils.loadFile(cache);
        return gson.fromJson(content, Playback.class);
    }

    /**
     * Deletes the cache file; onCreate calls this on every start.
     */
    private void removeRecoveryFile(){
        String cache = PlaybackStorage.getInstance().getCacheFile("~playback.json");
        new File(cache).delete();
    }

    /**
     * Configures the unsaved-changes dialog: a title, the message from resources, no option list,
     * and the bottom buttons Cancel and Exit.
     */
    public static class UnsavedChangesDialogInitializer extends PlaybackDialog.PlaybackDialogInitializer {

        private Integer currentLogLevel;

        public UnsavedChangesDialogInitializer() {
            currentLogLevel = null;
        }

        @Override
        public String getTitle(Bundle arguments) {
            return "Unsaved Changes";
        }

        @Override
        public String getMessage(Bundle arguments) {
            return PlaybackApplication.getInstance().getResources().getString(R.string.msg_unsaved_changes_really_exit);
        }

        @Override
        public Bundle createArgument() {
            Bundle b = new Bundle();


            return b;
        }

        @Override
        public int getNumberOfOptions(Bundle arguments) {
            // No list options; only the bottom buttons act.
            return 0;
        }


        @Override
        public String getTitleForOption(Bundle arguments, int option) {
            return null;
        }

        @Override
        public void onClick(View view, PlaybackDialog dialog, Bundle arguments, int option) {

        }

        @Override
        public void onClickBottomOptionButton(View view, PlaybackDialog dialog, Bundle arguments, int bottomOption) {
            // Every bottom button closes the dialog. Only 2, the right Exit button, finishes the
            // editor without saving, through the hosting activity.
            dialog.dismiss();
            // right button: exit without saving
            if (bottomOption == 2) {
                try {
                    ((PlaybackEditorActivity) dialog.getActivity()).finishDecently();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        @Override
        public String bottomOptionButtonMiddle(Bundle arguments) {
            return "Cancel";
        }
        @Override
        public String bottomOptionButtonRight(Bundle arguments) {
            return "Exit";
        }

    }

}
