/*
 * Parses small SVG maps from memory, checks the bounds of the document and its group elements, and
 * draws them into a 200 by 100 bitmap, probing pixels to see each fill land inside its shape and
 * nowhere else. Fills come from inline style, fill attributes, class rules in a style block and
 * short hex colours, and a group hidden with display none must not draw. The first map also goes
 * through Java serialization and only the copy is drawn, so the pixel checks also cover what the
 * deserialized document keeps. Each test installs an empty AppConfig before parsing.
 */
package meridian.util.svgparse;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import meridian.model.AppConfig;
import meridian.model.Site;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SvgParserTest {

    static final String MAP = "<?xml version=\"1.0\"?>\n"
            + "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"199.5\" height=\"100\">\n"
            + " <defs><style>.kiosk { fill: #ffff00 } .hall { fill: #00ff00 }</style></defs>\n"
            + " <g id=\"rooms\"><rect x=\"10\" y=\"10\" width=\"40\" height=\"30\" style=\"fill:#ff0000\"/></g>\n"
            + " <g id=\"halls\" class=\"hall\">\n"
            + "  <path d=\"M100,10 L140,10 H160 V40 C160,50 150,60 140,60 S120,50 110,40 A5 5 0 0 1 105 35 Z\"/>\n"
            + " </g>\n"
            + " <g id=\"shops\"><polygon points=\"10,60 50,60 50,90 10,90\" fill=\"#0000ff\"/></g>\n"
            + " <g id=\"kiosks\" class=\"kiosk\"><circle cx=\"180\" cy=\"80\" r=\"10\"/></g>\n"
            + " <text x=\"60\" y=\"95\">Lobby</text>\n"
            + "</svg>\n";

    private static void assertRect(float left, float top, float right, float bottom, RectF rect) {
        assertEquals(left, rect.left, 0.01f);
        assertEquals(top, rect.top, 0.01f);
        assertEquals(right, rect.right, 0.01f);
        assertEquals(bottom, rect.bottom, 0.01f);
    }

    @Test
    public void mapParsesSurvivesTheCacheAndDrawsWhereItsShapesAre() throws Exception {
        AppConfig.setInstance(new AppConfig(new Site(), new JSONObject(), RuntimeEnvironment.getApplication()));
        SvgDocument parsed = SvgParser.parse(new ByteArrayInputStream(MAP.getBytes("UTF-8")));

        // a root group, then one element per <g>
        assertEquals(5, parsed.elements.size());
        // The root's width of 199.5 must come back as a right edge of 200.
        assertRect(0, 0, 200, 100, parsed.bounds);
        assertRect(10, 10, 50, 40, ((SvgElement) parsed.elements.get(1)).bounds);
        // Tracing the path: L and H reach (160, 10), V40 drops to (160, 40), C ends at (140, 60),
        // S at (110, 40), the arc at (105, 35), and Z closes to (100, 10), so x spans 100..160 and
        // y 10..60.
        assertRect(100, 10, 160, 60, ((SvgElement) parsed.elements.get(2)).bounds);
        assertRect(10, 60, 50, 90, ((SvgElement) parsed.elements.get(3)).bounds);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(parsed);
        out.close();
        SvgDocument cached = (SvgDocument) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertRect(0, 0, 200, 100, cached.bounds);

        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        cached.draw(new RectF(cached.bounds), Integer.MAX_VALUE, 1, new Canvas(bitmap));
        assertEquals(Color.RED, bitmap.getPixel(30, 25));
        assertEquals(Color.GREEN, bitmap.getPixel(150, 30));
        // Both hall pixels are green only through the .hall rule on the group, since the path sets
        // no fill of its own; (130, 45) lies in the curved lower part.
        assertEquals(Color.GREEN, bitmap.getPixel(130, 45));
        assertEquals(Color.BLUE, bitmap.getPixel(30, 75));
        // The circle's yellow likewise comes from the kiosk class on its group.
        assertEquals(Color.YELLOW, bitmap.getPixel(180, 80));
        // (80, 50) falls between the shapes, and (170, 20) lies right of the hall's edge at 160
        // and above the circle's top at 70.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(80, 50));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(170, 20));
    }

    /** A root with only a viewBox, nested and hidden groups, a short hex colour and a relative arc. */
    static final String NESTED_MAP = "<?xml version=\"1.0\"?>\n"
            + "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 200 100\">\n"
            + " <g id=\"floor\">\n"
            + "  <g id=\"rooms\"><rect x=\"10\" y=\"10\" width=\"40\" height=\"30\" fill=\"#f00\"/></g>\n"
            + "  <g id=\"halls\"><path d=\"M100,10 h40 a10 10 0 0 1 10 10 v30 h-50 z\" fill=\"#00ff00\"/></g>\n"
            + "  <rect x=\"10\" y=\"60\" width=\"40\" height=\"30\" fill=\"#0000ff\"/>\n"
            + " </g>\n"
            + " <g id=\"closed\" display=\"none\"><g id=\"shop\"><rect x=\"150\" y=\"60\" width=\"40\" height=\"30\" fill=\"#ffff00\"/></g></g>\n"
            + "</svg>\n";

    @Test
    public void nestedGroupsShortColoursAndRelativeArcsDrawWhereTheyAre() throws Exception {
        AppConfig.setInstance(new AppConfig(new Site(), new JSONObject(), RuntimeEnvironment.getApplication()));
        // no width and height on the root: the parse goes on
        SvgDocument parsed = SvgParser.parse(new ByteArrayInputStream(NESTED_MAP.getBytes("UTF-8")));

        // the rect after the nested groups belongs to "floor", not to the earlier sibling "rooms"
        assertRect(10, 60, 50, 90, ((SvgElement) parsed.elements.get(1)).bounds);
        // the arc ends at (150, 20), where v30 and h-50 carry on from
        assertRect(100, 10, 150, 50, ((SvgElement) parsed.elements.get(3)).bounds);

        // The checks above read elements in document order, root, floor, rooms, halls, and expect
        // a group's bounds to cover only its own direct shapes, as floor's match its single rect.
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        parsed.draw(new RectF(0, 0, 200, 100), Integer.MAX_VALUE, 1, new Canvas(bitmap));
        // #f00 is red, and the floor's blue rect does not repaint the rooms
        assertEquals(Color.RED, bitmap.getPixel(30, 25));
        assertEquals(Color.BLUE, bitmap.getPixel(30, 75));
        // The hall spans 100..150 across and 10..50 down, so (145, 45) sits inside it near its
        // lower right corner.
        assertEquals(Color.GREEN, bitmap.getPixel(145, 45));
        // the shop is inside a group with display:none
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(170, 75));
    }
}
