/*
 * Holds typed references to the views of the widget_configure layout and offers static factories
 * that either inflate that layout or attach to a view already inflated from it. Every inflate and
 * bind entry point funnels into an overload that takes a binding component, passing null when none
 * is given. That overload hands R.layout.widget_configure to ViewDataBinding and casts the result
 * back to this type. A subclass constructor supplies the views, and the fields keep them for the
 * binding's lifetime.
 */
package com.ralletor.goodmorning.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.ralletor.goodmorning.R;

public abstract class WidgetConfigureBinding extends ViewDataBinding {

    /**
     * Each view field is final and set once by the constructor, so a binding always points at the
     * views of the layout instance it was created for.
     */
    public final ImageView chevronIconSecond;

    public final GridView routineList;

    public final LinearLayout routineListContainer;

    public final Button saveButton;

    public final SeekBar transparencySeekbar;

    public final FrameLayout widgetPreview;

    public final TextView widgetSelectText;

    public final TextView widgetThemeBlackAndWhite;

    public final FrameLayout widgetThemeButton;

    /**
     * Parameters arrive in a fixed order that subclasses must match. The two TextView and two
     * FrameLayout parameters share types, so swapping them still compiles but stores the wrong
     * view.
     */
    protected WidgetConfigureBinding(Object _bindingComponent, View _root, int _localFieldCount,
                                     ImageView chevronIconSecond, GridView routineList, LinearLayout routineListContainer,
                                     Button saveButton, SeekBar transparencySeekbar, FrameLayout widgetPreview,
                                     TextView widgetSelectText, TextView widgetThemeBlackAndWhite,
                                     FrameLayout widgetThemeButton) {
        super(_bindingComponent, _root, _localFieldCount);
        this.chevronIconSecond = chevronIconSecond;
        this.routineList = routineList;
        this.routineListContainer = routineListContainer;
        this.saveButton = saveButton;
        this.transparencySeekbar = transparencySeekbar;
        this.widgetPreview = widgetPreview;
        this.widgetSelectText = widgetSelectText;
        this.widgetThemeBlackAndWhite = widgetThemeBlackAndWhite;
        this.widgetThemeButton = widgetThemeButton;
    }

    /**
     * Delegates to the deprecated overloads with no binding component.
     */
    @NonNull
    public static WidgetConfigureBinding inflate(@NonNull LayoutInflater inflater,
                                                 @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, null);
    }

    @NonNull
    public static WidgetConfigureBinding inflate(@NonNull LayoutInflater inflater) {
        // Resolves to the two-argument overload taking an Object, so the view is inflated without
        // a parent and with no binding component.
        return inflate(inflater, null);
    }

    @Deprecated
    @NonNull
    public static WidgetConfigureBinding inflate(@NonNull LayoutInflater inflater,
                                                 @Nullable Object bindingComponent) {
        // A null root with attachToRoot false leaves the inflated view detached, and the caller
        // adds it to a parent itself.
        return (WidgetConfigureBinding) ViewDataBinding.inflateInternal(inflater, R.layout.widget_configure, null, false,
                bindingComponent);
    }

    @Deprecated
    @NonNull
    public static WidgetConfigureBinding inflate(@NonNull LayoutInflater inflater,
                                                 @Nullable ViewGroup root, boolean attachToRoot,
                                                 @Nullable Object bindingComponent) {
        return (WidgetConfigureBinding) ViewDataBinding.inflateInternal(inflater, R.layout.widget_configure, root,
                attachToRoot, bindingComponent);
    }

    @NonNull
    public static WidgetConfigureBinding bind(@NonNull View view) {
        return bind(view, null);
    }

    @Deprecated
    @NonNull
    public static WidgetConfigureBinding bind(@NonNull View view,
                                              @Nullable Object bindingComponent) {
        // The view must have been inflated from R.layout.widget_configure, since that same layout
        // id is what ViewDataBinding is asked to bind against.
        return (WidgetConfigureBinding) ViewDataBinding.bind(bindingComponent, view, R.layout.widget_configure);
    }
}
