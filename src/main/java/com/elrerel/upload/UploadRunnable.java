/*
 * Runs one Upload on a worker thread: URL-encodes its POST values, sends them as a fixed-length
 * POST to the call collector URL, reads the reply and hands it to a CallCollectorActionRunnable
 * for parsing. When the upload uses OAuth and either the token is invalid or the reply fails the
 * handler's status check, the thread blocks on waitObject until the OAuth listener calls
 * canProceed or shouldStop. It then either restarts the whole upload or marks it failed. Total
 * size, progress and final status are reported through UploadHandler's static broadcast methods,
 * and run clears all its references once finished.
 */
package com.elrerel.upload;

import android.content.ContentValues;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.callCollector.CallCollectorActionRunnable;
import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.defaultClasses.DefaultValues;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.listeners.OAuthListener;
import com.elrerel.oAuth.OAuthHandler;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadRunnable implements Runnable{

	/**
	 * Monitor for the handoff between OAuth callbacks and the waiting upload thread.
	 */
	private final Object waitObject=new Object();
	
	private Upload upload;
	private OAuthHandler oAuthHandler;
	private boolean canProceed;
	/**
	 * Records a wake-up that arrives before the wait starts, so an early notify is not lost; reset
	 * after each wait.
	 */
	private boolean wakeUpCalled;

	/**
	 * Needed because of OAuth.
	 */
	private OAuthListener oAuthListener=new OAuthListener(){

		@Override
		public void canProceed(){
			// Set before waking so the waiting thread reads the outcome after it resumes.
			canProceed=true;
			wakeUpOAuth();
		}

		@Override
		public void shouldStop(){
			canProceed=false;
			wakeUpOAuth();
		}

		@Override
		public void shouldForceLogout(){
		}

	};


	public UploadRunnable(Upload upload){
		this.upload=upload;
		oAuthHandler=Factory.getoAuthHandler();
		oAuthHandler.addOAuthListener(oAuthListener);
	}

	public void run(){
		// The flag stays raised for the whole upload, including any OAuth wait.
		BaseModel.setActivityStillNeeded(true);
		startUpload();
		upload=null;
		if(oAuthHandler!=null){
			oAuthHandler.removeOAuthListener(oAuthListener);
		}
		oAuthHandler=null;
		oAuthListener=null;
		BaseModel.setActivityStillNeeded(false);
	}

	private String getQuery(ContentValues POST) throws UnsupportedEncodingException{
		StringBuilder result=new StringBuilder();
		boolean first=true;

		if(POST!=null){
			// Name and value are UTF-8 percent-encoded and pairs are joined with &, so {a = "x y"}
			// gives a=x+y; a null POST gives an empty string.
			for(String name:POST.keySet()){
				if(first){
					first=false;
				}else{
					result.append("&");
				}
				result.append(URLEncoder.encode(name,"UTF-8"));
				result.append("=");
				result.append(URLEncoder.encode(POST.getAsString(name),"UTF-8"));
			}
		}
		BaseModel.logCallCollector("aanvraag: "+result.toString());
		return result.toString();
	}


	/**
	 * Run handling. Dos OAuth entcetera.
	 */
	private void startUpload(){
		// An OAuth upload with no handler is dropped without any status being broadcast.
		if(oAuthHandler!=null){
			if(upload.isUseingOAuth()){
				if(oAuthHandler.isAccessTokenValid()){
					uploadData();
				} else{
					// Blocks this thread; a later canProceed restarts startUpload from the top.
					waitForOauth();
				}
			} else{
				uploadData();
			}
		} else {
			if(!upload.isUseingOAuth()){
				uploadData();
			}
		}
	}

	private void uploadData(){
		if(upload!=null){
			// If setup fails, only the status broadcast below runs, with no success value set.
			upload.setup();
			boolean succesfull=false,sendStatus=true;
			if(upload.isSetupSuccesful()){
				// set once the request has been written, before reading the response
				boolean requestWritten=false;

				try{
					int max_bufferSize=1024;
					String aanvraag=getQuery((upload.getPOST()));
					// The file size counts characters while the broadcast total counts UTF-8
					// bytes; these differ for non-ASCII text.
					upload.setFileSize(aanvraag.length());
					byte[] data=aanvraag.getBytes("UTF-8");
					int fileSize=data.length;
					UploadHandler.broadcastUploadListenerTotalUploadSize(upload,fileSize);
					InputStream fileInputStream1=new ByteArrayInputStream(data);
					System.gc();

					URL url=new URL(DefaultValues.BASE_URL_CALL_COLLECTOR);
					URLConnection conn=url.openConnection();
					conn.setDoInput(true);
					conn.setDoOutput(false);
					conn.setUseCaches(false);
					// Fixed-length streaming sends the byte count up front, so exactly fileSize
					// bytes must be written.
					if(conn instanceof HttpsURLConnection){
						((HttpsURLConnection)conn).setRequestMethod("POST");
						((HttpsURLConnection)conn).setFixedLengthStreamingMode(fileSize);
					} else if(conn instanceof HttpURLConnection){
						((HttpURLConnection)conn).setRequestMethod("POST");
						((HttpURLConnection)conn).setFixedLengthStreamingMode(fileSize);
					}

					conn.setDoInput(true);
					conn.setDoOutput(true);
					conn.setUseCaches(false);
					conn.setRequestProperty("Connection","Keep-Alive");
					DataOutputStream output=new DataOutputStream(conn.getOutputStream());
					// create a buffer of maximum size
					int bufferSize=Math.min(fileInputStream1.available(),max_bufferSize);

					byte[] buffer1=new byte[bufferSize];
					// read the request and write it to the connection
					int bytesRead=fileInputStream1.read(buffer1,0,bufferSize);

					boolean writeFailed=false;
					try{
						while(bytesRead>0){
							try {
								output.write(buffer1,0,bufferSize);
								upload.addAlreadyUploaded(bytesRead);
								UploadHandler.broadcastUploadListenerProgress(upload,bytesRead);
							} catch (OutOfMemoryError e) {
								e.printStackTrace();
								writeFailed=true;
							}
							bufferSize=Math.min(fileInputStream1.available(),max_bufferSize);
							bytesRead=fileInputStream1.read(buffer1,0,bufferSize);
						}
					} catch(ConnectException e) {
						e.printStackTrace();
						// Records how much of the body stayed unsent.
						upload.setRemainingUploadSize(fileInputStream1.available());
						CallCollector.noInternetConnection();
						writeFailed=true;
					} catch(SocketException e) {
						upload.setRemainingUploadSize(fileInputStream1.available());
						e.printStackTrace();
						writeFailed=true;
					} catch(Exception e) {
						upload.setRemainingUploadSize(fileInputStream1.available());
						e.printStackTrace();
						writeFailed=true;
					}
					// The reply is read only when the whole body was written.
					if(!writeFailed){
						requestWritten=true;
						fileInputStream1.close();

						output.flush();
						boolean exception=false;
						boolean responseOk=true;
						try{
							// This first call only probes for failure; an error HTTP status
							// surfaces here as FileNotFoundException, and the body then counts as
							// fully sent.
							conn.getInputStream();
						} catch(java.io.EOFException e) {
							e.printStackTrace();
							exception=true;
							responseOk=false;
							upload.setRemainingUploadSize(0);
						} catch(java.io.FileNotFoundException e) {
							e.printStackTrace();
							exception=true;
							responseOk=false;
							upload.setRemainingUploadSize(0);
						}
						if(!exception){
							InputStream inStream=conn.getInputStream();
							InputStreamReader inReader=new InputStreamReader(inStream,"UTF-8");
							int oneChar;
							StringBuilder commandResult=new StringBuilder();
							while((oneChar=inReader.read())!=-1){
								commandResult.append((char)oneChar);
							}
							inStream.close();

							String serverResponse=commandResult.toString();
							SchoolPraatModel.logCallCollector(serverResponse);
							output.close();	
							JSONObject retval=null;
							try{
								// An unparsable reply marks failure but still goes on to the OAuth
								// check with a null object.
								retval=new JSONObject(serverResponse);
							} catch(JSONException e) {
								e.printStackTrace();
								responseOk=false;
							}
							boolean sendDataToCollector=false;

							if(oAuthHandler!=null){
								// The reply is parsed only if the OAuth check passes or the upload
								// doesn't use OAuth; otherwise the upload is retried after OAuth
								// and this run reports no status.
								if(oAuthHandler.checkOAuthStatusInResponse(retval)||!upload.isUseingOAuth()){
									sendDataToCollector=true;
								} else{
									waitForOauth();
								}
							} else{
								if(!upload.isUseingOAuth()){
									sendDataToCollector=true;
								}
							}
							if(sendDataToCollector){
								CallCollectorActionRunnable callCollectorActionRunnable=new CallCollectorActionRunnable(null);
								callCollectorActionRunnable.parseReceivedData(serverResponse);
							}
							// the status is only reported when the response was handled here
							sendStatus=sendDataToCollector;
						}
						succesfull=responseOk;
					}
				} catch(ConnectException e) {
					e.printStackTrace();
					CallCollector.noInternetConnection();
				} catch(SocketException e) {
					// A socket failure after the body was written still counts the body as fully
					// sent.
					if(requestWritten){
						upload.setRemainingUploadSize(0);
					}
					e.printStackTrace();
				} catch(Exception e) {
					e.printStackTrace();
				}
				// sendStatus is false only on the OAuth wait path, where the restarted upload or
				// waitForOauth reports instead.
				if(sendStatus){
					upload.setSuccessful(succesfull);
				}
			}
			if(sendStatus){
				UploadHandler.broadcastUploadListenerStatus(upload);
			}
		}
	}

	/**
	 * Wait for oAuth to do it's stuff
	 */
	private void waitForOauth(){
		synchronized(waitObject){
			try{
				// Skips waiting if a wake-up already came; otherwise canProceed is cleared so only
				// an explicit canProceed callback lets the upload continue.
				if(!wakeUpCalled){
					canProceed=false;
					waitObject.wait();
				}
				wakeUpCalled=false;
			} catch(InterruptedException e) {
				e.printStackTrace();
			}
		}
		if(canProceed){
			startUpload();
		} else if(upload!=null){
			upload.setSuccessful(false);
			UploadHandler.broadcastUploadListenerStatus(upload);
		}
	}

	/**
	 * When wakeUpOAuth() is called, the waiting thread can proceed. Only needed if usage of OAuth.
	 */
	private void wakeUpOAuth(){
		synchronized(waitObject){
			wakeUpCalled=true;
			// Wakes the upload thread blocked in waitForOauth.
			waitObject.notify();
		}
	}
}
