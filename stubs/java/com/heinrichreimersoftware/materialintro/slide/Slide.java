// Stand-in for material-intro (com.heinrichreimersoftware.materialintro): one intro page.
package com.heinrichreimersoftware.materialintro.slide;

import android.support.v4.app.Fragment;

public interface Slide {

    Fragment getFragment();

    /** Colour resource of the window background. */
    int getBackground();

    /** Colour resource of the status bar. */
    int getBackgroundDark();

    boolean canGoForward();

    boolean canGoBackward();
}
