/*
 * Walks the path data with a cursor (data and position) shared by number, flag and skipSeparators,
 * so parse(String, Shape) sets both before reading. Each command reads its arguments and calls the
 * matching Shape method with absolute coordinates; relative commands add the current point. The
 * loop also tracks the current point, the subpath start for Z, and the last control point, which S
 * and T mirror. The parser keeps this state in fields, so one instance must not parse on two
 * threads at once.
 */
package com.pelmerio.bricks3dengine.extras;

import com.pelmerio.bricks3dengine.extras.shape.Shape;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses SVG path data (all the commands of the "d" attribute, absolute and relative) into a
 * shape, each subpath a contour; shape.toShapes() then sorts them into outlines and holes. Given a
 * whole SVG document, it reads the "d" attribute of every path in it. Elliptical arcs become cubic
 * Bézier curves.
 */
public class SVGPathParser {

    /**
     * Captures the value of a d attribute quoted with ' or ". The whitespace required before d
     * keeps attribute names that end in d, such as id, from matching.
     */
    private static final Pattern D_ATTRIBUTE = Pattern.compile("\\sd\\s*=\\s*[\"']([^\"']*)[\"']");
    /**
     * A token is either one command letter or a number with an optional sign, decimal point and
     * exponent, such as -1.5e3 or .5.
     */
    private static final Pattern TOKEN = Pattern.compile("[A-Za-z]|[-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?");

    private String data;
    private int position;

    public Shape parse(String content) {
        Shape shape = new Shape();
        // Text without '<' is treated as bare path data. Otherwise the d value of every path adds
        // contours to the same shape.
        if (content.indexOf('<') < 0) return parse(content, shape);
        Matcher matcher = D_ATTRIBUTE.matcher(content);
        while (matcher.find()) parse(matcher.group(1), shape);
        return shape;
    }

    private Shape parse(String data, Shape shape) {
        this.data = data;
        position = 0;
        // Starting with M makes numbers at the very beginning read as a moveto.
        char command = 'M';
        float x = 0, y = 0, startX = 0, startY = 0, controlX = 0, controlY = 0;
        // last holds the previous command, so S and T know whether there is a control point to
        // mirror.
        char last = ' ';
        while (true) {
            skipSeparators();
            if (position >= data.length()) break;
            int start = position;
            char c = data.charAt(position);
            // A letter starts a new command. A number without a letter repeats the previous
            // command with new arguments, so "L 1 2 3 4" draws two lines.
            if (Character.isLetter(c)) {
                command = c;
                position++;
            } else if (command == 'M' || command == 'm') {
                // Coordinates repeated after a moveto are lineto commands.
                command = command == 'M' ? 'L' : 'l';
            }
            boolean relative = Character.isLowerCase(command);
            // ox and oy are added to every coordinate read: the current point for relative
            // commands, zero for absolute ones.
            float ox = relative ? x : 0, oy = relative ? y : 0;
            // For S and T, the first control point mirrors the previous curve's last one.
            float mirrorX = 2 * x - controlX, mirrorY = 2 * y - controlY;
            // The mirror reflects the stored control point about the current point: control (2, 3)
            // and point (4, 4) give (6, 5).
            char upper = Character.toUpperCase(command);
            switch (upper) {
                case 'M':
                    // Both the current point and the subpath start move, so a later Z returns
                    // here.
                    x = startX = ox + number();
                    y = startY = oy + number();
                    shape.moveTo(x, y);
                    break;
                case 'L':
                    shape.lineTo(x = ox + number(), y = oy + number());
                    break;
                case 'H':
                    shape.lineTo(x = ox + number(), y);
                    break;
                case 'V':
                    shape.lineTo(x, y = oy + number());
                    break;
                case 'C':
                case 'S': {
                    // An S that does not follow C or S uses the current point as its first
                    // control.
                    float x1 = upper == 'S' ? ("CcSs".indexOf(last) >= 0 ? mirrorX : x) : ox + number();
                    float y1 = upper == 'S' ? ("CcSs".indexOf(last) >= 0 ? mirrorY : y) : oy + number();
                    // controlX and controlY keep the second control point so that a following S
                    // can mirror it.
                    controlX = ox + number();
                    controlY = oy + number();
                    shape.bezierCurveTo(x1, y1, controlX, controlY, x = ox + number(), y = oy + number());
                    break;
                }
                case 'Q':
                case 'T':
                    if (upper == 'T') {
                        controlX = "QqTt".indexOf(last) >= 0 ? mirrorX : x;
                        controlY = "QqTt".indexOf(last) >= 0 ? mirrorY : y;
                    } else {
                        controlX = ox + number();
                        controlY = oy + number();
                    }
                    // T reflects the previous Q or T control. After any other command it uses the
                    // current point, which gives a straight segment.
                    shape.quadraticCurveTo(controlX, controlY, x = ox + number(), y = oy + number());
                    break;
                case 'A': {
                    // Radii are taken as absolute values, and the rotation is read in degrees.
                    float rx = Math.abs(number()), ry = Math.abs(number()), rotation = number();
                    boolean largeArc = flag(), sweep = flag();
                    float x2 = ox + number(), y2 = oy + number();
                    arc(shape, x, y, rx, ry, (float) Math.toRadians(rotation), largeArc, sweep, x2, y2);
                    x = x2;
                    y = y2;
                    break;
                }
                case 'Z':
                    // Z takes no arguments, so reaching Z without reading a letter means a number
                    // was left after Z, and it is rejected.
                    if (position == start) throw new IllegalArgumentException("Command expected at " + start + " in " + data);
                    shape.closePath();
                    // Closing moves the current point back to the subpath start for the next
                    // relative command.
                    x = startX;
                    y = startY;
                    break;
                default:
                    throw new IllegalArgumentException("Unknown SVG path command " + command);
            }
            // Any other command resets the stored control point to the current point, so an S or T
            // after it has nothing to mirror.
            if ("CSQT".indexOf(upper) < 0) {
                controlX = x;
                controlY = y;
            }
            last = command;
        }
        return shape;
    }

    private void skipSeparators() {
        while (position < data.length() && (Character.isWhitespace(data.charAt(position)) || data.charAt(position) == ',')) {
            position++;
        }
    }

    private float number() {
        skipSeparators();
        Matcher matcher = TOKEN.matcher(data).region(position, data.length());
        // TOKEN also matches a command letter, so a letter at the cursor means a number is
        // missing. At the end of the data lookingAt fails first, so charAt is never reached.
        if (!matcher.lookingAt() || Character.isLetter(data.charAt(position))) {
            throw new IllegalArgumentException("Number expected at " + position + " in " + data);
        }
        position = matcher.end();
        // position moves past the number only, so "1-2" reads as 1 and then -2.
        return Float.parseFloat(matcher.group());
    }

    // Arc flags are single digits that may be written without separators.
    private boolean flag() {
        skipSeparators();
        // Reads exactly one character, so in "a 1 1 0 01 5 5" largeArc is false and sweep is true.
        // Any character other than '1' reads as false.
        return data.charAt(position++) == '1';
    }

    /**
     * Adds the SVG elliptical arc from (x1, y1) to (x2, y2) as cubic Bézier curves of at most a
     * quarter turn each (endpoint to centre conversion of the SVG specification, appendix B.2.4).
     */
    private static void arc(Shape shape, float x1, float y1, float rx, float ry, float phi, boolean largeArc,
                            boolean sweep, float x2, float y2) {
        // A zero radius gives a straight line, and equal end points add a zero-length line.
        if (rx == 0 || ry == 0 || (x1 == x2 && y1 == y2)) {
            shape.lineTo(x2, y2);
            return;
        }
        double cos = Math.cos(phi), sin = Math.sin(phi);
        double dx = (x1 - x2) / 2.0, dy = (y1 - y2) / 2.0;
        // px and py are the half-chord rotated by -phi into the ellipse's own axes.
        double px = cos * dx + sin * dy, py = -sin * dx + cos * dy;
        double lambda = px * px / (rx * rx) + py * py / (ry * ry);
        // lambda > 1 means the radii cannot span the end points. Both radii are scaled by
        // sqrt(lambda) to the smallest ellipse that can, so lambda 4 doubles them.
        if (lambda > 1) {
            rx *= Math.sqrt(lambda);
            ry *= Math.sqrt(lambda);
        }
        double numerator = rx * rx * ry * ry - rx * rx * py * py - ry * ry * px * px;
        // max(0, ...) stops rounding from taking the root of a slightly negative number after the
        // radii were scaled.
        double root = Math.sqrt(Math.max(0, numerator / (rx * rx * py * py + ry * ry * px * px)));
        // The sign selects which of the two possible centres is used, from the largeArc and sweep
        // flags.
        if (largeArc == sweep) root = -root;
        double cx1 = root * rx * py / ry, cy1 = -root * ry * px / rx;
        double cx = cos * cx1 - sin * cy1 + (x1 + x2) / 2.0, cy = sin * cx1 + cos * cy1 + (y1 + y2) / 2.0;
        // theta is the start angle and delta the swept angle, both measured on the unit circle
        // after dividing by the radii.
        double theta = Math.atan2((py - cy1) / ry, (px - cx1) / rx);
        double delta = Math.atan2((-py - cy1) / ry, (-px - cx1) / rx) - theta;
        // delta is shifted by a full turn so that its sign matches sweep: positive when sweep is
        // set, negative otherwise.
        if (sweep && delta < 0) delta += 2 * Math.PI;
        if (!sweep && delta > 0) delta -= 2 * Math.PI;
        // There is one segment per quarter turn, rounded up. The 1e-6 keeps an exact quarter turn
        // from becoming two segments, while 100 degrees gives 2.
        int segments = (int) Math.ceil(Math.abs(delta) / (Math.PI / 2) - 1e-6);
        // k = 4/3 tan(step / 4) is the tangent length of a cubic that follows a circular arc of
        // angle step. For a quarter turn k is about 0.552.
        double step = delta / segments, k = 4 / 3.0 * Math.tan(step / 4);
        for (int i = 0; i < segments; i++) {
            double a0 = theta + i * step, a1 = a0 + step;
            // e0 and e1 are the tangents at the two ends of the segment, in the ellipse frame, and
            // they place the two control points.
            double e0x = -rx * Math.sin(a0), e0y = ry * Math.cos(a0), e1x = -rx * Math.sin(a1), e1y = ry * Math.cos(a1);
            double p0x = rx * Math.cos(a0) + k * e0x, p0y = ry * Math.sin(a0) + k * e0y;
            double p1x = rx * Math.cos(a1) - k * e1x, p1y = ry * Math.sin(a1) - k * e1y;
            double ex = rx * Math.cos(a1), ey = ry * Math.sin(a1);
            // Points are rotated by phi and moved to the centre. The last segment ends exactly at
            // (x2, y2), so rounding leaves no gap.
            shape.bezierCurveTo((float) (cx + cos * p0x - sin * p0y), (float) (cy + sin * p0x + cos * p0y),
                    (float) (cx + cos * p1x - sin * p1y), (float) (cy + sin * p1x + cos * p1y),
                    i == segments - 1 ? x2 : (float) (cx + cos * ex - sin * ey),
                    i == segments - 1 ? y2 : (float) (cy + sin * ex + cos * ey));
        }
    }
}
