/*
 * Talks to an HTTP file server through one shared Commons HttpClient to upload a file, create
 * remote folders and check whether a file is there. Each of upload, makeFolder and exists first
 * puts the ConnectionInfo proxy and login settings onto that client and sets a 5-second connect
 * timeout. Each then builds a URL from the server address plus path-encoded folder names and runs
 * one or more requests. While a request runs it sits in the shared task list, which is cleared
 * afterwards. The static main is a separate console routine that prints a text file in both path
 * encodings.
 */
package com.elrolin.iqwfserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NoHttpResponseException;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthPolicy;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.httpclient.util.EncodingUtil;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HttpUploader {
   /**
    * Holds the request that is running right now; each method adds it just before executeMethod
    * and clears the list after it, and again in finally. upload, makeFolder and exists all call
    * task.add, so they need an instance built with the list constructor.
    */
   private List task;
   /**
    * One client for every call, so proxy, credentials and parameters set by one call stay for
    * later calls; an empty proxyHost skips setProxy but does not remove a proxy set earlier.
    */
   private HttpClient client = new HttpClient();
   private static final Log LOG = LogFactory.getLog(HttpUploader.class);		// Static Logger
   
   /**
    * Negative results of exists, kept apart from real content lengths, which are zero or more.
    */
   public static final int UNAUTHORISED=-5001,
                           NOT_FOUND=-5002,
                           GENERIC_ERROR=-5003;
   
   public HttpUploader(List task) {
	  this.task = task;
   }

   /**
    * Leaves task null.
    */
   public HttpUploader() {
   }
   
   /**
    * Reads the file named by the first argument as UTF-8 and prints it three times: as read, then
    * path-encoded with the default locale's charset, then path-encoded as UTF-8.
    */
   public static void main(String args[]) {
     try {
         StringBuffer buffer = new StringBuffer();
         // The text file to encode is the first argument, if one is given.
         FileInputStream fis = new FileInputStream(args.length > 0 ? args[0] : "C:\\temp\\asdasd.txt");
         InputStreamReader isr = new InputStreamReader(fis, "UTF8");
         Reader in = new BufferedReader(isr);
         int ch;
         while ((ch = in.read()) > -1) {
           // skip the byte order mark
           if (ch == 65279) 
             continue;
           buffer.append((char)ch);
         }
         in.close();
         System.out.println(buffer.toString());
         
         // Charset tied to the JVM default locale, which also picks the path encoding in upload,
         // makeFolder and exists.
         String encoding = URI.LocaleToCharsetMap.getCharset(Locale.getDefault());
         System.out.println(URIUtil.encodePath(buffer.toString(), encoding));
         System.out.println(URIUtil.encodePath(buffer.toString(), "UTF-8"));
     } catch (IOException e) {
       e.printStackTrace();
     }
   }

   /**
    * Posts the file as a one-part multipart body and returns the server's message text. It throws
    * when the server answers with code 500 or the socket fails, and returns a failure text for any
    * other non-200 HTTP status. The offset goes both into the query and into the file part.
    */
   public String upload(File file, String webserverURL, String uploadFolder, String fileFolder, Object listener, ConnectionInfo connInfo, long offset) throws Exception {
	  PostMethod filePost=new PostMethod();
      // The upload URL sets the query with '?' here and later appends "&silent=true". The upload
      // URL therefore ends with "?contentRangeBegin=<offset>&silent=true".
      String contentRangeIndicator = "?contentRangeBegin="+offset,
    		 statusMsg = "";

      try {
          // Sends credentials with the first request instead of waiting for a 401 challenge.
          client.getParams().setAuthenticationPreemptive(true);
          // ConnectionInfo string fields must be non-null, since length() is called on them; an
          // empty string turns that feature off.
          if (connInfo.proxyHost.length() > 0) {
             client.getHostConfiguration().setProxy(connInfo.proxyHost, connInfo.proxyPort);
             if (connInfo.proxyUser.length() > 0)
                 client.getState().setProxyCredentials(new AuthScope(connInfo.proxyHost,connInfo.proxyPort,null),new UsernamePasswordCredentials(connInfo.proxyUser,connInfo.proxyPassword));
          }
          if (connInfo.authUser.length() > 0) {
              URL url = new URL(webserverURL);

              // Basic is tried before Digest when the server offers both.
              List authPrefs = new ArrayList(2);
              authPrefs.add(AuthPolicy.BASIC);
              authPrefs.add(AuthPolicy.DIGEST);
              client.getParams().setParameter(AuthPolicy.AUTH_SCHEME_PRIORITY, authPrefs);
              Credentials defaultcreds = new UsernamePasswordCredentials(connInfo.authUser,connInfo.authPassword);
              // The scope comes from the URL's host and port. URL.getPort() gives -1 when no port
              // is written, which AuthScope takes as any port.
              client.getState().setCredentials(new AuthScope(url.getHost(),url.getPort(),AuthScope.ANY_REALM),defaultcreds);
          }
          client.getHttpConnectionManager().getParams().setConnectionTimeout(5000);
      
          LOG.debug("Uploading file....");
          HttpMethodRetryHandler httpRetryHandler = new HttpMethodRetryHandler() {

			public boolean retryMethod(HttpMethod method,
					IOException exception, int executionCount) {
				
				if (executionCount >= 0) {
		               // Never retry
		               return false;
		            }
		            if (exception instanceof NoHttpResponseException) {
		               return false;
		            }
		            if (!method.isRequestSent()) {
		               // Retry if the request has not been sent fully
		               return true;
		            }
		            // otherwise do not retry
		            return false;
		        }};

	    String encoding = URI.LocaleToCharsetMap.getCharset(Locale.getDefault());
          
	    // For example, with offset 1024 the URL ends in "?contentRangeBegin=1024&silent=true". The
	    // server URL itself is not encoded, so it must already be a valid URL prefix.
	    filePost = new PostMethod(webserverURL + URIUtil.encodePath(uploadFolder, encoding) + URIUtil.encodePath(fileFolder, encoding) + contentRangeIndicator + "&silent=true");
          filePost.setRequestHeader("Connection", "keep-alive");
          filePost.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, httpRetryHandler);
          
          LOG.debug("Uploading "+file.getName()+" to "+filePost.getURI());          
          LOG.debug("----------------");
          LOG.debug(System.getProperty("file.encoding"));
          LOG.debug(new String(EncodingUtil.getBytes(file.getName(), "ISO-8859-9"), "ISO-8859-9"));
          LOG.debug("----------------");

          // The file name is turned into bytes and back with the locale charset, so the name in
          // the part holds only what that charset can carry.
          Part[] parts = { new FilePartProgress(new String(EncodingUtil.getBytes(file.getName(), encoding), encoding), file, listener, offset)  };
          filePost.setRequestEntity(new MultipartRequestEntity(parts, filePost.getParams()));
          task.add(filePost);
          // Blocks until the whole body is sent and the response status is read.
          int status = client.executeMethod( filePost );
          task.clear();
          
          if (status == HttpStatus.SC_OK) {
             statusMsg = filePost.getResponseBodyAsString();
             // The body is read as a three-character code, one separator character, then the
             // message. For example, "200 Done" gives errCode "200" and message "Done". A body
             // shorter than four characters makes substring throw, and that goes out through the
             // general catch.
             String errCode = statusMsg.substring(0,3);
             statusMsg = statusMsg.substring(4,statusMsg.length());
             
             // This exception is thrown inside try, so the general catch below logs it and throws
             // it again.
             if (errCode.equals("500")) {
                throw new Exception("No Upload Rights under "+webserverURL+uploadFolder+fileFolder);
             } else {
                LOG.debug("Uploaded " + file + "- response=" + statusMsg);
             }
          } else {
              // Non-200 statuses do not throw; the caller gets this text as if it were a server
              // message.
              statusMsg = "Upload failed, for "+file+" - response="+HttpStatus.getStatusText(status);
              LOG.debug(statusMsg);
          }
      } catch(SocketException ex) {
          LOG.debug("Error: "+ex.getMessage());
          ex.printStackTrace();
          statusMsg=ex.getMessage();

          throw new Exception("No Upload Rights under "+webserverURL+uploadFolder+fileFolder);        
      } catch(NoHttpResponseException ex) {
    	  LOG.debug("Error: "+ex.getMessage());
          ex.printStackTrace();
          statusMsg=ex.getMessage();

          throw new Exception("Server is temporarily busy - Please retry later");
      } catch(Exception ex) {
    	  LOG.debug("Exception occured: "+ex.getMessage());
    	  throw ex;
      } finally {
    	  
    	  // Runs on every path, including the throws above, so the pooled connection is always
    	  // handed back.
    	  if (filePost != null)
		     filePost.releaseConnection();
    	  
    	  task.clear();
      }
      
      return statusMsg;
   }
   
   /**
    * Makes sure createFolder exists under uploadFolder, making each missing level in turn, and
    * returns the last status text.
    */
   public String makeFolder(String webserverURL, String uploadFolder, String createFolder, ConnectionInfo connInfo) throws Exception {
	  GetMethod mkdirGet=new GetMethod();
	  HeadMethod head = new HeadMethod();
      String statusMsg = "";
      
      try {
          client.getParams().setAuthenticationPreemptive(true);
          if (connInfo.proxyHost.length() > 0) {
             client.getHostConfiguration().setProxy(connInfo.proxyHost, connInfo.proxyPort);
             if (connInfo.proxyUser.length() > 0)
                 client.getState().setProxyCredentials(new AuthScope(connInfo.proxyHost,connInfo.proxyPort,null),new UsernamePasswordCredentials(connInfo.proxyUser,connInfo.proxyPassword));
          }
          if (connInfo.authUser.length() > 0) {
              URL url = new URL(webserverURL);

              List authPrefs = new ArrayList(2);
              authPrefs.add(AuthPolicy.BASIC);
              authPrefs.add(AuthPolicy.DIGEST);
              client.getParams().setParameter(AuthPolicy.AUTH_SCHEME_PRIORITY, authPrefs);
              Credentials defaultcreds = new UsernamePasswordCredentials(connInfo.authUser,connInfo.authPassword);
              client.getState().setCredentials(new AuthScope(url.getHost(),url.getPort(),AuthScope.ANY_REALM),defaultcreds);
          }
          client.getHttpConnectionManager().getParams().setConnectionTimeout(5000);   
      
          LOG.debug("Creating folder "+createFolder+" at "+webserverURL+uploadFolder);          

    	  String encoding = URI.LocaleToCharsetMap.getCharset(Locale.getDefault());
    	  // The HEAD target is the full folder path, encoded like the upload path.
    	  String headCommand = webserverURL + URIUtil.encodePath(uploadFolder, encoding) + URIUtil.encodePath(createFolder, encoding);
    	  head = new HeadMethod(headCommand);
    	  head.setRequestHeader("Connection", "keep-alive");
          task.add(head);
          int headStatus = client.executeMethod( head );
          task.clear();
          
          // 403 counts as present along with 200, so a folder the user may not list is not created
          // again.
          if (headStatus != HttpStatus.SC_OK && headStatus != HttpStatus.SC_FORBIDDEN) {
          	  // Empty segments are dropped by StringTokenizer. For example, "a//b/c" gives the
          	  // mkdir calls "a/", then "a/b/", then "a/b/c/".
          	  StringTokenizer st = new StringTokenizer(createFolder,"/");
        	  
          	  String pathSoFar = "";
                while(st.hasMoreElements()) {
                	pathSoFar=pathSoFar+st.nextToken()+"/";
                	
                	LOG.debug("Creating remote folder: "+pathSoFar);
                    // Unlike the path parts, the folder name goes in the query and is always
                    // encoded as UTF-8, whatever the locale.
                    String folderCreationURL = 
                            webserverURL + URIUtil.encodePath(uploadFolder, encoding)  + "/?command=mkdir&filename=" + 
                            URIUtil.encodeQuery(pathSoFar, "UTF-8") + "&silent=true";  
                   mkdirGet = new GetMethod( folderCreationURL );
                   mkdirGet.setRequestHeader("Connection", "keep-alive");
                   LOG.debug("Folder create command is: "+folderCreationURL);          
                   task.add(mkdirGet);
                   int status = client.executeMethod( mkdirGet );
                   task.clear();
                   statusMsg = mkdirGet.getResponseBodyAsString();
                   
                   if (status == HttpStatus.SC_OK) {
                      // Same three-character code parse as upload, but a code of 500 here is only
                      // logged, not thrown, and the loop goes on.
                      String errCode = statusMsg.substring(0,3);
                      statusMsg = statusMsg.substring(4,statusMsg.length());
                      LOG.debug("Create Folder returned OK for"+uploadFolder+" - responseMsg="+statusMsg+";code="+errCode);
                   } else {
                       statusMsg = "Create folder failed, for "+uploadFolder+" - response="+statusMsg;
                       LOG.debug(statusMsg);
                   }
                }
                // Returns the message of the last mkdir only; finally still runs before the value
                // is handed back.
                return statusMsg;
          } else {
              statusMsg = "Folder exists, skipping creation...";
              LOG.debug(statusMsg +" " + createFolder + "- response=" + headStatus);
          }
      } catch(Exception ex) {
    	  LOG.debug("Error: "+ex.getMessage());
          ex.printStackTrace();
          statusMsg=ex.getMessage();
          
          throw ex;
      } finally {
    	  if (mkdirGet != null)
		     mkdirGet.releaseConnection();
    	  
    	  if (head != null)
    		 head.releaseConnection();
    	  
    	  task.clear();
      }
      
      // Reached only when the folder was found, and returns the "exists" text.
      return statusMsg;
   }
   
   /**
    * Sends a HEAD for the file's own name and returns its Content-Length on 200. Otherwise it
    * returns UNAUTHORISED for 401, NOT_FOUND for 404 and GENERIC_ERROR for any other status.
    * Errors in transport are thrown.
    */
   public long exists(File file, String webserverURL, String uploadFolder, String fileFolder, ConnectionInfo connInfo) throws Exception {
      HeadMethod head = new HeadMethod();
      String statusMsg = "";
      long contentLength = -2;
      
      try { 
          client.getParams().setAuthenticationPreemptive(true);
          if (connInfo.proxyHost.length() > 0) {
             client.getHostConfiguration().setProxy(connInfo.proxyHost, connInfo.proxyPort);
             if (connInfo.proxyUser.length() > 0)
                 client.getState().setProxyCredentials(new AuthScope(connInfo.proxyHost,connInfo.proxyPort,null),new UsernamePasswordCredentials(connInfo.proxyUser,connInfo.proxyPassword));
          }
          if (connInfo.authUser.length() > 0) {
              URL url = new URL(webserverURL);

              List authPrefs = new ArrayList(2);
              authPrefs.add(AuthPolicy.BASIC);
              authPrefs.add(AuthPolicy.DIGEST);
              client.getParams().setParameter(AuthPolicy.AUTH_SCHEME_PRIORITY, authPrefs);
              Credentials defaultcreds = new UsernamePasswordCredentials(connInfo.authUser,connInfo.authPassword);
              client.getState().setCredentials(new AuthScope(url.getHost(),url.getPort(),AuthScope.ANY_REALM),defaultcreds);
          }
          client.getHttpConnectionManager().getParams().setConnectionTimeout(5000);   

          LOG.debug("Finding if file "+file+" exists at"+webserverURL+uploadFolder+fileFolder);          
    	  String encoding = URI.LocaleToCharsetMap.getCharset(Locale.getDefault());
    	  // Only the file's name is used, not its local path, so two local files with the same
    	  // name map to one remote URL.
    	  String headCommand = webserverURL + URIUtil.encodePath(uploadFolder, encoding) + URIUtil.encodePath(fileFolder, encoding) + URIUtil.encodePath(file.getName(), encoding); 
    	  head = new HeadMethod(headCommand);
    	  head.setRequestHeader("Connection", "keep-alive");
           
    	   LOG.debug("HttpUploader:exists(): head command is = "+headCommand);          
    	  
          task.add(head);
          int status = client.executeMethod( head );
          task.clear();
          
          if (status == HttpStatus.SC_OK) {
              statusMsg = "HttpUploader:exists(): File exists...";
              LOG.debug(statusMsg + ": " + file + "- response=" + status);
              // HttpClient gives -1 here when the response has no Content-Length header, so -1
              // means present but size unknown.
              contentLength = head.getResponseContentLength();
              LOG.debug(statusMsg + ": " + file + "- response=" + head.getResponseBodyAsString() + ", content-length=" + contentLength);
          } else if (status == HttpStatus.SC_UNAUTHORIZED) {
              statusMsg = "HttpUploader:exists(): Authorisation Error";
              LOG.debug(statusMsg + ": " + file + "- response=" + status);
              contentLength = UNAUTHORISED;
          } else if (status == HttpStatus.SC_NOT_FOUND) {
              statusMsg = "HttpUploader:exists(): Not found";
              statusMsg = "HEAD, for "+file+" - response="+HttpStatus.getStatusText(status);
              LOG.debug(statusMsg);
              contentLength = NOT_FOUND;
          } else {
        	  statusMsg = "HttpUploader:exists(): generic error";
              statusMsg = "HEAD, for "+file+" - response="+status+"/"+HttpStatus.getStatusText(status);
              LOG.debug(statusMsg);
              contentLength = GENERIC_ERROR;        	  
          }

      } catch(Exception ex) {
    	  statusMsg = "HttpUploader:exists - Exception occurred" + ex.getMessage();
    	  
    	  LOG.debug(statusMsg);
    	  throw ex;
      } finally {
    	  if (head != null)
   	        head.releaseConnection();
    	  
    	  task.clear();
      }
      
      return contentLength;
   }
   
   /**
    * Keeps ASCII letters and digits and writes every other char as "%" plus the hex of its char
    * code, with no padding. For example, "a b/é" becomes "a%20b%2f%e9".
    */
   public String URLEncode(String s) {
     StringBuffer result= new StringBuffer("");
     Pattern pattern=Pattern.compile("[a-zA-Z0-9]");
     for (int j=0; j<s.length();j++){
       Matcher matcher= pattern.matcher(new String(s.charAt(j)+""));
         if (matcher.find()){
           result.append(matcher.group());
         }
         else {
           // Works on UTF-16 char values, not encoded bytes, so the escape for a char above 255
           // has more than two hex digits, for example "%20ac" for the euro sign.
           result.append("%"+Integer.toHexString(s.charAt(j)));
         }
      }
      return result.toString();
   }
}
