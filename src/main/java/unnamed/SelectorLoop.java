package unnamed;

import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * The loop of a worker selector: hands each ready key to its Session
 * 
 */
public final class SelectorLoop implements Runnable {

	private final Logger logger = Logger.getLogger(SelectorLoop.class);

	private Selector selector;

	private Object lock;

	public SelectorLoop(Selector selector, Object lock) {
		this.selector = selector;
		this.lock = lock;
	}

	public void run() {
		while (true) {
			try {
				// wait while a Session registers with this selector
				synchronized (lock) {
				}
				if (selector.select() > 0) {
					Iterator it = selector.selectedKeys().iterator();
					while (it.hasNext()) {
						SelectionKey key = (SelectionKey) it.next();
						it.remove();
						Session session = (Session) key.attachment();
						if (session != null) {
							session.onReady();
						}
					}
				}
			} catch (Exception e) {
				logger.error("Selector Exception:" + e);
			}
		}
	}
}
