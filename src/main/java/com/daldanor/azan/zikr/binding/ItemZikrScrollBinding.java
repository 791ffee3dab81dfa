/*
 * Binds the scrolling item layout, whose root is a ScrollView, for ZikrScrollItemBindingBase. The
 * public constructor maps the root and three tagged views into an array, passes the image, title
 * and description views up, and marks the binding dirty. The dirty flag is shared under this
 * object's lock: invalidateAll sets it, hasPendingBindings tests it, and executeBindings resets it
 * and changes no view.
 */
package com.daldanor.azan.zikr.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.daldanor.azan.zikr.R;

public class ItemZikrScrollBinding extends ZikrScrollItemBindingBase {
    private static final ViewDataBinding.IncludedLayouts includes = null;
    private static final SparseIntArray viewIndices = new SparseIntArray();

    static {
        // Slot numbers here must agree with the casts in the private constructor; slot 0 is the
        // ScrollView root.
        viewIndices.put(R.id.mi_image, 1);
        viewIndices.put(R.id.mi_title, 2);
        viewIndices.put(R.id.mi_description, 3);
    }

    private long dirtyFlags;
    private final ScrollView scrollRoot;

    public ItemZikrScrollBinding(DataBindingComponent bindingComponent, View view) {
        this(bindingComponent, view, mapBindings(bindingComponent, view, 4, includes, viewIndices));
    }

    private ItemZikrScrollBinding(DataBindingComponent bindingComponent, View view, Object[] bindings) {
        super(bindingComponent, view, 0, (TextView) bindings[3], (ImageView) bindings[1], (TextView) bindings[2]);
        this.dirtyFlags = -1L;
        // The root cast is to ScrollView, unlike the LinearLayout roots of the other item
        // bindings.
        this.scrollRoot = (ScrollView) bindings[0];
        this.scrollRoot.setTag(null);
        setRootTag(view);
        // Leaves the flag at 1, so hasPendingBindings is true right after construction.
        invalidateAll();
    }

    /**
     * Sets the flag to 1 under the lock; hasPendingBindings() reads it as pending until executeBindings() resets it.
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
