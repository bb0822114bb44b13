/*
 * Handles a DC ping: it finds the DC session, rejects requests it can't match and refreshes that
 * session's activity with touch. One shared instance is created lazily by the nested holder class
 * when getInstance first runs.
 */
package unnamed;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

public class DcPingHandler implements RequestHandler {
	private static Logger logger = Logger.getLogger(DcPingHandler.class);

	private static class PingHolder{
		private final static DcPingHandler instance  = new DcPingHandler();

	}
	private DcPingHandler(){

	}
	DcPingHandler(DcPingHandler other) {
		this();
	}
	public static RequestHandler getInstance(){
		return PingHolder.instance;
	}
	public final void handle(Document request, Session session) {

		Element rootElement = request.getRootElement();
		Object sid = null;

		// TCP sessions are keyed by their channel and HTTP sessions by the request's sid
		// attribute; any other type leaves the key null.
		if (session.getType() == Session.tcpType) {
			sid = session.getChannel();
		} else if (session.getType() == Session.httpType) {
			sid = rootElement.getAttributeValue("sid");
		}
		DcSession dcSession = DcSession.find(sid);
		if (dcSession == null) {
			logger.error("error message, can't find the dc");
			session.close(1);
			return;

		}
		// An HTTP ping must come from the same remote address as the DC's own connection.
		if(session.getType() == Session.httpType){
			if(!dcSession.getConnection().getRemoteAddress().equals(session.getRemoteAddress())){
				logger.error("hacked message,not from the same ip with the dc");
				session.close(1);
				return;
			}
		}
		// An HTTP session without an attachment is closed with code 2, and the DC session is not
		// touched.
		if ((session.getType() == Session.httpType)
				&& (session.getAttachment() == null)) {
			session.close(2);
			return;
		}

		if (dcSession != null) {
			dcSession.touch();
			logger.debug(new StringBuffer("dc ping the server :").append(dcSession.getUserId()).toString());
		}
	}

}
