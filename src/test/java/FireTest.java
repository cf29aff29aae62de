import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import org.junit.Test;

public class FireTest
{
    /** Line and fade modes read a text file as one entry per line, the last with or without a newline. */
    @Test
    public void loadTextKeepsEveryLine() throws Exception
    {
        fire applet = new fire();
        AppletHost.stub(applet, new HashMap<>());
        File file = File.createTempFile("lines", ".txt");
        file.deleteOnExit();

        Files.write(file.toPath(), "one\r\ntwo\n".getBytes());
        applet.loadText(file.toURI().toString(), 1);
        assertArrayEquals(new String[] {"one", "two"}, applet.lines);

        Files.write(file.toPath(), "one\ntwo".getBytes());
        applet.loadText(file.toURI().toString(), 1);
        assertArrayEquals(new String[] {"one", "two"}, applet.lines);
    }
}
