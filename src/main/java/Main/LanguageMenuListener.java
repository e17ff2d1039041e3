/*
 * Applies a choice from the language menu on a new thread. The chosen command's position in the
 * shared vector becomes the index passed to MORANGE.setLanguageIndex. When the language changed
 * and a notice is wanted, cached state is reset and a restart message is shown. The optional
 * callback runs last.
 */
package Main;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import morange.smartui.SmartCanvas;

import unnamed.Strings;
import unnamed.RecordCache;
import unnamed.MenuCommand;
import unnamed.AppState;
import unnamed.IoUtil;

public final class LanguageMenuListener
implements CommandListener {
  private final Object lock;
  private final Vector commands;
  private final boolean restartNotice;
  private final Runnable callback;

  public LanguageMenuListener(Object lock, Vector v, boolean reboot, Runnable callback) {
    this.lock = lock;
    this.commands = v;
    this.restartNotice = reboot;
    this.callback = callback;
  }

  public void commandAction(final Command c, Displayable d) {
    // A kind-4 MenuCommand is the Cancel entry that showLanguageMenu appends, so choosing it
    // leaves the language as it is.
    if (c instanceof MenuCommand && ((MenuCommand)c).kind == 4) {
      return;
    }
    Thread t = new Thread() {
      public void run() {
        // Startup holds this lock while the menu is being built, so the choice is applied only
        // after that returns. notifyAll then wakes any thread waiting on the lock.
        synchronized (lock) {
          boolean b = MORANGE.setLanguageIndex(commands.indexOf(c));
          if (restartNotice && b) {
            RecordCache.clearAll();
            AppState.getInstance();
            AppState.resetAll();
            AppState.getInstance();
            AppState.reloadAll();
            // The menu's own close must not take the notice with it.
            SmartCanvas.manager.shownCanvas.dismissCommands();
            IoUtil.showMessage(SmartCanvas.manager.shownCanvas, Strings.translate("Changes will take effect after restarting."), true);
          }
          lock.notifyAll();
          if (callback != null) {
            callback.run();
          }
        }
      }
    };
    t.start();
  }
}
