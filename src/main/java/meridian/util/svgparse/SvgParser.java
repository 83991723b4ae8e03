/*
 * Parses SVG XML into an SvgDocument with a namespace-aware SAX parser and an SvgHandler. It also
 * supplies the helpers that turn attribute text into numbers, colours and paths. parsePath walks
 * path data one command at a time. It keeps the current point, the last cubic control point and
 * the subpath start, so relative, smooth and closing commands can be resolved. parseNumbers splits
 * number lists and reports where it stopped, and attribute lookups return null when the attribute
 * is absent.
 */
package meridian.util.svgparse;

import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public final class SvgParser
{
    public static float scale = 1.0F;

    public static SvgDocument parse(InputStream document)
    {
        Integer.valueOf(0);
        Integer.valueOf(0);
        // Every failure reaches the caller as an unchecked SvgParseException.
        return parseDocument(document);
    }

    static Float parseFloatAttribute(String name, Attributes attributes)
    {
        String value = getAttributeValue(name, attributes);
        // A trailing px is removed, e.g. "12.5px" gives 12.5; any other unit makes parseFloat
        // throw NumberFormatException.
        return value == null ? null
                : Float.valueOf(Float.parseFloat(value.endsWith("px") ? value.substring(0, value.length() - 2) : value));
    }

    private static SvgDocument parseDocument(InputStream input)
    {
        try
        {
            long startTime = System.currentTimeMillis();
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // elements and attributes are matched by local name, which only a namespace-aware
            // parser reports
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            try {
                // With external entities off, the parse does not load content named by external
                // entity declarations.
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException ex) {
                // the parser does not support these features; it keeps its defaults
            }
            SvgHandler hdlr = new SvgHandler();
            xr.setContentHandler(hdlr);
            xr.parse(new InputSource(input));
            long lastCheckpoint = System.currentTimeMillis();
            // The elapsed parse time is logged at debug level.
            Log.d("DEBUG", (new StringBuilder("Parsing complete in ")).append(lastCheckpoint - startTime).append(" ms.").toString());
            // The handler's collected groups become the elements, and its viewBox becomes the
            // initial bounds.
            SvgDocument localSvgDocument = new SvgDocument(hdlr.groups, hdlr.viewBox);
            if (!Float.isInfinite(hdlr.viewBox.top)) {
                localSvgDocument.bounds.set(hdlr.viewBox);
            }
            return localSvgDocument;
        } catch (Exception e) {
            // Any exception, from parser setup, reading or the handler, is wrapped here as
            // unchecked.
            throw new SvgParseException(e);
        }
    }

    /**
     * Relative coordinates are always offsets from lastX and lastY, the end of the previous
     * segment, which every case updates after drawing. lastControlX and lastControlY hold the
     * second control point of the last cubic, for S to reflect.
     */
    static SerializablePath parsePath(String pathData)
    {
        int length = pathData.length();
        PathTokenizer tokenizer = new PathTokenizer(pathData);
        tokenizer.skipWhitespace();
        SerializablePath path = new SerializablePath();
        char prevCmd = '\0';
        float subpathStartY = 0.0F;
        float subpathStartX = 0.0F;
        float lastControlX = 0.0F;
        float lastY = 0.0F;
        float lastX = 0.0F;
        float lastControlY = 0.0F;
        // Each pass handles one command and then skips whitespace; the loop ends when the
        // tokenizer's position reaches the end.
        while (tokenizer.pos < length)
        {
            char cmd = pathData.charAt(tokenizer.pos);
            switch (cmd)
            {
                case '+':
                case '-':
                case '.':
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    // A number in command position means an implicit repeat; for M, C and L the
                    // tokenizer stays put, so the case below reads the number itself.
                    if (prevCmd == 'm' || prevCmd == 'M') {
                        // further coordinates after a moveto are linetos of the same kind
                        cmd = (char)(prevCmd - 1);
                    } else if (prevCmd == 'c' || prevCmd == 'C' || prevCmd == 'l' || prevCmd == 'L') {
                        cmd = prevCmd;
                    } else {
                        // After any other command, e.g. H or A, the number's first character is
                        // taken as the command and falls to the default case below, so each
                        // character of a stray number is consumed this way and draws nothing.
                        tokenizer.advance();
                        prevCmd = cmd;
                    }
                    break;
                default:
                    tokenizer.advance();
                    // Letters without a case below, such as Q and T, are consumed here; their
                    // numbers then fall to the else branch above.
                    prevCmd = cmd;
                    break;
            }
            boolean wasCurve;
            switch (cmd)
            {
                // The SVG arc takes radii, x-axis rotation and two flags before the end point;
                // those five values are read and dropped.
                case 'A':
                case 'a':
                {
                    // an arc is drawn as a straight line to its end point
                    tokenizer.nextFloat();
                    tokenizer.nextFloat();
                    tokenizer.nextFloat();
                    tokenizer.nextFloat();
                    tokenizer.nextFloat();
                    float x = tokenizer.nextFloat();
                    float y = tokenizer.nextFloat();
                    if (cmd == 'a') {
                        x += lastX;
                        y += lastY;
                    }
                    lastX = x;
                    lastY = y;
                    path.lineTo(lastX, lastY);
                    wasCurve = false;
                    break;
                }
                case 'C':
                case 'c':
                {
                    float x1 = tokenizer.nextFloat();
                    float y1 = tokenizer.nextFloat();
                    // The second control point is kept for a following S, e.g. from (10,10) "c 0 0
                    // 5 5 10 0" ends at (20,10) with control point (15,15).
                    lastControlX = tokenizer.nextFloat();
                    lastControlY = tokenizer.nextFloat();
                    float x = tokenizer.nextFloat();
                    float y = tokenizer.nextFloat();
                    if (cmd == 'c') {
                        x1 += lastX;
                        lastControlX += lastX;
                        x += lastX;
                        y1 += lastY;
                        lastControlY += lastY;
                        y += lastY;
                    }
                    path.cubicTo(x1, y1, lastControlX, lastControlY, x, y);
                    wasCurve = true;
                    lastX = x;
                    lastY = y;
                    break;
                }
                case 'H':
                case 'h':
                {
                    float x = tokenizer.nextFloat();
                    if (cmd == 'h') {
                        // Horizontal lines leave lastY unchanged.
                        path.rLineTo(x, 0.0F);
                        lastX += x;
                        wasCurve = false;
                        break;
                    }
                    path.lineTo(x, lastY);
                    lastX = x;
                    wasCurve = false;
                    break;
                }
                case 'L':
                case 'l':
                {
                    float x = tokenizer.nextFloat();
                    float y = tokenizer.nextFloat();
                    if (cmd == 'l') {
                        path.rLineTo(x, y);
                        lastY += y;
                        lastX += x;
                        wasCurve = false;
                        break;
                    }
                    path.lineTo(x, y);
                    wasCurve = false;
                    lastX = x;
                    lastY = y;
                    break;
                }
                case 'M':
                case 'm':
                {
                    float x = tokenizer.nextFloat();
                    float y = tokenizer.nextFloat();
                    if (cmd == 'm') {
                        // A relative move also becomes the new subpath start for Z.
                        path.rMoveTo(x, y);
                        lastY += y;
                        lastX += x;
                        subpathStartX = lastX;
                        wasCurve = false;
                        subpathStartY = lastY;
                        break;
                    }
                    path.moveTo(x, y);
                    wasCurve = false;
                    lastY = y;
                    lastX = x;
                    subpathStartY = y;
                    subpathStartX = x;
                    break;
                }
                case 'S':
                case 's':
                {
                    // E.g. after that cubic, with current point (20,10) and control point (15,15),
                    // the reflected first control point is (25,5).
                    float x2 = tokenizer.nextFloat();
                    float y2 = tokenizer.nextFloat();
                    float x = tokenizer.nextFloat();
                    float y = tokenizer.nextFloat();
                    if (cmd == 's') {
                        x2 += lastX;
                        x += lastX;
                        y2 += lastY;
                        y += lastY;
                    }
                    // first control point mirrors the previous one around the current point
                    path.cubicTo(2.0F * lastX - lastControlX, 2.0F * lastY - lastControlY, x2, y2, x, y);
                    wasCurve = true;
                    lastControlX = x2;
                    lastControlY = y2;
                    lastX = x;
                    lastY = y;
                    break;
                }
                case 'V':
                case 'v':
                {
                    float y = tokenizer.nextFloat();
                    if (cmd == 'v') {
                        path.rLineTo(0.0F, y);
                        lastY += y;
                        wasCurve = false;
                        break;
                    }
                    path.lineTo(lastX, y);
                    lastY = y;
                    wasCurve = false;
                    break;
                }
                case 'Z':
                case 'z':
                    // After closing, the path moves back to the subpath start so later relative
                    // commands measure from there, and the control point collapses to that start.
                    path.close();
                    path.moveTo(subpathStartX, subpathStartY);
                    lastControlY = subpathStartY;
                    lastControlX = subpathStartX;
                    lastY = subpathStartY;
                    lastX = subpathStartX;
                    wasCurve = true;
                    break;
                default:
                    wasCurve = false;
                    break;
            }
            // After any non-curve segment the control point collapses onto the current point, so a
            // following S gets its first control point there, as SVG requires.
            if (!wasCurve) {
                lastControlY = lastY;
                lastControlX = lastX;
            }
            tokenizer.skipWhitespace();
        }
        return path;
    }

    /**
     * Returns the floats found and the index where scanning stopped. At a command letter or ')'
     * that index points at that character; otherwise it is the string length. E.g. "10,20 30"
     * yields 10, 20, 30 and index 8, and "10 20L" yields 10, 20 and index 5.
     */
    static PointList parseNumbers(String nums)
    {
        int i = 0;
        int length = nums.length();
        ArrayList points = new ArrayList();
        boolean whitespace = false;
        // Scanning starts at index 1, so the first character always belongs to the first token,
        // e.g. a leading minus sign.
        for (int j = 1; j < length; j++)
        {
            // The character right after a separator that ended a number is skipped by the scan but
            // stays in the next token, so "1, 2" treats ", " as one gap.
            if (whitespace) {
                whitespace = false;
            } else {
                switch (nums.charAt(j)) {
                    case 'A':
                    case 'a':
                    case 'C':
                    case 'c':
                    case 'H':
                    case 'h':
                    case 'L':
                    case 'l':
                    case 'M':
                    case 'm':
                    case 'Q':
                    case 'q':
                    case 'S':
                    case 's':
                    case 'T':
                    case 't':
                    case 'V':
                    case 'v':
                    case 'Z':
                    case 'z':
                    case ')':
                        String str = nums.substring(i, j);
                        if (str.trim().length() > 0) {
                            points.add(Float.valueOf(Float.parseFloat(str)));
                        }
                        return new PointList(points, j);
                    // A minus sign starts a new number, e.g. "10-5" yields 10 and -5; with nothing
                    // pending, the token start just moves forward.
                    case '-':
                        String str1 = nums.substring(i, j);
                        if (str1.trim().length() > 0)
                        {
                            points.add(Float.valueOf(Float.parseFloat(str1)));
                            i = j;
                        } else {
                            i++;
                        }
                        break;
                    case ',':
                    case ' ':
                    case '\t':
                    case '\n':
                        String str2 = nums.substring(i, j);
                        if (str2.trim().length() > 0)
                        {
                            points.add(Float.valueOf(Float.parseFloat(str2)));
                            i = j + 1;
                            whitespace = true;
                        } else {
                            // Consecutive separators only move the token start forward.
                            i++;
                        }
                }
            }
        }
        String last = nums.substring(i);
        if (last.length() > 0) {
            // Unparseable trailing text is dropped silently, yet the index still moves to the end.
            try {
                points.add(Float.valueOf(Float.parseFloat(last)));
            }
            catch (NumberFormatException ex)
            {
            }

            i = nums.length();
        }

        return new PointList(points, i);
    }

    /**
     * The first attribute whose local name matches is parsed; null when none does.
     */
    static PointList getNumberAttribute(String name, Attributes attributes)
    {
        int len = attributes.getLength();
        for (int i = 0; i < len; i++)
        {
            if (attributes.getLocalName(i).equals(name)) {
                return parseNumbers(attributes.getValue(i));
            }
        }
        return null;
    }

    /**
     * the six-digit form of a hex colour's digits: the short form "f80" becomes "ff8800", any
     * other text is returned as it is
     */
    static String fullHex(String hex)
    {
        if (hex.length() == 3) {
            return "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
        }
        return hex;
    }

    /**
     * the first character is skipped as the '#'; null or non-hex text gives 0, e.g. "#ff0000"
     * gives 0xFF0000, and the short form "#fff" gives 0xFFFFFF
     */
    static final int parseHexColor(String color)
    {
        int intClr = 0;
        if (color != null) {
            try {
                intClr = Integer.parseInt(fullHex(color.substring(1)), 16);
            } catch (NumberFormatException localNumberFormatException) {
                intClr = 0;
            }
        }
        return intClr;
    }

    /**
     * The namespace is ignored: the first attribute with a matching local name wins, and null
     * means absent.
     */
    static String getAttributeValue(String attribute, Attributes atts) {
        int len = atts.getLength();
        for (int i = 0; i < len; i++)
        {
            if (atts.getLocalName(i).equals(attribute)) {
                return atts.getValue(i);
            }
        }
        return null;
    }
}
