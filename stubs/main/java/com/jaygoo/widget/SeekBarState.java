// Replacement of the RangeSeekBar library (no registry serves it): one thumb's state, as the app reads it.
package com.jaygoo.widget;

public class SeekBarState {
    public float value;
}
