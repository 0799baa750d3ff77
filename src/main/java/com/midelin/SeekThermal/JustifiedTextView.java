/*
 * Draws its own text line by line, using the TextView layout's line breaks, and stretches every
 * line except paragraph endings and the last line to the width of the widest line. onDraw measures
 * all lines to find that width, then passes each line to be stretched to drawJustifiedLine, which
 * spreads the spare width over the gaps between words; any other line is drawn as it is.
 */
package com.midelin.SeekThermal;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import app.settings.TypefaceHelper;

public class JustifiedTextView extends TextView {
	private static final String TAG = JustifiedTextView.class.getSimpleName();

	private int maxLineWidth = Integer.MIN_VALUE;
	private int lineY;

	public JustifiedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// apply custom font-style
		TypefaceHelper.applyTextStyle(context, attrs, this);
	}

	/**
	 * Each gap gets (maxLineWidth - sumWidth) / (words - 1) extra pixels, with words split on
	 * single spaces: a 200-pixel line of four words beside a 260-pixel widest line gets 20 extra
	 * pixels per gap.
	 */
	private void drawJustifiedLine(Canvas canvas, String line, float sumWidth) {
		// split line to the words and whitespaces
		String[] words = line.split(" ");
		// calculate the extra width for each whitespace
		float extraSpace = (maxLineWidth - sumWidth) / (words.length - 1);
		// draw each word
		float posX = 0;
		for (int x = 0; x < words.length; x++) {
			String word = words[x];
			canvas.drawText(word, posX, lineY, getPaint());
			posX += StaticLayout.getDesiredWidth(word, getPaint()) + extraSpace; // get x position for the next word
			if (x < (words.length - 1)) {
				canvas.drawText(" ", posX, lineY, getPaint());
				posX += StaticLayout.getDesiredWidth(" ", getPaint());
			}
		}
	}

	private boolean shouldJustify(String line) {		
		if (line.length() == 0) return false;		
		// A line ending in a newline closes a paragraph and stays left-aligned, and an empty line
		// is never justified.
		return (line.charAt( line.length() -1 ) != '\n');
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// update text paint
		TextPaint paint = getPaint();
		paint.setColor(getCurrentTextColor());
		paint.drawableState = getDrawableState();
		// init variables
		maxLineWidth = Integer.MIN_VALUE;
		// The cast requires the text to be a plain String.
		String text = (String) getText();
		lineY = 0;
		// The first baseline sits 1.5 text sizes below the top, and each later line moves down by
		// one line height.
		lineY += getTextSize() * 1.5;
		Layout layout = getLayout();
		// get max line length
		for (int i = 0; i < layout.getLineCount(); i++) {
			float lineWidth = StaticLayout.getDesiredWidth(text, layout.getLineStart(i), layout.getLineEnd(i), getPaint());
			if (lineWidth > maxLineWidth) {
				// Rounded to the nearest pixel.
				maxLineWidth = (int) (lineWidth + 0.5);
			}
		}
		// draw each line
		for (int i = 0; i < layout.getLineCount(); i++) {
			int lineStart = layout.getLineStart(i);
			int lineEnd = layout.getLineEnd(i);
			String line = text.substring(lineStart, lineEnd);
			float width = StaticLayout.getDesiredWidth(text, lineStart, lineEnd, getPaint());
			// if it`s a last line -> dont't justify
			if (shouldJustify(line) && i < layout.getLineCount() - 1) {
				drawJustifiedLine(canvas, line, width);
			} else {
				canvas.drawText(line, 0, lineY, paint);
			}
			lineY += getLineHeight();
		}
	}
}
