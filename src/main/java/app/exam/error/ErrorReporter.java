package app.exam.error;

import android.content.Context;

import app.support.EnumSupport;
import jp.ne.norvivel.chui.dortalio.camera.CustomApplication;

/**
 * Maps error codes to localized messages and passes errors on to the error report.
 *
 * <p>
 * The error code is resolved with {@link EnumSupport#errorCodeOf(String)}. A code of 0 means the code is not known.
 * </p>
 */
public class ErrorReporter {

    /**
     * Set only when handleError gets a known code; an unknown code leaves the previous message
     * here.
     */
    public String lastMessage = null;

    /**
     * Gets the localized message for the given error code, using the resource id from {@link EnumSupport#errorResourceIdOfMessage(int)}.
     *
     * @param errorCode the error code to look up
     * @param arguments format arguments for the message
     * @return the localized message, or null if the error code is not known
     */
    public static String getResourceString(String errorCode, Object... arguments) {
        int intCode = EnumSupport.errorCodeOf(errorCode);
        String retStr = null;
        // A code of 0 skips the lookup, so callers must handle a null result.
        if (intCode != 0) {
            retStr = CustomApplication.appContext.getString(EnumSupport.errorResourceIdOfMessage(intCode), arguments);
        }
        return retStr;
    }

    /**
     * Records the error for the given screen and sends the error report.
     *
     * @param errorCode the error code, or null to use the one held by the exception
     * @param exception the exception that occurred
     * @param context the context of the caller
     * @param screenName the name of the screen in which the exception occurred
     * @param additionalInfo argument for the logged message
     */
    public void handleError(String errorCode, AppException exception, Context context, String screenName, String additionalInfo) throws AppException {

        // An explicit code takes precedence over the exception's. When errorCode is null,
        // exception must not be null.
        int intCode = EnumSupport.errorCodeOf(errorCode == null ? exception.errorMessage : errorCode);
        // The screen is recorded even for an unknown code, because the report below is sent in
        // both cases.
        app.errorreport.ErrorReporter.screenId = screenName;

        if (intCode != 0) {
            lastMessage = app.errorreport.ErrorReporter.errorCode = EnumSupport.contentErrorName(intCode);
            app.errorreport.ErrorReporter.eventMessage = context.getString(EnumSupport.errorLogResId(intCode), additionalInfo);
        } else {
            System.out.println("Unknown exception occured, lets log it for further debugging." + exception.getMessage());
            exception.printStackTrace();
        }

        // Sent whether or not the code was known.
        app.errorreport.ErrorReporter.report(context, app.errorreport.ErrorReporter.EventCode.AAA.ordinal(), 0, 0);
    }
}
