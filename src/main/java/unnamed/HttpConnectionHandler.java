package unnamed;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class HttpConnectionHandler implements  ConnectionAdapter{
	private  static Logger logger = Logger.getLogger(HttpConnectionHandler.class);
	private  ByteBuffer pendingBuffer;
	public  String httpMethod, requestUri, requestPath, queryString;
	private String  protocolVersion;
	
	private int majorVersion, minorVersion;
	private String protocol;
	private  Map headers = new HashMap();                   
	private boolean readingHeaders = true;   
	private boolean readingBody = false; 
	private int contentLength = 0;
	public Session connection;
	public RequestParams queryParams;
	public RequestParams bodyParser;
	
	public HttpConnectionHandler(Session connection) {
		this.connection = connection;
		queryParams = new RequestParams();
		bodyParser = new RequestParams();
	}
	
	/**
	 * Reads up to 8096 bytes and joins them to the bytes left unparsed by earlier reads. Whatever
	 * parseBuffer returns becomes the new pending bytes. A read of -1 means the peer closed.
	 */
	public final void readAvailable(){
		try {
			ByteBuffer incomingBuffer = ByteBuffer.allocate(8096);
			int bytesRead;
			if ((bytesRead = connection.getChannel().read(incomingBuffer)) == 0) {
				return;
			} else if (bytesRead < 0) {
				DocumentPool.handleRequest(connection);
				return;
			}
			if(bytesRead > 0){
				ByteBuffer workingBuffer;
				incomingBuffer.flip();
				if(pendingBuffer != null){
					// The whole backing array is copied, e.g. 100 pending bytes plus 50 read give
					// a 150-byte working buffer.
					workingBuffer = ByteBuffer.allocate(pendingBuffer.array().length + bytesRead);
					workingBuffer.put(pendingBuffer.array());
					byte[] incomingData = new byte[bytesRead];
					incomingBuffer.get(incomingData);
					workingBuffer.put(incomingData);
					workingBuffer.rewind();
					pendingBuffer = null;
				}else{
					workingBuffer = ByteBuffer.allocate(bytesRead);
					byte[] incomingData = new byte[bytesRead];
					incomingBuffer.get(incomingData);
					workingBuffer.put(incomingData);
					workingBuffer.rewind();
				}
				try {
					pendingBuffer = parseBuffer(workingBuffer);
				} catch (Exception e) {
					logger.error("Bad request: " + e);
					((HttpHandler)connection.getHandler()).sendError(400, "Bad Request");
				}
				incomingBuffer.clear();
			}
		} catch (IOException e) {
			DocumentPool.handleRequest(connection);//This client is force close the connection!
			return;
		}
	}
	
	/**
	 * Scans for the end of a head while readingHeaders, then counts contentLength body bytes while
	 * readingBody. Returns the bytes after the last complete head or body, or the whole buffer
	 * when nothing completed.
	 */
	private ByteBuffer parseBuffer(ByteBuffer incomingBuffer) {
		if(incomingBuffer.remaining()<1){
			return null;
		}
		ByteBuffer leftBuffer = null;
		boolean leftOvered = false;
		int headerIndex  = 0 ;
		int bodyIndex  = 0 ;
		byte[] incomingData = incomingBuffer.array();
		int limit = incomingBuffer.limit();
		for (; incomingBuffer.hasRemaining(); ) {
			if (readingHeaders) {
				//This is where we look for CRLF bytes on the stream
				byte byteA = incomingBuffer.get();
				int incomingPosition = incomingBuffer.position();
				// Needs three more bytes after the CR. A CR in the last three bytes is not matched
				// now; it is rescanned once the buffer returns with more data.
				if (byteA == '\r'&&(incomingPosition+2)<limit) {
						byte byteB = incomingBuffer.get();
						byte byteC = incomingBuffer.get();
						byte byteD = incomingBuffer.get();
						int endIndex = incomingBuffer.position();
						if(byteB== '\n'&&byteC == '\r'&&byteD == '\n'){
							// The head excludes the four terminator bytes. If the terminator ends
							// at position 120 with headerIndex 0, the head is bytes 0 to 115 and
							// headerIndex becomes 120.
							ByteBuffer headBuffer = ByteBuffer.allocate((endIndex - 4)-headerIndex);
							headBuffer.put(incomingData, headerIndex, (endIndex-4)-headerIndex);
							headerIndex = endIndex;
							String head = new String(headBuffer.array());
							logger.debug("ReceievedHttp:"+head);
							try {
								parseHead(head);//now parse the header of the http request
								if(httpMethod.equalsIgnoreCase("post")){
									// A missing Content-Length means no body. A non-numeric value
									// throws, and readAvailable answers it with 400.
									contentLength = headers.containsKey("content-length") ? Integer.parseInt((String)headers.get("content-length")) : 0;
									if(contentLength>0){
										// Bodies larger than getMaxPostSize close the connection
										// instead of being read.
										if(contentLength<=ServerConfig.getMaxPostSize()){// multipart or form, every body is held to the upload size
											readingBody = true;
											readingHeaders = false;
											bodyIndex = 0;
										}else{
											connection.close(2);// Access deny!
										}
									}else{
										connection.sendReply(2);
									}
								}else{
									Session.httpDispatcher.dispatch(new  HttpRequestHandler(connection));
								}
								// Bytes after the head are copied out, and the body loop below
								// switches to this copy.
								if(incomingBuffer.hasRemaining()){
									int remaining = incomingBuffer.remaining();
									leftBuffer = ByteBuffer.allocate(remaining);
									leftBuffer.put(incomingData, headerIndex, remaining);
								}else{
									leftBuffer = null;
								}
								leftOvered = true;
							} catch (UnknownProtocolException e) {
								logger.error("UnknownProtocol Error: " + e);
							}catch (AppException e) {
								logger.error("NoDataReceived: " + e);
							} catch (UnknownRequestException e) {
								logger.error("Obsolete Browser Detected! Ignoring Totally: " + e);
							} catch (ServiceException e) {
								logger.error("RFC Violation: " + e);
							} catch(ChatException e){
								logger.error("OutOfMaxAttemptTimesException: " + e);
							} catch (IOException e) {
								logger.error("IOException: " + e);
							}
						}
				}
			} else if (readingBody) {
				if(leftOvered){
					incomingBuffer = leftBuffer.duplicate();
					incomingBuffer.rewind();
					incomingData = incomingBuffer.array();// the indexes below now count in the leftover bytes
					limit = incomingBuffer.limit();
					headerIndex = 0;
					leftOvered = false;
				}
				incomingBuffer.get();
				bodyIndex++;
				// The body is complete once exactly contentLength bytes have been counted after
				// the head.
				if (bodyIndex==contentLength) {
					ByteBuffer bodyBuffer = ByteBuffer.allocate(bodyIndex);
					bodyBuffer.put(incomingData, headerIndex, bodyIndex);
					headerIndex = bodyIndex;
					bodyParser = new RequestParams();// each request body has its own params
					bodyParser.setBuffer(bodyBuffer);
					// A missing content-type becomes the string "null" here, so such bodies are
					// parsed as form data.
					if(!String.valueOf(headers.get("content-type")).startsWith("multipart/form-data")){
						bodyParser.parse();// Just x-www-formdata will be parsed...other post data will be bypassed...
					}
					bodyIndex = 0;
					contentLength = 0;
					readingBody = false;
					// Returns to header mode for the next request on the same connection.
					readingHeaders = true;
					Session.httpDispatcher.dispatch(new  HttpRequestHandler(connection));
					if(incomingBuffer.hasRemaining()){
						int remaining = incomingBuffer.remaining();
						leftBuffer = ByteBuffer.allocate(remaining);
						leftBuffer.put(incomingData, headerIndex, remaining);
					}else{
						leftBuffer = null;
					}
					leftOvered = true;
				}
			}
		}
		// When nothing completed, the whole buffer is returned, so the next read rescans it from
		// its start.
		return leftOvered ? leftBuffer : incomingBuffer;
	} 
	
	/**
	 * Take a string of the raw http request head and parse method, uri, version and headers
	 * @param head
	 */
	private void parseHead(String head) throws UnknownProtocolException, AppException, UnknownRequestException, ServiceException, IOException {
		// The first line holds method, URI and version separated by spaces; the rest are headers.
		String[] headerLines = head.split(ServerConfig.getLineSeparator());//split the http request head into lines

		StringTokenizer st = new StringTokenizer(headerLines[0]); //seperate words using space
		httpMethod = st.nextToken(); //here we take the first word
		logger.debug("httpMethod:" + httpMethod);
		
		if (st.hasMoreTokens()) {
			requestUri = st.nextToken(); // Take the next word after the first one; its path is decoded to utf-8 or others once split from the query
			logger.debug("httpURI:" + requestUri);
		} else {
			requestUri = "/";//default to homePage when no resource provided
		}
		 
		// A lone "/" is kept, e.g. "/a//" becomes "/a".
		while (requestUri.length() > 1 && requestUri.charAt(requestUri.length() - 1) == '/') {//Remove all the trailing  /
			requestUri = requestUri.substring(0, requestUri.length() - 1);
		}
		 
		// Everything from the first '<' is dropped, including any query after it.
		if (requestUri.indexOf('<') != -1) {//filter out any possible  <
			requestUri = requestUri.substring(0, requestUri.indexOf('<'));
		}
		
		queryParams = new RequestParams();// each request on a kept-alive connection has its own params and headers
		headers = new HashMap();
		//The format of uri: path?query param
		if (requestUri.indexOf('?') != -1) { //Just break out the first element:path before ? and the second one:query params.
			// Only the path is URL-decoded; the query string reaches queryParams undecoded.
			requestPath = URLDecoder.decode(requestUri.substring(0, requestUri.indexOf('?')), ServerConfig.getCharset());
			queryString = requestUri.substring(requestUri.indexOf('?') + 1);
			queryParams.setBuffer(ByteBuffer.wrap(queryString.getBytes()));
			queryParams.parse();// This is where we parse url params
		} else {
			requestPath = URLDecoder.decode(requestUri, ServerConfig.getCharset());
			
			logger.debug("httpURIPath:" + requestPath);
			logger.debug("httpURIVars:" + queryString);
		}

		if (st.hasMoreTokens()) {
			protocolVersion = st.nextToken();
		} else {
			protocolVersion = "HTTP/0.9";
			logger.debug("httpVersion:" + protocolVersion);
		}

		// "HTTP/1.1" splits into "HTTP", "1" and "1". A version without a minor part throws, and
		// readAvailable answers it with 400.
		StringTokenizer st2 = new StringTokenizer(protocolVersion, "/.");
		protocol = st2.nextToken();
		
		//We just care about the http protocol now..
		if(protocol.equals("Secure-HTTP")){
			// Returns before any header is read, so headers stays empty and is not passed to the
			// handler.
			return;
		}else if (!protocol.equals("HTTP")) {
 			 ((HttpHandler)connection.getHandler()).sendError(601, protocol);
 			 return;
 		}
		
		majorVersion = Integer.parseInt(st2.nextToken());
		minorVersion = Integer.parseInt(st2.nextToken());
		if(!(majorVersion>=1)){
			((HttpHandler)connection.getHandler()).setKeepAlive(false); // keep-alive needs HTTP/1.x or later
		}

		String line = null;
		//now we parse the other lines of headers...
		for (int i = 0; i < headerLines.length; i++) {
 			 line = headerLines[i];
 			 // Skips the request line and blank lines.
 			 if (!(i > 0 && !line.equals("") && line != null)) { 
 			 	continue;
 			 }
 			 logger.debug("header:" + line);
 			 //Parse the header...
 			 int position = line.indexOf(":");
 			 if (position != -1) {
 				 //Separate the key-value pair and trim
 				 String key = line.substring(0, position).trim().toLowerCase();
 				 String value = line.substring(position + 1).trim();
 				 //Store the parsed headers into the header map
 				 headers.put(key, value);
 			 } 
		}
		
		((HttpHandler)connection.getHandler()).setHeaders(headers);//Save in the http handler

		//Check if it is a 400 HTTP Request
		if (majorVersion > 0 && minorVersion > 0 && !headers.containsKey("host")) {
			((HttpHandler) connection.getHandler()).sendError(400, "");
		}

		//Default to closing the connection when no connection header was sent
		if (!headers.containsKey("connection")) {
			headers.put("connection", "close");
		}
 	} 
}
