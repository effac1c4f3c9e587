/*
 * Computes placement rectangles for chart elements. Each method takes a size plus a horizontal and
 * a vertical alignment, resolves each axis in its own switch, and writes left/right and then
 * top/bottom into a caller-supplied rectangle or a new one. Alignment comes either as Alignment
 * values or packed into one int, with the horizontal choice in the low four bits and the vertical
 * choice in the next four. toGravity, toHorizontal and toVertical convert between the two forms.
 * The methods keep no state: the inside variants anchor to the bounds' own edges, while the around
 * variants place the box outside a rectangle or against a point.
 */
package com.soldario.aiCharts.Base;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import com.soldario.aiCharts.Enums.Alignment;

class LayoutUtils {
    /**
     * The vertical choice sits in bits 4–7, so it is masked with 0xf0 and then shifted right by
     * this offset; for example, gravity 0x21 gives horizontal 1 and vertical 2.
     */
    private static final int c_vOffset = 4;
    private static final int c_hMask = 0x0f;
    private static final int c_vMask = 0xf0;
    /**
     * These are the nibble values the int overloads match. Any other nibble (3 to 15) falls to the
     * default branch and leaves that axis of outRect as it was.
     */
    private static final int c_near = 0;
    private static final int c_center = 1;
    private static final int c_far = 2;

    /**
     * Only outRect is written, and only for axes whose nibble matches a case; fields of an
     * unmatched axis keep their earlier values. Example: bounds left 0 and right 100, width 30,
     * horizontal nibble 2 gives left 70 and right 100.
     */
    public static void layoutInsideRect(Rect boundsRect, float width, float height, int gravity, RectF outRect) {
        switch (gravity & c_hMask) {
            case c_near:
                outRect.left = boundsRect.left;
                outRect.right = outRect.left + width;
                break;
            case c_center:
                float center = boundsRect.centerX();
                outRect.left = center - width / 2;
                outRect.right = center + width / 2;
                break;
            case c_far:
                outRect.right = boundsRect.right;
                outRect.left = outRect.right - width;
                break;
            default:
                break;
        }

        // The vertical nibble must be masked and then shifted before it is compared with 0, 1 and
        // 2.
        switch ((gravity & c_vMask) >> c_vOffset) {
            case c_near:
                outRect.top = boundsRect.top;
                outRect.bottom = outRect.top + height;
                break;
            case c_center:
                float center = boundsRect.centerY();
                outRect.top = center - height / 2;
                outRect.bottom = center + height / 2;
                break;
            case c_far:
                outRect.bottom = boundsRect.bottom;
                outRect.top = outRect.bottom - height;
                break;
            default:
                break;
        }
    }

    /**
     * In this integer counterpart, centerX() and width / 2 use integer division, so an odd size is
     * not kept exactly: center 10 and width 5 give left 8 and right 12.
     */
    public static void layoutInsideRect(Rect boundsRect, int width, int height, int gravity, Rect outRect) {
        switch (gravity & c_hMask) {
            case c_near:
                outRect.left = boundsRect.left;
                outRect.right = outRect.left + width;
                break;
            case c_center:
                int center = boundsRect.centerX();
                outRect.left = center - width / 2;
                outRect.right = center + width / 2;
                break;
            case c_far:
                outRect.right = boundsRect.right;
                outRect.left = outRect.right - width;
                break;
            default:
                break;
        }

        switch ((gravity & c_vMask) >> c_vOffset) {
            case c_near:
                outRect.top = boundsRect.top;
                outRect.bottom = outRect.top + height;
                break;
            case c_center:
                int center = boundsRect.centerY();
                outRect.top = center - height / 2;
                outRect.bottom = center + height / 2;
                break;
            case c_far:
                outRect.bottom = boundsRect.bottom;
                outRect.top = outRect.bottom - height;
                break;
            default:
                break;
        }
    }

    /**
     * Same placement, driven directly by Alignment values; switching on a null hAlign or vAlign
     * throws NullPointerException.
     */
    public static void layoutInsideRect(Rect boundsRect, int width, int height, Alignment hAlign, Alignment vAlign, Rect outRect) {
        switch (hAlign) {
            case Near:
                outRect.left = boundsRect.left;
                outRect.right = outRect.left + width;
                break;
            case Center:
                int center = boundsRect.centerX();
                outRect.left = center - width / 2;
                outRect.right = center + width / 2;
                break;
            case Far:
                outRect.right = boundsRect.right;
                outRect.left = outRect.right - width;
                break;
            default:
                break;
        }

        switch (vAlign) {
            case Near:
                outRect.top = boundsRect.top;
                outRect.bottom = outRect.top + height;
                break;
            case Center:
                int center = boundsRect.centerY();
                outRect.top = center - height / 2;
                outRect.bottom = center + height / 2;
                break;
            case Far:
                outRect.bottom = boundsRect.bottom;
                outRect.top = outRect.bottom - height;
                break;
            default:
                break;
        }
    }

    public static void layoutInsideRect(RectF boundsRect, float width, float height, Alignment hAlign, Alignment vAlign, RectF outRect) {
        switch (hAlign) {
            case Near:
                outRect.left = boundsRect.left;
                outRect.right = outRect.left + width;
                break;
            case Center:
                float center = boundsRect.centerX();
                outRect.left = center - width / 2;
                outRect.right = center + width / 2;
                break;
            case Far:
                outRect.right = boundsRect.right;
                outRect.left = outRect.right - width;
                break;
            default:
                break;
        }

        switch (vAlign) {
            case Near:
                outRect.top = boundsRect.top;
                outRect.bottom = outRect.top + height;
                break;
            case Center:
                float center = boundsRect.centerY();
                outRect.top = center - height / 2;
                outRect.bottom = center + height / 2;
                break;
            case Far:
                outRect.bottom = boundsRect.bottom;
                outRect.top = outRect.bottom - height;
                break;
            default:
                break;
        }
    }

    /**
     * Places the box outside centerRect rather than inside it: Near ends where centerRect begins,
     * Far starts where it ends, and Center straddles its midpoint. For centerRect left 100 and
     * right 200 with width 30, Near gives 70–100 and Far gives 200–230, so Near/Near sits
     * above-left of the rectangle.
     */
    public static void layoutArroundRect(Rect centerRect, int width, int height, Alignment hAlign, Alignment vAlign, Rect outRect) {
        switch (hAlign) {
            case Near:
                outRect.right = centerRect.left;
                outRect.left = outRect.right - width;
                break;
            case Center:
                int center = centerRect.centerX();
                outRect.left = center - width / 2;
                outRect.right = center + width / 2;
                break;
            case Far:
                outRect.left = centerRect.right;
                outRect.right = outRect.left + width;
                break;
            default:
                break;
        }

        switch (vAlign) {
            case Near:
                outRect.bottom = centerRect.top;
                outRect.top = outRect.bottom - height;
                break;
            case Center:
                int center = centerRect.centerY();
                outRect.top = center - height / 2;
                outRect.bottom = center + height / 2;
                break;
            case Far:
                outRect.top = centerRect.bottom;
                outRect.bottom = outRect.top + height;
                break;
            default:
                break;
        }
    }

    /**
     * Returns a new Rect anchored at a point: Near puts the box before the point (left or above)
     * and Far after it. An axis whose alignment matches no case keeps the new Rect's zero
     * coordinates.
     */
    public static Rect layoutArroundPoint(Point center, int width, int height, Alignment hAlign, Alignment vAlign) {
        Rect result = new Rect();

        switch (hAlign) {
            case Near:
                result.left = center.x - width;
                result.right = center.x;
                break;
            case Center:
                result.left = center.x - width / 2;
                result.right = center.x + width / 2;
                break;
            case Far:
                result.left = center.x;
                result.right = center.x + width;
                break;
            default:
                break;
        }

        switch (vAlign) {
            case Near:
                result.top = center.y - height;
                result.bottom = center.y;
                break;
            case Center:
                result.top = center.y - height / 2;
                result.bottom = center.y + height / 2;
                break;
            case Far:
                result.top = center.y;
                result.bottom = center.y + height;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Packs the ordinals into one int: horizontal ordinal 1 and vertical ordinal 2 give 1 | (2 <<
     * 4) = 0x21. An ordinal above 15 would spill into the vertical bits.
     */
    public static int toGravity(Alignment horizontal, Alignment vertical) {
        return horizontal.ordinal() | (vertical.ordinal() << c_vOffset);
    }

    /**
     * Indexes Alignment.values() with the low nibble, so a nibble not smaller than the number of
     * constants throws ArrayIndexOutOfBoundsException.
     */
    public static Alignment toHorizontal(int gravity) {
        return Alignment.values()[gravity & c_hMask];
    }

    public static Alignment toVertical(int gravity) {
        return Alignment.values()[(gravity & c_vMask) >> c_vOffset];
    }

    /**
     * Returns the offset of a span of length size within an axis of length axis. Near and any
     * unlisted case give 0, Center gives (axis - size) / 2, and Far gives axis - size. For axis
     * 100 and size 30 that is 35 and 70; a size larger than axis gives a negative offset.
     */
    public static int align(int axis, int size, Alignment alignment) {
        int result = 0;

        switch (alignment) {
            case Center:
                result = (axis - size) / 2;
                break;
            case Far:
                result = axis - size;
                break;
            default:
                break;
        }
        return result;
    }
}
