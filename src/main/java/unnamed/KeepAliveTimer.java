/*
 * Runs a keep-alive loop on its own thread. Each pass logs a numbered marker, sends a ping through
 * the midlet's communicator, logs a second marker, and then waits.
 */
package unnamed;

import Main.MORANGE;

public final class KeepAliveTimer
  implements Runnable
{
  public Object lock = new Object();
  public volatile boolean running = true;

  public final void start() {
    this.running = true;
    new Thread(this).start();
  }

  public final void stop()
  {
    synchronized (this.lock) {
      this.running = false;
      this.lock.notifyAll();
    }
  }

  public final void run()
  {
    int runCounter = 0;
    while (this.running) {
      runCounter++;
      Main.MORANGE.log(new StringBuffer().append("P").append(runCounter).append("-1").toString());
      MORANGE.midlet.communicator.sendPing();
      MORANGE.log(new StringBuffer().append("P").append(runCounter).append("-2").toString());
      synchronized (this.lock) {
        try {
          // Waits 90 seconds while bbMgr exists and is active, otherwise KEEPALIVE_MS. A stop
          // call's notifyAll ends the wait early, and the running check below then exits without
          // sending another ping.
          this.lock.wait(MORANGE.bbMgr != null && MORANGE.bbMgr.isActive() ? 90000L : MORANGE.midlet.KEEPALIVE_MS);
        }
        catch (Exception ignored)
        {
        }
      }
      if (!this.running)
        break;
    }
  }
}
