/*
 * Maps a layout resource id plus the tag carried by an inflated root view to the matching
 * generated binding class, and turns view tags back into layout ids. getLayoutId reads
 * InnerLayoutIdLookup to find a layout id from a tag. getDataBinder then uses layoutCodes to turn
 * that id into a small case number and uses the tag again to choose the portrait or landscape
 * binding. Both tags of a layout share one layout id, so the tag alone decides between the two
 * binding classes.
 */
package com.daldanor.azan.zikr;

import android.databinding.DataBinderMapper;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import com.daldanor.azan.zikr.binding.ItemZikrLinearBinding;
import com.daldanor.azan.zikr.binding.ItemZikrLinearCompactBinding;
import com.daldanor.azan.zikr.binding.ItemZikrLinearTwoBinding;
import com.daldanor.azan.zikr.binding.ItemZikrScrollBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

  /**
   * Private case numbers for the two known layouts; SparseIntArray.get returns 0 for any other id,
   * so 0 means "not handled here".
   */
  private static final SparseIntArray layoutCodes = new SparseIntArray(2);

  static {
    layoutCodes.put(R.layout.mi_fragment_simple_slide, 1);
    layoutCodes.put(R.layout.mi_fragment_simple_slide_scrollable, 2);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    // Example: R.layout.mi_fragment_simple_slide gives 1; any other layout id gives 0, which skips
    // the switch and returns null.
    int localizedLayoutId = layoutCodes.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag names the resource variant the view was inflated from; without it the binding
      // class cannot be chosen, so a missing tag fails at once.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  1: {
          // A "layout-land/" tag means the landscape file was inflated, so it gets its own binding
          // class; an unknown tag on a known layout throws and never returns null.
          if ("layout-land/mi_fragment_simple_slide_0".equals(tag)) {
            return new ItemZikrLinearTwoBinding(bindingComponent, view);
          }
          if ("layout/mi_fragment_simple_slide_0".equals(tag)) {
            return new ItemZikrLinearBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for mi_fragment_simple_slide is invalid. Received: " + tag);
        }
        case  2: {
          if ("layout-land/mi_fragment_simple_slide_scrollable_0".equals(tag)) {
            return new ItemZikrLinearCompactBinding(bindingComponent, view);
          }
          if ("layout/mi_fragment_simple_slide_scrollable_0".equals(tag)) {
            return new ItemZikrScrollBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for mi_fragment_simple_slide_scrollable is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
    // Null or empty input returns null before any lookup, so views[0] below is only read when at
    // least one view exists.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = layoutCodes.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first view's tag is checked; a known layout whose first view has no tag throws.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  /**
   * A null tag or a tag missing from InnerLayoutIdLookup both give 0, the same "unknown" value
   * that getDataBinder's lookup uses.
   */
  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Only id 0 is registered, as "_all"; SparseArray.get returns null for any other id.
   */
  @Override
  public String convertBrIdToString(int localId) {
    return InnerBrLookup.sKeys.get(localId);
  }

  /**
   * Adds one mapper from the data binding base adapters library, so that mapper is consulted as a
   * dependency next to this one.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new com.android.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Held in a nested class so the table is built on first use of convertBrIdToString and not when
   * the outer class loads.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(2);

    static {
      sKeys.put(0, "_all");
    }
  }

  /**
   * Four tags, a portrait and a landscape one for each layout; both tags of a layout give the same
   * id, which getDataBinder's tag test then splits again.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(4);

    static {
      sKeys.put("layout-land/mi_fragment_simple_slide_0", R.layout.mi_fragment_simple_slide);
      sKeys.put("layout/mi_fragment_simple_slide_0", R.layout.mi_fragment_simple_slide);
      sKeys.put("layout-land/mi_fragment_simple_slide_scrollable_0", R.layout.mi_fragment_simple_slide_scrollable);
      sKeys.put("layout/mi_fragment_simple_slide_scrollable_0", R.layout.mi_fragment_simple_slide_scrollable);
    }
  }
}
