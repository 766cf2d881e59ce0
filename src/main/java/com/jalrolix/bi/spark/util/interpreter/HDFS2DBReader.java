/*
 * Reads an HDFS-to-database mapping XML file into a flat list of records that mixes connection
 * settings with column mappings, in document order. read handles only root children named
 * datasource or mappings, ignoring case, and skips any other child. A datasource yields
 * [className, url, user, password], with the credentials taken from an encrypted file through the
 * BaseReader helpers when encryptedConfigFilePath is non-empty, and from plain child elements
 * otherwise. Each grandchild under mappings contributes one record for each of its child elements.
 */
package com.jalrolix.bi.spark.util.interpreter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class HDFS2DBReader extends BaseReader {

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
		
		// parse it by using DOM4j
		Iterator iterLv1 = getRootIterator(xml);
		
		// iterators over the nested mapping elements
		Iterator iterLv2;
		Iterator iterLv3;
		
		Element nodeLv2;
		Element nodeLv3;
		
		while(iterLv1.hasNext()) {
			Element nodeLv1 = (Element) iterLv1.next();
			if("datasource".equalsIgnoreCase(nodeLv1.getName())) {
				ArrayList record = new ArrayList();
				
				record.add(nodeLv1.elementText("className"));
				
				// decrypt and get user, password
				String ecfgFilePath=nodeLv1.elementText("encryptedConfigFilePath");
				// A missing element gives null from elementText and an empty one gives an empty
				// string; both fall back to the plain url, username and password elements.
				if(ecfgFilePath != null && ecfgFilePath.length()>0) {
					Properties op = parseEncryptedConfigProperties(readEncryptedConfigProperties(ecfgFilePath));
					
					record.add(op.getProperty("jdbcUrl"));
					record.add(op.getProperty("user"));
					record.add(op.getProperty("password"));
				}
				else {
					record.add(nodeLv1.elementText("url"));
					record.add(nodeLv1.elementText("username"));
					record.add(nodeLv1.elementText("password"));
				}

				res.add(record);
			}
			else if("mappings".equalsIgnoreCase(nodeLv1.getName())) {
				
				iterLv2 = nodeLv1.elementIterator();
				while(iterLv2.hasNext()) {
					nodeLv2 = (Element) iterLv2.next();
					
					// This joinId is copied into every column record beneath the element, e.g. two
					// children under joinId "j1" produce two records that both start with "j1".
					String joinId = nodeLv2.attributeValue("joinId");
					
					iterLv3 = nodeLv2.elementIterator();
					
					while(iterLv3.hasNext()) {
					
						ArrayList record = new ArrayList();
						
						nodeLv3 = (Element) iterLv3.next();

						record.add(joinId);
						
						record.add(nodeLv3.attributeValue("columnName"));
						// positionInLine and dataType stay as attribute strings, and a missing
						// attribute is stored as null.
						record.add(nodeLv3.attributeValue("positionInLine"));
						record.add(nodeLv3.attributeValue("dataType"));
						
						res.add(record);
					}
					
				}
			}
		}
		
		return res;
	}
}
