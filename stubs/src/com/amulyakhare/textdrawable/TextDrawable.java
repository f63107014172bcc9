// Stand-in for the TextDrawable library (not served by a registry): a round drawable filled with
// a colour and showing a few letters, built through the builder chain the app calls.
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

public class TextDrawable extends ShapeDrawable {

    private final String mText;
    private final int mWidth;
    private final int mHeight;
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private TextDrawable(Builder builder) {
        super(new OvalShape());
        mText = builder.mText;
        mWidth = builder.mWidth;
        mHeight = builder.mHeight;
        getPaint().setColor(builder.mColor);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect bounds = getBounds();
        // This stub always sizes the text to half the smaller side of the bounds. The library
        // instead uses the width and height set on the builder when they are given, and a font
        // size set on the builder over both.
        mTextPaint.setTextSize(Math.min(bounds.width(), bounds.height()) / 2f);
        float baseline = bounds.exactCenterY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
        canvas.drawText(mText, bounds.exactCenterX(), baseline, mTextPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return mWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mHeight;
    }

    public static class Builder {
        private String mText = "";
        private int mColor = Color.GRAY;
        private int mWidth = -1;
        private int mHeight = -1;

        public Builder beginConfig() {
            return this;
        }

        public Builder width(int width) {
            mWidth = width;
            return this;
        }

        public Builder height(int height) {
            mHeight = height;
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        public TextDrawable buildRound(String text, int color) {
            mText = text;
            mColor = color;
            return new TextDrawable(this);
        }
    }
}
