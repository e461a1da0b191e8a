package com.jalririx.playback;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host part: Robolectric's own spinner shadow calls the selection listener at once on every
 * setSelection, which a device never does; this one leaves setSelection to the framework, which
 * tells the listener on the next layout and only when the selection changed.
 */
@Implements(AbsSpinner.class)
public class DeviceSpinnerShadow extends ShadowAbsSpinner {
    @RealObject
    private AbsSpinner realSpinner;

    @Implementation
    @Override
    protected void setSelection(int position) {
        reflector(SpinnerReflector.class, realSpinner).setSelection(position);
    }

    @ForType(AbsSpinner.class)
    interface SpinnerReflector {
        @Direct
        void setSelection(int position);
    }
}
