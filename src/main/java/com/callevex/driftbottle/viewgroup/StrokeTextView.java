/*
 * Draws text with a coloured outline, and optionally a vertical gradient fill, in a font loaded
 * from the assets. onDraw first paints the text with strokePaint, filled and stroked 3 px wide in
 * strokeColor. It then lets AppCompatTextView draw the normal text on top, so only the rim of the
 * stroke stays visible. A second TextView, fillTextView, is built from the same attributes and
 * kept in step on text, typeface, layout params, measure and layout, but this class never draws
 * it.
 */
package com.callevex.driftbottle.viewgroup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

public class StrokeTextView extends AppCompatTextView {
    public TextView fillTextView;
    public int strokeColor;
    public String fontPath;
    public boolean strokeEnabled;
    public TextPaint strokePaint;

    public boolean gradientEnabled;
    public String gradientStartColor;
    public String gradientEndColor;

    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.fillTextView = null;
        // By default the stroke is on and the gradient is off, and the font file is read from the
        // assets at fontPath.
        this.strokeColor = Color.parseColor("#c1761e");
        this.fontPath = "fonts/FZPTYJW.TTF";
        this.strokeEnabled = true;
        this.gradientEnabled = false;
        this.gradientStartColor = "#fffe8f";
        this.gradientEndColor = "#f8a81c";
        this.fillTextView = new TextView(context, attrs);
    }

    private void setGradient(TextView textView) {
        Shader shader = new LinearGradient(0.0f, 0.0f, 0.0f, (float) textView.getHeight(), new int[]{Color.parseColor("#FF0000"), Color.parseColor("#FFFF00")}, new float[]{0.0f, 1.0f}, Shader.TileMode.CLAMP);
        textView.getPaint().setShader(shader);
        textView.invalidate();
    }

    /**
     * Neither setter invalidates, so a new colour or font path shows up only on the next draw or
     * measure.
     */
    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    public void setFontPath(String fontPath) {
        this.fontPath = fontPath;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The typeface is created from assets on every draw, so fontPath must name an existing
        // asset file.
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), this.fontPath);
        if (this.gradientEnabled) {
            // The gradient runs top to bottom over the view's height. It is cleared when disabled
            // so that an earlier shader is not reused.
            getPaint().setShader(new LinearGradient(0.0f, 0.0f, 0.0f, (float) getHeight(), new int[]{Color.parseColor(this.gradientStartColor), Color.parseColor(this.gradientEndColor)}, new float[]{0.0f, 1.0f}, Shader.TileMode.CLAMP));
        } else {
            getPaint().setShader(null);
        }
        if (this.strokeEnabled) {
            if (this.strokePaint == null) {
                this.strokePaint = new TextPaint();
            }
            TextPaint textPaint = getPaint();
            // Size, flags and alpha are copied from the main paint on each draw, so the outline
            // follows changes to the text.
            this.strokePaint.setTextSize(textPaint.getTextSize());
            this.strokePaint.setTypeface(typeface);
            this.strokePaint.setFlags(textPaint.getFlags());
            this.strokePaint.setAlpha(textPaint.getAlpha());
            this.strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            this.strokePaint.setColor(this.strokeColor);
            this.strokePaint.setStrokeWidth(3.0f);
            String text = getText().toString();
            // The outline is centred on the full view width at the first line's baseline. It
            // therefore sits under the main text only when the text is a single, horizontally
            // centred line.
            canvas.drawText(text, (((float) getWidth()) - this.strokePaint.measureText(text)) / 2.0f, (float) getBaseline(), this.strokePaint);
        }
        super.onDraw(canvas);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        this.fillTextView.layout(left, top, right, bottom);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), this.fontPath);
        CharSequence text = this.fillTextView.getText();
        // Text and typeface are copied only when the text has changed, and postInvalidate asks for
        // a redraw with the new typeface.
        if (text == null || !text.equals(getText())) {
            this.fillTextView.setText(getText());
            this.fillTextView.setTypeface(typeface);
            setTypeface(typeface);
            postInvalidate();
        }
        this.fillTextView.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
        super.setLayoutParams(layoutParams);
        this.fillTextView.setLayoutParams(layoutParams);
    }
}
