/*
 * Builds MainActivity once, with no surface given, and checks the first screen: four code cells
 * holding a four-digit code, the device model as badge, the waiting status, and a logo with
 * exactly one gold color span. tearDown stops the activity only if a test created one.
 */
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
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Tv tv;

    @After
    public void tearDown() {
        if (tv != null) tv.controller.stop();
    }

    @Test
    public void launchShowsCodeNameStatusAndGoldLogo() {
        tv = new Tv();
        MainActivity a = tv.activity;

        LinearLayout cells = a.findViewById(R.id.cells);
        assertEquals(4, cells.getChildCount());
        String code = tv.code();
        assertTrue(code, code.matches("\\d{4}"));
        assertEquals(Build.MODEL, tv.text(R.id.badge));
        assertEquals(a.getString(R.string.status_waiting), tv.text(R.id.status));

        Spanned logo = (Spanned) ((TextView) a.findViewById(R.id.logo)).getText();
        ForegroundColorSpan[] gold = logo.getSpans(0, logo.length(), ForegroundColorSpan.class);
        assertEquals(1, gold.length);
        assertEquals(0, logo.getSpanStart(gold[0]));
        // The span end is exclusive, so the gold covers the logo's first two characters, indices 0
        // and 1.
        assertEquals(2, logo.getSpanEnd(gold[0]));
        assertEquals(a.getColor(R.color.gold), gold[0].getForegroundColor());
    }
}
