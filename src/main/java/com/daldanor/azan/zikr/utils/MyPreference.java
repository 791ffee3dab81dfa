/*
 * A Preference that, only for the entry whose title equals the azan_sound string, enables or
 * disables itself from the boolean "one_azan_sound" (default true) each time its view is built.
 * Every other entry behaves as a plain preference.
 */
package com.daldanor.azan.zikr.utils;

import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.daldanor.azan.zikr.R;

public class MyPreference extends Preference {

    public MyPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MyPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyPreference(Context context) {
        super(context);
    }


    @Override
    protected View onCreateView(ViewGroup parent) {
        // Matched by title text, so an entry gets this behaviour only if its title is exactly that
        // string; the check repeats each time the view is rebuilt.
        if (getTitle().equals(getContext().getString(R.string.azan_sound))) {
            boolean one_azan_sound = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("one_azan_sound",true);
            setEnabled(one_azan_sound);
        }
        return super.onCreateView(parent);
    }
}
