/*
 * Fills in the views of the widget_single_configure layout in one pass over the inflated
 * hierarchy, collecting them into an array by index and handing them to the superclass. No
 * variables or observable fields are handled, so a rebind only clears the dirty flag without
 * touching any view.
 */
package com.ralletor.goodmorning.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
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

public class WidgetSingleConfigureBindingImpl extends WidgetSingleConfigureBinding {

    private static final IncludedLayouts sIncludes;

    /**
     * Assigns each view id a slot in the bindings array. Slot 0 belongs to the root ScrollView, so
     * the thirteen ids take slots 1 to 13.
     */
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.widget_preview, 1);
        sViewsWithIds.put(R.id.routine_list_container, 2);
        sViewsWithIds.put(R.id.widget_container, 3);
        sViewsWithIds.put(R.id.routine_select_button, 4);
        sViewsWithIds.put(R.id.routine_select_text, 5);
        sViewsWithIds.put(R.id.selected_routine_name, 6);
        sViewsWithIds.put(R.id.chevron_icon, 7);
        sViewsWithIds.put(R.id.widget_theme_button, 8);
        sViewsWithIds.put(R.id.widget_select_text, 9);
        sViewsWithIds.put(R.id.widget_theme_black_and_white, 10);
        sViewsWithIds.put(R.id.chevron_icon_second, 11);
        sViewsWithIds.put(R.id.transparency_seekbar, 12);
        sViewsWithIds.put(R.id.saveButton, 13);
    }

    private final ScrollView mboundView0;

    private long mDirtyFlags;

    public WidgetSingleConfigureBindingImpl(@NonNull DataBindingComponent bindingComponent,
                                            @NonNull View root) {
        // The size 14 is one root slot plus thirteen mapped ids. Adding an id to the mapping needs
        // this count raised to match.
        this(bindingComponent, root,
                ViewDataBinding.mapBindings(bindingComponent, root, 14, sIncludes, sViewsWithIds));
    }

    private WidgetSingleConfigureBindingImpl(DataBindingComponent bindingComponent, View root,
                                             Object[] bindings) {
        // Arguments follow the superclass parameter order, not slot order: bindings[7] is
        // chevron_icon for chevronIcon, and bindings[11] is chevron_icon_second for
        // chevronIconSecond.
        super(bindingComponent, root, 0,
                (ImageView) bindings[7],
                (ImageView) bindings[11],
                (LinearLayout) bindings[2],
                (FrameLayout) bindings[4],
                (TextView) bindings[5],
                (Button) bindings[13],
                (TextView) bindings[6],
                (SeekBar) bindings[12],
                (FrameLayout) bindings[3],
                (FrameLayout) bindings[1],
                (TextView) bindings[9],
                (TextView) bindings[10],
                (FrameLayout) bindings[8]
        );
        // All bits are set while construction runs. invalidateAll below replaces this with 1 and
        // asks for a rebind.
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
            // Nonzero means a rebind is pending: hasPendingBindings reports true until
            // executeBindings resets the flag to 0, and each access holds this object's lock.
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
        // Returns true for every variable id and keeps nothing.
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observed fields exist, matching the local field count of 0, so no field change
        // triggers a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }
}
