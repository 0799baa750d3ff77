/*
 * Keeps a sub-settings page title from running under the back button. After the normal frame
 * layout places the children, onLayout compares the button's right edge with where the title's
 * text starts and, when they meet, moves the text by rewriting the title view's left padding.
 */
package com.midelin.SeekThermal;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

public class SubItemTitleFrameLayout extends FrameLayout {
    private static final String logTag = SubItemTitleFrameLayout.class.getSimpleName();

    public SubItemTitleFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SubItemTitleFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // in case the layout changed size, make sure the title doesn't go over the button

        int width = getWidth();
        // Both ids must be found among this layout's children, since the results are used without
        // a null check.
        int buttonRight = findViewById(R.id.settings_back_button).getRight();
        View titleView = findViewById(R.id.text_sub_pref_title);
        final int titleLeft = titleView.getLeft() + titleView.getPaddingLeft();
        if (buttonRight < titleLeft) {
            // no overlap so we are ok
        } else {
            // Centers the title within this layout, for example width 400 and title width 200 give
            // a left of 100.
            int newTitleLeft = (width - titleView.getWidth()) / 2;
            if (newTitleLeft < 0) {
                newTitleLeft = 0;
            }

            int titlePadLeft = getResources().getDimensionPixelSize(R.dimen.pref_sub_title_padding_left);
            int titlePadRight = titleView.getPaddingRight();
            int titlePadTop = titleView.getPaddingTop();
            int titlePadBottom = titleView.getPaddingBottom();

            // With a button right edge of 80 and padding of 16, the floor is 96, so a centered
            // left of 100 is kept and anything up to 96 is raised to 96.
            int minLeft = buttonRight + titlePadLeft;
            if (newTitleLeft > minLeft) {
                // no overlap, so we're ok
            } else {
                newTitleLeft = minLeft;
                Log.w(logTag, "title overlap");
            }
            titleView.setPadding(newTitleLeft, titlePadTop, titlePadRight, titlePadBottom);
        }
    }
}
