/*
 * Timer task that logs JVM memory figures and then sweeps all users. Each user whose creation time
 * plus the monitor's timeout has passed gets document1 and has its session handed to
 * handleRequest. The sweep is skipped while the monitor's counter is zero or less, and every
 * completed run stores its own time as the counter.
 */
package unnamed;

import java.util.TimerTask;

final class MemoryMonitorTask extends TimerTask {

    private IdleMonitor monitor;

    MemoryMonitorTask(IdleMonitor monitor) {
        this.monitor = monitor;
    }

    public final void run() {
        try {
            Runtime currentRun = Runtime.getRuntime();
            long totalMem = currentRun.totalMemory();
            long freeMem = currentRun.freeMemory();
            long MaxMem = currentRun.maxMemory();
            long usedMem = totalMem - freeMem;
            IdleMonitor.logger.debug("Total mem: " + totalMem +
                    " ---- Free mem: " + freeMem + " ---- Max mem: " +
                    MaxMem + " ---- Used mem: " + usedMem);

            // close the connections of users that have been idle too long
            ChatUser[] users = ChatUser.getAllUsers();
            long currentTime = System.currentTimeMillis();
            if (IdleMonitor.getCounter(monitor) > 0) {
                for (ChatUser user : users) {
                    long create_time = user.getCreatedAt();
                    // Age is measured from getCreatedAt, not from the last ping; with a timeout of
                    // 300000 ms, a user created at t is closed once now exceeds t + 300000,
                    // because timedif becomes negative.
                    long timedif = create_time + IdleMonitor.getTimeout(monitor) - currentTime;
                    // if user haven't pinged server for a long time, close connection
                    if (timedif < 0) {
                        try {
                            user.getSession().getHandler().send(DocumentPool.document1);
                        } catch (Exception ee) {
                        }
                        //close connection
                        DocumentPool.handleRequest(user.getSession());
                    }
                }
            }
            // remember when this check ran
            IdleMonitor.setCounter(monitor, currentTime);
        } catch (Exception ex) {
            // An exception ends the sweep early and skips setCounter, so the counter keeps its old
            // value.
            IdleMonitor.logger.error("MonitorMemory error: " + ex);
        }
    }
}
