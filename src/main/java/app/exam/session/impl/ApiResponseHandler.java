/*
 * Reads JSON replies from the server API and builds request bodies for it. Both parse methods read
 * the stream as UTF-8 text, append it to the log file, and treat result_code "0" as success. Any
 * other code is reported through errorLogger with an error ID and screen ID, and its lastMessage
 * is shown in an error dialog. addErrorInfo and buildSubmitData fill a caller's JSONObject;
 * buildSubmitData turns parallel lists with one entry per page into one tiff_data entry per sheet.
 */
package app.exam.session.impl;

import android.app.Activity;
import android.content.Context;

import app.camera.util.FileUtils;
import app.camera.util.SessionUtil;
import app.exam.error.ErrorReporter;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiResponseHandler {

	public Context context;
	public Activity activity;
	/**
	 * handleError stores the text in lastMessage, which each dialog then shows, so a dialog has to
	 * be built after its handleError call.
	 */
	public ErrorReporter errorLogger = new ErrorReporter();
	/**
	 * Only API types 1 and 2 check this flag; types 3, 4 and parseSubmitResponse show their dialog
	 * whenever an activity is set.
	 */
	public boolean showDialogs = true;
	
	public ApiResponseHandler(Context context,Activity activity) {
		this.context = context;
		this.activity = activity;
	}
	
	/**
	 * Returns the "result" string when result_code is "0". For types 1 and 2 it also returns
	 * "result" after reporting the error. Types 3, 4 and any other type return null after
	 * reporting. A read or JSON failure returns null. msg_category and postJson are not read.
	 */
	public String parseResponse(InputStream inStream ,String msg_category, JSONObject postJson , String userName,int APIType) {
		String result = "";
		try {
			BufferedReader streamReader = new BufferedReader(new InputStreamReader(inStream,"UTF-8"), 8);
			StringBuilder responseStrBuilder = new StringBuilder();

			String inputStr;

			// readLine drops line terminators, so a newline is added back after each line.
			while ((inputStr = streamReader.readLine()) != null)
				responseStrBuilder.append(inputStr+"\n");			
			// Reached only when reading succeeds. After an exception, the finally block closes the stream.
			inStream.close();
			String responseStr = responseStrBuilder.toString();
			
			//written in log
			FileUtils.appendLog(context,responseStr, userName);
			// A missing result_code or malformed JSON throws here and ends in the catch, which
			// returns null.
			JSONObject jsonObject = new JSONObject (responseStr);
			String res_code = jsonObject.getString("result_code"); 
			if (res_code.equals("0")){
				 return  jsonObject.getString("result");
			}else{
				//エラー処理
				if(APIType==1){
					// Type 1 reports ERR0013 on screen A01-1, type 2 ERR0015 on A06-1, type 3
					// ERR0021 on A04-3 and type 4 ERR0023 on A04-3; the server's code is passed as
					// the last argument.
					errorLogger.handleError("ERR0013", null, context, "A01-1", res_code);
					if(activity != null && showDialogs) {
						new app.exam.ui.dialog.ErrorReporter(errorLogger.lastMessage, activity,1, null);
					}
					// For type 1 an error reply still yields the result field, so a non-null
					// return does not by itself mean result_code was "0".
					return jsonObject.getString("result");   	  
				}else if(APIType==2){
					errorLogger.handleError("ERR0015", null, context, "A06-1", res_code);
					if(activity != null && showDialogs) {
						new app.exam.ui.dialog.ErrorReporter(errorLogger.lastMessage, activity,1, null);
					}
					return jsonObject.getString("result");
				}else if (APIType==3){
					errorLogger.handleError("ERR0021", null, context, "A04-3", res_code);
					if(activity != null) {
						new app.exam.ui.dialog.ErrorReporter(errorLogger.lastMessage, activity,1, null);
					}
				}else if(APIType==4){
					errorLogger.handleError("ERR0023", null, context, "A04-3", res_code);
					if(activity != null) {
						new app.exam.ui.dialog.ErrorReporter(errorLogger.lastMessage, activity,1, null);
					}
				}
				// Reached by types 3, 4 and any unlisted type after their report.
				return null;
			}
		} catch (Exception e) {
			result = null;
		} finally {
			try {
				// The finally block closes the stream on every exit, including the early returns
				// and exceptions; a failure while closing is ignored.
				if (inStream != null) inStream.close();
			} catch (Exception e) {
			}
		}

		return result;
	}

	/**
	 * Returns the whole JSON object when result_code is "0". An error code is reported as ERR0021
	 * on A04-3, a dialog is always built with activity, and null is returned. The log entry is
	 * written under a fixed label, with activity as the context.
	 */
	public JSONObject parseSubmitResponse(InputStream inStream) {

		JSONObject jsonObject = null; 
		try {


			BufferedReader streamReader = new BufferedReader(new InputStreamReader(inStream ,"UTF-8"), 8);
			StringBuilder responseStrBuilder = new StringBuilder();

			String inputStr;


			while ((inputStr = streamReader.readLine()) != null)
				responseStrBuilder.append(inputStr+"\n");
			inStream.close();
			String responseStr = responseStrBuilder.toString();

			//written in log
			FileUtils.appendLog(activity,responseStr, "Submit data I/F");
			jsonObject = new JSONObject (responseStr);
			String res_code = jsonObject.getString("result_code"); 
			if (res_code.equals("0")){
				return jsonObject;
			}else{
				// エラー処理
				errorLogger.handleError("ERR0021", null, context, "A04-3", res_code);
				new app.exam.ui.dialog.ErrorReporter(errorLogger.lastMessage, activity,1, null);
				return null;
			}

		} catch (Exception e) {
			// Any exception, including one raised while building the dialog, yields null.
			return null;
		}

	}

	/**
	 * Adds the error information tag and the user name to the request.
	 * @param postJson the request to fill
	 * @param userName the user name
	 */
	public void addErrorInfo(JSONObject postJson ,String userName){
		try {
			postJson.put("TAG", "ERROR_INFORMATION");
			postJson.put("user_name", userName);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}




	/**
	 * Fills the request with the submit data. Each entry of a page count
	 * covers that many consecutive list entries.
	 * @param postJson the request to fill
	 */
	public void buildSubmitData(JSONObject postJson ,String userName,String deviceCode,String kozaCode,ArrayList<String> tifImageFileNameLst, ArrayList<String> kadaiCodeLst,
			ArrayList<String> sheetIdLst,ArrayList<String> tifTotalNoLst,ArrayList<String> tifPageNoLst, String speakToken){
		try {

			postJson.put("TAG", "SUBMIT");
			postJson.put("user_name", userName);
			// When the speaking_flg preference is "1", koza_cd is sent as "0" whatever kozaCode
			// holds.
			if ("1".equals(SessionUtil.getStringPref("speaking_flg")))
				postJson.put("koza_cd", "0");
			else
				postJson.put("koza_cd", kozaCode);
			postJson.put("device_cd", deviceCode);



			JSONArray submitTifJsonArr = new JSONArray(); 

			/*koza code 3 without a speaking token: tiff and jpeg names, one entry per kadai code*/
			if("3".equals(kozaCode) && speakToken==null){

				// The lists are parallel with one position per page. i advances inside the page
				// loop, so each entry consumes tifTotalNoLst.get(i) positions. Example: totals
				// "2","2","1" give entries starting at indices 0 and 2.
				for (int i = 0; i < kadaiCodeLst.size(); ) {
					JSONObject submitTif = new JSONObject();

					// A position whose kadai code equals the previous one is skipped, so a run of
					// equal codes met at an entry start yields no second entry.
					if( i != 0){
						String kadai_cd = kadaiCodeLst.get(i);
						String pre_kadai_cd = kadaiCodeLst.get(i-1);
						if(kadai_cd.equals(pre_kadai_cd)) {
							i++;
							continue;
						}
					}

					submitTif.put("kadai_code",kadaiCodeLst.get(i));
					submitTif.put("sheet_id", sheetIdLst.get(i));
					submitTif.put("total_page",tifTotalNoLst.get(i));

					/*setting of tiff-name and jpeg-name*/
					JSONArray tiffArray = new JSONArray();
					JSONArray jpegArray = new JSONArray();
					// A non-numeric total, or lists shorter than the start index plus the total,
					// throws; the catch then leaves postJson with only the fields written so far.
					int totalPageNo = Integer.parseInt(tifTotalNoLst.get(i));
					for(int pageNo =0;pageNo<totalPageNo;pageNo++){
						JSONObject tiffObj = new JSONObject();
						// Each page reads the list at the current i before i advances, so page k
						// of an entry uses the start index plus k; the same two arrays are stored
						// again on each pass.
						tiffObj.put("file_name", tifImageFileNameLst.get(i)+".tiff");
						tiffObj.put("page_no", tifPageNoLst.get(i));
						tiffArray.put(tiffObj);
						submitTif.put("tiff_name", tiffArray);

						JSONObject jpegObj = new JSONObject();
						jpegObj.put("file_name", tifImageFileNameLst.get(i)+".jpg");
						jpegObj.put("page_no", tifPageNoLst.get(i));
						jpegArray.put(jpegObj);
						submitTif.put("jpeg_name", jpegArray);

						i++;
					}

					submitTifJsonArr.put(submitTif);
				}

				postJson.put("tiff_data", submitTifJsonArr);

			}else{

				// The same page-consuming walk, without skipping repeated codes and bounded by the
				// file name list; names get no extension.
				for (int i = 0; i < tifImageFileNameLst.size(); ) {
					JSONObject submitTif = new JSONObject();
					submitTif.put("kadai_code",kadaiCodeLst.get(i));
					submitTif.put("sheet_id", sheetIdLst.get(i));
					submitTif.put("total_page",tifTotalNoLst.get(i));
					
					// The token is wrapped as a one-element array under speak_data and repeated in
					// every entry.
					if (speakToken!=null) {
						JSONArray speakTokenJsonArr = new JSONArray(); 
						JSONObject speakTokenObj = new JSONObject();
						speakTokenObj.put("speak_token", speakToken);
						speakTokenJsonArr.put(speakTokenObj);
						submitTif.put("speak_data", speakTokenJsonArr);								
					}
						

					JSONArray tiffArray = new JSONArray();
					int totalPageNo = Integer.parseInt(tifTotalNoLst.get(i));
					for(int pageNo =0;pageNo<totalPageNo;pageNo++){
						JSONObject tiffObj = new JSONObject();
						tiffObj.put("file_name", tifImageFileNameLst.get(i));
						tiffObj.put("page_no", tifPageNoLst.get(i));
						tiffArray.put(tiffObj);
						i++;
					}
					submitTif.put("tiff_name", tiffArray);
					submitTifJsonArr.put(submitTif);
				}

				postJson.put("tiff_data", submitTifJsonArr);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} 

	}
}
