package org.apache.hadoop.hdfs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.conf.Configuration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

@InterfaceAudience.Private
public class GPFSConfiguration extends HdfsConfiguration {

	public GPFSConfiguration() {
		super();
	}

	public GPFSConfiguration(boolean loadDefaults) {
		super(loadDefaults);
	}

	public GPFSConfiguration(Configuration conf) {
		super(conf);
	}
	
	public static void init() {
	}
	
	private synchronized void appendXMLProperty(Document doc, Element conf, Element property) {

		Element propNode = doc.createElement("property");
		conf.appendChild(propNode);

		for (Node current = property.getFirstChild(); current != null; current = current.getNextSibling()) {

			if (current.getNodeType() == Node.ELEMENT_NODE) {

				String tag = ((Element) current).getTagName();

				// Only name, value and final are copied, so "source" and any other tags are
				// dropped from the output.
				if (tag.equals("name") || tag.equals("value") || tag.equals("final")) {

					Element e = doc.createElement(tag);
					// Copies the text content only; any markup nested inside these tags is
					// flattened to text.
					e.appendChild(doc.createTextNode(current.getTextContent()));
					propNode.appendChild(e);
				}
			}
		}

		// Adds a newline after each property so the output has one property per line, since the
		// transformer is not set to indent.
		conf.appendChild(doc.createTextNode("\n"));
	}

	private synchronized void writeXmlDocument(Document outputDoc, Document inputDoc, String fromFile, String[] excludedProperties)
			throws IOException, IllegalArgumentException {

		// Null means nothing is excluded, kept distinct from an empty list to skip the lookup.
		List<String> excluded = excludedProperties == null ? null : Arrays.asList(excludedProperties);

		Element conf = outputDoc.createElement("configuration");
		outputDoc.appendChild(conf);
		conf.appendChild(outputDoc.createTextNode("\n"));

		// Assumes the serialized input has a "configuration" element; without one, item(0) is null
		// and this throws.
		for (Node current = inputDoc.getElementsByTagName("configuration").item(0).getFirstChild(); current != null; current = current
				.getNextSibling()) {

			// only process config elements
			if (current.getNodeType() == Node.ELEMENT_NODE) {

				// get the source node
				Node sourceNode = ((Element) current).getElementsByTagName("source").item(0);

				// check for match between config source and "from" file
				if (sourceNode.getTextContent().equals(fromFile)) {

					// check for match with excluded properties
					Node nameNode = ((Element) current).getElementsByTagName("name").item(0);
					// Every element child is expected to carry "source" and "name" children; a
					// property lacking either throws a NullPointerException.
					String prop = nameNode.getTextContent();
					// A null exclusion list keeps every property from fromFile; names are matched
					// exactly.
					if (excluded == null || !excluded.contains(prop)) {

						appendXMLProperty(outputDoc, conf, (Element) current);
					}
				}
			}
		}
	}

	/**
	 * Writes out all the configuration values that come from fromFile,
	 * leaving out the excluded properties.
	 * 
	 * @param out
	 *            Write to this output stream.
	 * @param fromFile
	 *            Filter by this source file.
	 * @param excludeProperties
	 *            Names of properties to leave out, or null.
	 * @throws IOException
	 */
	public void writeXml(OutputStream out, String fromFile, String[] excludeProperties) throws IOException {

		// first write the entire document to a temp buffer
		ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
		// The full configuration is serialized first, because the per-property "source" elements
		// needed for filtering exist only in that serialized form; it is then parsed back and
		// rebuilt.
		writeXml(new OutputStreamWriter(outputBuffer, "UTF-8"));

		// now filter the output according to the source file and excluded properties
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			writeXmlDocument(doc, DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(outputBuffer.toByteArray())), fromFile, excludeProperties);

			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(out);
			TransformerFactory transFactory = TransformerFactory.newInstance();
			Transformer transformer = transFactory.newTransformer();
			transformer.transform(source, result);

		} catch (ParserConfigurationException | SAXException | TransformerException ex) {
			// Parser and transformer failures are wrapped so callers only handle IOException.
			throw new IOException(ex);
		}
	}

	/**
	 * Writes out all the configuration values that come from fromFile.
	 * 
	 * @param out
	 *            Write to this output stream.
	 * @param fromFile
	 *            Filter by this source file.
	 * @throws IOException
	 */
	public void writeXml(OutputStream out, String fromFile) throws IOException {
		writeXml(out, fromFile, null);
	}
	
	public static void main (String[] args) {
		GPFSConfiguration.init();
		Configuration conf = new GPFSConfiguration();
		try {
			// Writes the whole configuration, unfiltered; any failure is silently ignored.
			conf.writeXml( System.out );
		} catch (Exception e) {}
	}
}
