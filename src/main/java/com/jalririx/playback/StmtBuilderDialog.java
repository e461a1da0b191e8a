/*
 * Edits a single condition statement as an expression tree, drawn by StmtBuilderView and shown as
 * text above it. setStmt must run before the view is created: it parses the incoming string and,
 * when no expression results, uses a "$self < 10" placeholder and flags an error. Taps in the view
 * select an expression. A long tap opens a popup offering operators, suggested values, split,
 * delete and customize, and menuItemClicked applies the chosen item to the tree in place.
 * scriptModified then rebuilds the text and redraws. Customize overlays an auto-complete field,
 * which is committed on the next tap, long tap or save. On every dismissal the delegate gets the
 * tag, the result code (-1 after save, otherwise 0) and the statement text.
 */
package com.jalririx.playback;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalririx.playback.prop.PropertiesDialog;

import java.io.Serializable;
import java.util.ArrayList;

public class StmtBuilderDialog extends DialogFragment implements StmtBuilderView.SelectionListener {

    private IDialogDelegate delegate;
    /**
     * Result code sent on dismissal; onCreateView resets it to 0, and only btnSaveTouched sets -1.
     */
    private int code;
    /**
     * Text shown in textViewStmt; after each edit it is regenerated from root, so it follows the
     * tree.
     */
    private String stmt;
    private TextView textViewStmt;
    private StmtBuilderView editor;
    private RelativeLayout relativeLayout;
    /**
     * Expression last tapped in the editor; menu actions and the inline field act on it.
     */
    private ScriptXParser.Expr selected;
    /**
     * Non-null only while the inline customize field is on screen.
     */
    private MultiAutoCompleteTextView autoCompleteTextView;
    private boolean modified;
    /**
     * Chooses the statement text color; it is cleared by the first edit.
     */
    private boolean error;

    /**
     * Root of the edited tree; it has to be set by setStmt before onCreateView hands it to the
     * editor.
     */
    private ScriptXParser.Expr root;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
        int style = DialogFragment.STYLE_NO_FRAME;
        setStyle(style, getTheme());
    }

    @Override
    public void onStart() {
        super.onStart();

        // Without a dialog window there is nothing to size.
        if (getDialog() == null) return;
        // size the dialog as a square of 94% of the smaller screen dimension
        DisplayMetrics dm = new DisplayMetrics();
        Display display = super.getActivity().getWindowManager().getDefaultDisplay();
        display.getMetrics(dm);
        int h = dm.heightPixels;
        int w = dm.widthPixels;
        int sz = (h < w) ? h : w;
        // For example, on a 1080 x 1920 display, sz = 1080 * 94 / 100 = 1015 pixels per side.
        sz = sz * 94 / 100;
        super.getDialog().getWindow().setLayout(sz, sz);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_stmt_builder, container, false);

        editor = (StmtBuilderView) v.findViewById(R.id.stmtBuilderView);
        editor.setRootExpr(root);
        editor.setListener(this);

        textViewStmt = (TextView) v.findViewById(R.id.textViewStmt);
        // Shows the text passed to setStmt, colored according to the parse error flag.
        displayStmtStr();

        relativeLayout = (RelativeLayout) v.findViewById(R.id.relativeLayoutStmtBuilder);

        View btnSave = v.findViewById(R.id.save_button);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View btn) {
                btnSaveTouched(btn);
            }
        });

        View btnCancel = v.findViewById(R.id.cancel_button);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View btn) {
                btnCancelTouched(btn);
            }
        });

        // Reset here so that any dismissal other than save reports 0.
        code = 0;
        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        // Runs for both save and cancel; the statement text is always sent, and the code tells the
        // two apart.
        if (delegate != null) {
            Intent intent = new Intent();
            intent.putExtra("_tag_", super.getTag());
            intent.putExtra("_result_", code);
            intent.putExtra("_data_", getStmtAsString());
            delegate.onDialogDismissed(intent);
        }

        super.onDismiss(dialog);
    }

    public void setDelegate(IDialogDelegate delegate) {
        this.delegate = delegate;
    }

    public void setStmt(String stmt) {
        this.stmt = stmt;
        if (!TextUtils.isEmpty(this.stmt)) {
            ScriptXParser.ScriptXLexer lexer = new ScriptXParser.ScriptXLexer(null, this.stmt);
            // The first token is read before the parser is built on the lexer.
            lexer.nextToken();
            ScriptXParser parser = new ScriptXParser(lexer);
            parser.parse();
            root = parser.getExpr();
        }
        // Empty input, or a parse that yields no expression, reaches here with root null on a
        // first call, so the placeholder is used and the text is marked as an error.
        if (root == null) {
            error = true;
            root = buildPlaceHolderStmt();
        }
    }

    /**
     * Built fresh on every call so the result can be grafted into the tree; 60 is the code
     * menuItemClicked maps to "<".
     */
    private ScriptXParser.LogicalExpr buildPlaceHolderStmt() {
        // "$self < 10"
        ScriptXParser.IdentExpr left = new ScriptXParser.IdentExpr(null, "$self");
        ScriptXParser.NumberExpr right = new ScriptXParser.NumberExpr(10);
        return new ScriptXParser.LogicalExpr(left, right, 60);
    }

    public void btnSaveTouched(View btnSave) {

        // Commits a pending inline edit first so the saved text includes it.
        dismissAutoCompleteTextView();

        // onDismiss reads this code after the dismiss call below.
        code = -1;
        super.getDialog().dismiss();
    }

    public void btnCancelTouched(View btnCancel) {
        super.getDialog().dismiss();
    }

    /**
     * Removes at most one leading "(" and one trailing ")" from the tree's text, e.g. "(a and b)"
     * becomes "a and b".
     */
    public String getStmtAsString() {
        String s = (root == null) ? "" : root.toString();
        return strip(s, "(", ")");
    }

    @Override
    public void onEditorReady() {

        Context applicationContext = super.getActivity().getApplicationContext();
        ShowcaseHelper showcaseHelper = new ShowcaseHelper(applicationContext, null, 105);
        // Skips the hint when the helper reports it has already fired.
        if (showcaseHelper.hasFired())
            return;

        // Descends through left children to the leftmost leaf, the first term of the statement,
        // which anchors the hint.
        ScriptXParser.Expr first = root;
        while (first instanceof ScriptXParser.BinaryExpr) {
            first = ((ScriptXParser.BinaryExpr) first).getLeft();
        }

        Rect rcDialog = new Rect();
        Window window = super.getDialog().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rcDialog);

        int[] ptEditor = new int[2];
        editor.getLocationOnScreen(ptEditor);

        // The bounds tag is in editor coordinates. Adding the editor's screen position and
        // subtracting the visible frame's top places it on screen: with the editor at (40, 300),
        // bounds left 10 and top 20, and frame top 60, the anchor's left is 50 and top is 260.
        RectF bounds = (RectF) first.getTag("bounds");
        int left = ptEditor[0] + (int) bounds.left;
        int top = ptEditor[1] + (int) bounds.top - rcDialog.top;
        int right = ptEditor[0] + (int) bounds.right;
        int bottom = ptEditor[1] + (int) bounds.bottom - rcDialog.top;
        Rect anchor = new Rect(left, top, right, bottom);
        showcaseHelper.setAnchor(anchor);
        showcaseHelper.show();
    }

    @Override
    public void onSingleTap(ScriptXParser.Expr expr) {

        // A tap anywhere commits an open inline edit before changing the selection.
        dismissAutoCompleteTextView();

        selected = expr;
    }

    @Override
    public void onLongTap(ScriptXParser.Expr expr) {

        dismissAutoCompleteTextView();

        selected = expr;
        if (selected == null)
            return;

        //
        // determine the context of selection
        //
        ScriptXParser.BinaryExpr parent = (ScriptXParser.BinaryExpr) selected.getTag("parent");
        ScriptXParser.Expr ancestor;
        // The left sibling counts as context only when the selection is a right operand: in
        // #callstate == "idle", a long tap on "idle" gives #callstate, which picks the value
        // suggestions below.
        if ((parent != null) && (parent.getRight() == selected))
            ancestor = parent.getLeft();
        else
            ancestor = null;

        RectF bounds = (RectF) selected.getTag("bounds");

        ArrayList<CtxMenuItem> options = new ArrayList<>();
        // Binary nodes get operators plus split and delete; leaves get suggestions and customize
        // only when their text can be replaced.
        if (selected instanceof ScriptXParser.BinaryExpr) {
            options.add(new CtxMenuItem("<"));
            options.add(new CtxMenuItem("<="));
            options.add(new CtxMenuItem(">"));
            options.add(new CtxMenuItem(">="));
            options.add(new CtxMenuItem("=="));
            options.add(new CtxMenuItem("!="));
            options.add(new CtxMenuItem("and"));
            options.add(new CtxMenuItem("or"));
            options.add(new CtxMenuItem("like"));
            options.add(new CtxMenuItem(super.getString(R.string.btn_split), R.string.btn_split));
            options.add(new CtxMenuItem(super.getString(R.string.btn_delete), R.string.btn_delete));
        } else {
            if (isExprModifiable(selected)) {
                // A leaf with no left-hand context is offered variable names; a right operand is
                // offered values that fit the variable on its left.
                if (ancestor == null) {
                    options.add(new CtxMenuItem("#datanetwork"));
                    options.add(new CtxMenuItem("#signalstrength"));
                    options.add(new CtxMenuItem("#callstate"));
                    options.add(new CtxMenuItem("#devicemodel"));
                } else {

                    String variable = ancestor.toString();
                    if ("#datanetwork".equals(variable)) {
                        options.add(new CtxMenuItem("\"wifi\""));
                        options.add(new CtxMenuItem("\"lte\""));
                    } else if ("#callstate".equals(variable)) {
                        options.add(new CtxMenuItem("\"idle\""));
                        options.add(new CtxMenuItem("\"ringing\""));
                        options.add(new CtxMenuItem("\"offhook\""));
                    } else if ("#devicemodel".equals(variable)) {
                        // Suggests the running device's own model as a quoted string literal.
                        String model = "\"" + Build.MODEL + "\"";
                        options.add(new CtxMenuItem(model));
                    }
                }
                options.add(new CtxMenuItem(super.getString(R.string.btn_customize), R.string.btn_customize));
            }
            options.add(new CtxMenuItem(super.getString(R.string.btn_split), R.string.btn_split));
            options.add(new CtxMenuItem(super.getString(R.string.btn_delete), R.string.btn_delete));
        }

        final PopupWindow listPopupWindow =
                new PopupWindow(super.getContext(), null, R.attr.popupMenuStyle);
        LayoutInflater inflater = (LayoutInflater) super.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.layout_list_popup_window, null);
        ListView listView = (ListView) v.findViewById(R.id.listView);
        ArrayAdapter<CtxMenuItem> adapter = new ArrayAdapter<>(super.getContext(), android.R.layout.simple_list_item_1, options);
        listView.setAdapter(adapter);
        final ArrayList<CtxMenuItem> opts = options;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The action runs before the popup closes and uses whatever is in selected at the
                // moment of the click.
                menuItemClicked(opts.get(position));
                listPopupWindow.dismiss();
            }
        });

        listPopupWindow.setContentView(v);
        listPopupWindow.setFocusable(true);
        listPopupWindow.setOutsideTouchable(true);
        // Widest measured row times 1.5; rows 200 px wide give a 300 px popup.
        listPopupWindow.setWidth(measureContentWidth(adapter) * 3 / 2);
        listPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Places the popup's top-left corner at the selected node's right and bottom bounds,
        // offset from the editor.
        listPopupWindow.showAtLocation(editor, Gravity.TOP | Gravity.LEFT, (int) bounds.right, (int) bounds.bottom);
    }

    /**
     * Menu entry whose id is the string resource id for split, delete or customize, and 0 for
     * plain labels, which menuItemClicked matches by text; toString returns the label so the
     * ArrayAdapter displays it.
     */
    private static class CtxMenuItem implements Serializable {

        private String label;
        private int id;

        public CtxMenuItem(String label) {
            this(label, 0);
        }

        public CtxMenuItem(String label, int id) {
            this.label = label;
            this.id = id;
        }

        public String getLabel() {
            return label;
        }

        public int getId() {
            return id;
        }

        @Override
        public String toString() {
            return label;
        }

    }

    /**
     * Handles delete, split and customize by resource id first, then operator labels on binary
     * nodes, and otherwise replaces the leaf's text; every path ends in scriptModified.
     */
    private void menuItemClicked(CtxMenuItem item) {

        String label = item.getLabel();

        int op = -1;
        if (item.getId() == R.string.btn_delete) {

            boolean structureChanged = false;
            ScriptXParser.BinaryExpr grandParent = null;

            // Delete replaces the parent with the surviving sibling. Deleting (b < 2) from a root
            // (a < 1) and (b < 2) makes (a < 1) the root; deleting 1 from a root a < 1 leaves only
            // the leaf a, which cannot be a root, so the placeholder takes over.
            ScriptXParser.BinaryExpr parent = (ScriptXParser.BinaryExpr) selected.getTag("parent");
            if (parent == null) {
                root = null;
            } else {
                ScriptXParser.Expr sibling = (parent.getLeft() == selected) ? parent.getRight() : parent.getLeft();
                grandParent = (ScriptXParser.BinaryExpr) parent.getTag("parent");
                if (grandParent == null) {
                    root = (sibling instanceof ScriptXParser.BinaryExpr) ? (ScriptXParser.BinaryExpr) sibling : null;
                    structureChanged = true;
                } else {
                    if (grandParent.getLeft() == parent)
                        grandParent.setLeft(sibling);
                    else
                        grandParent.setRight(sibling);
                }
            }

            if (root == null) {
                root = buildPlaceHolderStmt();
                structureChanged = true;
            }

            // The editor is re-rooted only when the root object changed; changes below the root
            // are shown by the redraw in scriptModified.
            if (structureChanged) {
                editor.setRootExpr(root);
            }

        } else if (item.getId() == R.string.btn_split) {

            // The new node keeps the placeholder's operator and right side, so splitting
            // #callstate puts #callstate < 10 in its place.
            ScriptXParser.BinaryExpr splittedBinaryExpr = buildPlaceHolderStmt();
            splittedBinaryExpr.setLeft(selected);
            ScriptXParser.BinaryExpr oldParent = (ScriptXParser.BinaryExpr) selected.getTag("parent");
            if (oldParent == null) {
                root = splittedBinaryExpr;
                editor.setRootExpr(root);
            } else {
                if (oldParent.getLeft() == selected)
                    oldParent.setLeft(splittedBinaryExpr);
                else
                    oldParent.setRight(splittedBinaryExpr);
            }
        } else if (item.getId() == R.string.btn_customize) {

            if (isExprModifiable(selected)) {
                RectF bounds = (RectF) selected.getTag("bounds");
                autoCompleteTextView = new MultiAutoCompleteTextView(super.getContext());
                autoCompleteTextView.setText(selected.toString());
                // Suggestions appear after a single typed character.
                autoCompleteTextView.setThreshold(1);
                autoCompleteTextView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                String[] values = getResources().getStringArray(R.array.conditional_variables);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(super.getContext(), R.layout.simple_spinner_dropdown_item, values);
                autoCompleteTextView.setAdapter(adapter);
                autoCompleteTextView.setTokenizer(new PropertiesDialog.SpaceTokenizer());


                int width = (int) bounds.width();
                // Keeps the field usable on short terms; at density 2.0, 140 dp is 280 px.
                final int minWidth = dp2px(140);
                if (width < minWidth)
                    width = minWidth;

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.leftMargin = (int) bounds.left;
                layoutParams.topMargin = (int) bounds.top;
                relativeLayout.addView(autoCompleteTextView, layoutParams);

                autoCompleteTextView.requestFocus();
                editor.setInlineEditorActive(true);
            }

        } else if (selected instanceof ScriptXParser.BinaryExpr) {

            // Maps the label to the binary operator code; any other label leaves op at -1 and the
            // node unchanged.
            if (label.equals("<")) {
                op = 60;
            } else if (label.equals("<=")) {
                op = 8;
            } else if (label.equals(">")) {
                op = 62;
            } else if (label.equals(">=")) {
                op = 5;
            } else if (label.equals("==")) {
                op = 4;
            } else if (label.equals("!=")) {
                op = 10;
            } else if (label.equals("and")) {
                op = 1;
            } else if (label.equals("or")) {
                op = 12;
            } else if (label.equals("like")) {
                op = 9;
            }
            if ((op >= 0) && (selected instanceof ScriptXParser.BinaryExpr))
                ((ScriptXParser.BinaryExpr) selected).setOp(op);

        } else {
            // A variable or value suggestion replaces the leaf's text; modifyExpr ignores nodes
            // whose text cannot be replaced.
            modifyExpr(selected, label);
        }

        scriptModified();
    }

    /**
     * Only ConvertibleExpr leaves accept a new string value through modifyExpr.
     */
    private boolean isExprModifiable(Object expr) {
        if (expr instanceof ScriptXParser.ConvertibleExpr)
        return true;
        return false;
    }

    private void scriptModified() {

        modified = true;
        stmt = getStmtAsString();
        error = false;
        displayStmtStr();

        editor.postInvalidate();
    }

    private void displayStmtStr() {
        textViewStmt.setTextColor(error ? 0xFFFF0000 : 0xFF000000);
        textViewStmt.setText(stmt);
    }

    /**
     * Commits the inline field: it is removed, and the selected node is changed only when the
     * typed text differs from the node's current text.
     */
    private void dismissAutoCompleteTextView() {
        if (autoCompleteTextView == null)
            return;

        String s = autoCompleteTextView.getText().toString();
        relativeLayout.removeView(autoCompleteTextView);
        editor.setInlineEditorActive(false);

        String text = null;
        if (selected != null)
            text = selected.toString();
        // Cleared before modifyExpr and scriptModified run, so a repeated call returns at the null
        // check.
        autoCompleteTextView = null;
        if ((text == null) || !text.equals(s)) {
            modifyExpr(selected, s);
            scriptModified();
        }
    }

    private void modifyExpr(ScriptXParser.Expr selected, String value) {
        if (selected instanceof ScriptXParser.ConvertibleExpr) {
            ((ScriptXParser.ConvertibleExpr) selected).setStrValue(value);
        }
    }

    /**
     * Measures each row at unspecified size, reusing the row view while the view type repeats, and
     * returns the widest width in pixels, or 0 for an empty adapter.
     */
    private int measureContentWidth(ListAdapter listAdapter) {
        ViewGroup mMeasureParent = null;
        int maxWidth = 0;
        View itemView = null;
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
                itemView = null;
            }

            if (mMeasureParent == null) {
                mMeasureParent = new FrameLayout(super.getContext());
            }

            itemView = listAdapter.getView(i, itemView, mMeasureParent);
            itemView.measure(widthMeasureSpec, heightMeasureSpec);

            final int itemWidth = itemView.getMeasuredWidth();

            if (itemWidth > maxWidth) {
                maxWidth = itemWidth;
            }
        }

        return maxWidth;
    }

    private int dp2px(float dp) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The cast truncates: 140 dp at density 1.5 gives 210 px.
        return (int) (dp * dm.density);
    }

    /**
     * Each end is checked on its own, and at most one occurrence is removed from each.
     */
    private String strip(String stmt, String leadingStr, String trailingStr) {
        String s = stmt;
        if (s.startsWith(leadingStr))
            s = s.substring(leadingStr.length());
        if (s.endsWith(trailingStr))
            s = s.substring(0, s.length() - trailingStr.length());
        return s;
    }

}
