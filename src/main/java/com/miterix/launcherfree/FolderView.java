/*
 * Shows a folder's editable title and its contents. Items are shown either in a four-column grid,
 * when there are more than four, or in a small row view. When the soft keyboard hides, the title
 * is committed: a blank title becomes NO_TEXT, and the trimmed text goes to the listener. The
 * launcher reference is static and shared by every instance. onFinishInflate hands the children
 * whatever launcher is stored at that moment, and setItems hands it over again.
 */
package com.miterix.launcherfree;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class FolderView extends LinearLayout {
    /**
     * Static, so each new instance's constructor overwrites it; the focus listener reads it to
     * pick the title colours.
     */
    private static Resources res;
    private Context mContext;
    private String mText;
    private EditText mEditText;
    private OnTextChangeListener mOnTextChangeListener;
    private GridItemView itemView;
    private FolderViewSmall smallView;
    /**
     * Shared by all FolderView instances; setLauncher on any one of them changes it for all.
     */
    private static Launcher mLauncher;

    public FolderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // LinearLayout skips its own draw pass by default; this turns it back on for this view.
        setWillNotDraw(false);

        res = getResources();
    }

    public void setLauncher(Launcher l) {
        mLauncher = l;
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        itemView = (GridItemView) findViewById(R.id.foldergrid);
        smallView = (FolderViewSmall) findViewById(R.id.folderviewsmall);
        itemView.setLauncher(mLauncher);
        smallView.setLauncher(mLauncher);

        mEditText = (EditText) findViewById(R.id.edittext);

        mEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View edit, boolean focus) {
                // Losing focus greys the title and gaining focus turns it blue. When the field
                // still holds the placeholder, its text is selected, so the first keystroke
                // replaces "Unnamed Folder" instead of appending to it.
                if (focus == false) {
                    // losing focus
                    mEditText.setTextColor(res.getColor(R.color.holo_light_gray));

                } else {
                    // gaining focus
                    mEditText.setTextColor(res.getColor(R.color.holo_light_blue));
                    if (mEditText.getText().toString().trim().equals(NO_TEXT)) {
                        mEditText.selectAll();
                    }
                }
            }
        });
    }

    /**
     * Updates the stored title and the field without notifying the listener, so loading a saved
     * name does not look like a rename.
     */
    public void setText(String text) {
        mText = text;
        mEditText.setText(mText);
    }

    public interface OnTextChangeListener {
        public void onTextChange(FolderView v, String text);
    }

    public void setOnTextChangeListener(OnTextChangeListener l) {
        mOnTextChangeListener = l;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Focus moves to the hidden layout when the folder appears, so the title field does not
        // take focus on open.
        if (visibility == View.VISIBLE) {
            LinearLayout hidden = (LinearLayout) findViewById(R.id.hiddenlayout);
            hidden.requestFocus();
        }
    }

    /**
     * Whitespace-only input such as "   " is first replaced with NO_TEXT. The listener then
     * receives the trimmed text, so "  Games " is reported as "Games" even though the field still
     * shows the spaces.
     */
    private void handleTextChange() {
        if (mEditText.getText().toString().trim().isEmpty()) {
            mEditText.setText(NO_TEXT);
        }
        mText = mEditText.getText().toString().trim();
        if (mOnTextChangeListener != null) {
            mOnTextChangeListener.onTextChange(this, mText);
        }
    }

    /**
     * Focus is cleared first, which fires the grey-colour branch, and then the title is committed.
     * Focus is then parked on the hidden layout so the field does not regain it, and the keyboard
     * is dismissed using the field's window token.
     */
    public void onKeyboardHidden() {
        mEditText.clearFocus();
        handleTextChange();

        LinearLayout hidden = (LinearLayout) findViewById(R.id.hiddenlayout);
        hidden.requestFocus();
        InputMethodManager imm = (InputMethodManager) mContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    }

    /**
     * The children are looked up again and given the current launcher, so this works even if
     * setLauncher ran after inflation. With 5 or more items the grid is used in mode 1
     * (fixed-width cells); with 0 to 4 items the small view is used and the grid is hidden.
     */
    public void setItems(ArrayList<GridItem> items) {
        itemView = (GridItemView) findViewById(R.id.foldergrid);
        smallView = (FolderViewSmall) findViewById(R.id.folderviewsmall);
        itemView.setLauncher(mLauncher);
        smallView.setLauncher(mLauncher);

        mEditText = (EditText) findViewById(R.id.edittext);
        if (items.size() > 4) {
            if (itemView != null && items.size() > 0) {
                smallView.setVisibility(View.GONE);
                itemView.setItems(items);
                itemView.setMode(1);
                itemView.setVisibility(View.VISIBLE);
            }
        } else {
            if (itemView != null)
                itemView.setVisibility(View.GONE);
            if (smallView != null) {
                smallView.setVisibility(View.VISIBLE);
                smallView.setItems(items);
            }
        }

    }

    /**
     * Placeholder title used for blank names, and checked on focus to decide whether to select
     * all.
     */
    public static final String NO_TEXT = "Unnamed Folder";
}
