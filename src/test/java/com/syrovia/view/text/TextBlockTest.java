package com.syrovia.view.text;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TextBlockTest {
    @Test
    public void explore() {
        TextPaint p = new TextPaint();
        p.setTextSize(20);
        Paint.FontMetrics fm = p.getFontMetrics();
        System.out.println("FM " + fm.ascent + " " + fm.descent + " measure " + p.measureText("abc") + " nbsp " + p.measureText("\u00a0")
            + " desired " + Layout.getDesiredWidth("abc", p) + " emoji " + Layout.getDesiredWidth("a\uD83D\uDE00段", p));
        TextBlock b = new TextBlock(p, "One two\r\n\n段落 \uD83D\uDE00\nSupercalifragilistic", 0, 0, 10, false, 1, 0, 100, 0);
        Canvas c = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        b.draw(c, p, 5, 7);
        ShadowCanvas sc = shadowOf(c);
        for (int i = 0; i < sc.getTextHistoryCount(); i++) {
            ShadowCanvas.TextHistoryEvent e = sc.getDrawnTextEvent(i);
            System.out.println("EV " + e.text + " " + e.x + " " + e.y);
        }
        System.out.println("DESC " + sc.getDescription());
        TextBlock j = new TextBlock(p, "a\uD83D\uDE00段", 0, 0, 0, false, 3, 0, 100, 0);
        Canvas c2 = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)) {
            @Override public void drawTextRun(CharSequence t, int s, int e, int cs, int ce, float x, float y, boolean r, Paint pp) {
                System.out.println("RUN " + t.subSequence(s, e).toString().replace('\u00a0', '_') + " " + x + " " + y);
            }
            @Override public void drawText(CharSequence t, int s, int e, float x, float y, Paint pp) {
                System.out.println("CS " + t.subSequence(s, e) + " " + x + " " + y);
            }
            @Override public void drawText(char[] t, int s, int n, float x, float y, Paint pp) {
                System.out.println("CH " + new String(t, s, n).replace('\u00a0', '_') + " " + x + " " + y);
            }
        };
        j.draw(c2, p, 0, 0);
        ShadowCanvas s2 = shadowOf(c2);
        for (int i = 0; i < s2.getTextHistoryCount(); i++) {
            ShadowCanvas.TextHistoryEvent e = s2.getDrawnTextEvent(i);
            System.out.println("EV2 " + e.text + " " + e.x + " " + e.y);
        }
        System.out.println("DESC2 " + s2.getDescription());
    }
}
