package com.selmetec.mookieapp.ui.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * EditText that reports context menu actions (cut, copy, paste...) to a listener after running
 * them, so the new text can be inspected.
 */
public class EditTextEx extends AppCompatEditText {
    private EditTextContextMenuListener editTextContextMenuListener;

    public EditTextEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEditTextContextMenuListener(EditTextContextMenuListener listener) {
        this.editTextContextMenuListener = listener;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        boolean consumed = super.onTextContextMenuItem(id);
        if (editTextContextMenuListener != null) {
            editTextContextMenuListener.onMenuItem(id);
        }
        return consumed;
    }

    public interface EditTextContextMenuListener {
        void onMenuItem(int itemId);
    }
}
