package com.alsara.core.util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Utility class to help parse Xml
 * 
 */
public class XmlFiles {

	private static Logger logger = Logger.getLogger(XmlFiles.class);

	/**
	 * For converting XML Document to String
	 * 
	 * @param document
	 * @return
	 */

	public static String toXmlString(Document document) {
		// Uses compact output with no line separators and no trailing zero byte.
		ByteBuffer bb = toByteBuffer(document, false);
		String xmlContent = null;
		try {
			// bb.array() is used whole because its length equals the XML byte count when
			// nullTerminate is false.
			xmlContent = new String(bb.array(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			xmlContent = new String(bb.array());
		}
		return xmlContent;
	}

	/**
	 * Save xml Document to a file
	 * 
	 * @param document
	 * @param filePath
	 * @return
	 */
	public static boolean saveToFile(Document document, String filePath) {
		try {
			Format format = Format.getPrettyFormat();
			format.setExpandEmptyElements(true);
			// Pretty output uses the platform line separator, unlike the compact form in
			// toByteBuffer().
			format.setLineSeparator(System.getProperty("line.separator"));
			XMLOutputter outp = new XMLOutputter(format);
			FileOutputStream fos = new FileOutputStream(filePath);
			outp.output(document, fos);
			fos.close();
			return true;
		} catch (IOException e1) {
			logger.error("Error to write xml file " + filePath + " -- "
					+ e1.getMessage());
		}
		return false;
	}

	/**
	 * Load xml files to document
	 * 
	 * @param xmlFile
	 * @return Document
	 */

	public static Document loadDocument(final File xmlFile) {
		// Builds a non-validating parser from the named reader class.
		SAXBuilder parser = new SAXBuilder(
				"org.apache.crimson.parser.XMLReaderImpl", false);
		// external entities resolve to empty content
		parser.setEntityResolver(new EntityResolver() {
			// Every external entity, the DTD included, resolves to empty input, so nothing is
			// fetched while parsing.
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		Document doc = null;
		try {
			FileInputStream fis = new FileInputStream(xmlFile);
			int fileLength = (int) xmlFile.length();
			byte[] data = new byte[3];
			// Reads the first three bytes to compare them with the UTF-8 byte order mark EF BB BF.
			fis.read(data);
			byte[] bom = { (byte) 0xef, (byte) 0xbb, (byte) 0xbf };
			FileOutputStream fos = null;
			BufferedOutputStream bos = null;

			// read from binary file check if BOM(EF BB BF),
			// if so the file is rewritten without it
			if ((new String(data)).equals(new String(bom))) {
				// The rest of the file is the file length minus the three mark bytes.
				byte b[] = new byte[fileLength - 3];
				fis.read(b);
				fis.close();
				String path = xmlFile.getPath();
				// Overwrites the original file on disk without the mark, then parses that
				// rewritten file, so loading changes the file.
				fos = new FileOutputStream(path, false);
				bos = new BufferedOutputStream(fos);
				fos.write(b);
				fos.close();
				bos.close();
				doc = parser.build(new File(path));
			} else {
				fis.close();
				doc = parser.build(xmlFile);
			}

		} catch (Throwable t) {
			// Any failure, checked exceptions included, reaches the caller unwrapped even though
			// no throws clause declares it.
			throw sneakyThrow(t);
		}
		return doc;
	}

	/**
	 * For converting XML Document to ByteBuffer
	 * 
	 * @param document
	 * @return ByteBuffer
	 */

	public static ByteBuffer toByteBuffer(Document document,
			boolean nullTerminate) {
		ByteBuffer bb = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			Format format = Format.getCompactFormat();
			format.setExpandEmptyElements(true);
			format.setLineSeparator("");
			XMLOutputter outp = new XMLOutputter(format);
			outp.output(document, baos);
			byte xmlbyte[] = baos.toByteArray();
			if (nullTerminate) {
				// Adds one extra byte for the trailing zero.
				bb = ByteBuffer.allocate(xmlbyte.length + 1);
				bb.put(xmlbyte);
				bb.put((byte) 0);
			} else {
				bb = ByteBuffer.allocate(xmlbyte.length);
				bb.put(xmlbyte);
			}
			// Rewinding sets the position to zero so readers see the whole content. The limit
			// stays at the capacity.
			bb.rewind();

		} catch (IOException e) {
			return null;
		}
		return bb;
	}

	// rethrows any throwable, checked ones included, without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is unchecked and the method never returns normally. Its return type lets
		// callers write "throw sneakyThrow(t)" so the branch ends there.
		throw (T) thrown;
	}

}
