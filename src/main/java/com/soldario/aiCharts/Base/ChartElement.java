package com.soldario.aiCharts.Base;

import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.Xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class presents an all chart entities like series and axes.
 * 
 */
abstract class ChartElement {

	/**
	 * Perform inflate chart element from XMl
	 *
     * @param o - object polupated in inflating process.
	 * @param res Resource manager.
	 * @param parser XmlPullParser.
	 * 
	 * @throws XmlPullParserException An exceptional condition results as XMl pull parser if any.
	 * @throws IOException if reading the XML fails.
	 */
	protected static void inflate(final ChartElement o, final Resources res, final XmlPullParser parser)
            throws XmlPullParserException, IOException {
        // obtain
        final AttributeSet attrs = Xml.asAttributeSet(parser);
        // inflate attributes
        for (int i = 0, count = attrs.getAttributeCount(); i < count;
				++i) {
            // Every attribute is offered to the element in document order; subclasses pick the
            // names they know and pass the rest up.
            o.inflateAttributes(res, attrs.getAttributeName(i), i,
					attrs);
		}

		// inflate children
		int type, curDepth = parser.getDepth();
		// Consumes events until the end tag at this element's own depth, so recursion for a nested
		// child leaves the parser just past that child.
		do {
			// Text and other non-tag events are skipped; only start tags create or skip children.
			if ((type = parser.next()) == XmlPullParser.START_TAG) {
                // A null child means the tag is unknown to this element, and its subtree is
                // stepped over instead of inflated.
                final ChartElement child = o.inflateBeginTag(parser.getName());
                if (null != child) {
                    inflate(child, res, parser);
                } else {
                    // skip lost element setting
                    while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != curDepth+1) { /*do nothing */}
				}
			}
        } while (type != XmlPullParser.END_TAG || parser.getDepth() != curDepth);
    }

	/**
	 * Inflates an attribute element.
	 *
     * @param resources Resource manager.
     * @param attributeName current attribute name 
     * @param index attribute position
     * @param attributes attributes manager
	 */
	protected void inflateAttributes(final Resources resources, final String attributeName, final int index, final AttributeSet attributes) {
		// do nothing
	}

	/**
	 * Inflates a chart element tag.
	 *
     * @param tag Current XmlPullParser tag
	 * 
     * @return A ChartElement if {@code tag} is a valid ChartElement's tag
     *         otherwise NULL.
	 */
	protected ChartElement inflateBeginTag(final String tag) {
        // Base elements accept no child tags, so every nested tag is skipped.
        return null;
	}

	/**
	 * @exclude
	 * Returns chart what owner, observer current element
	 *
	 * @return Valid reference if element has owner (Chart), {@code null} otherwise.
	 */
    @SuppressWarnings("javadoc")
	protected abstract ChartEngine getChart();
}
