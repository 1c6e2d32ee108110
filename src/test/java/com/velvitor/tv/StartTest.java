package com.velvitor.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) controller.stop();
    }

    @Test
    public void launchShowsCodeNameStatusAndGoldLogo() {
        controller = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
        ShadowLooper.idleMainLooper();
        MainActivity a = controller.get();

        LinearLayout cells = a.findViewById(R.id.cells);
        assertEquals(4, cells.getChildCount());
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            code.append(((TextView) ((android.view.ViewGroup) cells.getChildAt(i)).getChildAt(0)).getText());
        }
        assertTrue(code.toString(), code.toString().matches("\\d{4}"));
        assertEquals(Build.MODEL, ((TextView) a.findViewById(R.id.badge)).getText().toString());
        assertEquals(a.getString(R.string.status_waiting), ((TextView) a.findViewById(R.id.status)).getText().toString());

        Spanned logo = (Spanned) ((TextView) a.findViewById(R.id.logo)).getText();
        ForegroundColorSpan[] gold = logo.getSpans(0, logo.length(), ForegroundColorSpan.class);
        assertEquals(1, gold.length);
        assertEquals(0, logo.getSpanStart(gold[0]));
        assertEquals(2, logo.getSpanEnd(gold[0]));
        assertEquals(a.getColor(R.color.gold), gold[0].getForegroundColor());
    }
}
