/*
 * Reads a mapping XML file into a list of two-element records, one for each child of the root
 * element, holding that child's joinId attribute and its trimmed text. read opens the file through
 * readConfigFileAsStream and walks the root's children through getRootIterator, which parses with
 * external entities turned off.
 */
package com.jalrolix.bi.spark.util.interpreter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class DB2HDFSReader extends BaseReader {
	
	public DB2HDFSReader() {
		
	}
	
	public SAXReader getReader() {
		return new SAXReader();
	}
	
	public org.dom4j.Document getDocument(SAXReader reader, InputStream xml) throws Throwable {
		return reader.read(xml);
	}
	
	public org.dom4j.Element getRootElement(org.dom4j.Document doc) {
		return doc.getRootElement();
	}
	
	public Iterator getRootIterator(InputStream xml) throws Throwable {
		SAXReader reader = new SAXReader();
		// do not resolve external entities
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return reader.read(xml).getRootElement().elements().iterator();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ArrayList read(String filePath) throws Throwable
	{
		// read config-file as a input-stream
		InputStream xml = readConfigFileAsStream(filePath);
		ArrayList res = new ArrayList();
		

		Iterator iterLv1 = getRootIterator(xml);
		
		while(iterLv1.hasNext()) {
			Element nodeLv1 = (Element) iterLv1.next();
			
			ArrayList record = new ArrayList();
			record.add(nodeLv1.attributeValue("joinId"));
			// dom4j gives null for a missing joinId attribute and an empty string for a child with
			// no text; both are stored as they are.
			record.add(nodeLv1.getTextTrim());
			
			res.add(record);
			
		}
		
		return res;
	}
	

	
}
