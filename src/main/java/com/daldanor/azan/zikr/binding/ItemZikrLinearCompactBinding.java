/*
 * Binds the compact item layout, whose root is a LinearLayout, for ZikrScrollItemBindingBase. The
 * public constructor fills a four-slot view array and hands three of the views to the base. A
 * single dirty flag, guarded by this object's lock, is set by invalidateAll, read by
 * hasPendingBindings and cleared by executeBindings, which pushes nothing into the views.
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

public class ItemZikrLinearCompactBinding extends ZikrScrollItemBindingBase {
    private static final ViewDataBinding.IncludedLayouts includes = null;
    private static final SparseIntArray viewIndices = new SparseIntArray();

    static {
        // Root is implicit at slot 0; image, title and description take slots 1, 2 and 3, matching
        // the casts below.
        viewIndices.put(R.id.mi_image, 1);
        viewIndices.put(R.id.mi_title, 2);
        viewIndices.put(R.id.mi_description, 3);
    }

    private long dirtyFlags;
    private final LinearLayout rootLayout;

    public ItemZikrLinearCompactBinding(DataBindingComponent bindingComponent, View view) {
        // The size 4 counts the root plus the three mapped ids; a larger id slot would fall
        // outside the array.
        this(bindingComponent, view, mapBindings(bindingComponent, view, 4, includes, viewIndices));
    }

    private ItemZikrLinearCompactBinding(DataBindingComponent bindingComponent, View view, Object[] bindings) {
        // Argument order is description (slot 3), image (slot 1), title (slot 2), as the base
        // constructor expects.
        super(bindingComponent, view, 0, (TextView) bindings[3], (ImageView) bindings[1], (TextView) bindings[2]);
        this.dirtyFlags = -1L;
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(view);
        invalidateAll();
    }

    /**
     * The lock guards the flag that hasPendingBindings() reads and executeBindings() clears; it is set to 1 here.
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
