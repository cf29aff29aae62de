/*
 * Tests fireballtitle by running it in a shown frame through AppletHost, building its parameters
 * with display and reading its non-public fields (registered, program_thread, bufferscreen,
 * colors) by reflection. Tests that need the animation pass register as AppletHost's afterInit
 * hook, so the flag is set after init and before start. Results are checked by polling the
 * applet's buffer or a screen capture until the expected pixels appear or LIMIT runs out, and
 * close stops the applet and disposes the frame after each test.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;

public class FireballTitleTest
{
    /**
     * WIDTH is both the width parameter and the number of buffer columns counted; LIMIT is in
     * milliseconds and bounds every poll and join.
     */
    static final int WIDTH = 160;
    static final long LIMIT = 60000;

    fireballtitle applet = new fireballtitle();
    Frame frame;

    @After
    public void close()
    {
        applet.stop();
        if (frame != null)
            frame.dispose();
    }

    /**
     * Every item becomes itemN and maxitems is set to their count, so display("one", "two") yields
     * item0=one, item1=two and maxitems=2.
     */
    static Map<String, String> display(String... items)
    {
        Map<String, String> p = new HashMap<>();
        p.put("foreground", "ffffff");
        p.put("background", "000000");
        p.put("width", String.valueOf(WIDTH));
        p.put("sleeptime", "250");
        p.put("step", "4");
        p.put("fontsize", "12");
        p.put("maxitems", String.valueOf(items.length));
        for (int n = 0; n < items.length; n++)
            p.put("item" + n, items[n]);
        return p;
    }

    static Field declared(String name) throws NoSuchFieldException
    {
        Field f = fireballtitle.class.getDeclaredField(name);
        // setAccessible lets the test read and write these fields whatever their declared access.
        f.setAccessible(true);
        return f;
    }

    Object field(String name) throws Exception
    {
        return declared(name).get(applet);
    }

    /** Tests of the animation begin behind the registration check. */
    void register()
    {
        try {
            declared("registered").setBoolean(applet, true);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static boolean poll(BooleanSupplier drawn) throws InterruptedException
    {
        // Checks the condition every 2 ms; false means LIMIT ms passed without it ever holding.
        for (long end = System.currentTimeMillis() + LIMIT; System.currentTimeMillis() < end; Thread.sleep(2))
            if (drawn.getAsBoolean())
                return true;
        return false;
    }

    /**
     * Returns true so it can sit inside an && chain as a 20 ms pause between two checks; an
     * interruption only shortens the pause.
     */
    static boolean sleep()
    {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
        }
        return true;
    }

    /** Pixels of the given colour in columns x0 to x1. */
    static int count(BufferedImage image, int x0, int x1, int rgb)
    {
        // getRGB returns ARGB, so both sides drop alpha before comparing; x1 is exclusive, so
        // count(image, 0, WIDTH, 0) counts every black pixel.
        int n = 0;
        for (int x = x0; x < x1; x++)
            for (int y = 0; y < image.getHeight(); y++)
                if ((image.getRGB(x, y) & 0xffffff) == (rgb & 0xffffff))
                    n++;
        return n;
    }

    @Test
    public void withoutRegistrationTheNoticeIsDrawnAndTheThreadEnds() throws Exception
    {
        // Neither the missing registration parameters nor these unmatched ones may set registered.
        Map<String, String> wrong = display("one", "two");
        wrong.put("demicron", "www.example.org");
        wrong.put("reg", "12345");
        for (Map<String, String> params : List.of(display("one", "two"), wrong)) {
            applet = new fireballtitle();
            frame = AppletHost.start(applet, params, () -> {});
            assertFalse((Boolean) field("registered"));
            ((Thread) field("program_thread")).join(LIMIT);
            assertFalse(((Thread) field("program_thread")).isAlive());
            Robot robot = new Robot();
            assertTrue("notice drawn", poll(() -> {
                // The notice shows on screen rather than in the buffer, so the applet's own screen
                // area is captured and searched for yellow.
                BufferedImage shot = robot.createScreenCapture(
                        new Rectangle(applet.getLocationOnScreen(), applet.getSize()));
                return count(shot, 0, shot.getWidth(), Color.yellow.getRGB()) > 0;
            }));
            close();
        }
    }

    @Test
    public void eachItemIsSweptInThenFadesOut() throws Exception
    {
        // item0 sits in the middle; only item1 reaches the left third of the strip
        frame = AppletHost.start(applet, display("X", "XXXXXXXXXXXX"), this::register);
        BufferedImage buffer = (BufferedImage) field("bufferscreen");
        // With WIDTH 160 the left third is columns 0 to 52, since 160 / 3 is 53.
        int left = WIDTH / 3, white = 0xffffff;
        assertTrue("first item swept in", poll(() -> count(buffer, 0, WIDTH, white) > 0));
        assertEquals(0, count(buffer, 0, left, white));
        // Faded means every pixel of the buffer equals the black background.
        int all = WIDTH * buffer.getHeight();
        // twice, so that a frame caught between its clearing and its drawing does not count
        assertTrue("faded to background", poll(() -> count(buffer, 0, WIDTH, 0) == all
                && sleep() && count(buffer, 0, WIDTH, 0) == all));
        assertTrue("next item follows", poll(() -> count(buffer, 0, left, white) > 0));
    }

    @Test
    public void gradientAndParametersAreReadAsTheRulesSay() throws Exception
    {
        Map<String, String> params = display("one");
        params.put("background", "102030");
        params.put("foreground", "F0E0D0");
        params.put("malformed", "4x");
        frame = AppletHost.start(applet, params, () -> {});
        // The gradient has 20 steps, from background at index 0 to foreground at index 19.
        Color[] colors = (Color[]) field("colors");
        assertEquals(20, colors.length);
        assertEquals(0x102030, colors[0].getRGB() & 0xffffff);
        assertEquals(0xF0E0D0, colors[19].getRGB() & 0xffffff);
        assertEquals(160, applet.getIntegerParameter("width", 10));
        assertEquals(0xF0E0D0, applet.getIntegerParameter("foreground", 16));
        // A missing or unparsable parameter gives 0 instead of an exception.
        assertEquals(0, applet.getIntegerParameter("missing", 10));
        assertEquals(0, applet.getIntegerParameter("malformed", 10));
        // the unregistered thread ends once its notice is drawn; stopping it sooner, while it
        // loads the fonts, would leave them broken for the tests that follow
        ((Thread) field("program_thread")).join(LIMIT);
    }

    @Test
    public void fireballIsYellowAtTheCentreAndRedAtTheTips()
    {
        // The fireball is drawn around (20, 20) on a black 41 by 41 image.
        BufferedImage image = new BufferedImage(41, 41, BufferedImage.TYPE_INT_RGB);
        applet.drawfireball(image.getGraphics(), 20, 20, 12, 0);
        int centre = image.getRGB(20, 20) & 0xffffff;
        assertEquals(0xff, centre >> 16);
        assertTrue(Integer.toHexString(centre), (centre >> 8 & 0xff) >= 0xaa);
        int tips = 0;
        for (int x = 0; x < 41; x++)
            for (int y = 0; y < 41; y++)
                if ((x - 20) * (x - 20) + (y - 20) * (y - 20) >= 36) {
                    int rgb = image.getRGB(x, y) & 0xffffff;
                    if (rgb != 0) {
                        tips++;
                        assertEquals(0xff, rgb >> 16);
                        assertTrue(Integer.toHexString(rgb), (rgb >> 8 & 0xff) <= 0x55);
                    }
                }
        // Requiring at least one tip keeps an empty drawing from passing.
        assertTrue(tips > 0);
    }
}
