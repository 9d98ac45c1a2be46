package com.renritec.android.rest.ui.widget;

import android.content.Context;
import android.widget.TextView;

/**
 * A text view built in code for notes added to a list, such as the local offers note below the
 * product offers. Its look (font, size, colours) is set by whoever adds it.
 */
public class CustomTextView extends TextView {

    public CustomTextView(Context context) {
        super(context);
    }
}
