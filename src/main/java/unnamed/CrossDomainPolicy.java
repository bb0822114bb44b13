/*
 * Builds a Flash-style cross-domain policy XML document and keeps it as shared bytes. The document
 * has one allow-access-from element per domain in allowedDomains, and each element lists the chat
 * ports.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;

import com.alsara.core.util.XmlFiles;
import com.alsara.jchat.ServerConfig;

public final class CrossDomainPolicy {
    
    /**
     * Static and overwritten by every construction; getPolicyBytes returns null until an instance
     * has been created.
     */
    private static ByteBuffer policyBytes;
    
    /**
     * Must be filled before construction; domains added later are not in the policy until another
     * instance is built.
     */
    public static Vector allowedDomains = new Vector();
    
    public CrossDomainPolicy() {
        // With a primary port of 9000 and the HTTP server enabled on 9001, ports becomes
        // "9000,9001".
        String ports = ServerConfig.primaryServerPort + "";
        if (ServerConfig.httpServerEnabled) {
            ports += "," + ServerConfig.httpServerPort;
        }
        Element root = new Element("cross-domain-policy");
        Element allowEl;
        int i = 0;
        for (; i < allowedDomains.size(); i++) {
            String domain = (String)allowedDomains.get(i);
            allowEl = new Element("allow-access-from");
            allowEl.setAttribute("domain", domain);
            allowEl.setAttribute("to-ports", ports);
            root.addContent(allowEl);
        }
        
        Document doc = new Document(root);
        policyBytes = XmlFiles.toByteBuffer(doc, true);
    }
    
    public static ByteBuffer getPolicyBytes() {
        return policyBytes;
    }
}
