package com.braratro.portallite;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.braratro.portallite.data.AppPreferences;
import com.braratro.portallite.data.database.AppDatabaseHelper;
import com.braratro.portallite.network.RequestManager;
import com.braratro.portallite.network.requests.APIConstants;
import com.braratro.portallite.network.requests.MultipartRequest;
import com.braratro.portallite.network.requests.RequestApi;
import com.braratro.portallite.services.PushQueryService;
import com.braratro.portallite.ssl.ExtHttpClientStack;
import com.braratro.portallite.ssl.SslHttpClient;
import com.braratro.portallite.utils.AppConstants;
import com.braratro.portallite.utils.AudioNotifyParameter;
import com.braratro.portallite.utils.SystemUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs each intent on the IntentService worker thread, one at a time. Pending audio notifications
 * are sent first; file uploads follow only when no notifications are pending, or after they were
 * sent with Wi-Fi still up.
 */
public class SendAudioFileQueueOffline extends IntentService implements
		APIConstants,AppConstants{

	private static final String SERVICE_TAG = "SendAndDelete";
	RequestQueue requestQueue;
	AppDatabaseHelper helper;
	String braratroReferenceNo;
	File recordingsDir, dataShareDir,aesFile;
	String aesFileName = null;
	String ivkNo = null;
	String versionName = null;
	boolean retryFlag,wifiLost;
	String lastQueuedFileName, dbFileName;
	String returnCode, description;
	boolean isManual ;
	public SendAudioFileQueueOffline() {
		super(SERVICE_TAG);
	}

	public SendAudioFileQueueOffline(String name) {
		super(name);
	}

	@Override
	public void onCreate() {
		// initialise the DB
		super.onCreate();
		// One helper per service instance, shared by every intent handled until the service is
		// destroyed.
		helper = new AppDatabaseHelper(this);
		
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		retryFlag = false;
		// A caller that omits the extra is treated as manual.
		isManual = intent.getBooleanExtra("is_manual", true); // true is for manual call
		if (SystemUtils.isConnectedToInternet(this)) {
			resendAudioFileNotification();
			// Set only when this run went ahead with a connection.
			PushQueryService.pushQueryQueueFlag = 1;
		}
	}

	public void resendAudioFileNotification() {
		ArrayList<AudioNotifyParameter> audioNotifyParameterArrayList = null;
		try {
			// If reading the list fails it stays null, so the run falls through to file upload.
			audioNotifyParameterArrayList = helper.getAudioFileNotification();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			if (audioNotifyParameterArrayList != null && audioNotifyParameterArrayList.size() != 0) {
				resendAudioNotification(audioNotifyParameterArrayList, this);
			} else {
				resendAudioFile();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void resendAudioFile() {
		try {
			/*
			 * Files are kept in the app's private datashare/Voice_Recordings directory
			 */
			dataShareDir = this.getDir("datashare", Context.MODE_PRIVATE);

			if (!dataShareDir.exists()) {
				dataShareDir.mkdir();
			}

			recordingsDir = new File(dataShareDir.getAbsolutePath()
					+ "/Voice_Recordings");

			if (!recordingsDir.exists()) {
				recordingsDir.mkdir();
			}
			/*
			 * Audio files are only sent when the syncWifiOnly preference is set
			 * and Wi-Fi is connected
			 */
			boolean resendAudio = PreferenceManager.getDefaultSharedPreferences(this).
									getBoolean("syncWifiOnly", true);
			// An unset preference counts as true.
			if (resendAudio) {
				ArrayList<AudioNotifyParameter> audioFilesList = helper.checkIfFilePresent();
				if (audioFilesList != null
						&& audioFilesList.size() != 0) {
					if (isConnectedToWifi()) {
						resendAudioFileQueueOnline(this, audioFilesList);
						
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e("resendAudioFile","Exception in resendAudioFile");
		}
	}
	
	private boolean isConnectedToWifi() {

		boolean isConnected = false;

		ConnectivityManager connectManager = 	(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo 	= 	connectManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		if (wifiInfo.isConnected()) {
			isConnected = true;
			System.out.println("Connected ot not: "+isConnected);
		}

		return isConnected;
	}
	
	/*
	 * Sends the pending audio notification requests to the server one by one,
	 * stopping when the Wi-Fi connection is lost.
	 */
    public void resendAudioNotification(ArrayList<AudioNotifyParameter> pendingNotifications, Context context) {		
		
		for (int loopCount = 0; loopCount < pendingNotifications.size(); loopCount++) {

				// Fields are cleared per item so a failed lookup cannot reuse the previous item's
				// values.
				aesFileName = null;
				ivkNo = null;
				versionName = null;
				aesFileName = pendingNotifications.get(loopCount).getAesFileName();
				ivkNo = pendingNotifications.get(loopCount).getIvkNo();
				versionName = pendingNotifications.get(loopCount).getVersionName();
				RequestFuture<JSONObject> requestAudio = RequestApi.getInstance().
						performServerRequestSynchronousforAudioNotify(context, ivkNo, aesFileName, versionName);
				try {
					// Blocks the worker thread until the notify request completes. A null result
					// leaves the stored status unchanged.
					JSONObject jObj = requestAudio.get();
					if (jObj != null) {
						try {
							returnCode = jObj.getString("ReturnCode");
							description = jObj.getString("Description");
							// Any ReturnCode other than "1" is stored as "0". A missing key throws
							// JSONException and nothing is stored.
							if (returnCode.equalsIgnoreCase("1")) {
								returnCode = "1";
								System.out.print("\nAudio Notify Successfully send to server " +
										"when offline created\n");
							} else {
								returnCode = "0";
								System.out.print("\nAudio Notify not Successfully send to server " +
										"when offline created\n");
							}
							helper.updateStatusMsgAudioNotify(returnCode, aesFileName);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} catch (InterruptedException e) {
					
				} catch (ExecutionException e) {
					// A failed request marks the item "0". A 401 refreshes the token, but the item
					// is not resent in this run.
					VolleyError error = (VolleyError) e.getCause();
					returnCode = "0";
					helper.updateStatusMsgAudioNotify(returnCode, aesFileName);
					if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 401) {
						// token has expired
						updateToken();
					}
				}
				/*
				 * check for network connection
				 */
				if (!isConnectedToWifi()) {
					// Remaining items stay queued for a later run.
					break;
				}
		}
		/*
		 * Checks if the connection state still exists
		 */
		if(isConnectedToWifi()){
			resendAudioFile();
		}
	}
    

	/*
	 * audioFilesList: This should not be null
	 */
	public void resendAudioFileQueueOnline(Context context,ArrayList<AudioNotifyParameter> audioFilesList) {

		if (context != null 
				&& audioFilesList !=null
				&& audioFilesList.size() != 0) {

			setCertifiedRequestQueue(context);
			// The callbacks read the fields dbFileName and aesFile, not locals. They stay correct
			// only because the while loop does not move to the next entry until a callback clears
			// retryFlag or Wi-Fi drops.
			for (int loopCounter = 0; loopCounter < audioFilesList.size(); loopCounter++) {
				/*
				 * this is flag for while loop, it makes the audio files go singly.
				 * when onResponse or onErrorResponse is called
				 * it has to end this loop so make it false
				 */
				retryFlag = true;
				wifiLost = false; // this is for checking network is present or not in a loop
				
				lastQueuedFileName = "temp.aes";

				// Spins while the upload is in flight. After queueing, lastQueuedFileName equals
				// dbFileName, so later passes skip both branches and only poll Wi-Fi.
				while(retryFlag){
					dbFileName = audioFilesList.get(loopCounter).getAesFileName();
					braratroReferenceNo = audioFilesList.get(loopCounter).getMoorcraftReferenceNo();
					aesFile = new File(recordingsDir + "/" + dbFileName);
					/*
					 * First check the presence of the file corresponding
					 * to the entry in the Database
					 */
					if (aesFile.exists()&& !lastQueuedFileName.equalsIgnoreCase(dbFileName)) {
						// The upload path carries the stored fo.id and the entry's reference
						// number, with the session token bound in.
						String urlForUploadFile = "https://mob.portal.example/"+ RequestApi
									.getInstance().bindToken(context, 
											String.format("api/audiofile/%s/%s", 
													AppPreferences.getInstance(context).getData("fo.id"),braratroReferenceNo));
								
						 // File exist 
						 System.out.println("File: "+aesFile.getAbsoluteFile());
						 System.out.println("URL: "+urlForUploadFile);
						 MultipartRequest multiPartRequestFileUpload = 
								 	new MultipartRequest(
								 	Request.Method.POST,
								 	urlForUploadFile,
								 	new Response.ErrorListener() {
								 			@Override
								 			public void onErrorResponse(
								 					VolleyError error) {
								 				helper.updateStatusMsgAudioNotify("0",dbFileName); // make it 0 if error came
								 				if(error !=null && error.networkResponse !=null && error.networkResponse.statusCode == 401){
								 					// toke expire
								 					System.out.print("Authontication Failed");
								 					// updateToken waits for a login answer that Volley
								 					// delivers on this main thread, so it runs on a
								 					// thread of its own.
								 					new Thread(new Runnable() {
								 						@Override
								 						public void run() {
								 							updateToken();
								 						}
								 					}).start();
								 				}
								 				/*
						 						 * make the while flag false for STOP while loop for
						 						 * current file if error come
						 						 */
								 				retryFlag =false;
								 				
								 			}
								 	},
								 	new Response.Listener<String>() {
								 			@Override
								 			public void onResponse(String response) {
								 				try {
								 						JSONObject jObj = new JSONObject(response);
								 						String responseCode = jObj.getString("ReturnCode");
								 						System.out.print("\tAudio file response: "
								 								+ "Succesfully send audio file "+responseCode+"\n");
								 						if("1".equalsIgnoreCase(responseCode)){
								 							// The DB row and the local file are both removed
								 							// only on ReturnCode "1". Any other code keeps them
								 							// for another run.
								 							long deletedRow = helper.deleteEntry(dbFileName);
								 							boolean isFileDeleted = aesFile.delete();
								 							System.out.println("Deleted from SD card? "+isFileDeleted);
								 							if(deletedRow >0){
								 								System.out.println("File is deleted from Database");
								 							}else{
								 								System.out.println("Error in deleting file");
								 							}
								 						}else{
								 							helper.updateStatusMsgAudioNotify("0",dbFileName);
								 						}
								 						retryFlag =false; 
								 						/*
						 						 		 * make the while flag false for STOP while loop for
						 						 		 * current file once a response came
						 						 		 */
								 					
								 							
								 				} catch (Exception ex) {
								 					ex.printStackTrace();
								 					// An answer that can't be read ends this file's wait too.
								 					retryFlag =false;
								 				}
								 			}
								 	}, aesFile.getAbsoluteFile());
						 // 2500 ms initial timeout, 2 retries, backoff multiplier 1, so Volley
						 // doubles the timeout each time: 2500, 5000, then 10000 ms, up to 17.5 s
						 // per file.
						 multiPartRequestFileUpload.setRetryPolicy(new DefaultRetryPolicy(2500, 2,  1));
						 requestQueue.add(multiPartRequestFileUpload);
						 lastQueuedFileName = dbFileName;
					}else if(!lastQueuedFileName.equalsIgnoreCase(dbFileName)){
						/*
						 * if the file not exisit on storage then delete it from db
						 */
						long deletedRow = helper.deleteEntry(dbFileName);
						if(deletedRow >0){
							System.out.println("File is deleted from Db when offline");
						}else{
							System.out.println("Error in deleting file if file is not found");
						}
						retryFlag = false;
					}
					if(!isConnectedToWifi()){
						/*
						 * make it flag true if network is not present
						 * so it will not send the next audio file
						 */
						wifiLost = true;
						// Leaves retryFlag set; wifiLost then stops the outer loop so no
						// further file is started.
						break;
					}
					
				}
				/*
				 * In case of network error, then dont send the next audio file,loop have to be break.
				 */
				if(wifiLost){
					break;
				}
				/*
				 * Stops here once the last file of the list has been handled
				 */
				if(loopCounter == audioFilesList.size()-1){
					break;
				}
			}
		}
	}
	
	
	
	/**
	 * returns true if the token was successfully updated else return false
	 */
	private boolean updateToken() {
    	boolean isUpdated = false;
	    	JSONObject result;
			String operativeId = AppPreferences.getInstance(getApplicationContext())
													.getData("fo.id");
			RequestFuture<JSONObject> resultFuture = RequestApi.getInstance().loginSynchronous(operativeId, 
															SystemUtils.getDeviceId(this, operativeId),
															SystemUtils.getVersionName(this), 
															SystemUtils.getVersionCode(this), 
															getApplicationContext());
			try {
				result = resultFuture.get();
				String token = result.optString("SessionToken");
				AppPreferences.getInstance(getApplicationContext()).saveData("token", token);
				isUpdated = true;
			} catch (InterruptedException | ExecutionException e) {
				e.printStackTrace();
			} 
			return isUpdated;
    }
	
	public void setCertifiedRequestQueue(Context context) {
			// Builds the request queue on an SSL stack from the bundled certificate resource and
			// the given string array. This must run before any upload is queued.
			InputStream inputStream = context.getResources().openRawResource(R.raw.hcportal2015);
			requestQueue = RequestManager.getRequestQueue(context,
												new ExtHttpClientStack(new 
												SslHttpClient(inputStream,"hcportal", new String[] { "1297db39267da505ca50302df0f4df0a1fa31ef3" })));
	
	}
}
