/*
 * Inflates the slide layout through DataBindingUtil and checks that it produces
 * ItemZikrLinearBinding, with titleView being the layout's mi_title view. It then calls
 * DataBinderMapperImpl.getDataBinder directly on a bare View to cover its two rejections: a view
 * with no tag, and a tag of another layout.
 */
package com.daldanor.azan.zikr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;

import com.daldanor.azan.zikr.binding.ItemZikrLinearBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The slide layouts' binding classes. */
@RunWith(RobolectricTestRunner.class)
public class DataBinderMapperTest {

    /**
     * The Robolectric application context, used for both inflation and the bare view.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void slideLayoutInflatesToItsBinding() {
        // With a null parent and attachToParent false, the binding's root is returned unattached.
        ViewDataBinding binding = DataBindingUtil.inflate(LayoutInflater.from(context),
                R.layout.mi_fragment_simple_slide, null, false);
        assertTrue(binding instanceof ItemZikrLinearBinding);
        // This checks for the same view instance that findViewById returns, not just a view with
        // the same id.
        assertEquals(binding.getRoot().findViewById(R.id.mi_title), ((ItemZikrLinearBinding) binding).titleView);
    }

    @Test
    public void missingOrUnknownTagFails() {
        DataBinderMapperImpl mapper = new DataBinderMapperImpl();
        View view = new View(context);
        try {
            // fail() throws AssertionError, which is not a RuntimeException, so the catch below
            // does not swallow it if no exception is thrown.
            mapper.getDataBinder(null, view, R.layout.mi_fragment_simple_slide);
            fail();
        } catch (RuntimeException e) {
            assertEquals("view must have a tag", e.getMessage());
        }
        // A tag in layout form that names a different layout must be rejected with
        // IllegalArgumentException specifically.
        view.setTag("layout/other_0");
        try {
            mapper.getDataBinder(null, view, R.layout.mi_fragment_simple_slide);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
