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

		timeout = ((long) Math.pow(powBase, 2) * base) * multiplier;

		timer.schedule(new MemoryMonitorTask(), 1000, 60000);

	}
}
