/*
 * Holds seven prebuilt documents, each a root d element whose attribute m is set to 1 through 7,
 * and handles a session's close request. handleRequest releases whatever the session's attachment
 * is registered as, trying chat users before DC sessions, and then closes the session with code 0.
 */
package unnamed;

import org.jdom.Document;
import org.jdom.Element;

public class DocumentPool {

	public static Document document1;

	public static Document document2;

	public static Document document3;

	public static Document document4;

	public static Document document5;

	public static Document document6;

	public static Document document7;

	static {
		document1 = new Document(new Element("d"));
		document2 = new Document(new Element("d"));
		document3 = new Document(new Element("d"));
		document4 = new Document(new Element("d"));
		document5 = new Document(new Element("d"));
		document6 = new Document(new Element("d"));
		document7 = new Document(new Element("d"));
		document1.getRootElement().setAttribute("m", "1");
		document2.getRootElement().setAttribute("m", "2");
		document3.getRootElement().setAttribute("m", "3");
		document4.getRootElement().setAttribute("m", "4");
		document5.getRootElement().setAttribute("m", "5");
		document6.getRootElement().setAttribute("m", "6");
		document7.getRootElement().setAttribute("m", "7");
	}

	public static void handleRequest(Session session) {
		try {

			if (session.getAttachment() != null) {
				ChatUser user = null;
				// When a user is found, that user is logged out and the DC lookup is skipped; only
				// when no user matches is a DC session unregistered and released.
				if ((user = ChatUser.unregister(session.getAttachment())) != null) {
					user.logout();
				} else {
					DcSession dcSession = null;
					if ((dcSession = DcSession.unregister(session
							.getAttachment())) != null) {
						dcSession.release();
					}
				}
			}
			session.close(0);
		} catch (Exception e) {
			// Any failure still closes the session with code 0.
			session.close(0);
		}
	}
}
