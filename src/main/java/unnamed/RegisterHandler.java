/*
 * Handles a registration request from a known chat connection and replies with a Register element
 * carrying a numeric result. The sender must match a ChatUser, and HTTP requests must also come
 * from that user's address and carry an attachment. Only auth mode 0 proceeds: the trimmed user,
 * passwd and email values are checked, and if all pass the group's UserAuthHandler writes the
 * account file.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

public class RegisterHandler implements RequestHandler
{

    private static Logger log = Logger.getLogger(RegisterHandler.class);
    
    /**
     * Index equals the result code sent to the client, so writeUserFile's 4 and 5 land on the
     * exist and general error entries.
     */
    private static String[] registerResultCodes = new String[] { "REGISTER_SUCCESS", "REGISTER_ERROR_USERID", "REGISTER_ERROR_PASSWD", "REGISTER_ERROR_EMAIL", "REGISTER_ERROR_EXIST", "REGISTER_ERROR", "REGISTER_NOT_PERMISSION" };
    
    private RegisterHandler()
    {
    }
	
	public static RequestHandler getInstance() {
        return DefaultHandler.instance;
    }
	
	public final void handle(Document doc, Session session) {
        Element root = doc.getRootElement();
        Object id = null;
        int sessionType = session.getType();
        final ChatUser user;
        // TCP sessions are looked up by channel and HTTP ones by the sid attribute; any other type
        // leaves id null.
        if (sessionType == Session.tcpType) {
            id = session.getChannel();
        }
        else if (sessionType == Session.httpType) {
            id = root.getAttributeValue("sid");
        }
        if ((user = ChatUser.findByConnection(id)) == null) {
            RegisterHandler.log.error("error message, can't find the user");
            session.close(1);
            return;
        }
        if (sessionType == Session.httpType && !user.getSession().getRemoteAddress().equals(session.getRemoteAddress())) {
            RegisterHandler.log.error("hacked message,not from the same ip with the user");
            session.close(1);
            return;
        }
        if (sessionType == Session.httpType && session.getAttachment() == null) {
            session.close(2);
            return;
        }
        final ChatGroup gs = user.getServer();
        int rc = 0;
        // Any other auth mode logs and drops the request without a reply.
        if (gs.getAuthMode() != 0) 
        {
        	RegisterHandler.log.error("error register message , already integrated db");
        	return;
        }
        final String userName;
        final String pwd;
        final String emailCon;
        // A missing attribute makes getAttribute return null, and the resulting exception ends the
        // request without a reply.
        try {
            final String username = root.getAttribute("user").getValue();
            final String password = root.getAttribute("passwd").getValue();
            final String email = root.getAttribute("email").getValue();
            userName = username.trim();
            pwd = password.trim();
            emailCon = email.trim();
        }
        catch (Exception e2) {
            RegisterHandler.log.error(new StringBuffer("error register info: ").append(e2).toString());
            return;
        }
        // The first failing check decides the code: with registration disabled the result is 6
        // even for an invalid name, and the reserved check uses the upper-cased name.
        if (!gs.isRegisterEnabled()) {
            rc = 6;
        }
        else if (gs.isNickReserved(userName.toUpperCase())) {
            rc = 4;
        }
        else if (!isValidName(userName, gs.getMaxUserNameLength())) {
            rc = 1;
        }
        else if (!isValidName(pwd, gs.getMaxPasswordLength())) {
            rc = 2;
        }
        else if (emailCon.length() > gs.getMaxEmailLength()) {
            rc = 3;
        }
        else {
        	rc = gs.userAuthHandler.writeUserFile(userName, pwd, emailCon);
        }
        final Element elmRegisterResult = new Element("Register");
        elmRegisterResult.setAttribute("result", String.valueOf(rc));
        final Document registerDoc = new Document(elmRegisterResult);
        try
        {
            // Reply goes through the user's own session handler, not the session that carried this
            // request; if sending throws, nothing is logged.
            user.getSession().getHandler().send(registerDoc);
        }
        catch (Exception e) {
            return;
        }
        gs.logger.info(new StringBuffer("register user :").append(userName).append(" - ").append(RegisterHandler.registerResultCodes[rc]).toString());
    }
	
	private static boolean isValidName(final String name, final int maxLength)
    {
        if (name == null) {
            return false;
        }
        try {
            if (name.length() == 0) {
                return false;
            }
            if (name.trim().length() == 0) {
                return false;
            }
            if (name.length() > maxLength) {
                return false;
            }
            // User names become file names under the data path in writeUserFile, so .., forward
            // slash and backslash are refused; passwords face the same rules.
            if (name.indexOf("..") >= 0) {
                return false;
            }
            if (name.indexOf("/") >= 0) {
                return false;
            }
            if (name.indexOf("\\") >= 0) {
                return false;
            }
            // trim only strips characters up to U+0020, so the no-break space U+00A0, encoded as
            // %C2%A0, is caught here.
            final String encoded = URLEncoder.encode(name, "UTF-8");
            if (encoded.indexOf("%C2%A0") >= 0) {
                return false;
            }
        }
        catch (UnsupportedEncodingException e) {
            return false;
        }
        return true;
    }
	
	/**
	 * Holds the single RegisterHandler, built when getInstance first touches this class; class
	 * initialization keeps two threads from building it twice.
	 */
	private static class DefaultHandler
    {
        public static final RequestHandler instance;
        
        static {
            instance = new RegisterHandler();
        }
    }
}
