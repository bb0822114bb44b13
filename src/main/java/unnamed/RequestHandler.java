package unnamed;

import org.jdom.Document;

/**
 * 处理请求的接口
 * 
 */
public interface RequestHandler {

    /**
     * 处理指定 <code>doc</code> .
     * 
     * @param doc
     */
    void handle(Document doc, Session session);
}
