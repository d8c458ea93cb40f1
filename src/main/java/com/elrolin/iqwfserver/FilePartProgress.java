package com.elrolin.iqwfserver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.apache.commons.httpclient.URI.LocaleToCharsetMap;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.FilePartSource;
import org.apache.commons.httpclient.methods.multipart.PartSource;
import org.apache.commons.httpclient.util.EncodingUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * File part for a multipart upload that resumes after offset bytes and reports progress to an
 * UploadPanel.
 */
public class FilePartProgress extends FilePart {

	private static final Log LOG = LogFactory.getLog(FilePartProgress.class);
	
	static int READ_TIMEOUT = 45 * 60 * 1000; // read timeout is 45 min.

    private static final byte[] FILE_NAME_BYTES = EncodingUtil.getAsciiBytes("; filename=");
	protected static final String CONTENT_DISPOSITION = "Content-Disposition: form-data; name=";
    protected static final byte[] CONTENT_DISPOSITION_BYTES = EncodingUtil.getAsciiBytes(CONTENT_DISPOSITION);


	private PartSource source;
	/**
	 * Must be an UploadPanel; sendData casts it without checking.
	 */
	private Object listener;
	private long offset;
	
	public FilePartProgress(String name, File file, Object listener, long offset) throws FileNotFoundException{
		// The parent and this class each get their own FilePartSource over the same file.
		super(name, new FilePartSource(name, file));
		this.listener = listener;
		this.source = new FilePartSource(name,file);
		this.offset = offset;
	}

    protected void sendData(OutputStream out) throws IOException {
    	LOG.trace("enter sendData(OutputStream out)");

    	final UploadPanel panel = (UploadPanel)listener;
        
        if (lengthOfData() == 0) {
            // this file contains no data, so there is nothing to send.
            // we don't want to create a zero length buffer and send that
            // instead simply return
        	LOG.debug("No data to send.");
            return;
        }
        
        byte[] tmp = new byte[4096];
        
        final InputStream instream = source.createInputStream();
        try {
        	
        	long len = lengthOfData();
        	int counter = 0;        
        	final long[] leftToSkip = new long[1];
        	final long[] skipped = new long[1];
        	final IOException[] error = new IOException[1];

        	long skip = offset;        	
            LOG.debug("Bytes to skip = "+ skip +" bytes");
        	LOG.debug("Length of file to upload = "+ len +"bytes");
            
            // The whole file is already on the server, so nothing is sent. lengthOfData() is also
            // 0 in this case, so the earlier check usually returns first.
            if(skip == source.getLength()){
            	LOG.debug("FilePartProgress: file "+super.getName()+" ("+len+" bytes) is already there,skipped.");
            	instream.close();
            	return;
            }
            
        	// The cast truncates lengths above Integer.MAX_VALUE, roughly 2 GB, and the progress
        	// bar then misbehaves.
        	panel.setProgressMaximum((int) len);
            
            // Skip the already uploaded bytes in a separate thread with a timeout,
            // repeating until the whole offset has been skipped.
        	if (skip > 0)
            {
            	LOG.debug("FilePartProgress: skipping "+skip+" bytes.");
        		leftToSkip[0]= skip;
                while (true)
                {
                	// Each pass runs one skip() on a new thread. Results come back through
                	// single-element arrays, because the anonymous class can only capture final
                	// locals. leftToSkip[0] == -1 means end of file or an I/O error; the error is
                	// kept in error[0] and thrown, so that nothing is sent from the wrong position.
                	Thread skipThread = new Thread(new Runnable() {
                		public synchronized void run()  {
    		            	try {
    		            		LOG.debug("Skip target = "+ leftToSkip[0] + " bytes");
    		            		long skippedNow = instream.skip(leftToSkip[0]);
    		            		LOG.debug("Actual bytes skipped "+ skippedNow +" bytes");
    		            		if(skippedNow >0){
    		            			skipped[0] += skippedNow;
        		            		leftToSkip[0] = leftToSkip[0] - skippedNow;
    		            			LOG.debug("Target - Actual = "+ leftToSkip[0] + " bytes");
    		            		}
    		            		else{
    		    	            	LOG.debug("EOF reached while skipping!");
    		            			leftToSkip[0] = -1;
    		            		}
    		            		LOG.debug("FilePartProgress: Skipped"+skippedNow+" Bytes");
    						} catch (IOException ioe) {
    							error[0] = ioe;
    							leftToSkip[0] = -1;
    						}
                		}
                	},"Skip thread");
                	skipThread.start();
     
	                try	{
	                	// READ_TIMEOUT*10 is 450 minutes, or 27,000,000 ms, which still fits in an
	                	// int.
	                	skipThread.join(READ_TIMEOUT*10);
	                } catch (InterruptedException x) {}
	                
	                if (skipThread.isAlive() || skipThread.isInterrupted()) {
	                	skipThread.interrupt();
	                	throw new IOException("FilePartProgress: Skipping timeout!");
	                }
	                if (error[0] != null) {
	                	throw error[0];
	                }

	                // When leftToSkip[0] is -1 (end of file), skip keeps the last remaining count
	                // and the loop ends without reading more.
	                if (leftToSkip[0] >= 0)                    {
	                	LOG.debug(leftToSkip[0]+"bytes still left to skip");
	                	skip = leftToSkip[0];
                	}
                    if (leftToSkip[0] <= 0) {
                    	LOG.debug("FilePartProgress: skipped required bytes");
                        LOG.debug("FilePartProgress: skipped bytes = "+skipped[0]);
                        LOG.debug("FilePartProgress: leftover bytes = "+skip);
                        
                        break;
                    }
            	}
            }
            LOG.debug("FilePartProgress: sending data...");

            // Sends the rest of the stream. The counter counts only bytes sent now, matching the
            // maximum set from lengthOfData(). For example, a 10,000-byte file with offset 4,000
            // gives a maximum of 6,000.
            while ((len = instream.read(tmp)) >= 0) {
                out.write(tmp, 0, (int)len);
                counter += len;
                panel.setProgressValue(counter);
    			int proc = (int) Math.round(panel.getProgressBar().getPercentComplete()*100);
    			panel.setProgressMsg(proc+" %");
            }
            LOG.debug("FilePartProgress: Done sending data - sent "+counter+" bytes");
            
        } finally {
            instream.close();
        }    	
    }

    /**
     * Bytes remaining after offset. For example, a 10,000-byte file with offset 4,000 gives 6,000.
     * An offset larger than the file gives a negative length.
     */
    protected long lengthOfData() throws IOException {
    	LOG.trace("enter lengthOfData()");
    	if(offset > 0)
    		return source.getLength() - offset; 
        return source.getLength();
    }        

	// Writes the Content-Disposition header, encoding the part name and the
	// file name with the charset of the default locale.
	protected void sendDispositionHeader(OutputStream out) 
	throws IOException {
		LOG.trace("enter sendDispositionHeader(OutputStream out)");
		// Uses the default locale's charset rather than ASCII, so that non-ASCII names are written
		// as bytes of that charset.
		String encoding = LocaleToCharsetMap.getCharset(Locale.getDefault());
		out.write(CONTENT_DISPOSITION_BYTES);
		out.write(QUOTE_BYTES);
		out.write(EncodingUtil.getBytes(getName(), encoding));
		out.write(QUOTE_BYTES);

		String filename = source.getFileName();
		LOG.trace("filename is: "+ filename);
		// A null file name leaves out the filename attribute entirely.
		if (null != filename) {
			LOG.trace("FILE_NAME_BYTES is: "+ new String(FILE_NAME_BYTES));
			out.write(FILE_NAME_BYTES);
			out.write(QUOTE_BYTES);
			out.write(EncodingUtil.getBytes(filename, encoding));
			out.write(QUOTE_BYTES);
		}
	}


}
