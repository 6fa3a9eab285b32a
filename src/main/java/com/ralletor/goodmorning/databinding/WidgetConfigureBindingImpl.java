/*
 * Fills in the views of the widget_configure layout by walking the inflated hierarchy once and
 * sorting the found views into an array by index. No variables or observable fields are handled,
 * so a rebind only clears a dirty flag and changes no view.
 */
package com.ralletor.goodmorning.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.ralletor.goodmorning.R;

public class WidgetConfigureBindingImpl extends WidgetConfigureBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes;

    /**
     * Maps each view id to its slot in the bindings array. Slot 0 is left for the root ScrollView,
     * so the nine ids take slots 1 to 9.
     */
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.widget_preview, 1);
        sViewsWithIds.put(R.id.routine_list_container, 2);
        sViewsWithIds.put(R.id.routine_list, 3);
        sViewsWithIds.put(R.id.widget_theme_button, 4);
        sViewsWithIds.put(R.id.widget_select_text, 5);
        sViewsWithIds.put(R.id.widget_theme_black_and_white, 6);
        sViewsWithIds.put(R.id.chevron_icon_second, 7);
        sViewsWithIds.put(R.id.transparency_seekbar, 8);
        sViewsWithIds.put(R.id.saveButton, 9);
    }

    private final ScrollView mboundView0;

    private long mDirtyFlags;

    public WidgetConfigureBindingImpl(@NonNull DataBindingComponent bindingComponent,
                                      @NonNull View root) {
        // The count 10 sizes the array: one root slot plus the nine mapped ids. Adding an id to
        // the mapping needs this count raised to match.
        this(bindingComponent, root,
                ViewDataBinding.mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }

    private WidgetConfigureBindingImpl(DataBindingComponent bindingComponent, View root,
                                       Object[] bindings) {
        // Slots are picked by the mapping above, not by position: bindings[7] is
        // chevron_icon_second and goes to the first parameter, chevronIconSecond. A local field
        // count of 0 matches onFieldChange never reporting a change.
        super(bindingComponent, root, 0,
                (ImageView) bindings[7],
                (GridView) bindings[3],
                (LinearLayout) bindings[2],
                (Button) bindings[9],
                (SeekBar) bindings[8],
                (FrameLayout) bindings[1],
                (TextView) bindings[5],
                (TextView) bindings[6],
                (FrameLayout) bindings[4]
        );
        this.mDirtyFlags = -1;
        this.mboundView0 = (ScrollView) bindings[0];
        this.mboundView0.setTag(null);
        // Ties the root view to this binding so the binding can be looked up from that view later.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // A nonzero value means a rebind is pending. hasPendingBindings reports it, and
            // executeBindings resets it to 0, all under this object's lock.
            mDirtyFlags = 1;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Accepts any variable id and stores nothing.
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }
}
