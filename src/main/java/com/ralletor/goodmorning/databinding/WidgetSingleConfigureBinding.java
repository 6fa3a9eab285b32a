/*
 * Holds typed references to the views of the widget_single_configure layout and offers static
 * factories to inflate that layout or bind an existing view from it. Every inflate and bind entry
 * point funnels into an overload that takes a binding component, passing null when none is given.
 * That overload passes R.layout.widget_single_configure to ViewDataBinding and casts the result
 * back to this type. The view references come from a subclass constructor and stay fixed for the
 * binding's lifetime.
 */
package com.ralletor.goodmorning.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.ralletor.goodmorning.R;

public abstract class WidgetSingleConfigureBinding extends ViewDataBinding {

    /**
     * Final view fields are assigned only in the constructor, so each binding keeps pointing at
     * the views of the one layout instance it was built from.
     */
    public final ImageView chevronIcon;

    public final ImageView chevronIconSecond;

    public final LinearLayout routineListContainer;

    public final FrameLayout routineSelectButton;

    public final TextView routineSelectText;

    public final Button saveButton;

    public final TextView selectedRoutineName;

    public final SeekBar transparencySeekbar;

    public final FrameLayout widgetContainer;

    public final FrameLayout widgetPreview;

    public final TextView widgetSelectText;

    public final TextView widgetThemeBlackAndWhite;

    public final FrameLayout widgetThemeButton;

    /**
     * The thirteen view parameters follow the field order. Several share a type: two ImageViews,
     * four FrameLayouts and four TextViews. A swapped argument therefore compiles yet stores the
     * wrong view, so a subclass must keep the exact order.
     */
    protected WidgetSingleConfigureBinding(Object _bindingComponent, View _root,
                                           int _localFieldCount, ImageView chevronIcon, ImageView chevronIconSecond,
                                           LinearLayout routineListContainer, FrameLayout routineSelectButton,
                                           TextView routineSelectText, Button saveButton, TextView selectedRoutineName,
                                           SeekBar transparencySeekbar, FrameLayout widgetContainer,
                                           FrameLayout widgetPreview, TextView widgetSelectText,
                                           TextView widgetThemeBlackAndWhite, FrameLayout widgetThemeButton) {
        super(_bindingComponent, _root, _localFieldCount);
        this.chevronIcon = chevronIcon;
        this.chevronIconSecond = chevronIconSecond;
        this.routineListContainer = routineListContainer;
        this.routineSelectButton = routineSelectButton;
        this.routineSelectText = routineSelectText;
        this.saveButton = saveButton;
        this.selectedRoutineName = selectedRoutineName;
        this.transparencySeekbar = transparencySeekbar;
        this.widgetContainer = widgetContainer;
        this.widgetPreview = widgetPreview;
        this.widgetSelectText = widgetSelectText;
        this.widgetThemeBlackAndWhite = widgetThemeBlackAndWhite;
        this.widgetThemeButton = widgetThemeButton;
    }

    /**
     * Delegates to the deprecated overloads with no binding component.
     */
    @NonNull
    public static WidgetSingleConfigureBinding inflate(@NonNull LayoutInflater inflater,
                                                       @Nullable ViewGroup root, boolean attachToRoot) {
        // Passing null selects the four-argument overload with no binding component, keeping root
        // and attachToRoot as given.
        return inflate(inflater, root, attachToRoot, null);
    }

    @NonNull
    public static WidgetSingleConfigureBinding inflate(@NonNull LayoutInflater inflater) {
        // Resolves to the two-argument Object overload, so the view is inflated without a parent
        // and with no binding component.
        return inflate(inflater, null);
    }

    @Deprecated
    @NonNull
    public static WidgetSingleConfigureBinding inflate(@NonNull LayoutInflater inflater,
                                                       @Nullable Object bindingComponent) {
        // With a null root and attachToRoot false, the inflated view stays detached, and the
        // caller adds it to a parent.
        return (WidgetSingleConfigureBinding) ViewDataBinding.inflateInternal(inflater, R.layout.widget_single_configure,
                null, false, bindingComponent);
    }

    @Deprecated
    @NonNull
    public static WidgetSingleConfigureBinding inflate(@NonNull LayoutInflater inflater,
                                                       @Nullable ViewGroup root, boolean attachToRoot,
                                                       @Nullable Object bindingComponent) {
        return (WidgetSingleConfigureBinding) ViewDataBinding.inflateInternal(inflater, R.layout.widget_single_configure,
                root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static WidgetSingleConfigureBinding bind(@NonNull View view) {
        // The view must have been inflated from R.layout.widget_single_configure, the layout id
        // passed to ViewDataBinding in the overload below.
        return bind(view, null);
    }

    @Deprecated
    @NonNull
    public static WidgetSingleConfigureBinding bind(@NonNull View view,
                                                    @Nullable Object bindingComponent) {
        return (WidgetSingleConfigureBinding) ViewDataBinding.bind(bindingComponent, view,
                R.layout.widget_single_configure);
    }
}
