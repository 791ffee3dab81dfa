/*
 * Base for item bindings that expose one description text, one image and one title view as public
 * final fields, so callers read the views directly. Subclasses map the views and pass them in;
 * this class forwards the component, root and field count to ViewDataBinding.
 */
package com.daldanor.azan.zikr.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public abstract class ZikrItemBindingBase extends ViewDataBinding {
    public final TextView descriptionView;
    public final ImageView imageView;
    public final TextView titleView;

    protected ZikrItemBindingBase(DataBindingComponent bindingComponent, View view, int localFieldCount, TextView descriptionView, ImageView imageView, TextView titleView) {
        super(bindingComponent, view, localFieldCount);
        // Parameter order is description, image, title; a subclass that swaps the casts would
        // store the wrong view type.
        this.descriptionView = descriptionView;
        this.imageView = imageView;
        this.titleView = titleView;
    }

    // The slide bindings have no variables and observe no fields.
    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Returning false reports that no observed field change needs a rebind.
        return false;
    }
}
