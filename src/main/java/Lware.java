/*
 * The notice window that fire opens when it is clicked on a host its key does not name: a
 * frame that shows the label it is given, sized to fit it, and hides again when it is closed.
 */
import java.applet.AppletContext;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Label;

public class Lware extends Frame
{
    public Lware(AppletContext context, Label content)
    {
        add("Center", content);
        pack();
    }

    public boolean handleEvent(Event e)
    {
        if (e.id == Event.WINDOW_DESTROY) {
            hide();
            return true;
        }
        return super.handleEvent(e);
    }
}
