/*
 * Builds and paints a translucent license notice. create picks the text from the license state and
 * returns null for a valid license whose type is not the trial one, so callers draw only when a
 * message exists. The constructor splits the text into lines and records the widest measured line.
 * draw uses that width to scale the block to the bounds and stacks the lines around their vertical
 * center.
 */
package com.soldario.aiCharts.Base;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Log;

import com.soldario.license.LicenseData;

import java.text.MessageFormat;

/**
 * Draw to certain area transparent license warning.
 */
final class LicenseMessage {
    // ----------------------------------------------- constants ---------------------------------------
    private static final String TAG = "aiCharts";
    private static final String TRIAL = "Trial";
    private static final String MSG_LIC_MISSING = "License file is invalid or missing. \nPlease place proper license.lic to /assets folder.";
    private static final String MSG_LIC_TRIAL = "aiCharts is running with trial license.\nContact sales@vendor.example for purchase.\nExpire date {0, date, MMM dd, yyyy}";
    private static final String MSG_LIC_EXPIRED = "License trial period has expired {0, date, MMM dd, yyyy}. Please update license.";
    // ----------------------------------------------- members -----------------------------------------

    private final String[] m_messageLines;
    private final TextPaint m_blackPaint;
    private final TextPaint m_whitePaint;
    private final float m_maxLine;

    // ----------------------------------------------- object life -------------------------------------

    /**
     * @param message Text of it.
     */
    private LicenseMessage(String message) {
        // Line breaks become separate entries because Canvas.drawText does not break text by
        // itself.
        m_messageLines = message.split("\n");

        m_whitePaint = new TextPaint();
        m_whitePaint.setAntiAlias(true);
        m_whitePaint.setTextAlign(Paint.Align.CENTER);
        m_whitePaint.setColor(Color.argb(160, 255, 255, 255));
        m_whitePaint.setTypeface(Typeface.DEFAULT_BOLD);
        // The black paint copies the white one, sharing antialiasing, centered alignment and bold
        // typeface; only color and shadow differ, and both keep alpha 160.
        m_blackPaint = new TextPaint(m_whitePaint);
        m_blackPaint.setColor(Color.argb(160, 0, 0, 0));
        m_blackPaint.setShadowLayer(2.0f, 0, 0, Color.BLACK);

        float maxLineWidth = 0;
        for (int i = 0; i < m_messageLines.length; i++) {
            maxLineWidth = Math.max(maxLineWidth, m_blackPaint.measureText(m_messageLines[i]));
        }
        m_maxLine = maxLineWidth;
    }

    /**
     * @exclude
     */
    public static final LicenseMessage create(LicenseData license) {
        final LicenseMessage result;

        // Cases are tested in order: missing license, then invalid license, then trial. The
        // expiration date fills the {0} date placeholder through MessageFormat.
        if (license == null) {
            Log.w(TAG, MSG_LIC_MISSING);
            result = new LicenseMessage(MSG_LIC_MISSING);
        } else if (!license.isValid()) {
            final MessageFormat mf = new MessageFormat(MSG_LIC_EXPIRED);
            final String message = mf.format(new Object[]{license.getExpirationDate()});
            Log.w(TAG, message);
            result = new LicenseMessage(message);
        } else if (TRIAL.equals(license.getLicenceType())) {
            final MessageFormat mf = new MessageFormat(MSG_LIC_TRIAL);

            final String message = mf.format(new Object[]{license.getExpirationDate()});
            Log.i(TAG, MSG_LIC_TRIAL);
            result = new LicenseMessage(message);
        } else {
            result = null;
        }

        return result;
    }

    // ----------------------------------------------- public toolkit ----------------------------------

    /**
     * Render this Message to certain space.
     *
     * @param canvas     contains drawing surface
     * @param drawBounds bounds to be used as brush placement area
     */
    public void draw(Canvas canvas, Rect drawBounds) {
        final float cX = drawBounds.centerX();
        float cY = drawBounds.centerY();

        final float lineHeight = m_blackPaint.getTextSize();
        final float scale = (drawBounds.width() * 0.9f) / m_maxLine;

        // The save/restore pair keeps the scale from affecting later drawing on the same canvas.
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.scale(scale, scale, cX, cY);

        // Moves up by half the block height: with 3 lines of height 12, the first baseline starts
        // 18 above center.
        cY = cY - ((m_messageLines.length * lineHeight) / 2);
        for (int i = 0; i < m_messageLines.length; i++) {
            canvas.drawText(m_messageLines[i], cX, cY, m_blackPaint);
            // The white pass is drawn one unit down-right over the shadowed black pass.
            canvas.drawText(m_messageLines[i], cX + 1, cY + 1, m_whitePaint);
            cY += lineHeight;
        }

        canvas.restore();
    }
}
