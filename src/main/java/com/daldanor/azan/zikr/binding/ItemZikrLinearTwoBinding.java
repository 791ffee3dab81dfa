package com.daldanor.azan.zikr.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daldanor.azan.zikr.R;

/**
 * Binds the two-line item layout with a LinearLayout root to ZikrItemBindingBase. Construction
 * maps the layout's views into an array, gives the base the image, title and description views,
 * attaches this binding to the root and marks it dirty. Only the dirty flag changes afterwards,
 * moving from 1 in invalidateAll to 0 in executeBindings, and hasPendingBindings reports whether
 * it is non-zero.
 */
public class ItemZikrLinearTwoBinding extends ZikrItemBindingBase {
    private static final ViewDataBinding.IncludedLayouts includes = null;
    private static final SparseIntArray viewIndices = new SparseIntArray();

    static {
        // Each id maps to a fixed slot in the array from mapBindings; slot 0 is reserved for the
        // root view.
        viewIndices.put(R.id.mi_image, 1);
        viewIndices.put(R.id.mi_title, 2);
        viewIndices.put(R.id.mi_description, 3);
    }

    private long dirtyFlags;
    private final LinearLayout rootLayout;

    public ItemZikrLinearTwoBinding(DataBindingComponent bindingComponent, View view) {
        this(bindingComponent, view, mapBindings(bindingComponent, view, 4, includes, viewIndices));
    }

    private ItemZikrLinearTwoBinding(DataBindingComponent bindingComponent, View view, Object[] bindings) {
        // The casts depend on the slot numbers above: 3 is description, 1 is image, 2 is title.
        super(bindingComponent, view, 0, (TextView) bindings[3], (ImageView) bindings[1], (TextView) bindings[2]);
        this.dirtyFlags = -1L;
        this.rootLayout = (LinearLayout) bindings[0];
        // Clears the root's tag from the inflated layout before setRootTag attaches this binding
        // to the view.
        this.rootLayout.setTag(null);
        setRootTag(view);
        invalidateAll();
    }

    /**
     * Writes 1 under the lock; hasPendingBindings() stays true until executeBindings() clears the flag to 0.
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
