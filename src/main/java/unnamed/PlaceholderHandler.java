package unnamed;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.log4j.Logger;

/**
 * Checks a login against the group's auth-url
 * 
 */
public class PlaceholderHandler {

	private static Logger logger = Logger.getLogger(PlaceholderHandler.class);

	private ChatGroup context;

	public PlaceholderHandler(ChatGroup serviceContext) {
		this.context = serviceContext;
	}

	/**
	 * Asks the auth-url about the user name and password
	 * 
	 * @return the code it answers: 0 match, 1 wrong password, 4 no such user;
	 *         3 when the url can't be read
	 */
	public final int checkLogin(ChatUser user, String userName, String password) {
		try {
			String charset = context.getAuthUrlCharset();
			String authUrl = context.getAuthUrl();
			String url = new StringBuffer(authUrl).append(authUrl.indexOf('?') >= 0 ? "&" : "?")
					.append("user=").append(URLEncoder.encode(userName, charset))
					.append("&password=").append(URLEncoder.encode(password, charset)).toString();
			BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(url).openStream(), charset));
			String answer;
			try {
				answer = reader.readLine();
			} finally {
				reader.close();
			}
			// Only the first line of the answer is read, and it must be an integer after trimming.
			// Any failure, such as an unreachable URL, an empty body or a non-number, returns 3.
			return Integer.parseInt(answer.trim());
		} catch (Exception e) {
			logger.error(new StringBuffer("login failed, auth-url error -- ").append(e.getMessage()).toString());
			return 3;
		}
	}
}
