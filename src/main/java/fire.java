/*
 * Renders an animated fire in an applet. A byte heat grid is advanced each frame by averaging
 * neighbour cells, cooling them through a lookup table and refilling its two bottom rows from a
 * pre-built seed buffer. The grid is then shown through a 7-bit indexed colour model, or through
 * an int RGB buffer mapped from it. init reads and clamps the parameters and builds the palettes,
 * tables, image producer and back buffer, and setupText can load text drawn over the fire in one
 * of four modes. run loops advanceFire, pushes pixels, composes fire, an optional static image and
 * the text into the back buffer, blits it and paces the frame, while a host check picks what a
 * click does.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Container;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class fire extends Applet implements Runnable, ImageObserver
{
    final String sharedText = decodeText("");

    /**
     * Window shown on click when the host check fails; it is built hidden at the end of init and
     * exists only in that case.
     */
    Lware notice;
    /**
     * Maximum height in pixels that scrolling text lifts above baseY when bobbing; zero turns
     * bobbing off.
     */
    private int    bobAmplitude;
    /**
     * Set only when setAnimated and setFullBufferUpdates succeed; run then calls newPixels on
     * imageSource instead of restarting production on fallbackSource.
     */
    boolean animated=false;   // Is the MemoryImageSource animated?
    String[] lines;           // String array for holding text lines.

    String statusText;        // Status line text.

    URL linkUrl;              // URL that applet points to.
    boolean openInFrame;      // Open URL in a target frame?
    Frame  frame;             // Frame containing applet.
    private Image  sourceImage=null,backBuffer=null;
    private Image  fireImage;
    private Graphics backGraphics;

    /**
     * Shared step used by every text mode: pixels moved left per frame when scrolling, pixels
     * moved up for rising lines, and font-array steps per frame for the fader.
     */
    int    scrollStep;        // Text advance per frame.

    boolean imageLoaded;      // Is image loaded?
    boolean imageReady;       // Has the static image delivered a frame?

    boolean hasText;          // Is there text?
    int    textMode;          // Text mode.
    String text;              // Text to display
    Font   font=null;         // Font for scrolling text.
    Color  textColor,
    shadowColor;              // Text coloring.
    int    panelWidth,
    panelHeight;   // Applet's dimensions.
    int    textWidth,
    textHeight;    // Text dimensions.
    int    textX;             // Scrolling text X position.
    int    baseY;             // Base Y position of scrolling text.
    int    textY;             // Current Y position of bobbing text.
    int    maxDescent;        // Font's maximum descent.
    /**
     * Height of the text wave and its frequency in degrees per column; waveRadius of zero draws
     * flat text and skips building the wave tables.
     */
    int    waveRadius,
    waveFrequency;
    /**
     * scrollSpeed is how many table entries the wave phase moves per frame; bobSpeed is added to
     * bobAngle each frame.
     */
    int    scrollSpeed,
    bobSpeed;

    /**
     * Per-column strip tops along the wave and the same values minus displayHeight, used as
     * copyArea offsets; both hold panelWidth + 360 entries so waveIndex (0..360) plus any column
     * stays in range.
     */
    int[]  waveTop,
    waveBottom;

    /**
     * stripHeight is the band below the fire that the back buffer reserves for wave text;
     * copyHeight is one row less and is the height copied back.
     */
    int    stripHeight,
    copyHeight;
    /**
     * Start of the current wave phase in waveTop; it begins at 360 and wraps by adding 360 once it
     * drops below zero.
     */
    int    waveIndex;
    int    lineIndex;          // Current line in fade mode.
    /**
     * Vertical offset of the rising-lines block; drawLines subtracts it from panelHeight, so it
     * grows as text moves up.
     */
    int    lineScrollY;

    /**
     * Index into fonts for the current fade frame; fontCount is fontSizeEnd - fontSizeStart, one
     * font per point size.
     */
    int    fontIndex;          // Text fader action.
    int    fontCount;
    int    fontSizeStart,
    fontSizeEnd;
    Font[] fonts;
    float  centerX,           // Stationary fader location.
    centerY;
    int[]  lineX;             // X positions of centered lines.
    int    bobAngle;          // Current bobbing angle.
    boolean hasShadow;        // Draw drop shadow?
    int    lineSpacing;       // Vertical spacing between lines.

    long   lastFrameTime;
    int    sleepMs;           // Frame sleep time.
    int    frameCounter;

    int    imageX,            // X location of static image.
    imageY;            // Y location.

    /**
     * Producer used when animated is true; it wraps heat (indexed mode) or pixels (RGB mode)
     * directly, so newPixels sends whatever run last wrote there.
     */
    MemoryImageSource imageSource;
    /**
     * Producer used when the animated calls fail; run restarts production on it each frame with
     * its own consumer.
     */
    anfy   fallbackSource;

    /**
     * When true, each frame converts heat through colorMap into the int pixels array and shows
     * that with a 24-bit direct colour model.
     */
    boolean useRgb;

    int displayWidth,        // Display width to draw Java fire at.
    displayHeight;       // Display height to draw fire at.

    int fireWidth = 1;       // Number of `pixels' across fire is.
    int fireHeight;          // Number of `pixels' in fire.


    /**
     * Chooses the drawing path: with 1 the fire image is drawn at its own size, otherwise run
     * waits for a scaled copy and draws it at displayWidth by displayHeight.
     */
    int scaleMode;           // 1 -> 1:1 scaling, 2 -> any other scaling.

    int xScale = 1;          // Value to scale Java fire display by, horizontally.
    int yScale = 1;          // Scale factor, vertical.

    /**
     * Number of frames between explicit System.gc calls in run; negative parameter values are
     * raised to 0.
     */
    int gcInterval;
    int redStyle,            // Colour palette for heat map.
    greenStyle,
    blueStyle;
    int threadPriority;
    /**
     * Chance per column that a new random seed value starts when seed rows are built; the
     * parameter is divided by 10 and clamped to 0.1..0.9.
     */
    double seedDensity;      // Sudden heat probability.

    private int    pixelCount;    // Number of pixels to generate.

    /**
     * One byte per heat level 0..127 for each channel; applyPalettes fills them from the red,
     * green and blue style numbers before paletteMap and colorMap are built.
     */
    private byte      redPalette[],       // Red, green and blue palettes.
    greenPalette[],
    bluePalette[];
    /**
     * Scratch row that a fillPalette method fills and storePalette copies into the chosen channel.
     */
    private byte      paletteScratch[];   // Temporary palette building array.

    IndexColorModel   paletteMap;         // The 7-bit color model for fire.
    /**
     * Floor for the second row of each seed pair, so the bottom row stays at least this hot;
     * clamped to 0..127.
     */
    private byte      minFlashover;       // Minimum heat in the second seed row.

    /**
     * Sets the defaults that init keeps when a parameter is missing or not a number; init must
     * still run before any drawing since the arrays are made there.
     */
    public fire()
    {
        fireHeight = 1;
        minFlashover = 70;
        seedDensity = 0.5;

        // xEnd is recomputed in init from edgeMode; this value only matters before init.
        xEnd = fireWidth;
        redStyle = greenStyle = blueStyle = 1;

        coolStart = 7;
        coolAmount = 4;

        useRgb = false;
    }

    /**
     * Decides what a click does: true opens linkUrl, false shows notice. It is set for a page with
     * no host, or when an entry in the key parameter decodes to a name equal to the host.
     */
    boolean mirror_host;      // Does the host match the key parameter (or run locally)?

    /**
     * With edgeMode 1 the whole row is computed (xStart 0, rowSkip 0); otherwise the first and
     * last columns are skipped and rowSkip of 2 steps past them to the next row.
     */
    int xStart,  // Starting X coordinate for `interior' fire.
    xEnd,    // Horizontal dimension of `interior' fire to put coals on.
    rowSkip;  // Skip horizontal dimension of field.

    /**
     * 256 pairs of seed rows, each pair fireWidth * 2 bytes long; advanceFire copies one pair per
     * frame and loops back after the last.
     */
    byte seedBuffer[]; // Pre-generated seed rows.
    int seedLength;    // Length of buffer.

    /**
     * Start of the two seed rows, at rows fireHeight + 2 and fireHeight + 3, below the fireHeight
     * rows the image shows.
     */
    int seedOffset;    // Offset in heat grid where seed rows are copied.


    /**
     * Sized fireWidth * (fireHeight + 4) so the averaging step can read one row below the last
     * computed row without leaving the array; all values stay in 0..127, which keeps them valid
     * indexes into coolTable and colorMap.
     */
    byte heat[]; // Heat grid, address by (x, y) as (x + (y * fireWidth)).
    int coolStart = 7;        // Heat above which values cool down.
    int coolAmount = 4;       // Amount removed per generation.

    int pixels[];             // Java fire buffer.
    int colorMap[];           // Java fire -> RGB color map.

    /**
     * Number of grid rows touched by advanceFire: rows 1 to fireHeight + 2 are averaged into the
     * row above them.
     */
    int rowCount;


    /**
     * For a level above coolStart, the level minus coolAmount, floored at 0; levels 2..coolStart
     * drop to 0; levels 0 and 1 keep their value. With 7 and 4: 100 gives 96, 8 gives 4, 7 gives
     * 0.
     */
    byte coolTable[];         // Table of `cooled' values.

    /**
     * seedCopyLen is two rows (2 * fireWidth), the amount copied from seedBuffer each frame and
     * the step of seedPos.
     */
    private int  seedPos,  // Current read position in seedBuffer.
    seedCopyLen,
    index,      // iterator index
    column;     // iterator column
    private byte seedValue;     // current seed value

    /**
     * Each holds a parameter string, turned into "" when absent so intValue falls back to the
     * current default.
     */
    String sleepText, widthText, heightText, xScaleText, yScaleText,
           coolStartText, coolAmountText, seedFloorText, edgeModeText,
           densityText, redStyleText, greenStyleText, blueStyleText,
           rgbText, gcIntervalText, threadPriorityText;   // Raw parameter values.

    /**
     * Used by pauseFrame to sync drawing each frame.
     */
    Toolkit  toolkit;
    /**
     * The running animation thread, or null when stopped; run keeps looping only while this is
     * non-null, and paint uses it to decide whether to compose a frame itself.
     */
    Thread   animThread;


    /**
     * Reads the applet parameters, each named by a decodeText result, and prepares every buffer
     * run needs. The order matters: palettes before paletteMap and colorMap, heat and pixels
     * before the image producers, and setupText before the back buffer, whose height includes the
     * wave strip.
     */
    public void init()
    {
        // With no layout manager, the applet has no component arrangement to run; addNotify
        // creates the peer so createImage and getGraphics can work during init.
        setLayout(null);
        addNotify();


        toolkit = getToolkit();

        // Text shown on the status line while the mouse is over the applet.
        statusText = getParameter(decodeText(""));

        String  attrib = null;

        // If this parameter is missing, or present but not equal to its decoded expected value,
        // idleStatus is called and init never goes further.
        attrib = getParameter(decodeText(""));

        if (attrib != null) {
            if (!attrib.equals(decodeText("")))
            {
                idleStatus();
            }
        } else
            idleStatus();



        attrib = null;

        // An empty host means the page was loaded without a server, which counts as passing the
        // host check.
        String myhost = getDocumentBase().getHost();

        if (myhost.length() == 0) {       // If running locally
            mirror_host = true;
        } else {
            attrib = null;
            // The key parameter lists '+'-separated entries; only strings longer than 10
            // characters are examined.
            attrib = getParameter(decodeText(""));

            if (attrib != null) {
                if (!attrib.equals("")) {
                    String               ip_str = attrib;
                    int Counter;                  // Shift increment per character.
                    byte lick;                    // Current character shift.
                    int i;                        // Iterator.
                    int mp            = 0;        // Numbers for ip_str indices.
                    int tl            = 0;        // Number of '+'-separated entries.
                    int[] fillsin     = null;

                    // tl counts entries as one more than the number of '+' signs; fillsin then
                    // holds each entry's end index and the last entry ends at the string length.
                    // For "abc+def" tl is 2 and fillsin is {3, 7}.
                    if (ip_str.length() > 10) {
                        tl = 1;
                        try {
                            for (int ix=0; ix<ip_str.length(); ix++)
                                if (ip_str.charAt(ix) == '+')
                                    ++tl;
                        }
                        catch (StringIndexOutOfBoundsException e)
                        {
                        }
                        fillsin = new int[tl];
                        if (tl == 1)
                            fillsin[0] = ip_str.length();
                        else
                        {
                            int ix = 0;
                            try {
                                for (int ixx=0; ixx<ip_str.length(); ixx++)
                                    if (ip_str.charAt(ixx) == '+')
                                        fillsin[ix++] = ixx;
                            }
                            catch (StringIndexOutOfBoundsException e)
                            {
                            }
                            fillsin[ix] = ip_str.length();
                        }
                        // Cuts the entries out using the end indexes; each next entry starts one
                        // past the previous '+'.
                        String fillarry[] = new String[tl];
                        mp = 0;
                        for (int ix=0; ix<tl; ix++) {
                            try {
                                fillarry[ix]= ip_str.substring( mp, fillsin[ix] );
                            }
                            catch (StringIndexOutOfBoundsException e)
                            {
                            }
                            mp = fillsin[ix] + 1;
                        }
                        for (int ix=0; ix<tl; ix++)
                        {
                            // Each entry is an encoded host name followed by an 8-digit checksum.
                            int its = fillarry[ix].length() - 8;
                            // fillcod takes the name part and fillcod2 the eight trailing digits.
                            byte fillcod[]  = new byte[its];
                            byte fillcod2[] = new byte[8];

                            fillarry[ix].getBytes( 0, its, fillcod, 0 );
                            fillarry[ix].getBytes( its, its + 8, fillcod2, 0 );
                            // Shift for the first character is the name length mod 7; after each
                            // character it grows by the name length mod 3 and resets to 1 once
                            // above 7.
                            lick   = (byte) (its % 7);
                            Counter= (byte) (its % 3);

                            // Digits and letters are rotated back within their own range by
                            // shiftChar, while '-' and '.' swap.
                            for (i=0; i<its; i++) {
                                byte cc = fillcod[i];

                                if (cc >= '0' && cc <= '9') {
                                    fillcod[i] = shiftChar( cc, lick, '0', '9' );
                                } else if (cc >= 'A' && cc <= 'Z') {
                                    fillcod[i] = shiftChar( cc, lick, 'A', 'Z' );
                                } else if (cc >= 'a' && cc <= 'z') {
                                    fillcod[i] = shiftChar( cc, lick, 'a', 'z' );
                                } else if (cc == '-') {
                                    fillcod[i] = '.';
                                } else if (cc == '.') {
                                    fillcod[i] = '-';
                                }

                                lick= (byte) (lick + Counter);
                                if (lick > 7)
                                    lick = 1;
                            }

                            int     odds = 0,
                            evens= 0;

                            // Turns the digit characters into the stored checksum bytes: the first
                            // four are reduced by '0' plus 4 and the last four by '0' plus 7.
                            for (i=0; i<4; i++)
                                fillcod2[i] = (byte) (fillcod2[i] - 48 - 4);
                            for (i=4; i<8; i++)
                                fillcod2[i] = (byte) (fillcod2[i] - 48 - 7);

                            // evens sums the decoded name bytes at even positions and odds those
                            // at odd positions; their decimal strings form the expected eight-byte
                            // checksum.
                            for (i=0; i<its; i+=2)
                                evens = evens + fillcod[i];
                            for (i=1; i<its; i+=2)
                                odds  = odds  + fillcod[i];

                            String eval = String.valueOf( evens );
                            String oval = String.valueOf( odds  );

                            while ( eval.length() < 4 )
                                eval = "" + eval;
                            while ( oval.length() < 4 )
                                oval = "" + oval;

                            byte lick2[] = new byte[8];
                            eval.getBytes( 0, 4, lick2, 0 );
                            oval.getBytes( 0, 4, lick2, 4 );

                            // The entry counts only if its checksum matches and the decoded name
                            // equals the page host, ignoring case.
                            if ( (new String(lick2, 0)).equals( new String( fillcod2, 0)) ) {
                                if (myhost.equalsIgnoreCase( new String( fillcod, 0)))
                                    mirror_host = true;
                            }
                        }
                    }
                }
            }
        }

        // Link target resolved against the document base; a malformed value leaves no link, so
        // clicks do nothing.
        attrib = getParameter(decodeText(""));

        if (attrib != null) {
            if (!attrib.equalsIgnoreCase(""))
                try {
                    linkUrl = new URL(getDocumentBase(), attrib);
                }
                catch (MalformedURLException e)
                {
                    linkUrl = null;
                }
        }

        // When this parameter equals its decoded value, clicks open the link in the named target
        // frame read in mouseDown.
        attrib = getParameter(decodeText(""));

        if (attrib != null && attrib.equalsIgnoreCase(decodeText("")))
            openInFrame = true;

        // Walks up the parents to the enclosing Frame so the cursor can be changed.
        Container container = getParent();

        while (!(container instanceof Frame))
            container = container.getParent();

        frame = (Frame) container;

        frame.setCursor(Frame.WAIT_CURSOR);


        // Optional static image drawn over the fire each frame at imageX, imageY; both positions
        // keep their defaults when their parameters are absent or not numbers.
        attrib = getParameter(decodeText(""));


        if (attrib != null) {
            if (!attrib.equalsIgnoreCase("")) {
                sourceImage = loadImage(attrib);

                if ( sourceImage != null) {
                    attrib=null;
                    attrib=getParameter(decodeText(""));
                    if (attrib==null)
                        attrib="";
                    imageX = intValue(attrib, imageX);

                    attrib=null;
                    attrib=getParameter(decodeText(""));
                    if (attrib==null)
                        attrib="";
                    imageY = intValue(attrib, imageY);
                }
            }
        }

        // Extra sleep added after each frame by pauseFrame.
        sleepText=null;
        sleepText=getParameter(decodeText(""));
        if (sleepText==null)
            sleepText="";
        sleepMs = intValue(sleepText, sleepMs);

        widthText=null;
        widthText=getParameter(decodeText(""));
        if (widthText==null)
            widthText="";

        heightText=null;
        heightText=getParameter(decodeText(""));
        if (heightText==null)
            heightText="";

        xScaleText=null;
        xScaleText=getParameter(decodeText(""));
        if (xScaleText==null)
            xScaleText="";

        yScaleText=null;
        yScaleText=getParameter(decodeText(""));
        if (yScaleText==null)
            yScaleText="";

        coolStartText=null;
        coolStartText=getParameter(decodeText(""));
        if (coolStartText==null)
            coolStartText="";

        coolAmountText=null;
        coolAmountText=getParameter(decodeText(""));
        if (coolAmountText==null)
            coolAmountText="";

        seedFloorText=null;
        seedFloorText=getParameter(decodeText(""));
        if (seedFloorText==null)
            seedFloorText="";

        edgeModeText=null;
        edgeModeText=getParameter(decodeText(""));
        if (edgeModeText==null)
            edgeModeText="";

        densityText=null;
        densityText=getParameter(decodeText(""));
        if (densityText==null)
            densityText="";

        redStyleText=null;
        redStyleText=getParameter(decodeText(""));
        if (redStyleText==null)
            redStyleText="";

        greenStyleText=null;
        greenStyleText=getParameter(decodeText(""));
        if (greenStyleText==null)
            greenStyleText="";

        blueStyleText=null;
        blueStyleText=getParameter(decodeText(""));
        if (blueStyleText==null)
            blueStyleText="";

        // RGB mode is on only when this parameter matches its decoded value, ignoring case.
        rgbText=getParameter(decodeText(""));

        if (rgbText != null && rgbText.equalsIgnoreCase(decodeText("")))
            useRgb = true;
        else
            useRgb = false;


        gcIntervalText=getParameter(decodeText(""));

        threadPriorityText=getParameter(decodeText(""));



        // Each numeric parameter keeps the current field value when missing or malformed; the
        // ranges are enforced below.
        fireWidth = intValue(widthText, fireWidth);
        fireHeight = intValue(heightText, fireHeight);
        xScale = intValue(xScaleText, xScale);
        yScale = intValue(yScaleText, yScale);
        gcInterval = intValue(gcIntervalText, gcInterval);
        threadPriority = intValue(threadPriorityText, threadPriority);



        // Thread priority is forced into the 1..10 range that Thread.setPriority accepts.
        if (gcInterval < 0)
            gcInterval = 0;
        if (threadPriority > 10)
            threadPriority = 10;
        else if (threadPriority < 1)
            threadPriority = 1;

        coolStart = intValue(coolStartText, coolStart);
        coolAmount = intValue(coolAmountText, coolAmount);
        minFlashover = (byte) intValue(seedFloorText, minFlashover);

        int edgeMode = intValue(edgeModeText, 0);

        try {
            // A density of 5 becomes 0.5; a malformed value keeps the constructor default.
            seedDensity = Double.valueOf(densityText).doubleValue() / 10.0;
        }
        catch (NumberFormatException e) {
        }

        redStyle = intValue(redStyleText, redStyle);
        greenStyle = intValue(greenStyleText, greenStyle);
        blueStyle = intValue(blueStyleText, blueStyle);



        // Clamp every setting into the range the arrays and tables assume: scale 1..8, size
        // 1..1024, heat levels 0..127 and palette styles 0..8.
        if (seedDensity > 0.9)
            seedDensity = 0.9;
        else if (seedDensity < 0.1)
            seedDensity = 0.1;

        if (xScale > 8)
            xScale = 8;
        else if (xScale < 1)
            xScale = 1;

        if (yScale > 8)
            yScale = 8;
        else if (yScale < 1)
            yScale = 1;

        if (fireWidth > 1024)
            fireWidth = 1024;
        else if (fireWidth < 1)
            fireWidth = 1;

        if (fireHeight > 1024)
            fireHeight = 1024;
        else if (fireHeight < 1)
            fireHeight = 1;

        // Display size is the grid size times the scale, so a 100 by 60 grid at scale 2 by 3 draws
        // 200 by 180.
        displayWidth = fireWidth * xScale;
        displayHeight = fireHeight * yScale;

        if ((xScale == 1) && (yScale == 1))
            scaleMode = 1;
        else
            scaleMode = 2;

        if (minFlashover > 127)
            minFlashover = 127;
        else if (minFlashover < 0)
            minFlashover = 0;

        if (coolStart > 127)
            coolStart = 127;
        else if (coolStart < 0)
            coolStart = 0;

        if (coolAmount > 127)
            coolAmount = 127;
        else if (coolAmount < 0)
            coolAmount = 0;

        // Only edgeMode 1 computes the first and last columns; any other value leaves them as a
        // fixed border.
        if (edgeMode == 1)
        {
            xStart = 0;
            xEnd = fireWidth;
        }
        else
        {
            xStart = 1;
            xEnd = fireWidth - 1;
        }

        // rowSkip is the skipped columns per row, 0 or 2, added after each row in advanceFire.
        rowSkip = xStart + xStart;

        if (redStyle > 8)
            redStyle = 8;             // 1st red color palette.
        else if (redStyle < 0)
            redStyle = 0;

        if (greenStyle > 8)
            greenStyle = 8;           // 1st green ``      ``.
        else if (greenStyle < 0)
            greenStyle = 0;

        if (blueStyle > 8)
            blueStyle = 8;            // 1st blue ``       ``.
        else if (blueStyle < 0)
            blueStyle = 0;

        redPalette = new byte[128];
        greenPalette = new byte[128];
        bluePalette = new byte[128];

        paletteScratch = new byte[128];


        // Must run after the three palette arrays exist and before paletteMap and colorMap read
        // them.
        applyPalettes();


        /* paletteMap is a 7 bit indexed color model which Java Fire results are spooled into. */

        paletteMap = (new IndexColorModel(7, 128, redPalette, greenPalette, bluePalette));

        // Four extra rows: one hidden pair that the averaging passes through and the two seed rows
        // below it.
        heat = new byte[fireWidth * (fireHeight + 4)];

        // RGB mode also needs an int buffer for the visible cells and a 128-entry table of opaque
        // ARGB colours built from the same palettes.
        if (useRgb == true) {
            pixelCount = fireWidth * fireHeight;
            pixels = new int[pixelCount];
            colorMap = new int[128];

            for (index=0; index<128; index++) {                                       // Build 7 bit index color map.
                colorMap[index] = (0xFF000000                                      // Valid alpha always needed!
                | ((redPalette[index] & 0xFF) << 16)  // Red
                | ((greenPalette[index] & 0xFF) << 8)         // Green
                | ((bluePalette[index] & 0xFF)));                 // Blue
            }
        }


        seedOffset = fireWidth * (fireHeight + 2);        // Seed rows go two rows below the visible area.
        seedBuffer = new byte[fireWidth * 2 * 256];       // Allocate twice width length times 256 rows of data for the seed buffer.
        seedLength = fireWidth * 2 * 256;
        seedCopyLen = fireWidth + fireWidth;       // Used for the last two rows of `interior' heat map.

        // Builds 256 seed pairs. Along each first row, a new value in 0..127 is drawn with chance
        // seedDensity, otherwise the previous value repeats. The second row copies it, raised to
        // at least minFlashover.
        int seedRowStart = 0;

        for (index=0; index<256; index++) {                 // 256 pre-defined seed row pairs.
            seedValue = 0;

            for (column=0; column<fireWidth; column++) {    // Populate seeds on a row by row basis.
                // Math.random() * 512 is masked with 127, giving a level in 0..127.
                if (Math.random() < seedDensity)
                    seedValue = (byte) ((int) (Math.random() * 512) & 127);

                seedBuffer[seedRowStart + column] = seedValue;

                if (seedValue > minFlashover)
                    seedBuffer[seedRowStart + fireWidth + column] = seedValue;
                else
                    seedBuffer[seedRowStart + fireWidth + column] = minFlashover;
            }

            // Moves to the next pair, two rows further on.
            seedRowStart += seedCopyLen;
        }

        rowCount = fireHeight + 3;                // Build cooling table.
        coolTable = new byte[128];

        // Fills coolTable from coolStart and coolAmount; init has already clamped both into
        // 0..127.
        for (index=0; index<128; index++) {
            if (index > coolStart)
                coolTable[index] = (byte) Math.max(index - coolAmount, 0);
            else if (index > 1)
                coolTable[index] = 0x00;
            else
                coolTable[index] = (byte) index;
        }

        if (useRgb == false) {
            // Create memory image source to be filled by Java Fire
            imageSource = new MemoryImageSource(fireWidth, fireHeight, paletteMap, heat, 0, fireWidth);
        } else {
            // Standard 24-bit RGB masks, read from the int pixels array in RGB mode.
            DirectColorModel directMap = new DirectColorModel(24, 0x00FF0000, 0x0000FF00, 0x000000FF);
            imageSource = new MemoryImageSource(fireWidth, fireHeight, directMap, pixels, 0, fireWidth);
        }


        // The runtime is identified by a system property; if reading it is refused, a decoded
        // default string is used instead.
        String mname=null;

        try {
            mname = System.getProperty(decodeText(""));
        }
        catch(SecurityException ea){
            mname=decodeText("");}

        // The animated path is tried only when the property does not start with the decoded
        // prefix; runtimes without setAnimated throw NoSuchMethodError and fall back.
        if (!mname.startsWith(decodeText(""))) {
            try {
                imageSource.setAnimated(true);
                imageSource.setFullBufferUpdates(true);

                fireImage = createImage(imageSource);      // Create Java Fire
                imageSource.newPixels();
                animated=true;
            }

            catch(NoSuchMethodError ea){
                animated=false;
            }
        }

        // Without animation, imageSource is dropped and anfy is built with the same size, colour
        // model and buffer; run restarts its production each frame.
        if(animated == false)
        {
            imageSource = null;

            if (useRgb == false) {
                fallbackSource = new anfy(fireWidth, fireHeight, paletteMap, heat, 0, fireWidth);
            } else {
                DirectColorModel directMap = new DirectColorModel(24, 0x00FF0000, 0x0000FF00, 0x000000FF);
                fallbackSource = new anfy(fireWidth, fireHeight, directMap, pixels, 0, fireWidth);
            }

            fireImage = createImage(fallbackSource);
        }

        // Must come before the back buffer is made, since setupText sets stripHeight, which adds
        // to the buffer height.
        setupText();
        try {
            // Back buffer for composing each frame; if it cannot be made, a decoded message goes
            // to the status line and backBuffer stays null.
            backBuffer = createImage(displayWidth, displayHeight+stripHeight);
            backGraphics = backBuffer.getGraphics();
        }
        catch(Exception ea)
        {
            backBuffer=null;
            showStatus(decodeText(""));
        }


        // Only when the host check failed is the notice window created, titled and kept hidden
        // until mouseDown shows it.
        if (mirror_host != true) {
            Label content = new Label(decodeText(""));
            notice = new Lware(getAppletContext(), content);
            notice.setTitle(decodeText(""));
            notice.hide();
        }
    }

    /**
     * Shows a decoded status message in an endless loop and never returns, so any caller stops at
     * this point.
     */
    private final void idleStatus()
    {
        while(true)
        showStatus(decodeText(""));
    }

    /**
     * Sets imageReady when the static image reports exactly FRAMEBITS, which flushFrame waits for;
     * returning true keeps updates coming for every image.
     */
    public boolean imageUpdate(Image img, int flags,  int x, int y, int w, int h)
    {
        if (img == sourceImage) {
            if (flags == FRAMEBITS)
                imageReady = true;

            return true;
        }

        return true;
    }

    /**
     * Loads the text file named by a parameter and prepares the mode chosen by a second parameter:
     * 0 scrolling, 1 rising lines, 2 growing fade, 3 shrinking fade. hasText is set only if
     * loading gave text or lines, and the later setup runs only then.
     */
    public void setupText()
    {
        String attrib = null;
        hasText = false;

        attrib = getParameter(decodeText(""));


        if (attrib != null) {
            if (!attrib.equalsIgnoreCase("")) {
                String  attrib2 = null;
                attrib2 = getParameter(decodeText(""));


                if (attrib2 == null)
                    attrib2 = decodeText("");

                // A mode parameter matching none of the decoded names leaves textMode as it was.
                if (attrib2.equals(decodeText("")))
                    textMode = 0;
                else if (attrib2.equals(decodeText("")))
                    textMode = 1;
                else if (attrib2.equals(decodeText("")))
                    textMode = 2;
                else if (attrib2.equals(decodeText("")))
                    textMode = 3;

                // Mode 0 reads the file as one line; all other modes read it as separate lines.
                if (textMode==0) {
                    loadText(attrib, 0);
                    if (text != null)
                        hasText = true;

                } else {
                    loadText(attrib, 1);
                    if (lines != null)
                        hasText = true;
                }
            }
        }

        if (hasText) {
            attrib=null;
            attrib=getParameter(decodeText(""));
            if (attrib==null)
                attrib="";
            scrollStep = intValue(attrib, scrollStep);

            String fontName=null;
            fontName=getParameter(decodeText(""));

            if (fontName==null)
                fontName=decodeText("");

            // Style starts plain; the bold and italic parameters each add their flag when they
            // match their decoded values.
            int mode = Font.PLAIN;

            attrib=null;
            attrib=getParameter(decodeText(""));

            if (attrib != null && attrib.equalsIgnoreCase(decodeText("")))
                mode += Font.BOLD;

            attrib=null;
            attrib=getParameter(decodeText(""));

            if (attrib==null)
                attrib="";

            if (attrib.equalsIgnoreCase(decodeText("")))
                mode += Font.ITALIC;

            attrib=null;
            attrib=getParameter(decodeText(""));
            if (attrib==null)
                attrib="";
            // Point size defaults to 0 when missing or malformed.
            int size = intValue(attrib, 0);

            font = new Font(fontName, mode, size);  // Font for current text mode

            attrib=null;
            attrib=getParameter(decodeText(""));

            if (attrib != null && attrib.equalsIgnoreCase(decodeText("")))
                hasShadow = true;
            else
                hasShadow = false;

            // Each colour has three parameters defaulting to 0; java.awt.Color requires each to be
            // 0..255 and throws IllegalArgumentException otherwise.
            textColor = new Color(intValue(getParameter(
                                                                   decodeText("")), 0),
                    intValue(getParameter(
                                            decodeText("")), 0),
                    intValue(getParameter(
                                            decodeText("")), 0));
            shadowColor = new Color(intValue(getParameter(
                                                            decodeText("")), 0),
                    intValue(getParameter(
                                            decodeText("")), 0),
                    intValue(getParameter(
                                            decodeText("")), 0));
            // Text layouts use the applet's own size, not the fire display size.
            panelWidth = size().width;
            panelHeight = size().height;

            if (textMode == 0) {
                attrib=null;
                attrib=getParameter(decodeText(""));
                if (attrib==null)
                    attrib="";
                // Baseline for scrolling text; negatives become 0, and it is adjusted once the
                // font height is known.
                baseY = intValue(attrib, baseY);
                if (baseY < 0)
                    baseY = 0;

                attrib=null;
                attrib=getParameter(decodeText(""));
                if (attrib==null)
                    attrib="";
                bobAmplitude = intValue(attrib, bobAmplitude);

                attrib=null;
                attrib=getParameter(decodeText(""));
                if (attrib==null)
                    attrib="";
                bobSpeed = intValue(attrib, bobSpeed);
                attrib=null;
                attrib=getParameter(decodeText(""));
                if (attrib==null)
                    attrib="";
                waveRadius = intValue(attrib, waveRadius);
                attrib=null;
                attrib=getParameter(decodeText(""));
                if (attrib==null)
                    attrib="";
                scrollSpeed = intValue(attrib, scrollSpeed);
                attrib=null;
                attrib=getParameter(decodeText(""));
                if (attrib==null)
                    attrib="";
                waveFrequency = intValue(attrib, waveFrequency);

                FontMetrics fontMetrics = getGraphics().getFontMetrics(font);
                textWidth = fontMetrics.stringWidth(text);
                textHeight = fontMetrics.getHeight();
                maxDescent = fontMetrics.getMaxDescent();
                textX = panelWidth;

                // Keeps the whole line visible: the baseline goes no higher than the text ascent
                // and no lower than the panel height minus the descent.
                if (baseY < (textHeight - maxDescent))
                    baseY = textHeight - maxDescent;
                else if (baseY >(panelHeight -maxDescent))
                    baseY = panelHeight - maxDescent;

                // Wave tables are built only when a wave height is given; otherwise stripHeight
                // stays 0 and drawScroll draws flat text.
                if (waveRadius != 0) {
                    waveTop = new int[panelWidth + 360];
                    waveBottom = new int[panelWidth + 360];

                    // Each entry is the strip top for a column: a sine offset of waveRadius at
                    // waveFrequency degrees per column, placed so the strip covers the text above
                    // baseY. With radius 10, frequency 2 and column 45, the sine of 90 degrees
                    // adds 10.
                    for (int column = 0; column < (panelWidth + 360); column++) {
                        waveTop[column] = (int) (waveRadius *
                                                 Math.sin((double) waveFrequency * column * Math.PI / 180)) -
                                                 textHeight - maxDescent + baseY;
                        // Subtracting displayHeight lets drawScroll copy from row displayHeight
                        // back to waveTop with a single dy value.
                        waveBottom[column] = waveTop[column] - displayHeight;
                    }

                    // The phase starts at 360 so it can count down to 0 before wrapping.
                    waveIndex = 360;
                    stripHeight = textHeight + maxDescent + 1;
                    copyHeight = stripHeight - 1;
                }
            } else if (textMode == 1) {
                attrib=null;
                attrib=getParameter(decodeText(""));
                if (attrib==null)
                    attrib="";
                lineSpacing = intValue(attrib, lineSpacing);
                FontMetrics fontMetrics = getGraphics().getFontMetrics(font);
                // Line pitch is the font height plus the extra spacing parameter.
                lineSpacing += fontMetrics.getHeight();
                lineX = new int[lines.length];

                for (index=0; index<lines.length; index++) {
                    // Each line's X centres it in the panel.
                    lineX[index] =  (panelWidth - fontMetrics.stringWidth(lines[index])) / 2;
                }

                // Starting at -lineSpacing puts the first line one pitch below the bottom edge.
                lineScrollY =  -lineSpacing;
            } else if (textMode >= 2) {
                attrib=null;
                attrib=getParameter(decodeText(""));
                if (attrib==null)
                    attrib="";
                fontSizeStart = intValue(attrib, fontSizeStart);

                attrib=null;
                attrib=getParameter(decodeText(""));
                if (attrib==null)
                    attrib="";
                fontSizeEnd = intValue(attrib, fontSizeEnd);

                // One font per point size from fontSizeStart up to fontSizeEnd - 1; the single
                // font is dropped because drawFade uses the array.
                fontCount = fontSizeEnd - fontSizeStart;
                font = null;
                fonts = new Font[fontCount];

                int fontSize = fontSizeStart;

                for (index=0; index<fontCount; index++)
                {
                    fonts[index] = new Font(fontName, mode, fontSize++);
                }

                centerX = panelWidth/2.0f;
                centerY = panelHeight/2.0f;

                // Shrinking mode starts at the largest font, growing mode at the smallest.
                if (textMode == 3)
                    fontIndex = fontCount - 1;
                else
                    fontIndex = 0;
            }
        }
    }

    /**
     * Without a passed host check, shows the notice window; otherwise opens the link in the frame
     * named by a parameter when openInFrame is set, or in the current page. Returning true marks
     * the event handled.
     */
    public final boolean mouseDown(Event event, int x, int y)
    {
        if (mirror_host != true) {
            notice.show();
            notice.toFront();
            notice.requestFocus();
        } else {
            if ( linkUrl != null ) {
                if ( openInFrame ) {
                    getAppletContext().showDocument( linkUrl, getParameter( decodeText("") ));
                }

                else

                    getAppletContext().showDocument( linkUrl );
            }

        }


        return true;
    }

    /**
     * Shows the configured status text while the pointer is over the applet, and mouseExit clears
     * it.
     */
    public final boolean mouseEnter( Event event, int x, int y )
    {
        showStatus( statusText );

        return true;
    }

    public final boolean mouseExit( Event event, int x, int y )
    {
        showStatus( "" );

        return true;
    }

    /**
     * Draws the scrolling line on the given graphics and advances its position. With a wave, the
     * text is drawn in the strip below the fire and copied column by column back along the curve;
     * otherwise it is drawn straight at textY.
     */
    public void drawScroll( Graphics g )
    {
        g.setFont(font);

        // With bobbing, textY rises above baseY by the absolute sine of bobAngle * pi / 90, so it
        // peaks every 90 angle units and returns to baseY in between. With amplitude 10 and angle
        // 45, textY is baseY - 10.
        if (bobAmplitude == 0)
            textY = baseY;
        else
        {
            bobAngle = bobAngle + bobSpeed;

            textY =  baseY - (int) Math.abs( bobAmplitude * Math.sin( (double) bobAngle / 90 * Math.PI ));
        }

        if (waveRadius != 0)
        {
            // Move each wave column into the strip below the fire, draw the text there, then copy the columns back along the wave.
            for (int column = 0; column < panelWidth; column++)
            {
                // Strip top for this column at the current phase; waveIndex + column stays below
                // panelWidth + 360.
                int y = waveTop[waveIndex + column];

                // Moves a one-pixel column of the fire along the wave down into the strip, so the
                // text gets the fire behind it as background.
                g.copyArea( column, y, 1, stripHeight, 0, displayHeight - y );
            }

            if (hasShadow)
            {
                g.setColor(shadowColor);
                g.drawString(text, textX + 1, displayHeight + textHeight + 1);
            }

            g.setColor(textColor);
            // The strip is drawn with its baseline textHeight below the fire, inside the rows
            // reserved by stripHeight.
            g.drawString(text, textX, displayHeight + textHeight);

            for (int column = 0; column < panelWidth; column++)
            {
                // Copies each strip column from displayHeight back up to waveTop, since
                // displayHeight plus waveBottom equals waveTop.
                g.copyArea(column, displayHeight, 1, copyHeight, 0, waveBottom[waveIndex + column]);
            }

            // The phase moves down by scrollSpeed and wraps, so the wave drifts across the text.
            waveIndex -= scrollSpeed;

            if (waveIndex < 0)
                waveIndex += 360;
        }
        else
        {
            if (hasShadow)
            {
                g.setColor(shadowColor);
                g.drawString(text, textX + 1, textY + 1);
            }

            g.setColor(textColor);
            g.drawString(text, textX, textY);
        }

        // Moves the text left each frame and restarts it at the right edge once it has fully left
        // the panel.
        textX -= scrollStep;

        if (textX < (-textWidth))
            textX = panelWidth;
    }

    /**
     * Composes a frame itself only when no animation thread is running; while the thread runs, the
     * last back buffer is just copied to the screen.
     */
    public final void paint(Graphics g)
    {
        if ( animThread != null) {    // The animation thread draws the frames.
            g.drawImage(backBuffer, 0, 0, this);
            return;
        }

        if ( fireImage != null)
        {
            // Same order as one pass of run: fire, then optional static image, then text, then the
            // blit.
            if (scaleMode == 1)
                backGraphics.drawImage(fireImage, 0, 0, this);
            else
            {
                waitForFireImage();
                backGraphics.drawImage( fireImage, 0, 0, displayWidth, displayHeight, this );
            }

            if ( sourceImage != null)
                flushFrame();
            if ( hasText)
                drawText( backGraphics);
            g.drawImage(backBuffer, 0, 0, this);
        }
    }

    /**
     * Style 8: every level at full intensity.
     */
    public final void fillPalette8( int channel )
    {
        for (int index=0; index<128; index++)
            paletteScratch[index] = (byte) 0xFF;

        storePalette( channel );
    }

    /**
     * Style 7: ramps by 8 per level up to 248 at level 31, full from level 32.
     */
    public final void fillPalette7( int channel )
    {
        for (int index=0; index<32; index++)
            paletteScratch[index] = (byte) (8 * index);

        for (int index=32; index<128; index++)
            paletteScratch[index] = (byte) 0xFF;

        storePalette( channel );
    }

    /**
     * Style 6: ramps by 4 per level up to 252 at level 63, full from level 64.
     */
    public final void fillPalette6( int channel )
    {
        for (int index=0; index<32; index++)
            paletteScratch[index] = (byte) (4 * index);
        for (int index=32; index<64; index++)
            paletteScratch[index] = (byte) (4 * index);
        for (int index=64; index<128; index++)
            paletteScratch[index] = (byte) 0xFF;

        storePalette( channel );
    }

    /**
     * Style 5: ramps by 2.68 per level, reaching 254 at level 95, full from level 96.
     */
    public final void fillPalette5( int channel )
    {
        for (int index=0; index<32; index++)
            paletteScratch[index] = (byte) (2.68* index);
        for (int index=32; index<64; index++)
            paletteScratch[index] = (byte) (2.68* index);
        for (int index=64; index<96; index++)
            paletteScratch[index] = (byte) (2.68* index);
        for (int index=96; index<128; ++index)
            paletteScratch[index] = (byte) 0xFF;

        storePalette( channel );
    }

    /**
     * Style 4: two per level over the whole range, 0 to 254.
     */
    public final void fillPalette4( int channel )
    {
        for (int index=0; index<32; index++)
            paletteScratch[index] = (byte) (2* index);
        for (int index=32; index<64; index++)
            paletteScratch[index] = (byte) (2* index);
        for (int index=64; index<96; index++)
            paletteScratch[index] = (byte) (2* index);
        for (int index=96; index<128; ++index)
            paletteScratch[index] = (byte) (2* index);

        storePalette( channel );
    }

    /**
     * Style 3: zero below level 32, then 2.68 per level above 32, reaching 254 at level 127.
     */
    public final void fillPalette3( int channel )
    {
        for (int index=0; index<32; index++)
            paletteScratch[index] = (byte) (0);
        for (int index=32; index<64; index++)
            paletteScratch[index] = (byte) (((index - 32) * 2.68));
        for (int index=64; index<96; index++)
            paletteScratch[index] = (byte) (((index - 32) * 2.68));
        for (int index=96; index<128; index++)
            paletteScratch[index] = (byte) (((index - 32) * 2.68));

        storePalette( channel );
    }

    /**
     * Style 2: zero below level 64, then 4 per level, reaching 252 at level 127.
     */
    public final void fillPalette2( int channel )
    {
        for (int index=0; index<64; index++)
            paletteScratch[index] = (byte) (0);
        for (int index=64; index<96; index++)
            paletteScratch[index] = (byte) (((index - 64) * 4));
        for (int index=96; index<128; index++)
            paletteScratch[index] = (byte) (((index - 64) * 4));

        storePalette( channel );
    }

    /**
     * Style 1, the default: zero below level 96, then 8 per level, reaching 248 at level 127.
     */
    public final void fillPalette1( int channel )
    {
        for (int index=0; index<96; index++)
            paletteScratch[index] = (byte) (0);
        for (int index=96; index<128; index++)
            paletteScratch[index] = (byte) ((index - 96) * 8);

        storePalette( channel );
    }

    /**
     * Style 0: channel off at every level.
     */
    public final void fillPalette0( int channel )
    {
        for(int index=0; index<128; ++index)
            paletteScratch[index] = (byte) 0x00;

        storePalette(channel);
    }

    /**
     * Copies the scratch row into red for 1, green for 2 and blue for 3; any other channel is
     * ignored.
     */
    public final void storePalette( int channel )
    {
        switch (channel) {
            case 1:
                for (int index=0; index<128; index++)
                    redPalette[index] = paletteScratch[index];

                break;

            case 2:
                for (int index=0; index<128; index++)
                    greenPalette[index] = paletteScratch[index];

                break;

            case 3:
                for (int index=0; index<128; index++)
                    bluePalette[index] = paletteScratch[index];

                break;
        }
    }

    /**
     * Fills each channel from its style number; init has clamped each style to 0..8, so one case
     * always matches.
     */
    public final void applyPalettes()
    {
        switch (redStyle) {
            case 0:
                fillPalette0( 1 );
                break;

            case 1:
                fillPalette1( 1 );
                break;

            case 2:
                fillPalette2( 1 );
                break;

            case 3:
                fillPalette3( 1 );
                break;

            case 4:
                fillPalette4( 1 );
                break;

            case 5:
                fillPalette5( 1 );
                break;

            case 6:
                fillPalette6( 1 );
                break;

            case 7:
                fillPalette7( 1 );
                break;

            case 8:
                fillPalette8( 1 );
                break;
        }

        switch (greenStyle) {
            case 0:
                fillPalette0( 2 );
                break;

            case 1:
                fillPalette1( 2 );
                break;

            case 2:
                fillPalette2( 2 );
                break;

            case 3:
                fillPalette3( 2 );
                break;

            case 4:
                fillPalette4( 2 );
                break;

            case 5:
                fillPalette5( 2 );
                break;

            case 6:
                fillPalette6( 2 );
                break;

            case 7:
                fillPalette7( 2 );
                break;

            case 8:
                fillPalette8( 2 );
                break;
        }

        switch (blueStyle) {
            case 0:
                fillPalette0( 3 );
                break;

            case 1:
                fillPalette1( 3 );
                break;

            case 2:
                fillPalette2( 3 );
                break;

            case 3:
                fillPalette3( 3 );
                break;

            case 4:
                fillPalette4( 3 );
                break;

            case 5:
                fillPalette5( 3 );
                break;

            case 6:
                fillPalette6( 3 );
                break;

            case 7:
                fillPalette7( 3 );
                break;

            case 8:
                fillPalette8( 3 );
                break;
        }
    }

    /**
     * Loads the given image relative to the document base, first as a
     * class resource, then through the toolkit and the applet.
     **/


    synchronized Image loadImage( String normal_url )
    {
        // First tries a class resource named by the full URL string and builds the image from its
        // bytes, then falls back to up to five loads waited on by a MediaTracker. Returns null
        // after a failure, otherwise blocks until the width is known.
        Image  img = null;
        URL    url = null;

        try {
            url = new URL(getDocumentBase(), normal_url);
        }
        catch( MalformedURLException mfe ) {
            return null;
        }

        try {
            try {
                // Reads the resource in 512-byte blocks until end of stream; a read error discards
                // the bytes and leaves img null for the fallback.
                InputStream ins = getClass().getResourceAsStream(url.toString());

                if ( ins != null ) {
                    ByteArrayOutputStream os = null;
                    byte[]              buf = null;

                    os = new ByteArrayOutputStream(1024);
                    buf = new byte[512];

                    boolean eof = false;
                    int     len = 0;

                    try {
                        while (!eof) {
                            len = ins.read(buf, 0, 512);

                            if (len == -1) {
                                eof = true;
                            } else {
                                os.write(buf, 0, len);
                                os.flush();
                            }
                        }

                        buf = os.toByteArray();
                        os.close();
                        ins.close();
                    }
                    catch (IOException e) {
                        buf = null;
                    }

                    System.gc();

                    if ( buf != null  ) {
                        img = getToolkit().createImage( buf );

                        prepareImage( img, this );
                    }
                }
            }
            catch(NoSuchMethodError e) {
            }
        }
        catch (SecurityException sec) {
        }

        if ( img == null ) {
            int ix = 0;

            // Odd attempts use the applet's getImage and even attempts the default toolkit; a
            // MediaTracker error clears img and tries again, a successful wait ends the loop.
            while (ix < 5) {
                try {
                    if ( (ix % 2) == 0) {
                        img = Toolkit.getDefaultToolkit().getImage( url );
                    } else {
                        img = getImage( url );
                    }

                    ix++;

                    MediaTracker mt = new MediaTracker(this);
                    notifyAll();
                    Thread.currentThread().yield();

                    try {
                        mt.addImage( img, 0);
                        mt.waitForID(0);
                    }

                    catch (InterruptedException e)
                    {
                        img = null;
                    }

                    if (mt.isErrorID(0)) {
                        img = null;
                        continue;
                    }

                    break;
                }
                catch (NullPointerException ne)
                {
                    System.gc();
                }
            }
        }

        // On failure, repeats the decoded status message with the URL 25 times, 250 ms apart,
        // about six seconds, and returns null.
        if (img == null) {                  // Load unsuccessful?..
            for (int ix=0; ix< 25; ix++) {
                showStatus(decodeText("")+normal_url+decodeText(""));

                try {
                    Thread.currentThread().sleep(250);
                }
                catch (InterruptedException e) {
                }
            }
        }
        else {
            // getWidth is negative until the size is known; the wait polls every 100 ms.
            while( img.getWidth(this) < 0) {       // Else, if successful, wait for image to load
                notifyAll();                              // Notify AWT...
                Thread.currentThread().yield();

                try {
                    Thread.currentThread().sleep(100);
                }
                catch (InterruptedException e) {
                }
            }
        }

        return img;
    }

    /**
     * Reads the whole file at the URL resolved from s. Mode 0 stores one string in text with every
     * CR and LF turned into a space; any other mode splits it into lines. A bad URL or I/O error
     * leaves text and lines unchanged.
     */
    public void loadText( String s, int mode )
    {
        URL url = null;

        try {
            url = new URL(getDocumentBase(), s);
            try {
                DataInputStream ins = new DataInputStream(url.openStream());

                if ( ins != null ) {
                    ByteArrayOutputStream os = null;
                    byte[]              buf = null;

                    os = new ByteArrayOutputStream(1024);
                    buf = new byte[512];

                    boolean eof = false;
                    int     len = 0;
                    int      byte_count = 0;

                    while (!eof) {
                        len = ins.read(buf, 0, 512);

                        if (len == -1) {
                            eof = true;
                        } else {
                            os.write(buf, 0, len);
                            os.flush();

                            byte_count += len;
                        }
                    }

                    buf = os.toByteArray();
                    os.close();
                    ins.close();

                    System.gc();

                    if ( mode == 0 ) {
                        for (int index=0; index<byte_count; index++)
                            if ( (buf[index] == '\r') || (buf[index] == '\n') )
                                buf[index] = ' ';

                        // The String constructor with a high byte of 0 maps each byte to the char
                        // of the same value.
                        text = new String(buf, 0);
                    } else {
                        // lineCount ends as the number of lines plus one: one per newline, plus
                        // one for a last line without a newline. For "ab\r\ncd" it is 3, giving
                        // two lines.
                        int lineCount = 1;

                        for (int ix=0; ix<byte_count; ix++)
                            if (buf[ix] == '\n') {
                                lineCount++;
                            }

                        if (byte_count > 0 && buf[byte_count - 1] != '\n')
                            lineCount++;      // The last line has no newline.

                        lines = new String[lineCount - 1];
                        // sloc holds each line's start offset and slen its length; a CR before the
                        // LF is left out of the length.
                        int[] sloc  = new int[lineCount + 1],
                        slen  = new int[lineCount + 1];
                        int   cnt   = 0;
                        byte ch    = 0,
                        lastCh= 0;

                        sloc[0] = 0;

                        for (int ix=0; ix<byte_count; ix++) {
                            ch = buf[ix];

                            if (ch == '\n') {
                                sloc[cnt + 1] = ix + 1;

                                if (lastCh == '\r')
                                    slen[cnt] = (ix - sloc[cnt]) - 1;
                                else
                                    slen[cnt] = (ix - sloc[cnt]);

                                cnt++;
                            }

                            lastCh = ch;
                        }

                        // The last line runs from its start to the end of the data.
                        slen[cnt] = byte_count - sloc[cnt];

                        try {
                            for (int ix=0; ix<lineCount-1; ix++)
                                lines[ix] = new String(buf, 0, sloc[ix], slen[ix]);
                        }
                        catch (StringIndexOutOfBoundsException e) {
                            lines = null;
                        }
                    }
                }
            }

            catch(IOException e) {}
        }

        catch(MalformedURLException e) {}
    }

    /**
     * Moves the block of centred lines up by scrollStep each frame; once the last line has passed
     * the top, it restarts one pitch below the bottom.
     */
    public void drawLines( Graphics g )
    {
        g.setFont(font);

        lineScrollY += scrollStep;

        if (lineScrollY > (panelHeight + (lines.length * lineSpacing)))
            lineScrollY =  -lineSpacing;

        if (hasShadow) {
            for (int index=0; index<lines.length; index++) {
                String line_text   = lines[index];
                int   line_x       = lineX[index];
                // Line index sits index line pitches below the block's first line.
                int   line_y       = (panelHeight - lineScrollY) + (index * lineSpacing);

                g.setColor(shadowColor);
                g.drawString(line_text, line_x + 1, line_y + 1);
                g.setColor(textColor);
                g.drawString(line_text, line_x, line_y);
            }
        } else {
            g.setColor(textColor);

            for (int index=0; index<lines.length; index++)
                g.drawString(lines[index], lineX[index], (panelHeight - lineScrollY) +
                                                          (index * lineSpacing));
        }
    }

    /**
     * Draws the current line centred at the panel centre in the current font size, then steps the
     * size; at the end of the range it moves to the next line, wrapping to the first.
     */
    public void  drawFade( Graphics g )
    {
        String line_text = lines[lineIndex];
        g.setFont(fonts[fontIndex]);

        FontMetrics fontMetrics = g.getFontMetrics(fonts[fontIndex]);

        int fadeX = (int) (centerX - (fontMetrics.stringWidth(line_text) / 2.0f));
        // Adding a quarter of the font height drops the baseline below the centre point, which
        // roughly centres the text vertically.
        int fadeY = (int) (centerY + (fontMetrics.getHeight() / 4.0f));

        if (hasShadow) {
            g.setColor(shadowColor);
            g.drawString(line_text, fadeX + 1, fadeY + 1);
        }

        g.setColor(textColor);
        g.drawString(line_text, fadeX, fadeY);

        if (textMode == 3) {
            fontIndex -= scrollStep;

            // Shrinking stops at index 1 or less, jumps back to the largest font and changes line.
            if (fontIndex <= 1) {
                fontIndex = fontCount - 1;
                lineIndex++;

                if (lineIndex >= lines.length)
                    lineIndex = 0;
            }
        } else {
            // Growing wraps to the smallest font once past the last one and changes line.
            fontIndex += scrollStep;

            if (fontIndex >= fontCount) {
                fontIndex = 0;
                lineIndex++;

                if (lineIndex >= lines.length)
                    lineIndex = 0;
            }
        }
    }

    /**
     * Dispatches on textMode; modes 2, 3 and any other value use the fader.
     */
    public void drawText( Graphics g )
    {
        switch (textMode) {
            case 0:
                drawScroll( g );
                break;

            case 1:
                drawLines( g );
                break;

            default:
                drawFade( g );
        }
    }

    /**
     * Draws the static image onto the back buffer. When run found it animating, it first waits, in
     * 8 ms sleeps, for imageUpdate to report a new frame, then clears the flag for the next frame.
     */
    public synchronized void  flushFrame()
    {
        if (imageLoaded) {
            notifyAll();              // Notify AWT.

            while (!imageReady) {
                Thread.currentThread().yield();

                try {
                    Thread.currentThread().sleep(8);
                }
                catch (InterruptedException e) {
                }
            }

            imageReady = false;
        }

        backGraphics.drawImage(sourceImage, imageX, imageY, this);
    }

    /**
     * Starts building the fire image at display size and spins until the scaled copy has a frame,
     * is complete, or has failed or been aborted, so the following drawImage has pixels to draw.
     */
    public synchronized void waitForFireImage()
    {
        prepareImage( fireImage, displayWidth, displayHeight, this );
        notifyAll();

        int flags = 0;

        // Wait until any of the frame, all-bits, error or abort flags (0xF0) is set.
        while( (flags & (FRAMEBITS | ALLBITS | ERROR | ABORT)) == 0 )
        {
            Thread.currentThread().yield();

            flags = checkImage( fireImage, displayWidth, displayHeight, this );
        }
    }

    /**
     * One generation: each computed cell writes the average of itself, its left and right
     * neighbours and the cell below into the cell above, then cools itself through coolTable;
     * afterwards the next seed pair is copied into the two bottom rows.
     */
    public final void advanceFire()
    {
        // Processing starts at row 1, since row 0 is only written to.
        int starting_x = fireWidth + xStart;    // Starting next generation X position

        // Each cell becomes the average of its neighbours one row up, then cools.
        for(int row=1; row<rowCount; row++)
        {
            for(int column=xStart; column<xEnd; column++)
            {
                // Each cell holds 0..127, so the sum is at most 508 and the shift by 2 keeps the
                // result within 0..127. Four cells of 100, 80, 60 and 0 give 60.
                heat[starting_x - fireWidth] = ( byte )
                ( ( heat[ starting_x ] + heat[ starting_x - 1] +
                        heat[ starting_x + 1 ] + heat[ starting_x + fireWidth] ) >> 2 );

                // Cooling happens after the cell's value has been used for the row above, so the
                // next generation sees it cooled.
                heat[ starting_x ] = coolTable[ heat[ starting_x ] ];

                starting_x++;
            }

            starting_x += rowSkip;
        }

        for(int row=0; row<seedCopyLen; row++) {    // Put seeds for last `interior' rows
            heat[seedOffset + row] = seedBuffer[seedPos + row];
        }

        // Advances to the next seed pair and goes back to the first after all 256.
        seedPos += seedCopyLen;

        if (seedPos >= seedLength)
            seedPos = 0;
    }

    /**
     * Animation loop for the thread made in start; it runs until stop sets animThread to null.
     */
    public void run()
    {
        animThread.setPriority(threadPriority);

        showStatus("");

        System.gc();

        // Frame timing starts here; pauseFrame keeps each frame at least 10 ms apart.
        lastFrameTime = System.currentTimeMillis();
        Graphics cg = getGraphics();

        // Checks once whether the static image is animating; only then does flushFrame wait for
        // its frames.
        if ( sourceImage != null )
        {
            if (!imageLoaded)
                imageLoaded = pollSourceReady();
        }

        // The hand cursor is shown only when there is a link to follow.
        if ( linkUrl != null )
            frame.setCursor(  Frame.HAND_CURSOR  );
        else
            frame.setCursor( Frame.DEFAULT_CURSOR  );

        while (animThread != null)
        {
            advanceFire();

            // Maps each visible heat cell through colorMap into pixels; the rows below fireHeight
            // are not shown and are skipped.
            if (useRgb == true) {
                int pcount = pixelCount;
                int[] rgbpixels= pixels;
                int[] cmap   = colorMap;
                byte [] heatlook = heat;

                for (int index=0; index<pcount; index++)
                    rgbpixels[index] = cmap[heatlook[index]];
            }

            // Runs the collector once every gcInterval frames and resets the count.
            if ( ++frameCounter == gcInterval) {
                System.gc();
                frameCounter = 0;
            }

            // Sends the new grid to the image: newPixels on the animated source, or a fresh
            // production run on the fallback.
            if ( animated == true )
                imageSource.newPixels();
            else
                fallbackSource.startProduction(fallbackSource.getConsumer());

            if (scaleMode == 1)
                backGraphics.drawImage(  fireImage,  0, 0,  this );
            else {
                waitForFireImage();

                backGraphics.drawImage( fireImage, 0, 0, displayWidth, displayHeight, this );
            }

            if ( sourceImage != null )
                flushFrame();

            if ( hasText)
                drawText( backGraphics );

            // Only the finished back buffer reaches the screen, so partial frames are never shown.
            cg.drawImage(backBuffer, 0, 0, this);
            pauseFrame();
        }
    }

    /**
     * Starts one animation thread; calls while one exists do nothing.
     */
    public void start()
    {
        if (animThread == null) {
            animThread = new Thread(this);
            animThread.start();
        }
    }

    /**
     * Stops a live thread with Thread.stop and clears the reference, which ends the run loop and
     * makes paint only copy the back buffer.
     */
    public void stop()
    {
        if (animThread != null)
            if (animThread.isAlive())
                animThread.stop();

        animThread = null;
    }


    /**
     * Calls paint directly instead of using Component.update, which clears the background first.
     */
    public final void update(Graphics g)
    {
        paint(g);
    }

    /**
     * Starts loading the static image and, only when the animated source path is active, waits
     * about 300 ms in three steps before reporting whether imageUpdate has seen a frame.
     */
    synchronized public boolean pollSourceReady()
    {
        prepareImage( sourceImage, this );

        if (animated) {
            for (int ix = 0; ix<3; ix++) {
                notifyAll();            // Notify AWT
                Thread.currentThread().yield();

                try {
                    Thread.currentThread().sleep( 100);
                }
                catch ( InterruptedException e ) {
                }
            }

            return imageReady;
        }
        else
            return false;
    }

    /**
     * Paces frames after each blit: sleeps what remains of a 10 ms slot since lastFrameTime, or 1
     * ms if the frame took longer, then sleeps sleepMs more. A 4 ms frame sleeps 6 ms before the
     * extra pause.
     */
    synchronized public void pauseFrame()
    {
        Thread.currentThread().yield();

        // Flushes pending drawing so the blit shows before the thread sleeps.
        toolkit.sync();

        long delayTime = 10 - ( System.currentTimeMillis() - lastFrameTime );

        if ( delayTime > 0 ) {
            try {
                Thread.currentThread().sleep( delayTime );
            }
            catch ( InterruptedException e ) {
            }
        } else {
            try {
                Thread.currentThread().sleep( 1 );
            }
            catch ( InterruptedException e ) {
            }
        }

        // The time is taken before the sleepMs pause, so that pause counts toward the next frame's
        // 10 ms slot.
        lastFrameTime = System.currentTimeMillis();

        try {
            Thread.currentThread().sleep( sleepMs );
        }
        catch ( InterruptedException e ) {
        }
    }

    /**
     * Moves a character down by param within minval..maxval, wrapping below minval to the top.
     * Shifting 'B' by 3 in 'A'..'Z' gives 63, two below 'A', so the result is 'Z' - 1, which is
     * 'Y'.
     */
    byte shiftChar( int lastCh, int param, int minval, int maxval ) {
        int v = (int) lastCh - param;

        if ( v >= minval )
            return ( byte ) v;
        else
            return ( byte) ( maxval - ( ( minval - v) - 1 ) );
    }

    // A missing, empty or malformed number keeps the given default.
    int intValue( String text, int fallback )
    {
        // Integer.valueOf throws NumberFormatException for null or empty text too, so absent
        // parameters also keep the fallback.
        try {
            return Integer.valueOf(text).intValue();
        }
        catch ( NumberFormatException e ) {
            return fallback;
        }
    }

    /**
     * Subtracts from each character the character of a repeating key at the same position; a
     * result of zero or less is raised by 127 so every output char stays positive.
     */
    private static String decodeText(String t)
    {
        char tc[]     = t.toCharArray();
        char pc[]     = "".toCharArray();
        int  lim      = tc.length;
        int  sublim   = pc.length;
        for (int ix=0; ix<lim; ix++) {
            int p = ix % sublim;
            int k = ((int) tc[ix]) - ((int) pc[p]);
            if (k <= 0)
                k = 127 + k;
            tc[ix] = (char) k;
        }
        return new String(tc);
    }

    /**
     * Releases the static image and the back buffer and disposes of the back-buffer graphics, then
     * nulls the fields and requests a collection.
     */
    public void destroy() {
        if ( sourceImage != null ) {
            sourceImage.flush();
        }

        sourceImage = null;

        if ( backBuffer != null ) {
            backBuffer.flush();
        }

        backBuffer = null;

        if ( backGraphics != null ) {
            backGraphics.dispose();
        }

        backGraphics = null;

        System.gc();

    }
}
