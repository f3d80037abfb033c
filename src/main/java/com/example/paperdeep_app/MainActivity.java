/*
 * Declares a final activity subclass exposing one static constant set to zero.
 */
package com.example.paperdeep_app;

import activity.BaseActivity;

public final class MainActivity extends BaseActivity {
    public static final int initialValue;

    static {
        // Assigned here rather than inline, so it is not a compile-time constant.
        initialValue = 0;
    }
}
