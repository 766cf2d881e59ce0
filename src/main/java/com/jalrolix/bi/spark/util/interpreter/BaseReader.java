/*
 * Holds the shared loading steps for the XML readers: opening a config file from the classpath,
 * falling back to the file system, and turning an encrypted properties file into JDBC connection
 * settings. readEncryptedConfigProperties decrypts a file into lines, and
 * parseEncryptedConfigProperties maps those lines onto the keys jdbcUrl, user and password.
 */
package com.jalrolix.bi.spark.util.interpreter;

import com.jalrolix.eafs.dataaccess.common.EncryptDecryptUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Properties;

public class BaseReader {

	/**
	 * read config file from the classpath, or from the file system if not found there,
	 * and return it as InputStream
	 */
	protected InputStream readConfigFileAsStream(String filePath) throws Throwable
	{
		InputStream is = null;
		
		String path = filePath;
		// Class loader resource names take no leading slash, so "/conf/m.xml" is looked up as
		// "conf/m.xml"; the file-system fallback still uses the unchanged filePath.
		if(path.startsWith("/")) {
			path = path.substring(1);
		}
		
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		is = classLoader.getResourceAsStream(path);
		if(is == null) {
			File file = new File(filePath);
			is = new FileInputStream( file );
		}
		
		return is;
	}
	
	protected String[] readEncryptedConfigProperties(String filePath) throws Throwable
	{
		File file  = new File(filePath);
		// A file on disk wins; otherwise the path is resolved on the classpath and its URL path is
		// URL-decoded, e.g. %20 back to a space, before decryption.
		if(file.exists()) {
			InputStream ips = new FileInputStream(file);
			String decryptString = EncryptDecryptUtil.decryptFile(ips);
			// Splits only on CRLF, so text with bare LF line endings stays one element.
			String[] properties = decryptString.split("\r\n");
			return properties;
		}
		else {
			URL fileInCP = Thread.currentThread().getContextClassLoader().getResource(filePath);
			String decryptString = EncryptDecryptUtil.decryptFile(URLDecoder.decode(fileInCP.getPath()));
			String[] properties = decryptString.split("\r\n");
			return properties;
		}
	}

	protected Properties parseEncryptedConfigProperties(String[] properties) throws Throwable {
		Properties op = new Properties();
		
		for(String property : properties) {
			// The limit of 2 keeps any '=' inside the value, so "k=a=b" gives the value "a=b";
			// lines without '=' are skipped.
			String[] keyValue = property.split("=", 2);
			if(keyValue.length == 2) {
				String key = keyValue[0];
				String value = keyValue[1];
				if("hibernate.connection.url".equals(key)) {
					op.setProperty("jdbcUrl", value);
				}
				else if("hibernate.connection.username".equals(key)) {
					op.setProperty("user", value);
				}
				else {
					op.setProperty("password", value);
				}
			}
		}
		
		return op;
	}
}
