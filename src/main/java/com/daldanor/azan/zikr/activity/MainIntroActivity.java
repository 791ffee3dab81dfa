/*
 * Builds a five-slide onboarding flow: a static welcome layout, then location, prayer options and
 * power settings fragments, then a closing layout, all shown in the order added and with the same
 * primary colors. The back button is hidden, and the location slide is built with forward movement
 * turned off. The base context gets the same language and font wrapping as the main screen.
 */
package com.daldanor.azan.zikr.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatDelegate;

import com.daldanor.azan.zikr.R;
import com.daldanor.azan.zikr.fragment.IntroLocation;
import com.daldanor.azan.zikr.fragment.IntroPower;
import com.daldanor.azan.zikr.fragment.IntroPrayerOptions;
import com.daldanor.azan.zikr.utils.LocaleHelper;
import com.heinrichreimersoftware.materialintro.app.IntroActivity;
import com.heinrichreimersoftware.materialintro.slide.FragmentSlide;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * MainIntroActivity
 * Intro slides: welcome, location, prayer options, power settings and a final slide.
 */
public class MainIntroActivity extends IntroActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // With the back button hidden, moving back relies on the slides that allow it, such as the
        // location slide.
        setButtonBackVisible(false);

        addSlide(new FragmentSlide.Builder()
                .background(R.color.colorPrimary)
                .backgroundDark(R.color.colorPrimaryDark)
                .fragment(R.layout.intro_1_welcome)
                .build());

        // canGoForward(false) means the flow cannot move past this slide by the intro controls
        // alone.
        addSlide(new FragmentSlide.Builder()
                .background(R.color.colorPrimary)
                .backgroundDark(R.color.colorPrimaryDark)
                .fragment(new IntroLocation())
                .canGoBackward(true)
                .canGoForward(false)
                .build());

        addSlide(new FragmentSlide.Builder()
                .background(R.color.colorPrimary)
                .backgroundDark(R.color.colorPrimaryDark)
                .fragment(new IntroPrayerOptions())
                .build());

        addSlide(new FragmentSlide.Builder()
                .background(R.color.colorPrimary)
                .backgroundDark(R.color.colorPrimaryDark)
                .fragment(new IntroPower())
                .build());

        addSlide(new FragmentSlide.Builder()
                .background(R.color.colorPrimary)
                .backgroundDark(R.color.colorPrimaryDark)
                .fragment(R.layout.intro_enjoy)
                .build());

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The language is applied before the Calligraphy wrap, as in MainActivity, so slide text
        // uses the chosen locale and fonts.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(LocaleHelper.applyLanguage(newBase)));
    }
}
