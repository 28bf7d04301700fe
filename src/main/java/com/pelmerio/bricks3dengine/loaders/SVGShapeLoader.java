/*
 * Pulls the SVG text through an XML pull parser, turns each supported start tag into a shape and
 * stores it under its id. Unsupported tags are skipped, and any exception ends the loop but keeps
 * the shapes found so far.
 */
package com.pelmerio.bricks3dengine.loaders;

import android.content.Context;
import android.util.Xml;

import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.extras.SVGPathParser;
import com.pelmerio.bricks3dengine.extras.shape.Shape;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/**
 * Loads the path, rect, circle, ellipse and polygon elements of an SVG file from the assets as
 * shapes, in document order, keyed by their id (an element without one gets its tag name and
 * position). Transforms are not applied. A file that can't be read or parsed gives no shapes.
 */
public abstract class SVGShapeLoader {

    public static ArrayAssoc<Shape> load(Context context, String path) {
        ArrayAssoc<Shape> shapes = new ArrayAssoc<>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(FileUtils.readTextFile(context, path)));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) continue;
                Shape shape = new Shape();
                // Unsupported tags continue before the put, so they take no position in the
                // default keys.
                switch (parser.getName()) {
                    case "path":
                        shape = new SVGPathParser().parse(attribute(parser, "d", ""));
                        break;
                    case "rect":
                        shape.rect(number(parser, "x"), number(parser, "y"), number(parser, "width"), number(parser, "height"));
                        break;
                    case "circle":
                        // A circle is built as an ellipse with both radii equal to r.
                        shape.ellipse(number(parser, "cx"), number(parser, "cy"), number(parser, "r"), number(parser, "r"));
                        break;
                    case "ellipse":
                        shape.ellipse(number(parser, "cx"), number(parser, "cy"), number(parser, "rx"), number(parser, "ry"));
                        break;
                    case "polygon":
                        // The points list becomes a closed path, so "0,0 10,0 10,10" is parsed as
                        // "M0,0 10,0 10,10Z".
                        shape = new SVGPathParser().parse("M" + attribute(parser, "points", "") + "Z");
                        break;
                    default:
                        continue;
                }
                // Without an id the key is the tag plus the count so far, so a rect that is the
                // third shape gets "rect2".
                shapes.put(attribute(parser, "id", parser.getName() + shapes.size()), shape);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return shapes;
    }

    private static String attribute(XmlPullParser parser, String name, String defaultValue) {
        String value = parser.getAttributeValue(null, name);
        return value != null ? value : defaultValue;
    }

    private static float number(XmlPullParser parser, String name) {
        // Trailing lowercase unit letters or a percent sign are cut off, so "12.5px" reads 12.5
        // and "50%" reads 50; a missing attribute reads 0.
        return Float.parseFloat(attribute(parser, name, "0").replaceAll("[a-z%]+$", ""));
    }
}
