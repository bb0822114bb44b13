/*
 * Answers a request by sending the cross-domain policy bytes, removing the session from the
 * pending connections and closing it.
 */
package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.jdom.Document;

public final class DocumentSender implements RequestHandler {
	
	private DocumentSender() {}
	
	DocumentSender(DocumentSender other) {
		this();
	}
	
	public static RequestHandler getInstance() {
		return HandlerHolder.instance;
	}
	
	/**
	 * duplicate and rewind give a private position at zero, so the shared policy buffer is never
	 * moved. Exceptions from the send or close are dropped.
	 */
	public final void handle(Document doc, Session sender) {
		ByteBuffer msg = CrossDomainPolicy.getPolicyBytes();

		try {
			ByteBuffer out = msg.duplicate();
			out.rewind();
			sender.getHandler().sendBytes(out);

			ConnectionRegistrar.pendingConnections.remove(sender);
			
			sender.close(0);
		} catch (ChatException e2) {
		} catch (RuntimeException e2) {}
	}
}
