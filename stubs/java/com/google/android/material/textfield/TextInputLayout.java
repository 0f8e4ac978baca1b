/*
 * Stand-in for Material Components' TextInputLayout: a horizontal LinearLayout around its field;
 * an end icon (a framework drawable) is added when a click listener is set for it.
 */
package com.google.android.material.textfield;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class TextInputLayout extends LinearLayout {

    private ImageButton endIcon;

    public TextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setEndIconOnClickListener(View.OnClickListener listener) {
        if (endIcon == null) {
            endIcon = new ImageButton(getContext());
            endIcon.setImageResource(android.R.drawable.ic_menu_search);
            addView(endIcon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        endIcon.setOnClickListener(listener);
    }
}
