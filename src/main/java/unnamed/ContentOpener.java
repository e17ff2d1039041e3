/*
 * Hands a file to whichever application the platform's content handler registry picks for the
 * "open" action, on a new thread so the caller is not blocked. A failure is logged and shown to
 * the user in a panel.
 */
package unnamed;

import Main.MORANGE;

import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;

import morange.smartui.SmartCanvas;

public final class ContentOpener implements ContentLauncher {

    public final void openFile(final String fileName)
    {
        final Thread t = new Thread(){
            private final String file = fileName;

            public final void run() {
                //Hands the file to another application
                final Registry reg = Registry.getRegistry(
                    MORANGE.midlet.getClass().getName()
                );

                final Invocation invoc = new Invocation(file);
                invoc.setAction("open");

                try {
                    // Registry.invoke returns true when the invoking application must exit before
                    // the handler can run, so the MIDlet destroys itself only in that case.
                    if(reg.invoke(invoc)){
                        MORANGE.midlet.destroyApp(true);
                    }
                }catch(Exception e){
                    MORANGE.log("CMI.OF: " + file + " " + e);
                    SmartCanvas.manager.shownCanvas.openPanel(
                        Strings.translate("The phone can not open this file"), 1
                    );
                }
            }
        };
        t.start();
    }

}
