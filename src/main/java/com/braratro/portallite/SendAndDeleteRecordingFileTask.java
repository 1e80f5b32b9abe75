/*
 * Background service that resends audio upload notices and recording files that earlier attempts
 * left pending in AppDatabaseHelper. Each intent, when the device has Wi-Fi or mobile data, starts
 * one AsyncSendAudioFileNotification per pending notice; each of those writes the server's return
 * code back to the database and, on Wi-Fi, then runs resendAudioFile. With no pending notices,
 * resendAudioFile runs straight away on Wi-Fi. resendAudioFile starts one AsyncReSendAudioFile per
 * pending recording, which POSTs a Volley multipart request and deletes the database entry (and
 * the local file, when present) on a "ReturnCode : 1" reply. Upload failures set the shared
 * isSendFlag, and 401 replies trigger a blocking re-login that stores a fresh session token.
 */
package com.braratro.portallite;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.braratro.portallite.data.AppPreferences;
import com.braratro.portallite.data.database.AppDatabaseHelper;
import com.braratro.portallite.network.NetworkCheck;
import com.braratro.portallite.network.requests.APIConstants;
import com.braratro.portallite.network.requests.MultipartRequest;
import com.braratro.portallite.network.requests.RequestApi;
import com.braratro.portallite.utils.AppConstants;
import com.braratro.portallite.utils.AudioNotifyParameter;
import com.braratro.portallite.utils.SystemUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class SendAndDeleteRecordingFileTask extends IntentService implements APIConstants,AppConstants {
	/**
	 * Names the IntentService worker thread.
	 */
	private static final String SERVICE_TAG = "SendAndDelete";
	ArrayList<File> fileList=new ArrayList<File>();
	/**
	 * aesFileName, ivkNo and versionName are scratch values for the notification loop; returnCode
	 * and description hold the last notification reply and are shared by all notification tasks.
	 */
	String aesFileName=null,ivkNo=null,versionName=null,returnCode,description;
	boolean isManual;
	/**
	 * Set by any upload's 400 error or non-success reply and returned by every
	 * AsyncReSendAudioFile; with isManual true it makes the task broadcast "BadRequest".
	 */
	boolean isSendFlag;


	/**
	 * The system creates the service through this no-argument constructor.
	 */
	public SendAndDeleteRecordingFileTask() {
		super(SERVICE_TAG);
	}

	public SendAndDeleteRecordingFileTask(String name) {
		super(name);
	}

	@Override
	public void onCreate() {
		super.onCreate();

	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// An intent without the "is_manual" extra counts as manual, so failures are broadcast.
		isManual = intent.getBooleanExtra("is_manual", true);


		// Only these two status strings, compared case-insensitively, start any work; otherwise
		// the intent is dropped.
		if(NetworkCheck.getConnectivityStatusString(this).equalsIgnoreCase("Wifi enabled")|| NetworkCheck.getConnectivityStatusString(this).equalsIgnoreCase("Mobile data enabled") )
		{



			resendAudioFileNotification();



		}


	}



	/**
	 * Sends pending notices first, because each notice task then triggers the file resend; file
	 * resend is called directly only when no notice is pending.
	 */
	public void resendAudioFileNotification(){


		aesFileName=null;
		ivkNo=null;
		versionName=null;

		AppDatabaseHelper appDatabaseHelper=new AppDatabaseHelper(SendAndDeleteRecordingFileTask.this);
		ArrayList<AudioNotifyParameter> audioNotifyParameterArrayList=appDatabaseHelper.getAudioFileNotification();


		if(audioNotifyParameterArrayList!=null && audioNotifyParameterArrayList.size()!=0)
		{

			for(int i=0;i<audioNotifyParameterArrayList.size();i++)
			{

				aesFileName=audioNotifyParameterArrayList.get(i).getAesFileName();
				ivkNo=audioNotifyParameterArrayList.get(i).getIvkNo();
				versionName=audioNotifyParameterArrayList.get(i).getVersionName();
				// One task per pending notice; each finished task calls resendAudioFile again when
				// on Wi-Fi, so with three notices the file pass runs three times.
				new AsyncSendAudioFileNotification(aesFileName,ivkNo,versionName,SendAndDeleteRecordingFileTask.this).execute();

			}
		}
		else
		{
			if(isConnectedToWifi()){
				resendAudioFile();	
			}
		}


	}


	public void resendAudioFile() {
		// The parent folder is made before the recordings folder because mkdir creates one level
		// only.
		File folder = new File(Environment.getExternalStorageDirectory(),"datashare");
		if(!folder.exists())
		{
			folder.mkdir();
		}
		File recFolder = new File(folder.getAbsolutePath()+"/Voice_Recordings");
		if(!recFolder.exists())
		{
			recFolder.mkdir();
		}


		// The preference defaults to true; when it is false no recording is resent.
		if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("syncWifiOnly", true)){
			AppDatabaseHelper appDatabaseHelper=new AppDatabaseHelper(this);
			/*
			 * query to extract the details and check file stored or not
			 */
			ArrayList<AudioNotifyParameter> pendingRecordings=appDatabaseHelper.checkIfFilePresent();

			if(pendingRecordings!=null && pendingRecordings.size()!=0)
			{
				for(int loopCounter=0;loopCounter<pendingRecordings.size();loopCounter++)
				{
					// file name stored in the database, checked against the recordings folder
					String dbFileName=pendingRecordings.get(loopCounter).getAesFileName();
					String braratroReference=pendingRecordings.get(loopCounter).getMoorcraftReferenceNo();

					// Example: recordings folder plus stored name "a.aes" gives
					// ".../datashare/Voice_Recordings/a.aes".
					File recordingFile=new File(recFolder+"/"+dbFileName);
					if(recordingFile.exists())
					{
						if(isConnectedToWifi()){
							new AsyncReSendAudioFile(this,recordingFile.getAbsoluteFile(),braratroReference,true,dbFileName).execute();	
						}
					}
					else
					{

						if(isConnectedToWifi())
							new AsyncReSendAudioFile(this,null,braratroReference,false,dbFileName).execute();
					}
				}
			}
		}
	}



	/**
	 * Uploads one recording, or reports it missing, on a fresh Volley queue; found decides whether
	 * file is attached and deleted on success.
	 */
	public class AsyncReSendAudioFile extends AsyncTask<Void, Void, Boolean> 
	{
		File file;

		Context c;
		String fileName,braratroReference;
		boolean found;
		public AsyncReSendAudioFile(Context c,File file,String braratroReference, boolean found,String fileName) {
			this.c=c;
			this.found=found;
			this.fileName=fileName;
			this.file=file;
			this.braratroReference=braratroReference;
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			final AppDatabaseHelper appDatabaseHelper=new AppDatabaseHelper(c);
			RequestQueue queue = Volley.newRequestQueue(c);

			String url = "";
			if(found)
			{
				// Example: fileName "a.aes" and reference "R1" give path
				// "api/audiofile/Audio_Recording_a.aes_Uploaded_successfully/R1", passed through
				// RequestApi.bindToken before the host is prepended.
				url = "https://mob.portal.example/"+RequestApi.getInstance().bindToken(c,String.format("api/audiofile/%s/%s","Audio_Recording_"+fileName+"_Uploaded_successfully",
						braratroReference, AppPreferences.getInstance(c).getData("fo.id")));

				System.out.println("FFFFFFFFF: "+file.getAbsoluteFile());
				System.out.println("URL: "+url);
				MultipartRequest filereq = new MultipartRequest(Request.Method.POST, url, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError volleyError) {
						// Errors without a network response, such as timeouts or no connection,
						// leave isSendFlag unchanged.
						if(volleyError.networkResponse==null){
							return;
						}
						int errorStatusCode = volleyError.networkResponse.statusCode;
						// 400 sets isSendFlag; 401 starts a re-login on a separate thread; 403 and
						// 500 are only logged.
						if(errorStatusCode==403){
							System.out.print("403 error response");
						}
						else if(errorStatusCode==400){
							System.out.print("Error durinf sendig the audio file-----------");
							isSendFlag=true;
							System.out.print("404 error response");

						}
						else if(errorStatusCode==500){
							System.out.print("500 Serevr error response");
						}
						else if(errorStatusCode==401){
							System.out.print("Authontication Failed");
							updateTokenInBackground();
						}
					}

				}, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						if(response!=null)
						{
							// Only an exact, case-insensitive "ReturnCode : 1" reply removes the
							// database entry and the local file; any other reply sets isSendFlag.
							if(response.equalsIgnoreCase("ReturnCode : 1"))
							{
								if(appDatabaseHelper.deleteEntry(fileName)>0)
									System.out.println("File is deleted");
								else
									System.out.println("Error in deleting file");
								boolean flag = file.delete();
								System.out.println("Deleted? "+flag);

							}
							else
							{

								isSendFlag=true;
							}
						}
					}
				}, file.getAbsoluteFile());
				// Volley's default timeout, retry count and backoff.
				filereq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
						DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
						DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
				queue.add(filereq);	
			}
			else
			{
				url = "https://mob.portal.example/"+RequestApi.getInstance().bindToken(c,String.format("api/audiofile/%s/%s","Audio_Recording_"+fileName+"_Uploaded_successfully",
						braratroReference, AppPreferences.getInstance(c).getData("fo.id")));
				MultipartRequest filereq = new MultipartRequest(Request.Method.POST, url, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError volleyError) {
						if(volleyError.networkResponse==null){
							return;
						}
						int errorStatusCode = volleyError.networkResponse.statusCode;
						if(errorStatusCode==403){
							System.out.print("403 error response");
						}
						else if(errorStatusCode==400){
							isSendFlag=true;
							System.out.print("Error durinf sendig the audio file-----------");
							System.out.print("404 error response");

						}
						else if(errorStatusCode==500){
							System.out.print("500 Serevr error response");
						}
						else if(errorStatusCode==401){
							System.out.print("Authontication Failed");
							updateTokenInBackground();
						}


					}

				}, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						if(response!=null){
							if(response.equalsIgnoreCase("ReturnCode : 1"))
							{
								System.out.println("New Successful response");

								// No file was attached, so only the database entry is removed.
								appDatabaseHelper.deleteEntry(fileName);
								System.out.println("File Not found sent as a result");
							}
							else
							{
								isSendFlag=true;
							}

						}
						System.out.println("File Not found sent as a result");

					}
				}, null);
				filereq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
						DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
						DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
				queue.add(filereq);	
			}
			// Returns isSendFlag as it stands once the request is queued; Volley delivers the
			// reply later on the main thread.
			return isSendFlag;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The "BadRequest" local broadcast goes out only for manual runs.
			if(result && isManual){
				Intent i=new Intent("BadRequest");
				LocalBroadcastManager.getInstance(SendAndDeleteRecordingFileTask.this).sendBroadcast(i);
			}
		}


	}
	/**
	 * Checks the Wi-Fi network itself, not the active network, so it is false whenever Wi-Fi is
	 * missing or disconnected.
	 */
	private boolean isConnectedToWifi(){
		ConnectivityManager cm =
				(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean isConnected =false;
		if(activeNetwork != null && activeNetwork.isConnected())
		{
			isConnected=true;
			System.out.println("Connected ot not: "+isConnected);
		}
		return isConnected;
	}
	public void displayMsg() {
		System.out.print("hello");
	}
	/**
	 * Sends one stored notice with a blocking Volley future and writes "1" or "0" back into the
	 * notice's database row.
	 */
	public class AsyncSendAudioFileNotification extends AsyncTask<Void, Void, Void> {
		String fileName,ivkVector,appVersion;
		AppDatabaseHelper helper;
		boolean retryFlag=false;
		Context c;
		int count=0;
		public AsyncSendAudioFileNotification(String aesFileName,String ivkNo,
				String versionName,Context c) {
			fileName=aesFileName;
			ivkVector=ivkNo;
			appVersion=versionName;
			this.c=c;
		}

		@Override
		protected Void doInBackground(Void... params) {
			 helper=new AppDatabaseHelper(c);
			retryFlag=false;
			// future.get blocks this background thread until the reply or a Volley error arrives.
			RequestFuture<JSONObject> future= RequestApi.getInstance().performServerRequestSynchronousforAudioNotify(c,ivkVector,fileName,appVersion);

			try 
			{
				JSONObject response = future.get();
				if(response!=null)
				{

					try {

						// get response and extract values 

						returnCode = response.getString("ReturnCode");
						description = response.getString("Description");

						// Any ReturnCode other than "1" is stored as "0"; missing ReturnCode or
						// Description keys throw JSONException and nothing is written.
						if(returnCode.equalsIgnoreCase("1"))
						{
							//after getting response update the database again

							helper.updateStatusMsgAudioNotify(returnCode,fileName);
						}
						else
						{
							returnCode="0";
							helper.updateStatusMsgAudioNotify(returnCode,fileName);
						}



						System.out.print("Audio Notify Successfully send to server when offline created-----------");
						retryFlag=true;

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) 
			{
				// get the network response and extract the status code.
				VolleyError error = (VolleyError) e.getCause();
				// Without a cause or a network response nothing is written, so the notice stays
				// pending for the next run.
				if(error!=null){
					if(error.networkResponse!=null)
					{		
						// Any error status is written as "0". A 401 refreshes the token before
						// the status is written.
						returnCode="0";
						if(error.networkResponse.statusCode==401){
							returnCode="0";
							updateToken();
						}
						else if(error.networkResponse.statusCode==500)
						{
							returnCode="0";
						}
						else if(error.networkResponse.statusCode==403)

						{
							returnCode="0";
						}
						else if(error.networkResponse.statusCode==400)
						{
							returnCode="0";
						}
						// Every error status, 401 included, ends as "0" in the database.
						helper.updateStatusMsgAudioNotify(returnCode,fileName);
					}
				}
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);		
			// Runs on the main thread after each notice, whatever its outcome, so the file pass
			// follows even a failed notice.
			if(isConnectedToWifi()){
				resendAudioFile();	
			}


		}
	}

	/**
	 * Runs updateToken on a thread of its own: it waits for a login answer that Volley delivers on
	 * the main thread, where the error callbacks that call this run.
	 */
	private void updateTokenInBackground(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				updateToken();
			}
		}).start();
	}

	/**
	 * Logs in again with the stored "fo.id", device ID and app version, blocking until the reply,
	 * and stores its "SessionToken" under "token"; an absent key stores "". Returns true only when
	 * the login future completed; on interruption or a failed request it returns false and saves
	 * nothing.
	 */
	private boolean updateToken(){
		boolean status=false;
		String userId=AppPreferences.getInstance(getApplicationContext()).getData("fo.id");
		RequestFuture<JSONObject> future= RequestApi.getInstance().loginSynchronous(userId, SystemUtils.getDeviceId(SendAndDeleteRecordingFileTask.this,userId),SystemUtils.getVersionName(this),SystemUtils.getVersionCode(SendAndDeleteRecordingFileTask.this),getApplicationContext());
		try {
			JSONObject response = future.get();
			String token = response.optString("SessionToken");
			AppPreferences.getInstance(getApplicationContext()).saveData("token", token);
			status=true;
		} catch (InterruptedException | ExecutionException e) {
			e.printStackTrace();
		}
		return status;
	}

}
