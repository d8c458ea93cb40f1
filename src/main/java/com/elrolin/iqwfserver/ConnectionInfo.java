/*
 * Holds upload connection settings in public fields and stores them with XStream in two formats.
 * The Old pair writes and reads the whole object as XML in IQWFUploader.cfg in the working
 * directory. saveConfig and loadConfig instead write six values through an XStream object stream
 * to a file of the same name in the user's home directory. Each method reports failure by printing
 * the stack trace and returning false, and loading overwrites only the fields it reads.
 */
package com.elrolin.iqwfserver;

import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.Serializable;

public class ConnectionInfo implements Serializable {
	
	public String remoteHost = new String();
	
	public String uploadFolder = new String();
	
	public String proxyHost = new String();
	
	public int proxyPort = 80;
	
	public String proxyUser = new String(); 
	
	public String proxyPassword = new String();
	
	public String authUser = new String();

	public String authPassword = new String();
	
	public boolean useSSL = false;

	public ConnectionInfo() {
		super();
	}
	
	/**
	 * Writes the whole object as XML with alias "ConnectionInfo", which loadConfigOld needs to
	 * read it back.
	 */
	public boolean saveConfigOld(){
		XStream xstream = new XStream();
		FileWriter writer = null;
		
		try {
			writer = new FileWriter("IQWFUploader.cfg");
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		xstream.alias("ConnectionInfo", ConnectionInfo.class);
		xstream.toXML(this, writer);
		try {
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Writes authPassword, authUser, proxyHost, proxyPassword, proxyPort and proxyUser in that
	 * order. remoteHost, uploadFolder and useSSL are not stored, and loadConfig must read the
	 * values in the same order.
	 */
	public boolean saveConfig(){
		ObjectOutputStream oos;
		try {
			FileWriter writer = new FileWriter(System.getProperty("user.home")+File.separatorChar+"IQWFUploader.cfg");
			XStream xstream = new XStream();
			oos = xstream.createObjectOutputStream(writer);
			oos.writeObject(authPassword);
			oos.writeObject(authUser);
			oos.writeObject(proxyHost);
			oos.writeObject(proxyPassword);
			oos.writeInt(proxyPort);
			oos.writeObject(proxyUser);

			oos.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Reads the XML written by saveConfigOld. An unchecked error from fromXML or the cast is not
	 * caught and reaches the caller, though the finally still closes the reader. It copies seven
	 * fields including useSSL and leaves remoteHost and uploadFolder as they were.
	 */
	public boolean loadConfigOld(){
		XStream xstream = new XStream();
		FileReader reader = null;
		
		try {
			reader = new FileReader("IQWFUploader.cfg");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		
		xstream.alias("ConnectionInfo", ConnectionInfo.class);
		ConnectionInfo ci;
		try {
			ci = (ConnectionInfo) xstream.fromXML(reader);
		} finally {
			close(reader);
		}
		authPassword = ci.authPassword;
		authUser = ci.authUser;
		proxyHost = ci.proxyHost;
		proxyPassword = ci.proxyPassword;
		proxyPort = ci.proxyPort;
		proxyUser = ci.proxyUser;
		useSSL = ci.useSSL;
		return true;
	}

	public boolean loadConfig(){
		ObjectInputStream ois;
		FileReader reader = null;
		try {
			reader = new FileReader(System.getProperty("user.home")+File.separatorChar+"IQWFUploader.cfg");
			XStream xstream = new XStream();
			ois = xstream.createObjectInputStream(reader);
			// Any exception, including a ClassCastException from a file in another layout, ends
			// the read with false; fields assigned before the failure keep their new values.
			authPassword = (String)ois.readObject();
			authUser = (String)ois.readObject();
			proxyHost = (String)ois.readObject();
			proxyPassword = (String)ois.readObject();
			proxyPort = ois.readInt();
			proxyUser = (String)ois.readObject();
			ois.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// The file is closed also when reading failed part way.
			close(reader);
		}
		return true;
	}

	/**
	 * Accepts null, for a reader that was never opened, and prints a failed close instead of
	 * throwing it, so it can run inside finally.
	 */
	private static void close(Reader reader) {
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fills every field with sample values and saves through saveConfig, so only the six values
	 * that method writes reach the file.
	 */
	public static void main(String[] argv) {
		ConnectionInfo ci = new ConnectionInfo();
		ci.authPassword = "adsdasd";
		ci.authUser = "AQEQWEQW";
		ci.proxyHost = "asdasdasd";
		ci.proxyPassword = "asdasdasd";
		ci.proxyPort = 20;
		ci.proxyUser = "Q@#@#@#";
		ci.useSSL = true;
		ci.saveConfig();
	}

	public String getAuthPassword() {
		return authPassword;
	}

	public void setAuthPassword(String authPassword) {
		this.authPassword = authPassword;
	}

	public String getAuthUser() {
		return authUser;
	}

	public void setAuthUser(String authUser) {
		this.authUser = authUser;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}

	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getProxyUser() {
		return proxyUser;
	}

	public void setProxyUser(String proxyUser) {
		this.proxyUser = proxyUser;
	}

	public boolean isUseSSL() {
		return useSSL;
	}

	public void setUseSSL(boolean useSSL) {
		this.useSSL = useSSL;
	}
	
	
	
}
