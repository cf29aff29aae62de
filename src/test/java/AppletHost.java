/*
 * Does for a test what javaws does for an applet: puts it in a shown Frame, hands it a stub and
 * context that answer getParameter from a map and give web/ as document and code base, then
 * calls init and start.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.Robot;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Map;

class AppletHost
{
    static Frame start(Applet applet, Map<String, String> params, Runnable afterInit) throws Exception
    {
        stub(applet, params);
        Frame frame = new Frame();
        frame.add(applet);
        frame.setSize(400, 100);
        frame.setVisible(true);
        new Robot().waitForIdle();
        applet.init();
        afterInit.run();
        applet.start();
        return frame;
    }

    static void stub(Applet applet, Map<String, String> params) throws Exception
    {
        URL base = new File("web/").toURI().toURL();
        Object host = Proxy.newProxyInstance(AppletHost.class.getClassLoader(),
                new Class<?>[] {AppletStub.class, AppletContext.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getParameter": return params.get(args[0]);
                case "getDocumentBase":
                case "getCodeBase": return base;
                case "getAppletContext": return proxy;
                case "isActive": return true;
                default: return null;
            }
        });
        applet.setStub((AppletStub) host);
    }
}
