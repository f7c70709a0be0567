package com.syrovia.view.text;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Under Robolectric's legacy graphics (pure Java, the same on x86 and Arm) every UTF-16 char measures 1 px and the font
 * metrics are 0, so a line's height is the paragraph spacing alone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class TextBlockTest {

    /** A bitmap canvas that also notes each piece of text drawn, as "text@x,y" (NBSP as '_'). */
    static class Recorder extends Canvas {
        final List<String> drawn = new ArrayList<>();

        Recorder() { super(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)); }

        @Override public void drawText(String text, float x, float y, Paint paint) {
            drawn.add(text + "@" + x + "," + y);
        }

        @Override public void drawTextRun(CharSequence text, int start, int end, int contextStart,
                int contextEnd, float x, float y, boolean isRtl, Paint paint) {
            drawn.add(text.subSequence(start, end).toString().replace('\u00a0', '_') + "@" + x);
        }
    }

    static List<String> draw(String text, int align, float maxWidth, float dx, float dy) {
        TextPaint paint = new TextPaint();
        paint.setTextSize(20);
        TextBlock block = new TextBlock(paint, text, 0, 0, 10, false, align, 0, maxWidth, 0);
        Recorder canvas = new Recorder();
        block.draw(canvas, paint, dx, dy);
        return canvas.drawn;
    }

    @Test
    public void paragraphsWithCjkAndEmojiDrawCenteredOnePerLine() {
        // Four lines (the blank one draws nothing but keeps its place), centred in 100 px.
        List<String> drawn = draw("One two\r\n\n段落 \uD83D\uDE00\nSupercalifragilistic", 1, 100, 5, 7);
        assertEquals(Arrays.asList("One two@51.5,7.0", "段落 \uD83D\uDE00@52.5,27.0",
                "Supercalifragilistic@45.0,37.0"), drawn);
    }

    @Test
    public void overLongWordShrinksTheWholeBlockInsteadOfBreaking() {
        // 20 px word in 10 px: no break, the block is drawn at half width, so x is doubled.
        assertEquals(Arrays.asList("Supercalifragilistic@10.0,0.0"),
                draw("Supercalifragilistic", 0, 10, 5, 0));
        // The short line is centred within the widest line, then shrunk with it.
        assertEquals(Arrays.asList("ab@9.0,0.0", "Supercalifragilistic@0.0,10.0"),
                draw("ab\nSupercalifragilistic", 1, 10, 0, 0));
        // Too wide and too tall (10 px in 5): halved both ways, drawn at 10,100 it stays in 10..20 x 100..105.
        TextPaint paint = new TextPaint();
        TextBlock block = new TextBlock(paint, "ab\nSupercalifragilistic", 0, 0, 10, false, 2, 0, 10, 5);
        Recorder canvas = new Recorder();
        block.draw(canvas, paint, 10, 100);
        assertEquals(Arrays.asList("ab@38.0,200.0", "Supercalifragilistic@20.0,210.0"), canvas.drawn);
        // Right alignment within a wide enough box.
        assertEquals(Arrays.asList("abc@97.0,0.0"), draw("abc", 2, 100, 0, 0));
    }

    @Test
    public void emptyTextAndLineBreakRules() {
        assertEquals(0, draw("", 1, 100, 0, 0).size());
        assertEquals(0, draw(null, 3, 100, 0, 0).size());
        assertEquals(0, draw("\n\n", 1, 100, 0, 0).size());
        assertArrayEquals(new String[]{null}, TextBlock.splitLines(""));
        assertArrayEquals(new String[]{"a", "b", "c", ""}, TextBlock.splitLines("a\r\r\nb\rc\n"));
        assertArrayEquals(new String[]{"a", "", "b"}, TextBlock.splitLines("a\r\n\r\nb"));
    }

    @Test
    public void justifiedLinesSpreadWholeCodePoints() {
        // A justified line gets a scaled NBSP between characters; the emoji's surrogate pair stays whole.
        assertEquals(Arrays.asList("a@0.0", "_@1.0", "\uD83D\uDE00@2.0", "_@4.0", "段@5.0"),
                draw("a\uD83D\uDE00段", 3, 100, 0, 0));
        // A lone emoji is one character, so it is centred rather than spread.
        assertEquals(Arrays.asList("\uD83D\uDE00@49.0,0.0"), draw("\uD83D\uDE00", 3, 100, 0, 0));
    }
}
