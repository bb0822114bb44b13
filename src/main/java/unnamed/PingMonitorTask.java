/*
 * TimerTask run by ConnectionMonitor's timer. Each run calls the static checkTimeouts with the
 * monitor it was given.
 */
package unnamed;

import java.util.TimerTask;

final class PingMonitorTask extends TimerTask {
    private ConnectionMonitor owner;

    PingMonitorTask(ConnectionMonitor owner) {
        this.owner = owner;
    }

    public final void run() {
        ConnectionMonitor.checkTimeouts(this.owner);
    }
}
