/*
 * Turns an HTTP request's "protocol" parameter into the same kind of byte message that socket
 * reads produce. The value comes from the POST body or the query string. It is URL-decoded twice,
 * loses its last character, gets an XML declaration naming the configured charset, and is encoded
 * to bytes. The result is dispatched as a MessageTask on Session.httpDispatcher with the request's
 * connection.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;

public final class ProtocolRequestHandler {
    private HttpConnectionHandler request;

    public ProtocolRequestHandler(HttpConnectionHandler request) {
        this.request = request;
    }

    /**
     * 解析post或者get协议
     */
    public final void parseProtocol() {
        String raw = null;
        String protocol = null;

        if (this.request.httpMethod.equalsIgnoreCase("post")) {
            // 获取协议字符串
            raw = this.request.bodyParser.getParam("protocol");
        } else {
            // 获取协议字符串
            raw = this.request.queryParams.getParam("protocol");
        }
        try {
            protocol = URLDecoder.decode(raw, ServerConfig.getCharset());
            // The second decode undoes a second layer of encoding: "%253C" becomes "%3C" and then
            // "<". A '+' turns into a space on each pass.
            protocol = URLDecoder.decode(protocol, ServerConfig.getCharset());
        } catch (UnsupportedEncodingException e1) {
        }

        // 将最后一个xml的保留字null删除掉
        protocol = protocol.substring(0, protocol.length() - 1);

        // The declaration names the same charset used to encode the bytes below, so the parser
        // reads them with that charset.
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" encoding=\"").append(ServerConfig.getCharset()).append(
                "\"?>").append(protocol);
        String protoString = sb.toString();

        byte[] bytes = null;
        try {
            bytes = protoString.getBytes(ServerConfig.getCharset());
        } catch (UnsupportedEncodingException e1) {
            bytes = protoString.getBytes();
        }

        ByteBuffer buf = ByteBuffer.allocate(bytes.length);//NOPMD
        buf.put(bytes);

        Session.httpDispatcher.dispatch(new MessageTask(buf, this.request.connection));
    }
}
