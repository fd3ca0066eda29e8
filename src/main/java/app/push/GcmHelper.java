/*
 * Helpers for push tokens kept in the prefMyGCM shared preferences. They read the stored
 * registration id and FCM token, and send both tokens to the server for each user row in the local
 * database. Each user gets two DeviceRegistrar requests, type 2 with the FCM token first and then
 * type 1. SSL, application and argument errors are mapped to an error code, set in ErrorReporter's
 * static fields and reported. The database helper is closed when the loop ends.
 */
package app.push;

import android.content.Context;

import app.answer.submit.DeviceRegistrar;
import app.db.dao.UserDao;
import app.errorreport.ErrorReporter;
import app.exam.db.model.UserRecord;
import app.exam.error.AppException;
import app.support.EnumSupport;

import java.util.List;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

public final class GcmHelper {

    @Deprecated
    public static boolean hasRegistrationId(Context context) {
    	final String currentRegistrationId = context.getSharedPreferences("prefMyGCM", Context.MODE_PRIVATE).getString("currentRegistrationId", "");
    	// An id counts as present only when it is non-empty and differs from the marker
    	// gcm_was_deleted.
    	return currentRegistrationId != null && !currentRegistrationId.isEmpty() && !"gcm_was_deleted".equals(currentRegistrationId);
    }

    public static String getFcmToken(Context context) {
    	// Yields an empty string when no token has been stored.
    	return context.getSharedPreferences("prefMyGCM", Context.MODE_PRIVATE).getString("fcm_token_key", "");
    }

    /**
     * Sends both tokens to the server for every stored user.
     * @return true if every request returned OK
     */
    public static  boolean sendTokenToServer(Context context, String token, String fcmToken) {
    	// Stays true when there are no records.
    	boolean success = true;
		
		UserDao dao = new UserDao(context);
		
		try {
			dao.open();
			
			List<UserRecord> records = dao.findAll();
			
			for(UserRecord record:records)	{
				
				DeviceRegistrar reg = new DeviceRegistrar(new JSONObject(), context, token, record.memberCode, record.sessionKey, 1);
				DeviceRegistrar fcmReg = new DeviceRegistrar(new JSONObject(), context, fcmToken, record.memberCode, record.sessionKey, 2);
				
				// stays false when a request for this record fails
				boolean recordSuccess = false;
				try {
					// A failed FCM request only clears success; the registration request still
					// runs.
					if(!"OK".equals(fcmReg.sendDeviceRequest(context, record, false, true))) {
						success = false;
					}
					if("OK".equals(reg.sendDeviceRequest(context, record, false, true))) {
						// This carries the running result forward, so a record counts only when
						// its FCM request, its registration request and every earlier record
						// succeeded. Example: if the first user succeeds twice, success is true;
						// if the second user's FCM request fails, success is false, and a later OK
						// cannot restore it.
						recordSuccess = success;
					}
				} catch (SSLException ex) {
					try {
				    	// Each catch sets screenId and, for a known code, errorCode and
				    	// eventMessage before reporting. errorCodeOf returning 0 marks an unknown
				    	// code, and the exception is then only printed.
				    	int errNo = EnumSupport.errorCodeOf("ERR0043");
				    	ErrorReporter.screenId = "A01-1";
				    	if(errNo != 0) {
				    	    ErrorReporter.errorCode = EnumSupport.contentErrorName(errNo);
				    	    ErrorReporter.eventMessage = context.getString(EnumSupport.errorLogResId(errNo), "");
				    	} else {
				    		System.out.println("Unknown exception occured, lets log it for further debugging." + ex.getMessage());
				    		ex.printStackTrace();
				    	}
				    	ErrorReporter.report(context, ErrorReporter.EventCode.AAA.ordinal(), 0, 0);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (AppException e) {
					try {
						// Here the code comes from the exception's own errorMessage, not a fixed
						// ID.
						int errNo = EnumSupport.errorCodeOf(e.errorMessage);
				    	ErrorReporter.screenId = "A01-1";
				    	if(errNo != 0) {
				    	    ErrorReporter.errorCode = EnumSupport.contentErrorName(errNo);
				    	    ErrorReporter.eventMessage = context.getString(EnumSupport.errorLogResId(errNo), "");
				    	} else {
					    	System.out.println("Unknown exception occured, lets log it for further debugging." + e.getMessage());
					    	e.printStackTrace();
				    	}
				    	ErrorReporter.report(context, ErrorReporter.EventCode.AAA.ordinal(), 0, 0);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				} catch (IllegalArgumentException ex) {
					try {
				    	int errNo = EnumSupport.errorCodeOf("ERR0001");
				    	ErrorReporter.screenId = "A01-1";
				    	if(errNo != 0) {
				    	    ErrorReporter.errorCode = EnumSupport.contentErrorName(errNo);
				    	    ErrorReporter.eventMessage = context.getString(EnumSupport.errorLogResId(errNo), "");
				    	} else {
				    		System.out.println("Unknown exception occured, lets log it for further debugging." + ex.getMessage());
				    		ex.printStackTrace();
				    	}
				    	ErrorReporter.report(context, ErrorReporter.EventCode.AAA.ordinal(), 0, 0);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				success = recordSuccess;
			}
		} finally {
			// The helper is closed on every exit; an exception from open or findAll passes on to
			// the caller after this runs.
			dao.dbHelper.close();
		}
    	
    	return success;
	}
}
