/*
 * Lists the answer pages stored for the current user and lets the user view, delete, retake or
 * send them. A tap on OK first checks that every multi-page task has all of its pages. It then
 * shows a confirm dialog whose confirm action calls confirmAndPrepareSubmit, which fills the
 * activity's per-page lists, file lists and zip paths, then starts ExamUploadTask or
 * SpeakingUploadTask depending on speaking_flg. Each task zips its files on a background thread.
 * Back on the UI thread, it reads the session key, builds the request JSON, and opens
 * SubmitDialog2 or SubmitDialog when the network is up; otherwise it shows a resend dialog. The
 * public fields are shared state between the static helpers, the inner tasks and the listener
 * classes, and screenState picks the event code logged on Back and on pause.
 */
package jp.ne.norvivel.chui.dortalio.camera;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.dortalio.ui.AdapterRefreshListener;
import app.dortalio.ui.DismissListener;
import app.dortalio.ui.ItemDeleteListener;
import app.dortalio.ui.ProgressShowListener;
import app.dortalio.ui.SessionCheckActivity;
import app.dortalio.ui.ShowProgressDialogListener;
import app.dortalio.ui.SilentDismissListener;
import app.dortalio.ui.SubmissionAlertListener;
import app.dortalio.ui.SubmissionClearListener;
import app.dortalio.ui.SubmissionErrorListener;

import app.db.dao.ExamDao;
import app.db.dao.SpeakingInfoDao;
import app.db.dao.UserDao;
import app.exam.items.AssignmentAdapter;
import app.exam.db.model.Assignment;
import app.exam.db.model.Note;
import app.exam.db.model.UserRecord;

import app.exam.error.AppException;
import app.errorreport.ErrorReporter;
import app.exam.session.impl.ApiResponseHandler;

import app.answer.submit.QuickMenuHeader;
import app.answer.submit.SubmitDialog;
import app.answer.submit.SubmitDialog2;

import app.camera.util.BitmapCache;
import app.camera.util.CameraFeatures;
import app.camera.util.DeviceConfig;
import app.camera.util.DialogUtils;
import app.camera.util.FileUtils;
import app.camera.util.SessionUtil;
import app.camera.util.ZipArchiver;

import app.analytics.event.AnalyticsReporter;
import app.analytics.event.ErrorEvent;

import app.support.EnumSupport;
import app.media.util.AppUtils;
import app.common.GeometryUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.ne.norvivel.chui.dortalio.camera.customUI.view.RubyTextView;

import net.lingala.zip4j.core.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 回答結果の送信画面.
 */
public class A04SubmissionActivity extends SessionCheckActivity implements View.OnClickListener,
    AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
  /**
   * Request code for ViewImageActivity; onActivityResult clears the bitmap cache for any returned
   * code, so this value is not checked on return.
   */
  private static final int REQUEST_VIEW_IMAGE = 2;
  /**
   * Compared with both the app_Cd preference and a task's status; a match selects the dummy back
   * page, the jpg-only file set and the custom confirm layout.
   */
  private static final String CODE_SHOZEMI = "2";

  /**
   * Taken from the "POS" extra; any value other than -1 deletes every stored page of the user when
   * the screen is set up.
   */
  public int selectedPosition;
  /**
   * Timestamped path under ExamResult/, set in confirmAndPrepareSubmit before either upload task
   * reads it.
   */
  public String examResultZipPath;
  /**
   * Timestamped path under AudioExamResult/, set only on the speaking path, just before
   * SpeakingUploadTask starts.
   */
  public String audioResultZipPath;
  public SubmitDialog2 uploadDialog;
  public SubmitDialog sendDialog;
  /**
   * These three paths are rewritten for each task in confirmAndPrepareSubmit, so after the loop
   * they hold the last task's values.
   */
  public String answerPngPath;
  public String binaryJpgPath;
  public String binaryPngPath;
  /**
   * Reused as a scratch handle for each task's png or tiff candidate while the upload list is
   * built.
   */
  public File pendingFile;
  public QuickMenuHeader statusReporter;
  /**
   * Taken from the "Override" extra; any non-null value shows the overwrite notice when the screen
   * opens.
   */
  public String overrideFlag;
  public UserDao examResultDb;
  public UserRecord examRecord;
  public String recordCode;
  public Intent launchIntent;
  /**
   * Shared by both upload tasks: each creates and shows it in onPreExecute and dismisses it in
   * onPostExecute.
   */
  public ProgressDialog progressDialog;
  // 1: list, 2: upload dialog, 3: empty-list dialog, 4: long-press dialog
  public int screenState = 1;
  /**
   * Instance handler used for the offline error; it is separate from the static ErrorReporter used
   * for event logging.
   */
  public app.exam.error.ErrorReporter errorReporter = new app.exam.error.ErrorReporter();
  public AssignmentAdapter listAdapter = null;
  public Button retakeButton = null;
  public Button okButton = null;
  public ExamDao examDb = null;
  public SpeakingInfoDao audioExamDb = null;
  public Dialog updateDialog = null;
  /**
   * Loaded once in onPermissionsReady; the speaking path and the tiff check read from it, not from
   * a fresh query.
   */
  public List<Assignment> examList = null;
  public List<Note> audioList = null;
  /**
   * Files to put into the exam zip; replaced with a new list on each confirm so earlier files are
   * not zipped again.
   */
  public ArrayList<File> uploadFiles = new ArrayList<File>();
  public ArrayList<File> audioFiles = new ArrayList<File>();
  public ListView examListView = null;
  public ProgressBar updateProgressBar = null;
  public String examType = "";
  public String noteText = "";
  public String subjectCode = "";
  public String examName = "";
  /**
   * Parallel lists, where index i describes one recording. confirmAndPrepareSubmit appends to
   * them, and SpeakingUploadTask clears them after building the JSON.
   */
  public ArrayList<String> audioNumbers = new ArrayList<String>();
  public ArrayList<String> audioShoumonNumbers = new ArrayList<String>();
  public ArrayList<String> audioFileNames = new ArrayList<String>();
  public String kaiinCode = null;
  public String kadaiCode = null;
  /**
   * Parallel per-page lists where index i describes one page; all five are appended in the same
   * loop, so their sizes stay equal.
   */
  public ArrayList<String> answerFileNames = new ArrayList<String>();
  public ArrayList<String> paperIds = new ArrayList<String>();
  public ArrayList<String> kadaiNumbers = new ArrayList<String>();
  public ArrayList<String> answerFlags = new ArrayList<String>();
  public ArrayList<String> answerTypes = new ArrayList<String>();
  public ApiResponseHandler requestSender = null;
  /**
   * Filled by requestSender.buildSubmitData and then handed to SubmitDialog2.
   */
  public JSONObject submitJson = new JSONObject();
  /**
   * Filled with request_in, request_out and teishutsu_info in SpeakingUploadTask, then handed to
   * SubmitDialog.
   */
  public JSONObject speakingRequestJson = new JSONObject();

  /** Logs the cancel event and closes the dialog. */
  public static void logCancelAndDismiss(A04SubmissionActivity activity, DialogInterface dialog) {
    ErrorReporter.report(activity, ErrorReporter.EventCode.A0463.ordinal(), 0, 0);
    dialog.dismiss();
  }

  /** Logs the confirm event, collects the files to send and starts packing them. */
  public static void confirmAndPrepareSubmit(A04SubmissionActivity activity, DialogInterface dialog) {
    ErrorReporter.report(activity, ErrorReporter.EventCode.A0462.ordinal(), 0, 0);
    dialog.dismiss();

    StringBuilder mCodeBuilder = new StringBuilder();
    StringBuilder mSheetIdBuilder = new StringBuilder();
    StringBuilder pageBuilder = new StringBuilder();
    ArrayList<Assignment> tasks = new ArrayList<Assignment>();

    // Edits below go to thisTask, which is a separate object, so originalTask keeps the stored
    // pageNo that the log strings further down use.
    for (Assignment originalTask : activity.examDb.findByUser(SessionUtil.getLongPref("user_Id"))) {
      Assignment thisTask = new Assignment(originalTask);
      tasks.add(thisTask);

      // a single shozemi page gets a dummy back page
      if (CODE_SHOZEMI.equals(thisTask.status) && "1".equals(thisTask.pageNo)) {
        // Example: for label "1005", newLabel is "1006". The dummy asset is copied twice into the
        // page's directory, once under a name built from newLabel and "_binary", and once as
        // "1006.jpg". extraPage then points at ".../1006.zip" with pageRange "2". The label must
        // parse as a long.
        thisTask.pageNo = "2";
        String newLabel = String.valueOf(Long.parseLong(thisTask.label) + 1);
        String parentDir = new File(thisTask.code).getParent();

        FileUtils.copyAsset("shozemi_single_exam_back_dummy.jpg", activity,
            parentDir, GeometryUtil.joinParts(newLabel, "_binary", ".jpg"));

        FileUtils.copyAsset("shozemi_single_exam_back_dummy.jpg", activity,
            parentDir, newLabel + ".jpg");

        Assignment extraPage = new Assignment(thisTask);
        extraPage.pageRange = "2";
        extraPage.label = newLabel;
        extraPage.code = parentDir + "/" + newLabel + ".zip";
        tasks.add(extraPage);
      }

      // Values are joined with "/"; for paths "A" then "B", the result is "A/B". Only stored rows
      // are logged here, so the dummy back page does not appear.
      if (mCodeBuilder.length() > 0)
        mCodeBuilder.append("/");
      mCodeBuilder.append(originalTask.path);

      if (mSheetIdBuilder.length() > 0)
        mSheetIdBuilder.append("/");
      mSheetIdBuilder.append(originalTask.extra);

      if (pageBuilder.length() > 0)
        pageBuilder.append("/");
      // pageRange and pageNo are concatenated without a separator; pageRange "1" and pageNo "2"
      // become "12".
      pageBuilder.append(originalTask.pageRange).append(originalTask.pageNo);
    }

    // These static log fields are set before the A043 event is reported and stay set after it.
    ErrorReporter.subjectCode = mCodeBuilder.toString();
    ErrorReporter.sheetId = mSheetIdBuilder.toString();
    ErrorReporter.pageNo = pageBuilder.toString();

    ErrorReporter.report(activity, ErrorReporter.EventCode.A043.ordinal(), 0, 0);

    // New list on each confirm, so files added during an earlier attempt are not zipped again.
    activity.uploadFiles = new ArrayList<File>();
    // A Send after one that never reached the server lists each page once.
    activity.answerFileNames.clear();
    activity.paperIds.clear();
    activity.kadaiNumbers.clear();
    activity.answerFlags.clear();
    activity.answerTypes.clear();

    // Subject, note and type are overwritten on every pass, so the last task's values are the ones
    // sent. The per-page lists, cleared above, are appended here; ExamUploadTask clears them after
    // the request is built.
    for (Assignment task : tasks) {
      activity.subjectCode = task.subject;
      activity.noteText = task.note;
      activity.examType = task.status;
      activity.paperIds.add(task.path);
      activity.kadaiNumbers.add(task.extra);

      // Example: label "1006" gives "1006" when extra is "0000", "1006.jpg" for a special code,
      // and "1006.png" otherwise.
      if ("0000".equals(task.extra)) {
        activity.answerFileNames.add(task.label);
      } else if (CameraFeatures.isSpecialCode(task.extra)) {
        activity.answerFileNames.add(task.label + ".jpg");
      } else {
        activity.answerFileNames.add(task.label + ".png");
      }

      activity.answerFlags.add(task.pageNo);
      activity.answerTypes.add(task.pageRange);

      String originalPath = task.code;

      if (CODE_SHOZEMI.equals(SessionUtil.getStringPref("app_Cd"))) {
        activity.binaryJpgPath = GeometryUtil.replaceExtension(
            originalPath, ".zip", "_binary", new StringBuilder(), ".jpg");
        activity.binaryPngPath = "";
        activity.answerPngPath = GeometryUtil.replaceExtension(
            originalPath, ".zip", "", new StringBuilder(), ".png");
        activity.examName = originalPath.replace(".zip", "");

      } else if ("3".equals(SessionUtil.getStringPref("app_Cd"))) {
        if ("1".equals(SessionUtil.getStringPref("speaking_flg"))) {
          activity.binaryJpgPath = GeometryUtil.replaceExtension(
              originalPath, ".zip", "_binary", new StringBuilder(), ".png");
          activity.binaryPngPath = originalPath.replace(".zip", ".png");
        } else {
          activity.binaryJpgPath = GeometryUtil.replaceExtension(
              originalPath, ".zip", "_binary", new StringBuilder(), ".jpg");
          activity.binaryPngPath = GeometryUtil.replaceExtension(
              originalPath, ".zip", "", new StringBuilder(), ".tiff");
        }
        activity.answerPngPath = GeometryUtil.replaceExtension(
            originalPath, ".zip", "", new StringBuilder(), ".png");
        activity.examName = originalPath.replace(".zip", "");

      } else {
        activity.binaryJpgPath = GeometryUtil.replaceExtension(
            originalPath, ".zip", "_binary", new StringBuilder(), ".png");
        activity.binaryPngPath = originalPath.replace(".zip", ".png");
        activity.answerPngPath = GeometryUtil.replaceExtension(
            originalPath, ".zip", "", new StringBuilder(), ".png");
        activity.examName = originalPath.replace(".zip", "");
      }

      activity.examName = activity.examName.substring(activity.examName.lastIndexOf("/") + 1,
          activity.examName.length());

      // Files are added only if they exist on disk; a missing page file is skipped without any
      // message, and the zip is built from whatever was found.
      if (CODE_SHOZEMI.equals(SessionUtil.getStringPref("app_Cd"))) {
        File localJpg = new File(activity.binaryJpgPath.replace("_binary", ""));
        if (localJpg.exists()) {
          activity.uploadFiles.add(localJpg);
        }

      } else if (CameraFeatures.isSpeakingRequired()) {
        File localJpg = new File(activity.binaryJpgPath.replace("_binary", ""));
        if (localJpg.exists()) {
          activity.uploadFiles.add(localJpg);
        }

        activity.pendingFile = new File(activity.binaryPngPath);
        if (activity.pendingFile.exists()) {
          activity.uploadFiles.add(activity.pendingFile);
        }

      } else {
        activity.pendingFile = new File(activity.binaryPngPath);
        if (activity.pendingFile.exists()) {
          activity.uploadFiles.add(activity.pendingFile);
        }
      }
    }

    // The zip name comes from SessionUtil.getTimestamp, so each confirm writes to a new file under
    // ExamResult/.
    activity.examResultZipPath = FileUtils.getFilePath(
        activity,
        GeometryUtil.builderOf("ExamResult/")
            .append(SessionUtil.getTimestamp())
            .append(".zip")
            .toString());

    boolean isSpeakingEnabled = "1".equals(SessionUtil.getStringPref("speaking_flg"));
    if (!isSpeakingEnabled) {
      activity.new ExamUploadTask().execute("");
    } else {
      // The speaking data is keyed by the first row of examList, so kaiinCode and kadaiCode come
      // from that row's subject and path.
      activity.audioFiles = new ArrayList<File>();
      activity.kaiinCode = activity.examList.get(0).subject;
      activity.kadaiCode = activity.examList.get(0).path;

      // A recording's file name is listed even when the file is missing, but the file is zipped
      // only if it exists, so the names in the JSON can outnumber the zipped files.
      for (Note audio : activity.audioExamDb.findSpeakingByKadai(activity.examList.get(0).path)) {
        activity.audioNumbers.add(audio.title);
        activity.audioShoumonNumbers.add(audio.body);
        activity.audioFileNames.add(new File(audio.page).getName());

        File audioFile = new File(audio.page);
        if (audioFile.exists()) {
          activity.audioFiles.add(audioFile);
        }
      }

      activity.audioResultZipPath = FileUtils.getFilePath(
          activity,
          GeometryUtil.builderOf("AudioExamResult/")
              .append(SessionUtil.getTimestamp())
              .append(".zip")
              .toString());
      activity.new SpeakingUploadTask().execute("");
    }
  }

  /**
   * Occurs when press the start upload button.
   *
   * <p>
   * Action is different between Speaking and Normal
   * </p>
   */
  @Override
  public void onClick(View theView) {
    // subjectCode is reset here, so a value left from an earlier attempt is not reused if the
    // submit is abandoned.
    if (theView == okButton) {
      subjectCode = "";

      // The cast requires findByUser to return an ArrayList; any other List type throws
      // ClassCastException here.
      ArrayList<Assignment> examTasks =
          (ArrayList<Assignment>) examDb.findByUser(SessionUtil.getLongPref("user_Id"));
      if (examTasks.size() > 0) {
        boolean valid = true;
        ArrayList<Assignment> validList = new ArrayList<Assignment>();
        // A task whose pageNo is 1 passes alone. Otherwise, every row sharing its path is counted,
        // the task itself included. Example: pageNo "2" with two rows for that path gives 2 - 2 =
        // 0 and passes; with one row it gives 1, and the check fails. A non-numeric pageNo throws.
        for (Assignment task : examTasks) {
          int pages = Integer.parseInt(task.pageNo);
          if (pages == 1) {
            validList.add(task);
          } else {
            if (!validList.contains(task)) {
              String taskID = task.path;
              for (Assignment t : examTasks) {
                if (t.path.equals(taskID)) {
                  validList.add(t);
                  pages--;
                }
              }
              if (pages > 0) {
                valid = false;
                break;
              }
            }
          }
        }

        // An incomplete task stops the send: only an alert is shown, and nothing is zipped.
        if (!valid) {
          // Show error dialog
          ErrorReporter.report(this, ErrorReporter.EventCode.A0451.ordinal(), 0, 0);
          String title = null;
          String message = getString(R.string.d04_a04_06_content);
          String btnMessage = getString(R.string.ok);
          DialogUtils.showAlert(this, title, message, btnMessage,
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                }
              });
          return;
        }

        ErrorReporter.report(this, ErrorReporter.EventCode.A0461.ordinal(), 0, 0);
        // In speaking mode, fewer stored recordings than audio_max leads to a confirm dialog. The
        // left button opens the web view and closes this screen; the right button sends anyway.
        // audio_max must be numeric.
        if ("1".equals(SessionUtil.getStringPref("speaking_flg"))
            && audioExamDb.findSpeakingByKadai(examList.get(0).path).size() < Integer
                .parseInt(SessionUtil.getStringPref("audio_max"))) {
          DialogUtils.showConfirm(this, null,
              getString(R.string.d04_a04_06_content_speaking),
              getString(R.string.d04_a04_06_content_speaking_btn_left),
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  logCancelAndDismiss(A04SubmissionActivity.this, dialog);
                  openWebViewAndFinish();
                }
              },
              getString(R.string.d04_a04_06_content_speaking_btn_right),
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  confirmAndPrepareSubmit(A04SubmissionActivity.this, dialog);
                }
              });
          return;
        }

        String message = null;
        String positiveMessage = null;
        String negativeMessage = null;
        DialogInterface.OnClickListener positiveListener = null;
        DialogInterface.OnClickListener negativeListener = null;

        if (CODE_SHOZEMI.equals(SessionUtil.getStringPref("app_Cd"))) {
          LayoutInflater inflater = getLayoutInflater();
          View sheetLayout = inflater.inflate(R.layout.a04_confirm_send_file_shozemi,
              (ViewGroup) findViewById(R.id.dialog_root));

          // The dialog is sized to 90% of the screen width; a 1080 px wide display gives 972 px
          // for both the spacer and the window.
          int widthSpacer = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
          ViewGroup sw500Int = (ViewGroup) sheetLayout.findViewById(R.id.width_spacer);
          sw500Int.getLayoutParams().width = widthSpacer;

          final AlertDialog.Builder builder = new AlertDialog.Builder(this);
          final AlertDialog alert = builder.create();
          alert.setView(sheetLayout, 0, 0, 0, 0);

          Button btnNegative = (Button) sheetLayout.findViewById(R.id.btn_negative);
          btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              logCancelAndDismiss(A04SubmissionActivity.this, alert);
            }
          });
          Button btnPositive = (Button) sheetLayout.findViewById(R.id.btn_positive);
          btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              confirmAndPrepareSubmit(A04SubmissionActivity.this, alert);
            }
          });

          WindowManager.LayoutParams lp = alert.getWindow().getAttributes();
          lp.width = widthSpacer;
          alert.getWindow().setAttributes(lp);
          alert.show();
          return;
        }

        // The message depends on app_Cd and speaking_flg. The listener held in positiveListener
        // only logs the cancel and closes, while negativeListener starts the submit.
        if ("3".equals(SessionUtil.getStringPref("app_Cd"))) {
          if ("1".equals(SessionUtil.getStringPref("speaking_flg"))) {
            message = getString(R.string.d04_a03_02_content_top_chumoshi_speaking) + "\n"
                + getString(R.string.d04_a03_02_content_bottom_chumoshi_speaking);
          } else {
            message = getString(R.string.d04_a03_02_content_top) + "\n"
                + getString(R.string.d04_a03_02_content_bottom_chumoshi);
          }
        } else if ("0".equals(SessionUtil.getStringPref("app_Cd"))
            && "1".equals(SessionUtil.getStringPref("speaking_flg"))) {
          message = getString(R.string.d04_a03_02_content_top_chuzemi_speaking) + "\n"
              + getString(R.string.d04_a03_02_content_bottom_chuzemi_speaking);
        } else {
          message = getString(R.string.d04_a03_02_content_top) + "\n"
              + getString(R.string.d04_a03_02_content_bottom);
        }
        positiveMessage = getString(R.string.d04_a03_02_btn_right);
        positiveListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            logCancelAndDismiss(A04SubmissionActivity.this, dialog);
          }
        };
        negativeMessage = getString(R.string.d04_a03_02_btn_left);
        negativeListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            confirmAndPrepareSubmit(A04SubmissionActivity.this, dialog);
          }
        };
        DialogUtils.showConfirm(this, null, message, positiveMessage, positiveListener,
            negativeMessage, negativeListener);
        return;
      }

      // Reached only when the user has no stored pages; the state is set to 3 so that Back and
      // pause log the codes for this dialog.
      screenState = 3;

      // Logging
      ErrorReporter.report(this, ErrorReporter.EventCode.A0431.ordinal(), 0, 0);

      try {
        String title = null;
        String message = getString(R.string.d02_a04_03_content);
        String whiteBtn = getString(R.string.d02_a04_03_btn_left);
        String orangeBtn = getString(R.string.d02_a04_03_btn_right);

        DialogUtils.showConfirm(this, title, message, whiteBtn,
            new SubmissionAlertListener(this), orangeBtn, new SubmissionClearListener(this));
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if (theView == retakeButton) {
      // Logging
      ErrorReporter.report(this, ErrorReporter.EventCode.A042.ordinal(), 0, 0);

      try {
        Intent intent = new Intent(this, A02CameraActivity.class);
        startActivity(intent);
        finish();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
    try {
      // Rows marked with errorState 1 (a broken tiff) ignore taps.
      Assignment task = examList.get(pos);
      String outFilePath = "";
      String tempFilePath, fePath;
      if (task.errorState == 1) {
        return;
      }
      // The image path is the task code up to its last dot plus a suffix. For "/x/1006.zip" this
      // gives "/x/1006_binary.jpg", "/x/1006_answer.jpg" in speaking mode, or
      // "/x/1006_binary.png". A code without a dot throws, and the catch below absorbs it.
      if (DeviceConfig.PaperKind.SHOZEMI.codeText.equals(task.status)) {
        tempFilePath = task.code;
        fePath = tempFilePath.substring(0, tempFilePath.lastIndexOf(".")) + "_binary" + ".jpg";
      } else if (CameraFeatures.isSpeakingRequired()) {
        tempFilePath = task.code;
        fePath = tempFilePath.substring(0, tempFilePath.lastIndexOf(".")) + "_answer" + ".jpg";
      } else {
        tempFilePath = task.code;
        fePath = tempFilePath.substring(0, tempFilePath.lastIndexOf(".")) + "_binary" + ".png";
      }

      outFilePath = fePath;
      Intent i;

      // In speaking mode, rows whose status is not CHUZEMI open the web view. Otherwise the action
      // depends on the id of the clicked view, and an id not listed does nothing. The toast
      // duration 0 equals Toast.LENGTH_SHORT.
      if ("1".equals(SessionUtil.getStringPref("speaking_flg"))) {
        if (!DeviceConfig.PaperKind.CHUZEMI.codeText.equals(task.status)) {
          openWebViewAndFinish();
          return;
        }
        switch (view.getId()) {
          case R.id.kadaiNameArea:
            String message = getString(R.string.a04_toast_kadai_name_area);
            Toast t = Toast.makeText(getApplicationContext(), message, 0);
            t.show();
            break;
          case R.id.kadaiDetailArea:
            BitmapCache.clearCache();
            i = new Intent(this, ViewImageActivity.class);
            i.putExtra("pathImage", outFilePath);
            startActivityForResult(i, REQUEST_VIEW_IMAGE);
            break;
          case R.id.recordDetailArea:
            openWebViewAndFinish();
            return;
        }
      } else {
        // The bitmap cache is cleared before the viewer opens, and again in onActivityResult when
        // it returns.
        BitmapCache.clearCache();
        i = new Intent(this, ViewImageActivity.class);
        i.putExtra("pathImage", outFilePath);
        startActivityForResult(i, REQUEST_VIEW_IMAGE);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public boolean onItemLongClick(AdapterView<?> arg0, View view, int pos, long id) {
    Assignment task = examList.get(pos);
    ErrorReporter.subjectCode = null;
    // The row's values are logged with the A044 event; pageNo is built as in
    // confirmAndPrepareSubmit, so pageRange "1" and pageNo "2" give "12".
    ErrorReporter.subjectCode = task.path;
    ErrorReporter.sheetId = null;
    ErrorReporter.sheetId = task.extra;
    ErrorReporter.pageNo = null;
    ErrorReporter.pageNo = task.pageRange + task.pageNo;
    // Logging
    ErrorReporter.report(this, ErrorReporter.EventCode.A044.ordinal(), 0, 0);
    try {
      // State 4 makes Back and pause log the codes for the delete dialog. The orange button goes
      // to SubmissionErrorListener, and the white one to ItemDeleteListener for this position.
      screenState = 4;

      // Logging
      ErrorReporter.report(this, ErrorReporter.EventCode.A0441.ordinal(), 0, 0);

      String title = null;
      String message = getString(R.string.d02_a04_04_content);
      String orangeBtn = getString(R.string.d02_a04_04_btn_right);
      String whiteBtn = getString(R.string.d02_a04_04_btn_left);

      DialogUtils.showConfirm(this, title, message, orangeBtn, new SubmissionErrorListener(this),
          whiteBtn, new ItemDeleteListener(this, pos));
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Returning true consumes the long press, so onItemClick is not also called for it.
    return true;
  }

  @Override
  public void onPermissionsReady(Bundle savedInstanceState) {
    // Without a mem_Code nothing is set up, and every view and DAO field stays null.
    if (SessionUtil.getStringPref("mem_Code") == null) {
      return;
    }
    try {
      examDb = new ExamDao(this);
      examDb.open();
      audioExamDb = new SpeakingInfoDao(this);
      audioExamDb.open();
      // In speaking mode, the recordings belong to the first stored page; with none, the list is
      // empty.
      examList = examDb.findByUser(SessionUtil.getLongPref("user_Id"));
      if ("1".equals(SessionUtil.getStringPref("speaking_flg"))) {
        audioList = examList.isEmpty() ? new ArrayList<Note>()
            : audioExamDb.findSpeakingByKadai(examList.get(0).path);
      }
      // Layout choice: CODE_SHOZEMI has its own layout; app_Cd "0" or "3" with speaking_flg "1"
      // uses the speaking layout; every other case keeps the default.
      int screensize = R.layout.a04_submission_screen;
      if (CODE_SHOZEMI.equals(SessionUtil.getStringPref("app_Cd"))) {
        screensize = R.layout.a04_submission_screen_shozemi;
      } else if ("0".equals(SessionUtil.getStringPref("app_Cd"))
          || "3".equals(SessionUtil.getStringPref("app_Cd"))) {
        if ("1".equals(SessionUtil.getStringPref("speaking_flg"))) {
          screensize = R.layout.a04_submission_screen_speaking;
        }
      }
      setContentView(screensize);
      // The request builder created here is the one ExamUploadTask uses to fill submitJson.
      requestSender = new ApiResponseHandler(this, this);
      SessionUtil.saveScreenId(this, "A04");
      SessionUtil.showHeader(this);
      listAdapter = new AssignmentAdapter(this, R.layout.a04_list_item, examList, audioList);
      examListView = (ListView) findViewById(R.id.lvExam);
      examListView.setAdapter(listAdapter);
      examListView.setOnItemClickListener(this);
      examListView.setOnItemLongClickListener(this);
      okButton = ((Button) findViewById(R.id.btnOK));
      okButton.setOnClickListener(this);

      // Any row marked with a broken tiff disables OK until that row is removed.
      for (Assignment examTask : examList) {
        // check error of tiff file
        if (examTask.errorState == 1) {
          okButton.setEnabled(false);
          break;
        }
      }

      retakeButton = ((Button) findViewById(R.id.btnRetake));
      // In speaking mode, with no recordings, OK is disabled and drawn at half opacity; the retake
      // listener is attached only outside speaking mode.
      if ("1".equals(SessionUtil.getStringPref("speaking_flg"))) {
        if (audioList.size() == 0) {
          okButton.setEnabled(false);
          okButton.setAlpha((float) 0.5);
        }
        TextView txtOfferText = ((TextView) findViewById(R.id.offer_text));
        if ("0".equals(SessionUtil.getStringPref("app_Cd"))) {
          // toHexString of an opaque ARGB colour gives eight hex digits, for example "ff4caf50";
          // substring(2) drops the alpha pair, leaving "4caf50", which is formatted into the HTML
          // footer text.
          String mCode = Integer.toHexString(getResources().getColor(R.color.headerBarChuzemi));
          mCode = mCode.substring(2);

          Spanned htmlAsSpanned = Html.fromHtml(getString(R.string.a04_footer_offer_text, mCode));
          txtOfferText.setText(htmlAsSpanned);
        } else if ("3".equals(SessionUtil.getStringPref("app_Cd"))) {
          String mCode = Integer.toHexString(getResources().getColor(R.color.headerBarChumoshi));
          mCode = mCode.substring(2);

          Spanned htmlAsSpanned = Html.fromHtml(getString(R.string.a04_footer_offer_text, mCode));
          txtOfferText.setText(htmlAsSpanned);
        }
      } else {
        retakeButton.setOnClickListener(this);
      }

      View layout_toptext = findViewById(R.id.tvFirst);

      if (CODE_SHOZEMI.equals(SessionUtil.getStringPref("app_Cd"))) {
        okButton.setBackgroundResource(R.drawable.btn_orange);
        layout_toptext.setBackgroundResource(R.color.headerBarTxtBackShozemi);
        int padding_bottom = getResources().getDimensionPixelSize(R.dimen.small_btn_padding_btm);
        int current_padding_left = okButton.getPaddingLeft();
        int current_padding_top = okButton.getPaddingTop();
        int current_padding_right = okButton.getPaddingRight();
        okButton.setPadding(current_padding_left, current_padding_top, current_padding_right,
            padding_bottom);
      } else if ("0".equals(SessionUtil.getStringPref("app_Cd"))) {
        okButton.setBackgroundResource(R.drawable.btn_green);
        layout_toptext.setBackgroundResource(R.color.headerBarTxtBackChuzemi);
      } else if ("3".equals(SessionUtil.getStringPref("app_Cd"))) {
        okButton.setBackgroundResource(R.drawable.btn_purple);
        layout_toptext.setBackgroundResource(R.color.headerBarTxtBackChumoshi);
      } else if ("1".equals(SessionUtil.getStringPref("app_Cd"))) {
        okButton.setBackgroundResource(R.drawable.btn_blue);
        layout_toptext.setBackgroundResource(R.color.headerBarTxtBackKozemi);
      }

      launchIntent = getIntent();

      // The MaxPapers warning text depends on app_Cd: one text for CODE_SHOZEMI, one for "3", and
      // a shared one for every other code.
      boolean isMaxPapers = launchIntent.getBooleanExtra("MaxPapers", false);
      if (isMaxPapers) {
        int txtID;
        if (CODE_SHOZEMI.equals(SessionUtil.getStringPref("app_Cd"))) {
          txtID = R.string.a04_warning_over_3_paper;
        } else if ("3".equals(SessionUtil.getStringPref("app_Cd"))) {
          txtID = R.string.a04_warning_over_10_paper_moshi;
        } else {
          txtID = R.string.a04_warning_over_10_paper;
        }
        DialogUtils.showAlert(this, null, getString(txtID),
            getString(R.string.d06_a06_01_btn_left), new DismissListener(this));
      }

      overrideFlag = launchIntent.getStringExtra("Override");

      // A POS extra other than -1 wipes the user's stored pages and empties the list before the
      // screen is shown.
      selectedPosition = launchIntent.getIntExtra("POS", -1);
      if (selectedPosition != -1) {
        // remove old data
        examDb.deleteByUser(SessionUtil.getLongPref("user_Id"));
        listAdapter.clear();
        listAdapter.notifyDataSetChanged();
      }
      statusReporter = new QuickMenuHeader(this, SessionUtil.getStringPref("app_Cd"));
      if (overrideFlag != null) {
        String message = getString(R.string.a04_overide_message_answerpaper);
        String button = getString(R.string.a04_overide_btn_answerpaper);

        DialogUtils.showAlert(this, null, message, button, new DismissListener(this));
      }

      // This DAO is not opened here; each upload task opens it, reads the user record and closes
      // its helper.
      examResultDb = new UserDao(getApplicationContext());
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Runs even if the setup above threw, because the try block ends before it; the note colour
    // uses the same alpha-stripping step as the footer.
    if (CODE_SHOZEMI.equals(SessionUtil.getStringPref("app_Cd"))) {
      String mColorCode = Integer.toHexString(getResources().getColor(R.color.txtRedColor));
      mColorCode = mColorCode.substring(2, mColorCode.length());
      // set shozemi note
      RubyTextView noteTextView = (RubyTextView) findViewById(R.id.head_shozemi);
      noteTextView.setText(getString(R.string.a04_under_description_top_shozemi, mColorCode));
    }
    // Whatever state the dialogs above set, the screen starts in state 1, and the A041 event is
    // logged last.
    screenState = 1;
    ErrorReporter.report(this, ErrorReporter.EventCode.A041.ordinal(), 0, 0);
  }

  @Override
  public void onPermissionsPaused() {
    // The database helpers are closed on pause and reopened in onPermissionsResumed.
    if (examDb != null) {
      examDb.helper.close();
    }
    if (audioExamDb != null) {
      audioExamDb.helper.close();
    }
    // The code logged when the app goes to the background depends on screenState: 2 gives 77, 3
    // gives 86, 4 gives 91, and any other value gives 74.
    if (SessionUtil.isAppInBackground(this)) {
      ErrorReporter.report(this,
          (screenState == 2) ? 77
              : (screenState == 3) ? 86
                  : (screenState == 4) ? 91
                      : 74, 0, 0);
    }
    unregisterReceiver(sessionReceiver);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    BitmapCache.clearCache();
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Occurs when click Back key.
   *
   * <p>
   * Only the event is logged.
   * </p>
   */
  @Override
  public void onBackPressed() {
    // Back logs 76, 85 or 90 for states 2, 3 or 4, and 73 otherwise. super is not called, so Back
    // never leaves this screen.
    ErrorReporter.report(this,
        (screenState == 2) ? 76
            : (screenState == 3) ? 85
                : (screenState == 4) ? 90
                    : 73, 0, 0);
  }

  @Override
  public Dialog onCreateDialog(int id) {
    // A new Dialog is built on every call. Only id 1 gets the untitled, non-cancelable progress
    // layout with a bar whose maximum is 100; every other id returns null.
    updateDialog = new Dialog(this);
    switch (id) {
      case 1:
        updateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        updateDialog.setContentView(R.layout.dialog_progress_update);
        updateDialog.setCancelable(false);

        updateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        updateProgressBar = (ProgressBar) updateDialog.findViewById(R.id.progressbar);
        updateProgressBar.setMax(100);

        TextView tvPercent = (TextView) updateDialog.findViewById(R.id.tvPercent);
        updateDialog.show();
        return updateDialog;
      default:
        return null;
    }
  }

  /** Overrides key down event. */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // HOME is consumed after logging A046. A long press of MENU is passed to super first and then
    // consumed; every other key returns super's result.
    if (keyCode == KeyEvent.KEYCODE_HOME) {
      ErrorReporter.report(this, ErrorReporter.EventCode.A046.ordinal(), 0, 0);
      return true;
    }
    boolean ret = super.onKeyDown(keyCode, event);
    if (keyCode == KeyEvent.KEYCODE_MENU) {
      if (event.isLongPress()) {
        return true;
      }
    }
    return ret;
  }

  /** Updates the header state when the window focus changes. */
  @Override
  public void onWindowFocusChanged(boolean hf) {
    super.onWindowFocusChanged(hf);
    // The header is drawn with style 1 when focused and 2 when not, and only once permissions are
    // granted and a mem_Code exists.
    if (getMissingPermissions().isEmpty() && SessionUtil.getStringPref("mem_Code") != null) {
      if (statusReporter != null) {
        statusReporter.updateBackgrounds(hf ? 1 : 2, SessionUtil.getStringPref("app_Cd"));
      }
    }
  }

  @Override
  public void onPermissionsResumed() {
    super.onPermissionsResumed();
    // Reopens the DAOs whose helpers onPermissionsPaused closed.
    examDb.open();
    audioExamDb.open();
  }

  @Override
  public void openActivity(Class<?> klass) {
    startActivity(new Intent(this, klass));
    finish();
  }

  public void openWebViewAndFinish() {
    // The web view is started and this screen finishes right away.
    Intent intent = new Intent(A04SubmissionActivity.this, A010WebViewActivity.class);
    startActivityForResult(intent, 0);
    finish();
  }

  /**
   * Speaking upload. The spinner is shown; both zips are built off the UI thread; the speaking
   * JSON is then built and the audio lists cleared; keys are refreshed on the Play channel;
   * finally SubmitDialog or the resend dialog opens.
   */
  public class SpeakingUploadTask extends AsyncTask<String, String, String> {
    public final A04SubmissionActivity activity = A04SubmissionActivity.this;

    @Override
    protected String doInBackground(String... params) {
      try {
        // A zip failure is only printed; onPostExecute still runs and goes on to the send step.
        ZipArchiver.zipFilesWithPassword(audioFiles, audioResultZipPath, "YOUR_AUDIO_ZIP_PASSWORD");
        ZipArchiver.zipFilesWithPassword(uploadFiles, examResultZipPath, "YOUR_ZIP_PASSWORD");
      } catch (Exception e) {
        e.printStackTrace();
      }
      return null;
    }

    @Override
    protected void onPostExecute(String result) {
      super.onPostExecute(result);
      progressDialog.dismiss();

      examResultDb.open();
      // A user record must exist for user_Id; its session key goes with the upload.
      examRecord = examResultDb.findById(SessionUtil.getLongPref("user_Id"));
      recordCode = examRecord.sessionKey;
      examResultDb.dbHelper.close();

      try {
        speakingRequestJson.put("request_in", "C0");
        speakingRequestJson.put("request_out", "W0");
        JSONObject teishutsuInfo = new JSONObject();
        teishutsuInfo.put("kaiin_code", kaiinCode);
        teishutsuInfo.put("kadai_code", kadaiCode);
        JSONArray daimonArray = new JSONArray();
        JSONObject daimon = null;
        String lastDaimonNumber = null;
        JSONArray shoumonArray = null;
        int currentDaimon = 0;
        // a new daimon entry starts whenever the daimon number grows
        for (int i = 0; i < audioNumbers.size(); i++) {
          int daimonNumber = Integer.parseInt(audioNumbers.get(i));
          if (currentDaimon < daimonNumber) {
            if (daimon != null) {
              daimon.put("daimon_number", lastDaimonNumber);
              daimonArray.put(daimon);
            }
            daimon = new JSONObject();
            shoumonArray = new JSONArray();
            currentDaimon = daimonNumber;
          }
          JSONObject shoumon = new JSONObject();
          shoumon.put("shoumon_number", audioShoumonNumbers.get(i));
          shoumon.put("teishutsu_file_name", audioFileNames.get(i));
          shoumonArray.put(shoumon);
          daimon.put("shoumon_info", shoumonArray);
          lastDaimonNumber = audioNumbers.get(i);
        }
        // The last open entry is added after the loop, because entries are only added when a
        // larger number starts a new one.
        if (daimon != null) {
          daimon.put("daimon_number", lastDaimonNumber);
          daimonArray.put(daimon);
        }
        teishutsuInfo.put("daimon_info", daimonArray);
        speakingRequestJson.put("teishutsu_info", teishutsuInfo);
      } catch (Exception e) {
        e.printStackTrace();
      }

      // Cleared after the JSON is built, so the next confirm, which appends to these lists, starts
      // from empty.
      audioNumbers.clear();
      audioShoumonNumbers.clear();
      audioFileNames.clear();
      // On the Play channel, fresh keys from authConnection are saved to the user record. An empty
      // session key or any failure shows the key error and stops before any upload dialog opens.
      if (EnumSupport.isGooglePlayChannel()) {
        UserDao userDao = new UserDao(A04SubmissionActivity.this);
        try {
          String sNewTokenKey = authConnection.getSessionKey();
          String auth_Key = authConnection.getAuthKey();
          if (TextUtils.isEmpty(sNewTokenKey)) {
            AppUtils.showSessionKeyError(A04SubmissionActivity.this);
            return;
          }
          userDao.open();
          examRecord = userDao.updateSessionAndAuthKey(sNewTokenKey, auth_Key, examRecord.userId);
        } catch (Exception e) {
          e.printStackTrace();
          AppUtils.showSessionKeyError(A04SubmissionActivity.this);
          return;
        } finally {
          userDao.dbHelper.close();
        }
      }
      // Online, the non-cancelable SubmitDialog receives both zip paths, the speaking JSON and the
      // per-page lists, and screenState becomes 2.
      if (SessionUtil.isNetworkAvailable(A04SubmissionActivity.this)) {
        screenState = 2;
        sendDialog =
            new SubmitDialog(getApplicationContext(), audioResultZipPath, examResultZipPath,
                recordCode, speakingRequestJson, subjectCode, noteText, examType, answerFileNames,
                paperIds, kadaiNumbers, answerFlags, answerTypes, A04SubmissionActivity.this);
        sendDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        sendDialog.setCancelable(false);
        sendDialog.show();
      } else {
        // Offline, the error count is bumped and ERR0002 is logged. The resend dialog's right
        // button gets DismissListener and the left one ProgressShowListener.
        DeviceConfig.errorCount++;
        ErrorEvent err = new ErrorEvent();
        err.errorCode = "ERR0002";
        err.screenClass = A04SubmissionActivity.class;
        AnalyticsReporter.logEvent(A04SubmissionActivity.this, err);

        try {
          errorReporter.handleError("ERR0002", null, A04SubmissionActivity.this, "A04-3", "");
        } catch (AppException e1) {
          e1.printStackTrace();
        }

        String title = null;
        String message = app.exam.error.ErrorReporter.getResourceString("ERR0002");
        String btnMessage = getString(R.string.dialog_resend_message_right_button);
        String backBtnMessage = getString(R.string.dialog_resend_message_left_button);

        DialogUtils.showConfirm(A04SubmissionActivity.this, title, message, btnMessage,
            new DismissListener(A04SubmissionActivity.this), backBtnMessage, new ProgressShowListener(this));
      }
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      // The spinner is not cancelable, so the screen cannot be used until onPostExecute dismisses
      // it.
      progressDialog = new ProgressDialog(A04SubmissionActivity.this);
      progressDialog.setTitle("送信準備中");
      progressDialog.setMessage("しばらくお待ちください...");
      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      progressDialog.setCancelable(false);
      progressDialog.show();
    }
  }

  public class ExamUploadTask extends AsyncTask<String, String, String> {
    public final A04SubmissionActivity activity = A04SubmissionActivity.this;

    @Override
    protected String doInBackground(String... params) {
      try {
        // For app_Cd "3", the new zip is also extracted into UnZipResult so that onPostExecute can
        // check each tiff. Extraction errors are only printed.
        ZipArchiver.zipFilesWithPassword(uploadFiles, examResultZipPath, "YOUR_ZIP_PASSWORD");
        if ("3".equals(SessionUtil.getStringPref("app_Cd"))) {
          String zipFilePath = examResultZipPath;
          String extractPath = FileUtils.getFilePath(A04SubmissionActivity.this, "UnZipResult");
          try {
            ZipFile zipFile = new ZipFile(zipFilePath);
            if (zipFile.isEncrypted()) {
              zipFile.setPassword("YOUR_ZIP_PASSWORD");
            }
            zipFile.extractAll(extractPath);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      return null;
    }

    @Override
    protected void onPostExecute(String result) {
      super.onPostExecute(result);
      progressDialog.dismiss();

      // For each row, an extracted file whose name without ".tiff" equals the row's label and that
      // AppUtils.isTiffFile rejects marks the row. The row is deleted and reinserted with
      // errorState 1. Example: label "1006" and a rejected "1006.tiff" mark that row. The inner
      // break stops at the first bad file for a row, while the outer loop still checks every row.
      if ("3".equals(SessionUtil.getStringPref("app_Cd"))) {
        // check the unpacked tiff files
        File resultDir = new File(FileUtils.getExternalRoot(A04SubmissionActivity.this), "UnZipResult");
        File[] extractedFiles = new File(resultDir.getPath()).listFiles();
        // A missing or unreadable directory gives null from listFiles; the empty array makes the
        // check pass with no row marked.
        if (extractedFiles == null) {
          extractedFiles = new File[0];
        }
        boolean isValidTiff = true;

        for (Assignment assignment : examList) {
          for (File file : extractedFiles) {
            if (!assignment.label.equals(file.getName().replace(".tiff", ""))
                || AppUtils.isTiffFile(file)) {
              continue;
            }
            examDb.removeExamPage(assignment);
            assignment.errorState = 1;
            examDb.insertExam(assignment.path,
                assignment.name,
                assignment.code,
                assignment.label,
                assignment.subject,
                assignment.kind,
                assignment.updated,
                assignment.note,
                assignment.status,
                assignment.extra,
                assignment.pageRange,
                assignment.pageNo,
                1);
            isValidTiff = false;
            break;
          }
        }
        // The extracted copy is deleted whether or not the check passed.
        FileUtils.deleteRecursive(resultDir);

        // A broken tiff stops the upload: OK is disabled, and the alert's AdapterRefreshListener
        // takes over.
        if (!isValidTiff) {
          okButton.setEnabled(false);
          DialogUtils.showAlert(
              A04SubmissionActivity.this,
              "エラー",
              getString(R.string.a04_list_error_info_tiff_header_broken_dialog),
              "OK",
              new AdapterRefreshListener(this));
          return;
        }
      }

      examResultDb.open();
      examRecord = examResultDb.findById(SessionUtil.getLongPref("user_Id"));
      recordCode = examRecord.sessionKey;
      examResultDb.dbHelper.close();
      requestSender.buildSubmitData(submitJson, subjectCode, noteText, examType, answerFileNames,
          paperIds, kadaiNumbers, answerFlags, answerTypes, null);
      answerFileNames.clear();
      paperIds.clear();
      kadaiNumbers.clear();
      answerFlags.clear();
      answerTypes.clear();

      // Same key refresh as the speaking task: an empty session key or any failure shows the key
      // error and returns before anything is sent.
      if (EnumSupport.isGooglePlayChannel()) {
        UserDao userDao = new UserDao(A04SubmissionActivity.this);
        try {
          String sNewTokenKey = authConnection.getSessionKey();
          String auth_Key = authConnection.getAuthKey();
          if (TextUtils.isEmpty(sNewTokenKey)) {
            AppUtils.showSessionKeyError(A04SubmissionActivity.this);
            return;
          }
          userDao.open();
          examRecord = userDao.updateSessionAndAuthKey(sNewTokenKey, auth_Key, examRecord.userId);
        } catch (Exception e) {
          e.printStackTrace();
          AppUtils.showSessionKeyError(A04SubmissionActivity.this);
          return;
        } finally {
          userDao.dbHelper.close();
        }
      }

      // Online, the non-cancelable SubmitDialog2 receives the zip path, the session key read above
      // and submitJson, and screenState becomes 2.
      if (SessionUtil.isNetworkAvailable(A04SubmissionActivity.this)) {
        screenState = 2;

        uploadDialog = new SubmitDialog2(examResultZipPath, recordCode,
            submitJson, A04SubmissionActivity.this);
        uploadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        uploadDialog.setCancelable(false);
        uploadDialog.show();
      } else {
        // Offline handling matches the speaking task, except that the resend dialog's buttons get
        // SilentDismissListener and ShowProgressDialogListener.
        DeviceConfig.errorCount++;
        ErrorEvent err = new ErrorEvent();
        err.errorCode = "ERR0002";
        err.screenClass = A04SubmissionActivity.class;
        AnalyticsReporter.logEvent(A04SubmissionActivity.this, err);

        try {
          errorReporter.handleError("ERR0002", null, A04SubmissionActivity.this, "A04-3", "");
        } catch (AppException e1) {
          e1.printStackTrace();
        }

        String title = null;
        String message = app.exam.error.ErrorReporter.getResourceString("ERR0002");
        String btnMessage = getString(R.string.dialog_resend_message_right_button);
        String orangeBtn = getString(R.string.dialog_resend_message_left_button);

        DialogUtils.showConfirm(A04SubmissionActivity.this, title, message,
            btnMessage, new SilentDismissListener(this), orangeBtn,
            new ShowProgressDialogListener(this));
      }
    }

    @Override
    protected void onProgressUpdate(String... progress) {
      super.onProgressUpdate(progress);
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();

      // show progress dialog
      progressDialog = new ProgressDialog(A04SubmissionActivity.this);
      progressDialog.setTitle("送信準備中");
      progressDialog.setMessage("しばらくお待ちください...");
      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      progressDialog.setCancelable(false);
      progressDialog.show();
    }
  }
}
