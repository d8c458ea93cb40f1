/*
 * Drives a Swing panel that uploads a queue of local files and directories over HTTP and shows
 * per-file and overall progress. The Upload button starts a SwingWorker whose construct calls
 * upload(), which runs the queue on a separate thread and waits for it. That thread expands queued
 * directories into file lists, asks HttpUploader whether each file is on the server, prompts
 * through modal dialogs for credentials or skip, overwrite and resume choices, and then uploads.
 * The pending directory table and file count live on the UploadListModel, so a cancelled or failed
 * run leaves what remains for the next run. Progress setters queue their changes with invokeLater
 * and dialog helpers block with invokeAndWait, which throws an Error on the event thread, so both
 * are called from the upload thread.
 */
package com.elrolin.iqwfserver;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Listens to its own queue model so that adding or removing rows turns the Upload and Save buttons
 * on or off; the same model carries the resume state between uploads.
 */
public class UploadPanel extends JPanel implements TableModelListener  {

		private static final Log LOG = LogFactory.getLog(UploadPanel.class);
		/**
		 * Remembered "apply to all" choices from the resume dialog. The upload loop keeps one for
		 * complete files and one for incomplete files, where 0 means no choice yet, so these
		 * values only have to differ from 0 and from each other.
		 */
		private static final int OVERWRITE_COMPLETE = -7000;
		private static final int OVERWRITE_INCOMPLETE = -7001;
		private static final int RESUME_INCOMPLETE = -7002;
		private static final int SKIP_INCOMPLETE = -7003;
		private static final int SKIP_COMPLETE = -7004;		
		JProgressBar progressBar = new JProgressBar();
		JProgressBar overallProgressBar = new JProgressBar();
		static int NUMLOOPS = 100;
		JLabel statusField = new JLabel("Ready", SwingConstants.LEFT); 
		JLabel progressField = new JLabel("", SwingConstants.RIGHT);
		/**
		 * Replaced each time Upload is pressed; Cancel interrupts the most recent one.
		 */
		SwingWorker worker;
		JButton uploadButton;
		JButton cancelButton;
		JButton loadQueueButton;
		JButton saveQueueButton;
		JTable uploadList;
		UploadListModel uploadListModel;
		String remoteHost;
		String uploadFolder;
		/**
		 * Created and loaded in the constructor; the auth dialog overwrites its user and password,
		 * and the new values stay for every later file and upload in this panel.
		 */
		private ConnectionInfo connectionInfo = null;
		Border spaceBelow = BorderFactory.createEmptyBorder(0, 0, 5, 0);
		/**
		 * Restricts the Load dialog to queue files: directories pass so the user can browse, and a
		 * file passes only when the text after its last dot is "iqw" in any case. A name like
		 * ".iqw" (dot at index 0) or "list." (dot at the end) has no extension and is rejected,
		 * while "List.IQW" is accepted.
		 */
		class QueueFilter extends FileFilter {

            public boolean accept(File f) {
                if (f.isDirectory()) {
                    return true;
                }

                String ext = null;
                String s = f.getName();
                int i = s.lastIndexOf('.');

                if (i > 0 &&  i < s.length() - 1) {
                    ext = s.substring(i+1).toLowerCase();
                }
                
                if (ext != null && ext.equals("iqw") )  
                    return true;
                 else 
                    return false;                
            }

            public String getDescription() {
                return "IQWFUploader queue files";
            }
        }		
		JButton getUploadButton() {
			return uploadButton;
		}
	
		/**
		 * Each setter below may be called from the upload thread, so it wraps the change in a
		 * Runnable for the event thread and returns at once; changes are applied in the order they
		 * were queued.
		 */
		public void setProgressMsg(final String msg) {
		    Runnable doSetProgressMsg = new Runnable() {
		      public void run() {
		        progressField.setText(msg);
		      }
		    };
		    SwingUtilities.invokeLater(doSetProgressMsg);
		  }       
		
		public void setStatusMsg(final String msg) {
			
			Runnable doSetStatusMsg = new Runnable() {
			      public void run() {
			        statusField.setText(msg);
			      }
			    };
			    SwingUtilities.invokeLater(doSetStatusMsg);
		}
		
		public void setProgressValue(final int value) {
		    Runnable doSetProgressBarValue = new Runnable() {
		      public void run() {
		        progressBar.setValue(value);
		      }
		    };
		    SwingUtilities.invokeLater(doSetProgressBarValue);
		  }
		    
		 public void setOverallProgressValue(final int value) {
			    Runnable doSetProgressBarValue = new Runnable() {
			      public void run() {
			        overallProgressBar.setValue(value);
			      }
			    };
			    SwingUtilities.invokeLater(doSetProgressBarValue);
			  }
			    
		 public void setProgressMaximum(final int value) {
			    Runnable doSetProgressBarMaximum = new Runnable() {
			      public void run() {
			        progressBar.setMaximum(value);
			      }
			    };
			    SwingUtilities.invokeLater(doSetProgressBarMaximum);
			  }	 
		public void setOverallProgressMaximum(final int value) {
			    Runnable doSetProgressBarMaximum = new Runnable() {
			      public void run() {
			        overallProgressBar.setMaximum(value);
			      }
			    };
			    SwingUtilities.invokeLater(doSetProgressBarMaximum);
			  }	     
			
		/**
		 * Sets the per-file bar the same way as setProgressValue, on the event thread.
		 */
		void updateStatus(final int i) {
			Runnable doSetProgressBarValue = new Runnable() {
			      public void run() {
			        progressBar.setValue(i);
			      }
			    };
			    SwingUtilities.invokeLater(doSetProgressBarValue);
		}
		
		/**
		 * Lists the direct entries of aStartingDir, adding each one and, for each directory,
		 * everything processSubdirectories returns for it. The combined list is then sorted by
		 * File's natural order, the abstract path name.
		 */
		public List processSubdirectories2( File aStartingDir ) throws FileNotFoundException {
			
			//check if valid first
			validateDirectory( aStartingDir );
			List result = new ArrayList();  
	    
			//get filelist
			File[] filesAndDirs = aStartingDir.listFiles();
			List filesDirs = Arrays.asList( filesAndDirs );
			Iterator filesIter = filesDirs.iterator();
			File file = null;
			
			while( filesIter.hasNext() ){				
				file = (File)filesIter.next();
				result.add( file ); //always add, even if directory
				if ( ! file.isFile() ) {
					//must be a directory
					List deeperList = processSubdirectories(file); //recursive call 	   
					result.addAll( deeperList ); 
				}			
			} 
			Collections.sort(result);
			return result; 
	     } 
	/**
	 * Returns every entry that DirectoryIterator yields for the directory, in the iterator's
	 * order, reading until getNextFile returns null. The result is an ArrayList, so the upload
	 * loop can remove entries through its iterator as files are sent.
	 */
	public List processSubdirectories( File aStartingDir ) throws FileNotFoundException {
			LOG.debug("processSubdirectories(): Got aStartingDir = " + aStartingDir);
			//check if valid first
			validateDirectory( aStartingDir );
			DirectoryIterator iter;
			List result = new ArrayList();
			File f;
	  
			try {
				iter = new DirectoryIterator(aStartingDir, true);
			} catch (IOException e) {
				e.printStackTrace();
				// Wraps the iterator's IOException so callers handle one checked exception type
				// for both a missing directory and a failed scan.
				throw new FileNotFoundException(e.getMessage());
			}
				
	    
			while ((f = iter.getNextFile()) != null) {			
				LOG.debug("processSubdirectories(): Got aStartingDir = " + aStartingDir);
				result.add( f );
			}
	    		
			return result; 
		} 
	     /**
		   * Check that the given File object is valid.
		   *
		   *@param aDirectory a possibly null object.
		   */
		  private static void validateDirectory( File aDirectory ) throws FileNotFoundException {
		    // Checks run in order: exists comes before isDirectory, so a missing path gives
		    // FileNotFoundException instead of "Is not a directory". The other failures are
		    // unchecked IllegalArgumentException.
		    if (aDirectory == null) {
		      throw new IllegalArgumentException("Directory should not be null.");
		    }
		    if (!aDirectory.exists()) {
		      throw new FileNotFoundException("Directory does not exist: " + aDirectory);
		    }
		    if (!aDirectory.isDirectory()) {
		      throw new IllegalArgumentException("Is not a directory: " + aDirectory);
		    }
		    if (!aDirectory.canRead()) {
		      throw new IllegalArgumentException("Directory cannot be read: " + aDirectory);
		    }
		  }
		 
		  /**
		   * Blocks the calling upload thread until the user closes the single-button dialog on the
		   * event thread; only then does the loop move to the next file.
		   */
		  void showAuthFailedDialog(String file) throws InterruptedException {
			  
			  class DoShowDialog implements Runnable {
				  String file;
				  
				  public DoShowDialog(String file) {
					  this.file = file;				  
				  }					  
					
					public void run() {
						
						Object[] options = {"OK"};
						JOptionPane.showOptionDialog(UploadPanel.this,
								"Authentication failed for " + file + ", skipping...",
								"Authentication Failed",
								JOptionPane.OK_OPTION,
								JOptionPane.QUESTION_MESSAGE,
								null,
								options,
								options[0]); 
					}
				}
				DoShowDialog doShowDialog = new DoShowDialog(file);
				try {
					SwingUtilities.invokeAndWait(doShowDialog);
				} catch (InvocationTargetException e) {
					e.printStackTrace();
					LOG.debug("Exception in UploadPanel:showAuthFailedDialog");
				}
				
		  }
		  
		/**
		 * Runs the modal AuthDialog on the event thread and copies its button code, user and
		 * password into the runnable's fields, which the waiting thread reads after invokeAndWait
		 * returns. If the dialog throws, the defaults 0, "" and "" are used. The returned
		 * Hashtable always has the three keys; Hashtable rejects null values, so a null user or
		 * password from the dialog throws NullPointerException at put.
		 */
		Map showAuthDialog() throws InterruptedException {
			  class DoShowDialog implements Runnable {
				  public int result;
				  public String username = "";
				  public String password = "";
					
					public void run() {
						
						AuthDialog auth = new AuthDialog(UploadPanel.this.findParent(), true);
						auth.show();
						result = auth.result;
						password = auth.getPassword();
						username = auth.getUsername();
					}
				}
				DoShowDialog doShowDialog = new DoShowDialog();
				try {
					SwingUtilities.invokeAndWait(doShowDialog);
				} catch (InvocationTargetException e) {
					e.printStackTrace();
					LOG.debug("Exception in showAuthDialog()");
				}
				
				Map result = new Hashtable();
				result.put("result", new Integer(doShowDialog.result));
				result.put("username", doShowDialog.username);
				result.put("password", doShowDialog.password);
				
				return result;
		  }
		
		/**
		 * Shows the resume dialog on the event thread and returns its code; the upload loop
		 * handles the ResumeDialog button codes. If the dialog throws, the result is 0.
		 */
		int showResumeDialog(String file, boolean resume) throws InterruptedException {
			  class DoShowDialog implements Runnable {
				  int result;
				  String file;
				  boolean resume;
				  
				  public DoShowDialog(String file, boolean resume) {
					  this.file = file;
					  this.resume = resume;
				  }					  
					
					public void run() {
						
						// findParent supplies a Frame owner even when the panel is not inside one.
						ResumeDialog resumeDialog = new ResumeDialog(UploadPanel.this.findParent(), file, resume);
						resumeDialog.show();
						result = resumeDialog.result;
					}
				}
				DoShowDialog doShowDialog = new DoShowDialog(file, resume);
				try {
					SwingUtilities.invokeAndWait(doShowDialog);
				} catch (InvocationTargetException e) {
					e.printStackTrace();
					LOG.debug("Exception in UploadPanel:showResumeDialog");
				}
				
				return doShowDialog.result;
				
		  }
		
		/**
		 * Runs the queue on a new thread and waits for it with join; the value returned becomes
		 * the status text in the worker's finished(). It is "All Done" after a normal run, the
		 * exception message buffer when the upload thread failed, "Interrupted" when the waiting
		 * thread is interrupted, or the message of another exception.
		 */
		Object upload() {
			Exception ex = null;
			Thread t = null;
			// Shared with HttpUploader; when the wait fails, the catch blocks take element 0 as
			// the HttpMethod in progress and abort it, holding the list's lock while they do.
			final List task = Collections.synchronizedList(new ArrayList());
			// run() cannot throw a checked exception back to this method, so the upload thread
			// records the message here and the outer method checks it after join.
			final StringBuffer exMsg = new StringBuffer();
			try {
				t = new Thread( new Runnable() {
					public void run() {
						try {
							HttpUploader uploader = new HttpUploader(task);
						
						Hashtable dirsToUpload = null;
						int numFiles = 0;
						List rootFiles = null;
						int incompleteAction = 0;
						int completeAction = 0;	
						//reuse the pending directory table and file count if present
						
						if (uploadListModel.uploadDirectories != null) {
							// Example: a saved count of 10 with 3 loose files still under "root"
							// becomes 7 here, and the loop below adds those 3 back from the queue,
							// giving 10 again.
							dirsToUpload = uploadListModel.uploadDirectories;
							numFiles = uploadListModel.totalFiles;
							//need to remove root here to recalculate; its files leave the saved count too,
							//since each loose file still queued is counted again below
							if (dirsToUpload.containsKey("root"))
								numFiles -= ((List) dirsToUpload.remove("root")).size();
						} else {
							dirsToUpload = new Hashtable();
							// Stored on the model before any file is sent, so the entries left
							// after a cancel or error are what a later run picks up.
							uploadListModel.uploadDirectories = dirsToUpload;	
						}
						
						// A queued directory already present as a key keeps its remaining list and
						// is not scanned again; loose files are always re-added from the queue.
						String files[] = uploadListModel.getAllItems(); 
						LOG.debug("upload(): total original files are= " + files.length);
						for (int i = 0; i < files.length; i++) {							
							LOG.debug("Iteration: " + i);							
							File testFileSysEntity = new File(files[i]);
							LOG.debug("Processing entity: " + testFileSysEntity);
							if (testFileSysEntity.isDirectory()) {
								LOG.debug("Found directory: " + testFileSysEntity);
								if (!dirsToUpload.containsKey(testFileSysEntity.toString())) {
									List subdirectories = processSubdirectories(testFileSysEntity);
									// Every entry returned, directories included, counts toward
									// the overall bar's maximum.
									numFiles += subdirectories.size();
									dirsToUpload.put(testFileSysEntity.toString(), subdirectories);							
								}																			
							} else {
								// The "root" list is made only when a loose file is queued, and it
								// holds path Strings while directory lists hold File objects; the
								// two casts at the top of the file loop depend on this split.
								if (rootFiles == null) {
									rootFiles = new ArrayList();
									dirsToUpload.put("root", rootFiles);
								}
								LOG.debug("Found file: " + testFileSysEntity + ", adding to dirsToUpload");
								//have to add in an entry for each file in each iteration
								rootFiles.add(files[i]);
								numFiles++;
							} 				
						}
						
						uploadListModel.totalFiles = numFiles;
						
						LOG.debug("Setting max limit for progress for overall progress bar: " + numFiles);			
						setOverallProgressMaximum(numFiles);
						LOG.debug("overallProgressBar.getMaximum() is now: " + overallProgressBar.getMaximum());
						String key;					
						int fileCount = 0;
						// Hashtable enumeration order is unspecified, so directories and the
						// "root" group are not sent in queue order.
						for (Enumeration keys=dirsToUpload.keys();
								keys.hasMoreElements();){
								key = (String) keys.nextElement();
								final List lst = (List) dirsToUpload.get(key); 
								int listSize = lst.size(); 
								LOG.debug("Total files and directories to upload for directory " + key + "are " + listSize);
								long contentLength = 0;
								Iterator iterFiles = lst.iterator();
								
								// Runs listSize times and takes one element per pass.
								// iterFiles.remove drops a sent file from the list stored in the
								// table, and continue fileLoop stays in step because next has
								// already been called for that pass.
								fileLoop:
								for (int i = 0; i < listSize; i++) {
									// fileCount runs across all groups, and skipped files advance
									// it too, so on a queue built fresh in this run it ends at
									// numFiles.
									fileCount++;
									LOG.debug("Setting overallProgressValue to: " + fileCount);
									setOverallProgressValue(fileCount);	
									setStatusMsg("Uploading " + fileCount + "/" + numFiles);
									File f;
									if (key.equals("root"))
										f = new File((String)iterFiles.next());
									else	
										f = (File) iterFiles.next();
									
									LOG.debug("Passing directory " + key + "and file " + f.toString() + "to makeUploadFolder");									
									// The remote subfolder comes from the group key and the file
									// path; makeUploadFolder shows a worked example.
									String uploadPath =  makeUploadFolder(key, f.toString());
																			
									//returns the number of bytes already on the server, or a negative status code
									contentLength = uploader.exists(f, remoteHost, uploadFolder, uploadPath, connectionInfo);		
									//UNAUTHORIZED error received, need to prompt user for a new password
									if (contentLength == HttpUploader.UNAUTHORISED)	{
										//allow three attempts, then show an authorization error dialog and skip this file
										int j;	
										Map result = null;
										// Each pass only prompts while the last exists() call
										// still returned UNAUTHORISED, so a successful retry on pass one
										// leaves passes two and three doing nothing.
										for (j = 0; j < 3; j++) {
											if (contentLength == HttpUploader.UNAUTHORISED) {
												//prompt for login/password dialog
												result = showAuthDialog();
												if (result.isEmpty()) {
													LOG.debug("Error occurred in showAuthDialog()");
													throw new Exception("Unexpected Error - please check logs");
												} else {
												
													// Unboxing assumes showAuthDialog always puts an
													// Integer under "result". A value that is no
													// AuthDialog button code matches no case, so
													// contentLength stays UNAUTHORISED and the loop
													// moves on to the next attempt.
													switch ( (Integer) result.get("result") ) {
														// user aborted, interrupt auth process
														case AuthDialog.ABORT_BUTTON:
															throw new InterruptedException ("User aborted auth process.");													
														//user has opted to skip this file
														case AuthDialog.CANCEL_BUTTON:
															LOG.debug("Skipping file: " + f);
															continue fileLoop;
														//retry the exists with the new Auth info										
														case AuthDialog.OK_BUTTON:
															// The new credentials are written into the shared
															// connectionInfo, so later files and later uploads
															// reuse them without a prompt.
															connectionInfo.authUser = (String) result.get("username");
															connectionInfo.authPassword = (String) result.get("password");
															contentLength = uploader.exists(f, remoteHost, uploadFolder, uploadPath, connectionInfo);
															break;
													}			
												}												
											}
										}
										//if 3 attempts to get an authorized HTTP response fail - skip
										if (j == 3 && contentLength == HttpUploader.UNAUTHORISED) {
											// Outside the attempt loop this continue applies to
											// fileLoop: it moves to the next file and leaves this
											// one in its list, so a later run tries it again.
											showAuthFailedDialog(f.toString());
											continue;
										}											
									}
									
									// A non-negative result is the byte count already on the
									// server. Example: 4096 bytes on the server against a
									// 10000-byte local file makes complete false, and the dialog
									// is shown with its resume flag true.
									if (contentLength >= 0) {
										LOG.debug("Files Exists, ContentLength is "+ contentLength + ", Size of file on disk = " + f.length());
										boolean complete = contentLength == f.length();
										// The dialog is skipped only when an "all" choice exists
										// for this file's kind. Example: after Skip All on a
										// complete file, completeAction is SKIP_COMPLETE, so a
										// later complete file fails all three tests and is skipped
										// below without a prompt, while an incomplete file still
										// gets the dialog because incompleteAction is 0.
										if (incompleteAction == 0 && completeAction == 0 ||
										   (completeAction == 0 && complete) ||
										   (incompleteAction == 0 && !complete) ) {
											// Single-file choices act through contentLength: Skip
											// sets -1, which the test below treats as skip;
											// Overwrite sets 0, the offset also used for a file
											// the server lacks; Resume keeps the server's byte
											// count. The "all" choices only set a flag that the
											// checks after the switch apply.
											int result = showResumeDialog(f.toString(), contentLength != f.length());
											switch (result) {
												case ResumeDialog.SKIP_ALL_BUTTON:
													LOG.debug("User selected Skip All option");
													if (contentLength == f.length()) {
														LOG.debug("File on server is same size as local file, user wants to skip all complete files");
														completeAction = SKIP_COMPLETE;
													} else {
														LOG.debug("File on server is not the same size as local file, user wants to skip all incomplete files");
														incompleteAction = SKIP_INCOMPLETE;
													}
													break;
												case ResumeDialog.OVERWRITE_ALL_BUTTON:
													LOG.debug("User selected Overwrite All option");
													if (contentLength == f.length()) {
														LOG.debug("File on server is same size as local file, user wants to overwrite all complete files");
														completeAction = OVERWRITE_COMPLETE;
													} else {
														LOG.debug("File on server is not the same size as local file, user wants to overwrite all incomplete files");
														incompleteAction = OVERWRITE_INCOMPLETE;
													}
													break;
												case ResumeDialog.RESUME_ALL_BUTTON:
													LOG.debug("User selected Resume All option");
													incompleteAction = RESUME_INCOMPLETE;
													break;
												case ResumeDialog.SKIP_BUTTON:
													LOG.debug("User selected Skip file option");
													contentLength = -1;
													break;
												case ResumeDialog.OVERWRITE_BUTTON:
													LOG.debug("User selected Overwrite option");
													contentLength = 0;
													break;
												case ResumeDialog.RESUME_BUTTON:
													LOG.debug("User selected Resume option");												
													break;
											}																				
										}

										// These flags are checked after the dialog too, so a Skip
										// All choice also skips the file it was chosen on.
										if (completeAction == SKIP_COMPLETE && complete) {
											LOG.debug("'Skip All complete files' flag detected, skipping...");
											contentLength = -1;
										} else if (incompleteAction == SKIP_INCOMPLETE && !complete) {
											LOG.debug("'Skip All incomplete files' flag detected, skipping...");
											contentLength = -1;
										}												
										
										//if skipping the file, don't upload
										if (contentLength > -1) {													
											// The overwrite-all flags reset the offset to 0, each
											// for its own kind of file.
											if (complete) {
												//overwrite, set ContentLength to 0
												if (completeAction == OVERWRITE_COMPLETE) {
													LOG.debug("'Overwrite All complete files' flag detected, overwriting...");
													contentLength = 0;
												}
											} else if (incompleteAction == OVERWRITE_INCOMPLETE) {
												LOG.debug("'Overwrite All incomplete files' flag detected, overwriting...");
												contentLength = 0;
											}
											
											
											// Once Resume All has been chosen, a complete file is
											// not sent, yet the removal lines after that test
											// still drop it from the queue.
											LOG.debug("incompleteAction != UploadPanel.RESUME_INCOMPLETE Evaluates to: " + (incompleteAction != RESUME_INCOMPLETE));	
											LOG.debug("incompleteAction == UploadPanel.RESUME_INCOMPLETE && !complete Evaluates to: " + (incompleteAction == RESUME_INCOMPLETE && !complete));											
											//only resume INCOMPLETE files
											
											if ( (incompleteAction != RESUME_INCOMPLETE) || 
													( (incompleteAction == RESUME_INCOMPLETE) && (!complete)) ) {												
												
												LOG.debug("Passing ContentLength " + contentLength + " to uploader.upload()");
												// makeFolder is called with the same uploadPath
												// before each upload.
												uploader.makeFolder(remoteHost, uploadFolder, uploadPath, connectionInfo);
												uploader.upload(f, remoteHost, uploadFolder, uploadPath, UploadPanel.this, connectionInfo, contentLength);
											}
											// Only loose files are table rows of their own; a
											// directory's row goes once its whole list is empty.
											if (key.equals("root"))
												uploadListModel.removeItem(f.toString());
											iterFiles.remove();
										}
									} else if (contentLength == HttpUploader.NOT_FOUND) { //does not exist on remote server
										
										// A file missing on the server is sent with offset 0 and
										// then dropped from the queue the same way as a finished
										// one.
										uploader.makeFolder(remoteHost, uploadFolder, uploadPath, connectionInfo);
										uploader.upload(f, remoteHost, uploadFolder, uploadPath, UploadPanel.this, connectionInfo, 0);
										if (key.equals("root"))
											uploadListModel.removeItem(f.toString());
										iterFiles.remove();
									} else if (contentLength == HttpUploader.GENERIC_ERROR) {
										// GENERIC_ERROR stops the whole run; a negative code that
										// matches none of these branches leaves the file queued
										// and the loop moves on.
										throw new Exception("Unexpected Error encountered!");
									}		
									
								}
								// A drained group loses both its table row and its table entry, so
								// a later run does not see it.
								if (lst.size() == 0) {
									uploadListModel.removeItem(key);
									dirsToUpload.remove(key);
								}				
							}

					}
				catch (Exception e) {
					// The message goes to exMsg for the waiting method to return; run then ends
					// and the join below returns normally.
					e.printStackTrace();
					exMsg.append(e.getMessage());
					Thread.currentThread().interrupt();					
				}
			
				LOG.debug("Worker thread in UploadPanel:upload() is existing...");
					
					}
			} );
				
			t.start();
			// join returns when the upload thread ends. An interrupt of this waiting thread throws
			// InterruptedException instead, while the upload thread may still be running.
			t.join();
				
			// Clearing the state only when no groups remain makes the next run rebuild from the
			// queue; otherwise the remaining lists and count are kept. This step runs only after a
			// normal join.
			if (uploadListModel.uploadDirectories.isEmpty()) {
				uploadListModel.uploadDirectories = null;
				uploadListModel.totalFiles = 0;				
			}
			} catch (InterruptedException e) {
				LOG.debug("UploadPanel:upload() - InterruptedException caught...");
				e.printStackTrace();
				
				// Thread.isInterrupted will get reset to false
				 if (t.isAlive()) {
					 LOG.debug("HttpUpload thread is still alive, interrupting...");
					 t.interrupt();							 
				 }	
				 
				 // Java socket reads do not stop on Thread.interrupt, so the request in progress,
				 // if one is listed, is also stopped through HttpMethod.abort.
				 synchronized(task) {
					 if (task.size() != 0) {
						 LOG.debug("HttpMethod still running, aborting...");
						 HttpMethod m = (HttpMethod) task.get(0);
						 m.abort();
						 LOG.debug("Aborted!");
					 }	
				 }			
				
				return "Interrupted";
			} catch (Exception e) {
				LOG.debug("UploadPanel:upload() - Exception caught...");
				e.printStackTrace();
				
				if (t.isAlive()) {
					LOG.debug("HttpUpload thread is still alive, interrupting...");
					t.interrupt();							 
				}				 				 
				
				synchronized(task) {
					 if (task.size() != 0) {
						 LOG.debug("HttpMethod still running, aborting...");
						 HttpMethod m = (HttpMethod) task.get(0);
						 m.abort();
						 LOG.debug("Aborted!");
					 }	
				 }
				
				return e.getMessage();
			}
				
		// exMsg is a StringBuffer; finished() shows it through toString.
		if (exMsg.length() != 0)
			return exMsg;			
		
		return "All Done";
		}	    	
		

	    
		/**
		 * Locks every button except Cancel for the run and starts a SwingWorker whose construct
		 * calls upload(). finished() re-enables Upload and Save only if rows remain, shows the
		 * returned status, and zeroes both bars.
		 */
		ActionListener startListener = new ActionListener() {
		    public void actionPerformed(ActionEvent event) {
		    	uploadButton.setEnabled(false);
		    	saveQueueButton.setEnabled(false);
		    	loadQueueButton.setEnabled(false);
		    	cancelButton.setEnabled(true);
		    	statusField.setText("Uploading...");
		    	worker = new SwingWorker() {
		    		public Object construct() {
		    			return upload();
		    		}
		    		
		    		public void finished() {
		    			if (uploadListModel.getRowCount() == 0) {
		    				uploadButton.setEnabled(false);
		    				saveQueueButton.setEnabled(false);
		    			} else {
		    				uploadButton.setEnabled(true);
		    				saveQueueButton.setEnabled(true);
		    			}
		    			loadQueueButton.setEnabled(true);
		    			cancelButton.setEnabled(false);     		
		    			statusField.setText(get().toString());
		    			progressField.setText(""); 
		    			progressBar.setMaximum(0);
						progressBar.setValue(0);
						overallProgressBar.setMaximum(0);
						overallProgressBar.setValue(0);		    					    			
		    		}
		    	};
		    	
		        worker.start();
		        
		    }
		};
		
		/**
		 * An interrupt of the thread waiting in upload() makes join throw, and that path
		 * interrupts the upload thread and aborts any listed request. Buttons come back at once
		 * here, and finished() sets them again when upload() returns.
		 */
		ActionListener interruptListener = new ActionListener() {
		    public void actionPerformed(ActionEvent event) {
		    	LOG.debug("Cancel button pressed!");
		    	cancelButton.setEnabled(false);
		    	worker.interrupt();
		    	if (uploadListModel.getRowCount() != 0) {
		    		uploadButton.setEnabled(true);
		    		saveQueueButton.setEnabled(true);
		    	}
		    	loadQueueButton.setEnabled(true);
		    	
		    }
		};
		
		/**
		 * Opens a chooser in the user's home limited to .iqw files and asks the model to load the
		 * chosen one; the model's boolean result picks the status text.
		 */
		ActionListener loadQueueListener = new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				LOG.debug("Load button pressed!");
				JFileChooser fc = new JFileChooser(System.getProperty("user.home"));
				fc.addChoosableFileFilter(new QueueFilter());				
				fc.setAcceptAllFileFilterUsed(false);
				fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				int returnVal = fc.showOpenDialog(UploadPanel.this);
				
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					File file = fc.getSelectedFile();
					boolean result = uploadListModel.loadQueue(file);
					if (!result)
						setStatusMsg("Could not load queue file!");
					else
						setStatusMsg("Queue file Loaded");
				} else {
					LOG.debug("Open command cancelled by user.");
				}
				
			}
		};
		
		
		/**
		 * Saving passes remoteHost to the model; the boolean result picks the status message.
		 */
		ActionListener saveQueueListener = new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				LOG.debug("Save button pressed!");
				boolean result = uploadListModel.saveQueue(remoteHost);
				if (!result)
					setStatusMsg("Could not save queue file!");					
				else
					setStatusMsg("Queue file Saved");
				
			}
		};
		
		
		/**
		 * Upload and Save start disabled and are turned on by tableChanged once the model reports
		 * rows. Cancel stays off until an upload starts, and Load is available from the start.
		 */
		UploadPanel(JTable uploadList, UploadListModel uploadListModel, String url, String uploadFolder) {
			this.uploadList = uploadList;
			this.uploadListModel = uploadListModel;
			uploadListModel.addTableModelListener(this);
			this.remoteHost = url;
			this.uploadFolder = uploadFolder;
			//read the connection info - need to get auth info if it was given
			this.connectionInfo = new ConnectionInfo();
			this.connectionInfo.loadConfig();
			
			setBorder(BorderFactory.createTitledBorder(
		                                        BorderFactory.createLineBorder(Color.black),
		                                        "Upload Progress"));  
			progressBar.setMaximum(0); 
			overallProgressBar.setMaximum(0);
		    uploadButton = new JButton("Upload");
		    uploadButton.addActionListener(startListener);
		    uploadButton.setEnabled(false);
		    cancelButton = new JButton("Cancel");
		    cancelButton.addActionListener(interruptListener);
		    cancelButton.setEnabled(false);
		    
		    loadQueueButton = new JButton("Load");
		    loadQueueButton.addActionListener(loadQueueListener);
		    loadQueueButton.setEnabled(true);
		    
		    saveQueueButton = new JButton("Save");
		    saveQueueButton.addActionListener(saveQueueListener);
		    saveQueueButton.setEnabled(false);
		    
		    JComponent buttonBox = new JPanel();
		    buttonBox.add(uploadButton);
		    buttonBox.add(cancelButton);
		    buttonBox.add(loadQueueButton);
		    buttonBox.add(saveQueueButton);
		    	    
		    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		    add(buttonBox);
		    add(progressField);
		    add(progressBar);
		    add(overallProgressBar);
		   
		    buttonBox.setBorder(spaceBelow);
		    Border pbBorder = progressBar.getBorder();
		    // The same empty 5-pixel bottom border spaces both the button row and the per-file
		    // bar.
		    progressBar.setBorder(BorderFactory.createCompoundBorder(spaceBelow, pbBorder));
		    statusField.setAlignmentX(Component.LEFT_ALIGNMENT);
		    add(statusField);
		    
		    statusField.setHorizontalTextPosition(SwingConstants.LEFT);
		    
		} 
		
		/**
		 * Shows the panel alone in a frame: closing the window exits, a failed look-and-feel setup
		 * exits with status 1, and missing arguments give a null host and folder.
		 */
		public static void main(String[] args) {
		    String laf = UIManager.getCrossPlatformLookAndFeelClassName();
		    try {
		        UIManager.setLookAndFeel(laf);
		    } catch (Exception e) {
		        e.printStackTrace();
		        System.exit(1);
		    }

		    JFrame f = new JFrame("Upload Test");	    
		    WindowListener l = new WindowAdapter() {
		        public void windowClosing(WindowEvent e) {System.exit(0);}
		    };	    
		    f.addWindowListener(l);  
		    Container contentPane = f.getContentPane();	    	    
		    // remoteHost and uploadFolder are taken as FileExplorerApplet.main takes them.
		    UploadListModel uploadListModel = new UploadListModel();
		    final UploadPanel uploadPanel = new UploadPanel(new JTable(uploadListModel), uploadListModel,
		    		args.length > 0 ? args[0] : null, args.length > 1 ? args[1] : null);
		    contentPane.setLayout(new GridLayout(1,0));
		    contentPane.add(uploadPanel);
		    f.pack();
		    f.show();
		    
		    // Focus is requested only after pack and show have been processed on the event thread.
		    SwingUtilities.invokeLater(new Runnable() {
		        public void run() {
		        	uploadPanel.getUploadButton().requestFocus();
		     }
		    });
		    } 
		public JProgressBar getProgressBar() {
			return progressBar;
		}
		
/**
 * Maps a group key d and a file path f to the remote folder. Example: d "C:\a\b" and f
 * "C:\a\b\c\x.txt" give i 4, directory "\b", startIndex 4, and fileName "x.txt" found at 9, so the
 * slice is "\b\c\" and the result is "/b/c/". Loose files in "root" go to "/".
 */
private String makeUploadFolder (String d, String f) {
	
	if (d.equals("root"))
		return "/";
	// Keeps the separator: "C:\a\b" gives "\b". The folder is then cut where this text appears
	// in the file path, searched from that separator on, as the path starts with the directory.
	int i = d.lastIndexOf(File.separatorChar);
	String directory = d.substring(i, d.length()); 
	
	LOG.debug(directory);

	int startIndex = f.indexOf(directory, i);
		
	//after iterating t the end of the string we should be left with just the file name
	i = f.lastIndexOf(File.separatorChar);
	String fileName = f.substring(i + 1, f.length());
	LOG.debug(fileName);
	
	//delimit the upload directory
	i = f.lastIndexOf(fileName);
	
	//and now we have just the upload dir
	String uploadFolder = f.substring(startIndex, i);
	// Backslashes become slashes so the folder is in URL path form; on a system whose separator is
	// '/', nothing changes.
	uploadFolder = uploadFolder.replace('\\','/');
	
	LOG.debug(uploadFolder);	
	
	return uploadFolder;

}

/* Enable the buttons only while the queue has rows */
public void tableChanged(TableModelEvent e) {
	// Insert, update and delete events all lead to the same row-count test.
	LOG.debug("UploadPanel.tableChanged(), event type is = " + e.getType());
	if (e.getType() == TableModelEvent.UPDATE || 
		e.getType() == TableModelEvent.DELETE) {		
		
		if (uploadListModel.getRowCount() == 0) {
			getUploadButton().setEnabled(false);
			saveQueueButton.setEnabled(false);
		}
		else {
			getUploadButton().setEnabled(true);
			saveQueueButton.setEnabled(true);
		}
	} else if (e.getType() == TableModelEvent.INSERT) {
		if (uploadListModel.getRowCount() == 0) {
			getUploadButton().setEnabled(false);
			saveQueueButton.setEnabled(false);
		}
		else {
			getUploadButton().setEnabled(true);
			saveQueueButton.setEnabled(true);
		}		
	}	   
}

/**
 * Walks up the parent chain to the nearest Frame to own modal dialogs; with no Frame above the
 * panel, a new, invisible Frame is returned instead.
 */
private Frame findParent() {
	
	Frame f = null;
	Container c;
	
	// The loop body is empty; the condition and step do the whole search.
	for (c = this; 
	     c != null && !(c instanceof Frame);
	     c = c.getParent() ) {
	}
	
	if (c == null)
		f = new Frame();
	else
		f = (Frame) c;

	return f;
}
}
