/*
 * Intro slide with two buttons: one opens the system screen for battery-optimization exceptions,
 * the other opens CommonQuestions. Both listeners are set while the view is created in
 * onCreateView.
 */
package com.daldanor.azan.zikr.fragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.button.MaterialButton;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daldanor.azan.zikr.R;
import com.daldanor.azan.zikr.activity.CommonQuestions;

public class IntroPower extends Fragment {
    /**
     * Public no-argument constructor, which the framework needs to recreate the fragment.
     */
    public IntroPower() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.intro_power_instructions, container, false);

        MaterialButton helpButton = view.findViewById(R.id.help_button);
        MaterialButton optimizeButton = view.findViewById(R.id.optimize_button);

        // The battery-optimization settings action exists from API 23 (M); on older versions the
        // button is hidden instead of wired.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            optimizeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    startActivity(intent);}


            });
        }else{
            optimizeButton.setVisibility(View.GONE);

        }


        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CommonQuestions.class);
                startActivity(intent);
            }


        });

        return view;
    }
}
