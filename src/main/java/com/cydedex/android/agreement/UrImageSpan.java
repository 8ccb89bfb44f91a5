/*
 * Draws an image inside text so that it is vertically centred on its line. getSize reshapes the
 * line's font metrics around the drawable's height, and draw shifts the canvas so the drawable
 * sits midway between the line's top and bottom.
 */
package com.cydedex.android.agreement;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.FontMetricsInt;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * 处理表情图片与文本的对齐问题
 * 修复表情与文本显示是的对齐问题
 */
public class UrImageSpan extends ImageSpan {

	public UrImageSpan(Context context, Bitmap b) {
		super(context, b);
	}

	public UrImageSpan(Context context, Bitmap b, int verticalAlignment) {
		super(context, b, verticalAlignment);
	}

	public UrImageSpan(Drawable b) {
		super(b);
	}

	/**
	 * The new metrics make the span exactly as tall as the drawable, raised by a quarter of the
	 * font height. For example, a drawable of 40 and a font of 32 give top -28 and bottom 12. The
	 * width is the bounds' right edge, and any exception yields 20.
	 */
	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end,
			FontMetricsInt fm) {
		int tempDescent = 0 ;
		int tempTop= 0;
		Drawable d;
		try {
			d = getDrawable();
			Rect rect = d.getBounds();
			if (fm != null ) {
				FontMetricsInt fmPaint = paint.getFontMetricsInt();
				int fontHeight = fmPaint.bottom - fmPaint.top;
				int drHeight = rect.bottom - rect.top;
				
				tempDescent = drHeight / 2 - fontHeight / 4;
				tempTop = -(drHeight / 2 + fontHeight / 4);
				
			    fm.ascent = tempTop ;
				fm.top = fm.ascent ;
				fm.bottom = tempDescent ; 
				fm.descent = fm.bottom;
				
			}
			return rect.right;
		} catch (Exception e) {
			return 20 ;
		}
	}

	/**
	 * bounds.bottom is used as the drawable's height. With top 0, bottom 60 and height 40, the
	 * shift is 10. The restore in finally undoes the translation even when drawing throws.
	 */
	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end,
			float x, int top, int y, int bottom, Paint paint) {
		canvas.save();
		try {
			Drawable d = getDrawable();
			int haveHeight = bottom - top ;
			int transY = 0 ;
			int dHeight = d.getBounds().bottom;
			transY = (haveHeight - dHeight)/2 + top;
			canvas.translate(x, transY);
			d.draw(canvas);
		} catch (Exception e) {
		} finally {
			canvas.restore();
		}
	}

}
