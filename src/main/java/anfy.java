/*
 * The image source fire falls back on when its MemoryImageSource can't be animated: it
 * remembers the consumer it was given, so that run can send each new frame to it again with
 * startProduction(getConsumer()).
 */
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.MemoryImageSource;

public class anfy extends MemoryImageSource
{
    private ImageConsumer consumer;

    public anfy(int w, int h, ColorModel cm, byte[] pix, int off, int scan)
    {
        super(w, h, cm, pix, off, scan);
    }

    public anfy(int w, int h, ColorModel cm, int[] pix, int off, int scan)
    {
        super(w, h, cm, pix, off, scan);
    }

    public synchronized void addConsumer(ImageConsumer ic)
    {
        consumer = ic;
        super.addConsumer(ic);
    }

    public ImageConsumer getConsumer()
    {
        return consumer;
    }
}
