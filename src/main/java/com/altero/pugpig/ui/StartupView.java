/*
 * An Android View subclass built from a context alone, with a package-level progress setter.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.view.View;

public class StartupView extends View {

    void setProgress(float progress) {
    }

    public StartupView(Context context) {
        super(context);
    }

}
