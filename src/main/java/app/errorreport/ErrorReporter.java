/*
 * Records app screen and error events as rows in a CSV log file. Callers pass an event number that
 * is the ordinal of an EventCode constant; report wraps it with a weak Context and either posts it
 * to a Handler on handlerLooper or hands it to a new worker thread. The Handler callback maps the
 * constant to a screen ID and message, fills the shared static column fields, then writes one row.
 * That row is appended through appendErrorLog, or, for an A00 launch when DeviceConfig.mode is 0
 * and the force-close check file's first line is not "1", the file is rewritten through
 * logErrorSafely and writeErrorLog. The static fields carry state between reports, so an error
 * code set by one event stays until appendErrorLog resets it.
 */
package app.errorreport;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import app.media.util.AppUtils;
import app.camera.util.DeviceConfig;
import app.camera.util.FileUtils;
import app.camera.util.SessionUtil;
import app.camera.util.TimeUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * Each instance is a single pending report: an event ordinal, two extra ints, and a weak Context.
 * The record's columns live in static fields shared by every instance and every thread, and
 * nothing here synchronizes them.
 */
public class ErrorReporter {

    /**
     * Column values for the row being built. messageCallback overwrites them on every handled
     * report and reads them back when it writes the row, so they always hold the latest report's
     * values.
     */
    public static String timestamp, androidDevice, memberNumber,screenId,eventMessage;
    /**
     * Despite its name, this holds the scheduling priority of whichever thread first initializes
     * the class, turned into a string. It is computed once and never updated, so every row carries
     * that same value.
     */
    public static String threadId = new StringBuilder().append(Process.getThreadPriority(Process.myTid())).toString();

    /**
     * The single-space default is the value that appendErrorLog restores after each write. Events
     * that set no error code log whatever value is here at that moment.
     */
    public static String errorCode = " ";
    public static String subjectCode = " ";
    /**
     * pageNo and sheetId default to an empty string rather than a space, and appendErrorLog
     * restores that same empty value.
     */
    public static String pageNo = "";
    public static String sheetId = "";
    /**
     * Replaced by DeviceConfig.serialNumber in the callback's finally block before every write, so
     * this initial value only lasts until the first report is handled.
     */
    public static String appVersion = " ";
    /**
     * When set, each report runs messageCallback on this looper's thread. While it stays null,
     * every report call starts its own thread instead.
     */
    public static Looper handlerLooper;

    /**
     * Entry point for logging an event. The event must be an EventCode ordinal; an ordinal at or
     * above the enum's size is dropped later in the callback, not here.
     */
    public static void report(Context context, int event, int arg1, int arg2) {

        // A fresh instance is built for every call, so the report's values and its Context
        // reference are never shared between calls.
        ErrorReporter errorReporter = new ErrorReporter(context, event, arg1, arg2);

        // The looper is re-read on every call, so setting handlerLooper later switches subsequent
        // reports from the worker-thread path to the Handler path.
        if (handlerLooper == null) {
            // No handler looper yet: hand this report to a worker thread
            new Thread(new LooperMessageTask(errorReporter)).start();
        } else {
            // A new Handler is built per report around this instance's callback. Because the
            // callback returns false, Android's Handler then calls its own handleMessage, which
            // does nothing in a plain Handler.
            Handler h = new Handler(handlerLooper, errorReporter.messageCallback);
            // The event ordinal travels as Message.what. obtainMessage takes the message from
            // Android's pool rather than allocating a new one.
            h.sendMessage(h.obtainMessage(errorReporter.messageWhat, errorReporter.messageArg1, errorReporter.messageArg2));
        }
    }

    /**
     * The int events that callers pass are positions in this declaration, looked up through
     * events[]. Inserting, removing or reordering a constant shifts every later number and changes
     * which event an existing caller logs.
     */
    public enum EventCode {
        /**
         * BBBB and AAA have no case in messageCallback's switch, so they land in its default
         * branch.
         */
        BBBB, AAA, A00, A011, A012, A013, A014, A0111, A0112, A0113, A0114, //10

        A021, A022, A023, A024, A0211, A0212, A0213, A02111, A0221, A0222, A0223, //21
        A0224, A02A1, A02A2, A02A3, A02A4, A02A5, A0230A, A0231A, A0232A, A0233A, A0234A, A0235A,
        A022Ex11, A022Ex12, A022Ex13, A022Ex21, A022Ex22, A022Ex23, A022Ex24, A022Ex25, A022Ex26, A022Ex27, A022Ex28,
        A022Ex31, A022Ex32, A022Ex33, A022Ex34, A022Ex35,

        A031, A032, A033, A034, A035, A0311, A0312, A0313, A0314, A0315, A0321, A0322, A0323, A0324, A0325, A0331, A0341, A0351, A0352,

        A041, A042, A043, A044, A045, A046, A0411, A0412, A0413, A0421, A0422, A0423, A0424,

        A0431, A0432, A0433, A0434, A0435, A0441, A0442, A0443, A0444, A0445, A0451, A0461, A0462, A0463,

        A051, A052, A053, A054, A0511, A0512, A0513, A0514, A0515,

        A061, A062, A063, A064, A065, A066, A0611, A0612, A0613, A0614, A0615,

        A071, A072, A073, A074, A077,

        /**
         * The A010 family is declared after A07, so its ordinals come after all the A07 entries
         * even though its screen IDs begin with A010.
         */
        A01011,
        A01021,A01022,A01023,A01024, A01031,A01032,A01033,A01034,A01035, A01041,A01042,A01043,
        A01051,A01052,A01053,
        A01061,
        A991, A992, A993,

        /**
         * The B constants are declared last and hold the highest ordinals; any constant appended
         * after them needs its own case, or it falls into the switch's default branch.
         */
        B0211, B0212, B0213, B0311
    }

    /**
     * Cached once so handleMessage can index by Message.what without calling values() on every
     * report, which builds a new array each time. For example, events[2] is A00 and events[3] is
     * A011.
     */
    public static EventCode[] events = EventCode.values();

    /**
     * Holds the EventCode ordinal that report sends as Message.what.
     */
    public final int messageWhat;

    public final int messageArg1;
    public final int messageArg2;

    /**
     * A weak reference lets a queued or slow report avoid keeping an Activity or other Context
     * alive. If the Context has been collected by the time the callback runs, the report is
     * dropped without writing anything.
     */
    public final Reference<Context> contextRef;

    /**
     * No checks happen here. A null Context simply produces an empty reference, and the callback
     * then returns without logging.
     */
    public ErrorReporter(Context context, int event, int arg1, int arg2) {
        contextRef = new WeakReference<>(context);
        this.messageWhat = event;
        this.messageArg1 = arg1;
        this.messageArg2 = arg2;
    }

    /**
     * Runs once per report, on the handler looper's thread. It first fills the static columns from
     * the event, then in the finally block gathers session and device values and writes the row.
     */
    public Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {

            // The reference is read once and kept in a local, so the Context cannot be cleared
            // halfway through handling.
            final Context cxt = contextRef.get();
            // Returning here is outside the try, so the finally block does not run and nothing is
            // written for an out-of-range ordinal or a collected Context.
            if (message.what >= events.length || cxt == null) return false;

            // Only A00 sets this flag, so only an app-launch event can take the rewrite branch in
            // the finally block.
            boolean tabSleepMode = false;
            // Set in the finally block from the force-close check file. It must be true, together
            // with the launch flag, for the log to be rewritten.
            boolean isShowForceClosed = false;

            try {
                // The timestamp is taken before the switch, so every row, including one written
                // after a default or an exception, gets the current time.
                timestamp = TimeUtils.formatNow();
                // Any exception thrown by a case is caught by the empty catch below, and the
                // finally block still writes a row using whatever the static fields held by then.
                switch (events[message.what]) {

                    // The only case that leaves screenId empty and the only one that enables the
                    // launch-time rewrite path.
                    case A00:
                        screenId = "";
                        eventMessage = "Application is launched";
                        tabSleepMode = true;
                        break;
                    case A011:
                        screenId = "A01";
                        eventMessage = "Screen is displayed";
                        break;
                    case A012:
                        screenId = "A01";
                        eventMessage = "Login button is tapped";
                        break;
                    case A013:
                        screenId = "A01";
                        eventMessage = "Back button is tapped";
                        break;
                    case A014:
                        screenId = "A01";
                        eventMessage = "Home button is tapped";
                        break;
                    case A0111:
                        screenId = "A01-1";
                        eventMessage = "Screen is displayed";
                        break;
                    case A0112:
                        screenId = "A01-1";
                        eventMessage = "Cancel button is tapped";
                        break;
                    case A0113:
                        screenId = "A01-1";
                        eventMessage = "Back button is tapped";
                        break;
                    case A0114:
                        screenId = "A01-1";
                        eventMessage = "Home button is tapped";
                        break;
                    case A021:
                        screenId = "A02";
                        eventMessage = "Screen is displayed";
                        break;
                    case A022:
                        screenId = "A02";
                        eventMessage = "Cancel button is tapped";
                        break;
                    case A023:
                        screenId = "A02";
                        eventMessage = "Back button is tapped";
                        break;
                    case A024:
                        screenId = "A02";
                        eventMessage = "Home button is tapped";
                        break;
                    case A0211:
                        screenId = "A02-1";
                        eventMessage = "Screen is displayed";
                        break;
                    case A0212:
                        screenId = "A02-1";
                        eventMessage = "Back button is tapped";
                        break;
                    case A0213:
                        screenId = "A02-1";
                        eventMessage = "Home button is tapped";
                        break;
                    case A02111:
                        screenId = "A02-1";
                        eventMessage = "Detect answer paper error";
                        break;
                    case A0221:
                        screenId = "A02-2";
                        eventMessage = "Screen is displayed";
                        break;
                    case A0222:
                        screenId = "A02-2";
                        eventMessage = "Retake button at dialog is tapped";
                        break;
                    case A0223:
                        screenId = "A02-2";
                        eventMessage = "Back button is tapped";
                        break;
                    case A0224:
                        screenId = "A02-2";
                        eventMessage = "Home button is tapped";
                        break;
                    case A02A1:
                        screenId = "A02'";
                        eventMessage = "Screen is displayed";
                        break;
                    case A02A2:
                        screenId = "A02'";
                        eventMessage = "Take photo mode is changed";
                        break;
                    case A02A3:
                        screenId = "A02'";
                        // SessionUtil.cameraStatus is joined into the message by string
                        // concatenation, so a null status is logged as the text null.
                        eventMessage = "Photo is taken " + SessionUtil.cameraStatus;
                        break;
                    case A02A4:
                        screenId = "A02'";
                        eventMessage = "Home button is tapped";
                        break;
                    case A02A5:
                        screenId = "A02'";
                        eventMessage = "Back button is tapped";
                        break;

                    case A0230A:
                        screenId = "A02-3";
                        eventMessage = "Screen is displayed";
                        break;
                    case A0231A:
                        screenId = "A02-3";
                        eventMessage = "OK button at dialog is tapped";
                        break;
                    case A0232A:
                        screenId = "A02-3";
                        eventMessage = "Back button is tapped";
                        break;
                    case A0233A:
                        screenId = "A02-3";
                        eventMessage = "Home button is tapped";
                        break;
                    // Besides the error code, this copies DeviceConfig.brandName, modelName and
                    // regionName into the subject, sheet and page columns. appendErrorLog restores
                    // all four fields after writing the row.
                    case A0234A:
                        screenId = "A02-3";
                        errorCode = "ERR0007";
                        subjectCode = DeviceConfig.brandName;
                        sheetId = DeviceConfig.modelName;
                        pageNo = DeviceConfig.regionName;
                        eventMessage = "OCR misreading error";
                        break;
                    case A0235A:
                        screenId = "A02-3";

                        errorCode = "ERR0008";
                        subjectCode = DeviceConfig.brandName;
                        sheetId = DeviceConfig.modelName;
                        pageNo = DeviceConfig.regionName;
                        eventMessage = "Subject code not exists error";
                        break;

                    case A022Ex11:
                        screenId = "A022";
                        eventMessage = "Screen is displayed";
                        break;
                    case A022Ex12:
                        screenId = "A022";
                        eventMessage = "Back button is tapped";
                        break;
                    case A022Ex13:
                        screenId = "A022";
                        eventMessage = "Home button is tapped";
                        break;
                    case A022Ex21:
                        screenId = "A022-1";
                        eventMessage = "Screen is displayed";
                        break;
                    case A022Ex22:
                        screenId = "A022-1";
                        eventMessage = "Back button is tapped";
                        break;
                    case A022Ex23:
                        screenId = "A022-1";
                        eventMessage = "Home button is tapped";
                        break;
                    case A022Ex24:
                        screenId = "A022-1";
                        eventMessage = "Manual camera, rotate image";
                        break;
                    case A022Ex25:
                        screenId = "A022-1";
                        eventMessage = "Manual camera, show tutorial";
                        break;
                    case A022Ex26:
                        screenId = "A022-1";
                        eventMessage = "Retake button is tapped";
                        break;
                    case A022Ex27:
                        screenId = "A022-1";
                        eventMessage = "OK button is tapped";
                        break;
                    case A022Ex28:
                        screenId = "A022-1";
                        eventMessage = "Take photo mode is changed";
                        break;


                    case A022Ex31:
                        screenId = "A022-2";
                        eventMessage = "Screen is displayed";
                        break;
                    case A022Ex32:
                        screenId = "A022-2";
                        eventMessage = "Home button is tapped";
                        break;
                    // These three manual-camera errors are logged under screen A02-3 rather than
                    // an A022 screen ID, each with an error code.
                    case A022Ex33:
                        screenId = "A02-3";
                        errorCode = "ERR0039";
                        eventMessage = "Manual camera, invalid photo or crop area";
                        break;

                    case A022Ex34:
                        screenId = "A02-3";
                        errorCode = "ERR0040";
                        eventMessage = "Manual camera, a exam is taken from an angle";
                        break;

                    case A022Ex35:
                        screenId = "A02-3";
                        errorCode = "ERR0040";
                        eventMessage = "Manual camera, failed to crop";
                        break;

                    case A031:
                        screenId = "A03";
                        // The method label depends only on whether DeviceConfig.scaleFactor is
                        // exactly 0. For example, 0 logs "Template Matching", while 1 or any other
                        // value logs "Haar-Like Method".
                        eventMessage = DeviceConfig.scaleFactor == 0 ? "Screen is displayed (Template Matching)" : "Screen is displayed (Haar-Like Method)";
                        break;
                    case A032:
                        screenId = "A03";
                        eventMessage = "Retake button is tapped";
                        break;
                    case A033:
                        screenId = "A03";
                        eventMessage = "OK button is tapped";
                        break;
                    case A034:
                        screenId = "A03";
                        eventMessage = "Back button is tapped";
                        break;
                    case A035:
                        screenId = "A03";
                        eventMessage = "Home button is tapped";
                        break;
                    case A0311:
                        screenId = "A03-1";
                        eventMessage = "Screen is displayed";
                        break;
                    case A0312:
                        screenId = "A03-1";
                        eventMessage = "OK button at comfirm dialog is tapped";
                        break;
                    case A0313:
                        screenId = "A03-1";
                        eventMessage = "Cancel button at comfirm dialog is tapped";
                        break;
                    case A0314:
                        screenId = "A03-1";
                        eventMessage = "Back button is tapped";
                        break;
                    case A0315:
                        screenId = "A03-1";
                        eventMessage = "Home button is tapped";
                        break;
                    case A0321:
                        screenId = "A03-2";
                        eventMessage = "Screen is displayed";
                        break;
                    case A0322:
                        screenId = "A03-2";
                        eventMessage = "Submit button at chose process dialog is tapped";
                        break;
                    case A0323:
                        screenId = "A03-2";
                        eventMessage = "Take next photo button at chose process dialog is tapped";
                        break;
                    case A0324:
                        screenId = "A03-2";
                        eventMessage = "Back button is tapped";
                        break;
                    case A0325:
                        screenId = "A03-2";
                        eventMessage = "Home button is tapped";
                        break;

                    case A0331:
                        screenId = "A03-3";
                        eventMessage = "Taken photo may be had whiteout";
                        break;

                    case A0341:
                        screenId = "A03-4";
                        eventMessage = "Taken photo may be had black belt";
                        break;

                    case A0351:
                        screenId = "A03-5";
                        eventMessage = "Screen is displayed";
                        break;
                    case A0352:
                        screenId = "A03-5";
                        eventMessage = "OK button is tapped";
                        break;

                    case A041:
                        screenId = "A04";
                        eventMessage = "Screen is displayed";
                        break;
                    case A042:
                        screenId = "A04";
                        eventMessage = "Take next photo button is tapped";
                        break;
                    case A043:
                        screenId = "A04";
                        eventMessage = "Submit button is tapped";
                        break;

                    case A0411:
                        screenId = "A04-1";
                        eventMessage = "Screen is displayed";
                        break;
                    case A0412:
                        screenId = "A04-1";
                        eventMessage = "Back button is tapped";
                        break;
                    case A0413:
                        screenId = "A04-1";
                        eventMessage = "Home button is tapped";
                        break;
                    case A044:
                        screenId = "A04";
                        eventMessage = "Answer paper name tapped and hold";
                        break;
                    case A045:
                        screenId = "A04";
                        eventMessage = "Back button is tapped";
                        break;
                    case A046:
                        screenId = "A04";
                        eventMessage = "Home button is tapped";
                        break;
                    //A04-2
                    case A0421:
                        screenId = "A04-2";
                        eventMessage = "Screen is displayed";
                        break;
                    case A0422:
                        screenId = "A04-2";
                        eventMessage = "Close button is tapped";
                        break;
                    case A0423:
                        screenId = "A04-2";
                        eventMessage = "Back button is tapped";
                        break;
                    case A0424:
                        screenId = "A04-2";
                        eventMessage = "Home button is tapped";
                        break;
                    // Unlike the other A04-3 events, the display event also sets an error code,
                    // which appears only in this event's row because appendErrorLog resets it
                    // afterward.
                    case A0431:
                        screenId = "A04-3";
                        errorCode = "ERR0002";
                        eventMessage = "Screen is displayed";
                        break;
                    case A0432:
                        screenId = "A04-3";
                        eventMessage = "Resend button at dialog is tapped";
                        break;
                    case A0433:
                        screenId = "A04-3";
                        eventMessage = "End button at dialog is tapped";
                        break;
                    case A0434:
                        screenId = "A04-3";
                        eventMessage = "Back button is tapped";
                        break;
                    case A0435:
                        screenId = "A04-3";
                        eventMessage = "Home button is tapped";
                        break;
                    case A0441:
                        screenId = "A04-4";
                        eventMessage = "Screen is displayed";
                        break;

                    case A0442:
                        screenId = "A04-4";
                        eventMessage = "OK button at confirm dialog is tapped";
                        break;
                    case A0443:
                        screenId = "A04-4";
                        eventMessage = "Cancel button at confirm dialog is tapped";
                        break;
                    case A0444:
                        screenId = "A04-4";
                        eventMessage = "Back button is tapped";
                        break;
                    case A0445:
                        screenId = "A04-4";
                        eventMessage = "Home button is tapped";
                        break;
                    case A0451:
                        screenId = "A04-5";
                        eventMessage = "Screen is displayed";
                        break;
                    case A0461:
                        screenId = "A04-6";
                        eventMessage = "Screen is displayed";
                        break;

                    case A0462:
                        screenId = "A04-6";
                        eventMessage = "OK button at confirm dialog is tapped";
                        break;
                    case A0463:
                        screenId = "A04-6";
                        eventMessage = "Cancel button at confirm dialog is tapped";
                        break;

                    //A05
                    case A051:
                        // Sets an error code on display only; the subject, sheet and page columns
                        // keep their default or leftover values.
                        screenId = "A05";
                        errorCode = "ERR0007";
                        eventMessage = "Screen is displayed";
                        break;
                    case A052:
                        screenId = "A05";
                        eventMessage = "Fix complete button is tapped";
                        break;
                    case A053:
                        screenId = "A05";
                        eventMessage = "Back button is tapped";
                        break;
                    case A054:
                        screenId = "A05";
                        eventMessage = "Home button is tapped";
                        break;
                    case A0511:

                        screenId = "A05-1";
                        errorCode = "ERR0008";
                        eventMessage = "Screen is displayed";
                        break;
                    case A0512:
                        screenId = "A05-1";
                        eventMessage = "Retake button at dialog is tapped";
                        break;
                    case A0513:
                        screenId = "A05-1";
                        eventMessage = "ReEnter button at dialog is tapped";
                        break;
                    case A0514:
                        screenId = "A05-1";
                        eventMessage = "Back button is tapped";
                        break;
                    case A0515:
                        screenId = "A05-1";
                        eventMessage = "Home button is tapped";
                        break;
                    //A06
                    case A061:
                        screenId = "A06";
                        eventMessage = "Screen is displayed";
                        break;
                    case A062:
                        screenId = "A06";
                        eventMessage = "User name tapped";
                        break;
                    case A063:
                        screenId = "A06";
                        eventMessage = "User name tapped and hold";
                        break;
                    case A064:
                        screenId = "A06";
                        eventMessage = "Add user button is tapped";
                        break;
                    case A065:
                        screenId = "A06";
                        eventMessage = "Back button is tapped";
                        break;
                    case A066:
                        screenId = "A06";
                        eventMessage = "Home button is tapped";
                        break;

                    case A0611:
                        screenId = "A06-1";
                        eventMessage = "Screen is displayed";
                        break;
                    case A0612:
                        screenId = "A06-1";
                        eventMessage = "OK button at confirm dialog is tapped";
                        break;
                    case A0613:
                        screenId = "A06-1";
                        eventMessage = "Cancel button at confirm dialog is tapped";
                        break;
                    case A0614:
                        screenId = "A06-1";
                        eventMessage = "Back button is tapped";
                        break;
                    case A0615:
                        screenId = "A06-1";
                        eventMessage = "Home button is tapped";
                        break;

                    case A071:
                        screenId = "A07";
                        eventMessage = "Screen is displayed";
                        break;
                    case A072:
                        screenId = "A07";
                        eventMessage = "Close button is tapped";
                        break;
                    case A073:
                        screenId = "A07";
                        eventMessage = "Back button is tapped";
                        break;
                    case A074:
                        screenId = "A07";
                        eventMessage = "Home button is tapped";
                        break;
                    // The network error reuses the error code that A0431 sets.
                    case A077:
                        screenId = "A07";
                        errorCode = "ERR0002";
                        eventMessage = "Network error";
                        break;
                    case A01011:
                        screenId = "A010-1";
                        eventMessage = "Screen is displayed";
                        break;
                    case A01021:
                        screenId = "A010-2";
                        eventMessage = "Screen is displayed";
                        break;
                    case A01022:
                        screenId = "A010-2";
                        eventMessage = "Back button is tapped";
                        break;
                    case A01023:
                        screenId = "A010-2";
                        eventMessage = "Home button is tapped";
                        break;
                    case A01024:
                        screenId = "A010-2";
                        eventMessage = "Speaking finish button is tapped";
                        break;
                    case A01031:
                        screenId = "A010-3";
                        eventMessage = "Screen is displayed";
                        break;
                    case A01032:
                        screenId = "A010-3";
                        eventMessage = "Back button is tapped";
                        break;
                    case A01033:
                        screenId = "A010-3";
                        eventMessage = "Home button is tapped";
                        break;
                    case A01034:
                        screenId = "A010-3";
                        eventMessage = "Speaking is started recoding";
                        break;
                    case A01035:
                        screenId = "A010-3";
                        eventMessage = "Speaking is stopped recoding";
                        break;
                    case A01041:
                        screenId = "A010-4";
                        eventMessage = "Screen is displayed";
                        break;
                    case A01042:
                        screenId = "A010-4";
                        eventMessage = "OK button at confirm dialog is tapped";
                        break;
                    case A01043:
                        screenId = "A010-4";
                        eventMessage = "Cancel button at confirm dialog is tapped";
                        break;
                    case A01051:
                        screenId = "A010-5";
                        eventMessage = "Screen is displayed";
                        break;
                    case A01052:
                        screenId = "A010-5";
                        eventMessage = "OK button at confirm dialog is tapped";
                        break;
                    case A01053:
                        screenId = "A010-5";
                        eventMessage = "Cancel button at confirm dialog is tapped";
                        break;
                    case A01061:
                        screenId = "A010-6";
                        eventMessage = "Screen is displayed";
                        break;

                    case A991:
                        screenId = "A99";
                        eventMessage = "Screen is displayed";
                        break;
                    case A992:
                        screenId = "A99";
                        eventMessage = "Back button is tapped";
                        break;
                    case A993:
                        screenId = "A99";
                        eventMessage = "Home button is tapped";
                        break;
                    case B0211:
                        screenId = "B02";
                        eventMessage = "Screen is displayed";
                        break;
                    case B0212:
                        screenId = "B02";
                        eventMessage = "OK button at confirm dialog is tapped";
                        break;
                    case B0213:
                        screenId = "B02";
                        eventMessage = "Cancel button at confirm dialog is tapped";
                        break;
                    case B0311:
                        screenId = "B03";
                        eventMessage = "Screen is displayed";
                        break;
                    // Only BBBB and AAA reach here. This return does not skip the finally block,
                    // which still writes a row using the screenId and eventMessage left by the
                    // previous report.
                    default:
                        return false;


                }
            } catch (Exception e) {

            } finally {

                // Every failure while reading preferences, checking the marker file or writing is
                // swallowed, so a logging problem never reaches the handler's thread.
                try {
                    // The preference is read twice, once for the null check and once for the
                    // value. A missing member code is logged as an empty column rather than null.
                    if (SessionUtil.getStringPref("mem_Code") != null)
                        memberNumber = SessionUtil.getStringPref("mem_Code");
                    else
                        memberNumber = "";

                    // The force-close check file sits under the app's file path. It is consulted
                    // only when it exists and storage is mounted.
                    final File from_file = new File(FileUtils.getFilePath(cxt, ".checkForceClose.txt"));
                    if (from_file.exists() && FileUtils.isStorageMounted()) {
                        // A first line other than "1" marks the previous session as force-closed.
                        // Writing "1".equals this way also treats a null result from readFirstLine
                        // as force-closed instead of throwing.
                        if (!"1".equals((FileUtils.readFirstLine(FileUtils.getFilePath(cxt, ".checkForceClose.txt"))))) {
                            isShowForceClosed = true;
                        }
                    }
                    appVersion = DeviceConfig.serialNumber;

                    // On app launch, the log file is rewritten instead of appended to
                    if (tabSleepMode && DeviceConfig.mode == 0 && isShowForceClosed) {

                        // The rewrite path replaces the whole CSV with a header and this one row.
                        // Returning here skips the append, and because writeErrorLog does not
                        // reset errorCode, subjectCode, sheetId or pageNo, any values those fields
                        // hold survive into the next report.
                        AppUtils.getDeviceCodename();
                        // Build.DEVICE is the platform's device name string, and it is read fresh
                        // for every row.
                        androidDevice = Build.DEVICE;
                        logErrorSafely(cxt, timestamp, appVersion, androidDevice,getZemiType(), threadId, memberNumber, screenId,
                                errorCode, subjectCode, sheetId, pageNo, eventMessage);
                        return false;
                    }

                    // Normal path for every event not rewriting the file. Rows accumulate, and
                    // appendErrorLog resets the per-event error columns.
                    AppUtils.getDeviceCodename();
                    androidDevice = Build.DEVICE;
                    appendErrorLog(cxt, timestamp, appVersion, androidDevice,getZemiType(), threadId, memberNumber, screenId,
                            errorCode, subjectCode, sheetId, pageNo, eventMessage);

                } catch (Exception ignored) {

                }

            }
            // Always false, so the Handler goes on to call its own handleMessage; no report is
            // marked as consumed.
            return false;
        }
    };

    /**
     * Derives the "Zemi Type" column from the "app_Cd" preference. It returns an empty string when
     * screenId has never been set, when the preference is missing, or when the code is unknown.
     */
    public static  String getZemiType()
    {

        // The guard tests the static screenId, not the preference, so before any report has set
        // screenId the column is always empty.
        if(screenId == null)
            return "";
        String type = SessionUtil.getStringPref("app_Cd");

        if(type == null)
            return"";
        else
            switch (type) {
                // The codes map one to one: "0" gives "chu_aka", "1" gives "ko", "2" gives "sho"
                // and "3" gives "chumoshi". Anything else, such as "4" or "", falls to the default
                // and yields an empty string.
                case "0":
                    return "chu_aka";
                case "1":
                    return "ko";
                case "2":
                    return "sho";
                case "3":
                    return "chumoshi";
                default:
                    return "";
            }

    }

    /**
     * Appends one row to the error CSV and writes the header first only when the file is new. Its
     * finally block then resets the static error, subject, sheet and page fields, so these values
     * appear only in the row they were set for.
     */
    public static void appendErrorLog(Context context, String timestamp,String appVersion, String androidDevice,String zemiType,
                                String threadId, String memberNumber, String screenId,
                                String errorCode, String subjectCode, String sheetId, String pageNo, String eventMessage) {

        // This early return comes before the try, so without mounted storage no row is written and
        // the static error fields are not reset.
        if (!FileUtils.isStorageMounted()) return;
        final String erro_file_path = FileUtils.getFilePath(context, "/ErrorLog/errorLog.csv");
        boolean isAppend = true;

        final File csvFile = new File(erro_file_path);
        // The file's existence decides both the FileWriter mode and whether a header is written. A
        // file that exists but is empty therefore gets rows without a header.
        if (!csvFile.exists()) {
            isAppend = false;
        }
        CsvWriter csvWriter = null;
        try {
            // The FileWriter opens in append mode when the file exists. If it cannot be opened,
            // for example because its directory is missing, the IOException goes to the catch and
            // nothing is written.
            csvWriter = new CsvWriter(new FileWriter(erro_file_path, isAppend), ',');
            // The twelve header names must stay in the same order as the twelve data fields
            // written below.
            if (!isAppend) {

                csvWriter.writeField("Timestamp", false);
                csvWriter.writeField("App Ver", false);
                csvWriter.writeField("Android device", false);
                csvWriter.writeField("Zemi Type", false);
                csvWriter.writeField("Thread ID", false);
                csvWriter.writeField("Member Number", false);
                csvWriter.writeField("Screen ID", false);
                csvWriter.writeField("Error Code", false);
                csvWriter.writeField("Subject code", false);
                csvWriter.writeField("Sheet ID", false);
                csvWriter.writeField("Page No", false);
                csvWriter.writeField("Event Message", false);
                csvWriter.endRecord();
            }

            // Writing the event record
            csvWriter.writeField(timestamp, false);
            csvWriter.writeField(appVersion, false);
            csvWriter.writeField(androidDevice, false);
            csvWriter.writeField(zemiType, false);
            csvWriter.writeField(threadId, false);
            csvWriter.writeField(memberNumber, false);
            csvWriter.writeField(screenId, false);
            csvWriter.writeField(errorCode, false);
            csvWriter.writeField(subjectCode, false);
            csvWriter.writeField(sheetId, false);
            csvWriter.writeField(pageNo, false);
            csvWriter.writeField(eventMessage, false);
            // Ends the data row. A single record is written per call.
            csvWriter.endRecord();
            // The writer is closed here and again in the finally block; the second close is
            // wrapped so anything it throws is ignored.
            csvWriter.close();
        } catch (IOException e) {
            // Only IOException is caught here; any other exception still runs the finally block
            // and then propagates to the caller.
            e.printStackTrace();
        } finally {
            if (csvWriter != null) {
                try {
                    csvWriter.close();
                } catch (Exception ignored) {
                }
            }
            // Each condition is true when the passed value is null or not blank, and the static
            // field is then restored to its default. For example, "ERR0007" is reset to a single
            // space, while a passed " " is already blank and left as is.
            if (!(errorCode != null && errorCode.trim().isEmpty()))
                ErrorReporter.errorCode = " ";
            if (!(subjectCode != null && subjectCode.trim().isEmpty()))
                ErrorReporter.subjectCode = " ";
            if (!(sheetId != null && sheetId.trim().isEmpty()))
                ErrorReporter.sheetId = "";
            if (!(pageNo != null && pageNo.trim().isEmpty()))
                ErrorReporter.pageNo = "";

        }
    }

    /**
     * Wraps writeErrorLog so an IOException is printed instead of thrown. Any other exception
     * still propagates to the caller.
     */
    public static void logErrorSafely(final Context context, final String timestamp,
                                       final String appVersion, final String androidDevice,
                                       final String zemiType,
                                       final String threadId, final String memberNumber,
                                       final String screenId,
                                       final String errorCode, final String subjectCode, final String sheetId,
                                       final String pageNo, final String eventMessage) {
        try {
            writeErrorLog(context, timestamp, appVersion, androidDevice, zemiType, threadId, memberNumber, screenId,
                    errorCode, subjectCode, sheetId, pageNo, eventMessage);
        } catch (IOException e) {
            // The failure is only printed to the stack trace; the caller cannot tell that the log
            // was not rewritten.
            e.printStackTrace();
        }
    }

    /**
     * Replaces the error CSV with a header line and one data line. The values are formatted
     * directly into text rather than going through CsvWriter.
     */
    public static void writeErrorLog(Context context, String timestamp,
                               String appVersion, String androidDevice,
                               String zemiType,
                               String threadId, String memberNumber, String screenId,
                               String errorCode, String subjectCode, String sheetId, String pageNo,
                               String eventMessage) throws IOException {


        // Returns without touching the file when storage is not mounted, so no IOException is
        // thrown in that case.
        if (!FileUtils.isStorageMounted()) return;

        // Holds the same twelve column names as appendErrorLog's header, so later appended rows
        // line up with this file.
        String header = String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s\n",
                "Timestamp", "App Ver", "Android device", "Zemi Type", "Thread ID",
                "Member Number", "Screen ID", "Error Code", "Subject code",
                "Sheet ID", "Page No", "Event Message");

        // Each value is joined with plain commas and no quoting or escaping. A null argument is
        // formatted as the text null, and a value containing a comma adds an extra column.
        String data = String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s\n",
                timestamp, appVersion,
                androidDevice,
                zemiType,
                threadId,
                memberNumber,
                screenId,
                errorCode,
                subjectCode,
                sheetId,
                pageNo,
                eventMessage);
        // Uses the same file path as appendErrorLog, so the next appended rows extend the file
        // rewritten here.
        final String error_file_path = FileUtils.getFilePath(context, "/ErrorLog/errorLog.csv");
        // Without the append flag, FileWriter truncates any existing log, discarding all earlier
        // rows. An IOException from opening it escapes before the try.
        FileWriter writer = new FileWriter(error_file_path);
        try {
            // The header is always written first, since the file is always truncated before
            // writing.
            writer.write(header);
            writer.write(data);
            // Flush the data and close the file
            writer.flush();
        } finally {
            // Closing in finally releases the file even when a write or flush throws; that
            // exception still propagates after the close.
            writer.close();
        }

    }
}
