package com.syrovia.view.text;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ScaleXSpan;

import com.syrovia.common.StringUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;

public final class TextBlock {
    private float alignOffset;
    private float baseline;
    private float maxWidth;
    private float scaleX;
    private float scaleY;
    private float textSize;
    private float totalHeight;

    private ArrayList<TextLine> lines = new ArrayList<>();

    final class TextLine {
        TextDirectionHeuristic direction;
        float lineHeight;
        float offsetX;
        float scaleFactor;
        boolean scaled;
        CharSequence text;
        float width;

        TextLine(TextDirectionHeuristic direction, CharSequence text) {
            this.direction = direction;
            this.text = text;
        }

        final void arrange(float width, int alignment) {
            this.offsetX = 0.0f;
            this.scaled = false;
            float requiredWidth = this.width;
            if (requiredWidth >= 0.001f) {
                switch (alignment) {
                    case 0:
                        if (requiredWidth < width + 0.001f) {
                            return;
                        }
                        this.scaleFactor = width / requiredWidth;
                        this.scaled = true;
                        return;
                    case 1:
                        if (requiredWidth < width + 0.001f) {
                            this.offsetX = (width - requiredWidth) / 2.0f;
                            return;
                        }
                        this.scaleFactor = width / requiredWidth;
                        this.scaled = true;
                        return;
                    case 2:
                        if (requiredWidth < width + 0.001f) {
                            this.offsetX = width - requiredWidth;
                            return;
                        }
                        this.scaleFactor = width / requiredWidth;
                        this.scaled = true;
                        return;
                    case 3:
                        if (Math.abs(requiredWidth - width) < 0.001f) {
                            return;
                        }
                        this.scaleFactor = width / this.width;
                        this.scaled = true;
                        return;
                    default:
                        return;
                }
            }
        }
    }

    public TextBlock(Paint paint, String str, float innerMargin, float lineSpacing, float paragraphSpacing, boolean autoFit, int align, int vAlign, float maxWidth, float maxHeight) {
        float maxLineWidth;
        float layoutHeight;
        TextPaint textPaint = paint instanceof TextPaint ? (TextPaint) paint : new TextPaint(paint);
        boolean widthLimited = maxWidth >= 0.001f && maxWidth <= Float.MAX_VALUE;
        float widthLimit = widthLimited ? maxWidth : Float.MAX_VALUE;
        boolean heightLimited = maxHeight >= 0.001f && maxHeight <= Float.MAX_VALUE;
        float heightLimit = heightLimited ? maxHeight : Float.MAX_VALUE;
        boolean hasLineSpacing = lineSpacing >= 0.001f && lineSpacing <= Float.MAX_VALUE;
        if (!hasLineSpacing) {
            lineSpacing = 0.0f;
        }
        boolean hasParagraphSpacing = paragraphSpacing >= 0.001f && paragraphSpacing <= Float.MAX_VALUE;
        if (!hasParagraphSpacing) {
            paragraphSpacing = 0.0f;
        }
        String[] splitLines = splitLines(str);
        CharSequence[] lineTexts = splitLines;
        TextDirectionHeuristic[] directions = new TextDirectionHeuristic[lineTexts.length];
        for (int i = lineTexts.length - 1; i >= 0; i--) {
            CharSequence s = splitLines[i];
            if (!TextUtils.isEmpty(s)) {
                directions[i] = TextDirectionHeuristics.FIRSTSTRONG_LTR.isRtl(s, 0, s.length()) ? TextDirectionHeuristics.RTL : TextDirectionHeuristics.LTR;
            }
        }
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        float lineHeight = getLineHeight(textPaint);
        // Character spacing is emulated by scaling non-breaking spaces between characters
        float spaceWidth = textPaint.measureText(new char[]{'\u00a0'}, 0, 1);
        if (hasLineSpacing) {
            lineTexts = spreadLines(lineTexts, lineSpacing / spaceWidth);
        }
        for (int i = 0; i < lineTexts.length; i++) {
            this.lines.add(new TextLine(directions[i], lineTexts[i]));
        }
        Iterator<TextLine> lineIterator = this.lines.iterator();
        while (true) {
            if (!lineIterator.hasNext()) {
                break;
            }
            TextLine line = lineIterator.next();
            line.lineHeight = lineHeight;
            if (!TextUtils.isEmpty(line.text)) {
                if (!(line.text instanceof String)) {
                    int len = line.text.length();
                    if (line.text.charAt(0) != 160) {
                        if (line.text.charAt(len - 1) == 160) {
                            line.text = line.text.subSequence(0, len - 1);
                        }
                    } else if (len < 2 || line.text.charAt(len - 1) != 160) {
                        line.text = line.text.subSequence(1, len);
                    } else {
                        line.text = line.text.subSequence(1, len - 1);
                    }
                    if (line.text.length() <= 1) {
                        line.text = line.text.toString();
                    }
                }
                line.width = Layout.getDesiredWidth(line.text, textPaint);
            }
        }
        float widestLine = 0.0f;
        Iterator<TextLine> it = this.lines.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            TextLine line = it.next();
            if (widestLine < line.width) {
                widestLine = line.width;
            }
        }
        float blockHeight = this.lines.size() * lineHeight;
        if (hasParagraphSpacing && this.lines.size() > 1) {
            blockHeight += (this.lines.size() - 1) * paragraphSpacing;
            for (int i = this.lines.size() - 2; i >= 0; i--) {
                this.lines.get(i).lineHeight += paragraphSpacing;
            }
        }
        this.textSize = textPaint.getTextSize();
        this.maxWidth = widestLine;
        this.totalHeight = blockHeight;
        if (!widthLimited) {
            maxLineWidth = widestLine;
            this.scaleX = 1.0f;
        } else if (widestLine > widthLimit) {
            maxLineWidth = widestLine;
            this.scaleX = widthLimit / widestLine;
        } else {
            maxLineWidth = widthLimit;
            this.scaleX = 1.0f;
        }
        if (!heightLimited) {
            layoutHeight = blockHeight;
            this.scaleY = 1.0f;
        } else if (this.totalHeight > heightLimit) {
            layoutHeight = blockHeight;
            this.scaleY = heightLimit / this.totalHeight;
        } else {
            layoutHeight = heightLimit;
            this.scaleY = 1.0f;
        }
        if (widthLimited) {
            switch (align) {
                case 0:
                case 1:
                case 2:
                    Iterator<TextLine> alignIterator = this.lines.iterator();
                    while (alignIterator.hasNext()) {
                        alignIterator.next().arrange(maxLineWidth, align);
                    }
                    break;
                case 3:
                    for (TextLine line : this.lines) {
                        int charCount = StringUtil.codePointCount(line.text);
                        if (charCount > 1) {
                            float remain = maxLineWidth - line.width;
                            // A spread text already holds a separator after each character
                            if (line.text instanceof SpannableString) {
                                charCount /= 2;
                            } else {
                                charCount--;
                            }
                            for (float ratio = remain / charCount; ratio > 0.0f; ratio -= 0.5f) {
                                line.text = spreadCharacters(line.text, (lineSpacing + ratio) / spaceWidth);
                                line.width = Layout.getDesiredWidth(line.text, textPaint);
                                if (line.width <= maxLineWidth) {
                                    break;
                                }
                            }
                            line.arrange(maxLineWidth, 3);
                        } else {
                            line.arrange(maxLineWidth, 1);
                        }
                    }
                    break;
            }
        }
        float offsetY = 0.0f;
        if (heightLimited && layoutHeight > this.totalHeight) {
            switch (vAlign) {
                case 1:
                    offsetY = (layoutHeight - this.totalHeight) / 2.0f;
                    break;
                case 2:
                    offsetY = layoutHeight - this.totalHeight;
                    break;
                case 3:
                    if (this.lines.size() <= 1) {
                        offsetY = (layoutHeight - this.totalHeight) / 2.0f;
                        break;
                    } else {
                        float extraSpacing = (layoutHeight - this.totalHeight) / (this.lines.size() - 1);
                        for (int i = this.lines.size() - 2; i >= 0; i--) {
                            this.lines.get(i).lineHeight += extraSpacing;
                        }
                        break;
                    }
            }
        }
        this.alignOffset = offsetY;
        this.baseline = -fontMetrics.ascent;
    }

    public final void draw(Canvas canvas, Paint paint, float dx, float dy) {
        Iterator<TextLine> drawIterator;
        Iterator<TextLine> it = this.lines.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            TextLine l = it.next();
            if (!TextUtils.isEmpty(l.text)) {
                int sp = canvas.save();
                try {
                    TextPaint tp = paint instanceof TextPaint ? (TextPaint) paint : new TextPaint(paint);
                    tp.setAntiAlias(true);
                    tp.setTextSize(this.textSize);
                    tp.setStyle(Paint.Style.FILL);
                    canvas.scale(this.scaleX, this.scaleY, 0.0f, 0.0f);
                    float x = dx;
                    float y = dy / this.scaleY + this.alignOffset;
                    drawIterator = this.lines.iterator();
                    while (true) {
                        if (!(drawIterator.hasNext())) {
                            break;
                        }
                        TextLine current = drawIterator.next();
                        if (!TextUtils.isEmpty(current.text)) {
                            if (!(current.text instanceof String)) {
                                float translateX = current.offsetX + x / this.scaleX;
                                canvas.translate(translateX, y);
                                StaticLayout sl = createStaticLayout(current.text, tp, (int) Math.ceil(current.width / this.scaleX), current.direction);
                                if (current.scaled) {
                                    canvas.scale(current.scaleFactor, 1.0f, 0.0f, 0.0f);
                                    sl.draw(canvas);
                                    canvas.scale(1.0f / current.scaleFactor, 1.0f, 0.0f, 0.0f);
                                } else {
                                    sl.draw(canvas);
                                }
                                canvas.translate(-translateX, -y);
                            } else if (current.scaled) {
                                canvas.scale(current.scaleFactor, 1.0f, 0.0f, 0.0f);
                                canvas.drawText(current.text.toString(), (current.offsetX + x / this.scaleX) / current.scaleFactor, this.baseline + y, tp);
                                canvas.scale(1.0f / current.scaleFactor, 1.0f, 0.0f, 0.0f);
                            } else {
                                canvas.drawText(current.text.toString(), current.offsetX + x / this.scaleX, this.baseline + y, tp);
                            }
                        }
                        y += current.lineHeight;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                } finally {
                    canvas.restoreToCount(sp);
                }
                return;
            }
        }
    }

    public static float getLineHeight(Paint p) {
        Paint.FontMetrics fm = p.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    private static StaticLayout createStaticLayout(CharSequence source, TextPaint paint, int width, TextDirectionHeuristic dir) {
        return createLayout(source, 0, source.length(), paint, width, dir);
    }

    private static StaticLayout createLayout(CharSequence source, int start, int end, TextPaint paint, int width, TextDirectionHeuristic dir) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return StaticLayout.Builder.obtain(source, start, end, paint, width).setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY).setIncludePad(false).setTextDirection(dir).build();
        }
        try {
            Constructor<StaticLayout> constructor = StaticLayout.class.getConstructor(CharSequence.class, int.class, int.class, TextPaint.class, int.class, Layout.Alignment.class, TextDirectionHeuristic.class, float.class, float.class, boolean.class);
            return constructor.newInstance(source, Integer.valueOf(start), Integer.valueOf(end), paint, Integer.valueOf(width), Layout.Alignment.ALIGN_NORMAL, dir, Float.valueOf(1.0f), Float.valueOf(0.0f), Boolean.FALSE);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return new StaticLayout(source, start, end, paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
    }

    public static String[] splitLines(String source) {
        if (TextUtils.isEmpty(source)) {
            return new String[]{null};
        }
        String s = source.replace("\r\r\n", "\n").replace("\r\n", "\n").replace("\r", "\n");
        boolean endByNewLine = s.endsWith("\n");
        String[] parts = StringUtil.split(endByNewLine ? s + " " : s, "\n");
        if (parts == null) {
            return new String[]{null};
        }
        if (endByNewLine && parts.length > 0 && parts[parts.length - 1].equals(" ")) {
            parts[parts.length - 1] = "";
        }
        return parts;
    }

    private static CharSequence spreadCharacters(CharSequence source, float scaleX) {
        if (source == null || source.length() <= 1) {
            return source;
        }
        int len = source.length();
        StringBuffer s = new StringBuffer(len << 1);
        for (int i = 0; i < len; i++) {
            if (source.charAt(i) != 160) {
                if (s.length() > 0) {
                    s.append('\u00a0');
                }
                s.append(source.charAt(i));
                if (Character.charCount(StringUtil.codePointAt(source, i)) > 1) {
                    i++;
                    s.append(source.charAt(i));
                }
            }
        }
        SpannableString ret = new SpannableString(s);
        int spreadLength = s.length();
        for (int i = 0; i < spreadLength; i++) {
            if (s.charAt(i) == 160) {
                ret.setSpan(new ScaleXSpan(scaleX), i, i + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
        return ret;
    }

    private CharSequence[] spreadLines(CharSequence[] source, float scaleX) {
        CharSequence[] ret = new CharSequence[source.length];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = spreadCharacters(source[i], scaleX);
        }
        return ret;
    }
}
