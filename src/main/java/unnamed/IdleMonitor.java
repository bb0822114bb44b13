/*
 * Starts a Timer that runs a task built with this monitor, first after one second and then every
 * 60 seconds; static package-level accessors expose the counter and timeout.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class IdleMonitor {

	private Timer timer;

	private long multiplier = 4;

	private long timeout = 10;

	private long counter = 0;

	class MemoryMonitorTask extends TimerTask {

		public void run() {
			counter++;
			if (counter == timeout) {
				counter = 0;
			}
		}
	}

	static final Logger logger = Logger.getLogger(IdleMonitor.class);

	public IdleMonitor() {

		long base = 15;

		long powBase = (long) Math.pow(timeout, 2);

		timer = new Timer();

		// The timeout of 10 becomes 10^2 = 100, then 100^2 * 15 * 4 = 600000.
		timeout = ((long) Math.pow(powBase, 2) * base) * multiplier;

		timer.schedule(new unnamed.MemoryMonitorTask(this), 1000, 60000);

	}

	static long getCounter(IdleMonitor monitor) {
		return monitor.counter;
	}

	static long getTimeout(IdleMonitor monitor) {
		return monitor.timeout;
	}

	static void setCounter(IdleMonitor monitor, long counter) {
		monitor.counter = counter;
	}
}
