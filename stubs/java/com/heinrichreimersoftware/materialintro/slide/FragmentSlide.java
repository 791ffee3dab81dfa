// Stand-in for material-intro (com.heinrichreimersoftware.materialintro): a slide showing a support Fragment.
package com.heinrichreimersoftware.materialintro.slide;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FragmentSlide implements Slide {

    private final Builder builder;

    private FragmentSlide(Builder builder) {
        this.builder = builder;
    }

    @Override
    public Fragment getFragment() {
        return builder.fragment;
    }

    @Override
    public int getBackground() {
        return builder.background;
    }

    @Override
    public int getBackgroundDark() {
        return builder.backgroundDark;
    }

    @Override
    public boolean canGoForward() {
        return builder.canGoForward;
    }

    @Override
    public boolean canGoBackward() {
        return builder.canGoBackward;
    }

    public static class Builder {

        private int background;
        private int backgroundDark;
        private Fragment fragment;
        private boolean canGoForward = true;
        private boolean canGoBackward = true;

        public Builder background(int colorRes) {
            background = colorRes;
            return this;
        }

        public Builder backgroundDark(int colorRes) {
            backgroundDark = colorRes;
            return this;
        }

        /** A plain fragment that inflates the layout. */
        public Builder fragment(int layoutRes) {
            return fragment(LayoutFragment.newInstance(layoutRes));
        }

        public Builder fragment(Fragment fragment) {
            this.fragment = fragment;
            return this;
        }

        public Builder canGoForward(boolean canGoForward) {
            this.canGoForward = canGoForward;
            return this;
        }

        public Builder canGoBackward(boolean canGoBackward) {
            this.canGoBackward = canGoBackward;
            return this;
        }

        public FragmentSlide build() {
            return new FragmentSlide(this);
        }
    }

    public static class LayoutFragment extends Fragment {

        static LayoutFragment newInstance(int layoutRes) {
            LayoutFragment f = new LayoutFragment();
            Bundle args = new Bundle();
            args.putInt("layout", layoutRes);
            f.setArguments(args);
            return f;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(getArguments().getInt("layout"), container, false);
        }
    }
}
