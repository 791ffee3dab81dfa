/*
 * Binds an item layout whose root is a LinearLayout. The public constructor maps the tagged views
 * into a four-slot array, passes the image, title and description views to ZikrItemBindingBase and
 * marks the binding dirty. The dirty flag is the only state: invalidateAll sets it,
 * hasPendingBindings reads it, and executeBindings clears it without touching any view.
 */
package com.daldanor.azan.zikr.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daldanor.azan.zikr.R;

public class ItemZikrLinearBinding extends ZikrItemBindingBase {
    private static final ViewDataBinding.IncludedLayouts includes = null;
    private static final SparseIntArray viewIndices = new SparseIntArray();

    static {
        // Slot 0 holds the root layout; these ids fill slots 1 to 3, which the private constructor
        // casts to image, title and description.
        viewIndices.put(R.id.mi_image, 1);
        viewIndices.put(R.id.mi_title, 2);
        viewIndices.put(R.id.mi_description, 3);
    }

    private long dirtyFlags;
    private final LinearLayout rootLayout;

    public ItemZikrLinearBinding(DataBindingComponent bindingComponent, View view) {
        this(bindingComponent, view, mapBindings(bindingComponent, view, 4, includes, viewIndices));
    }

    private ItemZikrLinearBinding(DataBindingComponent bindingComponent, View view, Object[] bindings) {
        // Slot 3 goes first because the base constructor takes description, image, title in that
        // order; 0 observable fields are declared.
        super(bindingComponent, view, 0, (TextView) bindings[3], (ImageView) bindings[1], (TextView) bindings[2]);
        // The start value -1 is replaced by 1 when invalidateAll runs at the end of this
        // constructor.
        this.dirtyFlags = -1L;
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(view);
        invalidateAll();
    }

    /**
     * Sets the flag to 1 under the lock, so hasPendingBindings() reports true until executeBindings() resets it to 0.
     */
    public void invalidateAll() {
        synchronized (this) {
            this.dirtyFlags = 1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return this.dirtyFlags != 0;
        }
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            this.dirtyFlags = 0L;
        }
    }
}
