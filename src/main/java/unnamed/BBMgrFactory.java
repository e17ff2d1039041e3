/*
 * Lazily builds one shared BBMgr by reflection, only when the BlackBerry UI class can be loaded;
 * otherwise getInstance returns null.
 */
package unnamed;

import morange.smartui.bb.BBMgr;

public final class BBMgrFactory {

    private static BBMgr instance;
    
    /**
     *  Get BB Controller
     */
    public static synchronized BBMgr getInstance() {
        if (instance==null) {
            try {
             // Blackberry platform ?
                Class.forName("net.rim.device.api.ui.UiApplication"); 
                // Instantiate
                instance = (BBMgr)Class.forName("morange.smartui.bb.BBMgrImpl").newInstance();
            }
            catch(Throwable e) {
                // Any failure keeps the instance null, so each later call retries the lookup and
                // callers must handle a null result.
                instance = null;
            }
        }
        return instance;
    }                    
    
}
