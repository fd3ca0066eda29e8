/*
 * Turns a version-info JSON object into a flat string map. As side effects it sets maintenanceFrom
 * and maintenanceTo, registers announcements with DialogManager and stores terms data in
 * AppConfig. Parsing runs in two stages: first the required arrays app_version, kadai, maintenance
 * and announcement, then the optional sections and the maintenance flag. A failure in the first
 * stage returns the map built so far; a failure in the second keeps what was added before it, so
 * later keys, including is_maintain, can be missing. Within each array, later elements overwrite
 * the same keys, so the last element wins.
 */
package app.answer.submit;

import android.text.TextUtils;

import app.camera.util.AppConfig;
import app.camera.util.DeviceConfig;
import app.camera.util.DialogManager;
import app.camera.util.TimeUtils;
import app.support.EnumSupport;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class VersionInfoParser
{
  public String maintenanceFrom;
  public String maintenanceTo;
  
  public HashMap<String, String> parse(JSONObject paramJSONObject)
  {
    HashMap<String, String> localHashMap = new HashMap<>();
    JSONArray localAnnouncements;
    try
    {
      JSONArray localJSONArray8 = paramJSONObject.getJSONArray("app_version");
      for (int j = 0; j < localJSONArray8.length(); j++)
      {
        JSONObject localJSONObject12 = localJSONArray8.getJSONObject(j);
        localHashMap.put("app_version", localJSONObject12.getString("app_version"));
        localHashMap.put("app_version_message", localJSONObject12.getString("app_version_message"));
      }
      // Any of the eight keys missing from a kadai element makes getString throw, which returns
      // the map without maintenance or any later data.
      JSONArray localJSONArray7 = paramJSONObject.getJSONArray("kadai");
      for (int j = 0; j < localJSONArray7.length(); j++)
      {
        JSONObject localJSONObject10 = localJSONArray7.getJSONObject(j);
        localHashMap.put("kadai_version", localJSONObject10.getString("kadai_version"));
        localHashMap.put("kadai_path", localJSONObject10.getString("kadai_path"));
        localHashMap.put("kadai_high_version", localJSONObject10.getString("kadai_high_version"));
        localHashMap.put("kadai_high_path", localJSONObject10.getString("kadai_high_path"));
        localHashMap.put("kadai_sho_version", localJSONObject10.getString("kadai_sho_version"));
        localHashMap.put("kadai_sho_path", localJSONObject10.getString("kadai_sho_path"));
        localHashMap.put("kadai_chumoshi_version", localJSONObject10.getString("kadai_chumoshi_version"));
        localHashMap.put("kadai_chumoshi_path", localJSONObject10.getString("kadai_chumoshi_path"));
      }
      JSONArray localJSONArray6 = paramJSONObject.getJSONArray("maintenance");
      for (int j = 0; j < localJSONArray6.length(); j++)
      {
        JSONObject localJSONObject9 = localJSONArray6.getJSONObject(j);
        // Only the last maintenance element's term stays in these fields, and the is_maintain
        // check below uses it.
        this.maintenanceFrom = localJSONObject9.getString("maintenance_term_from");
        this.maintenanceTo = localJSONObject9.getString("maintenance_term_to");
        localHashMap.put("maitain_message", localJSONObject9.getString("maintenance_message"));
      }
      localAnnouncements = paramJSONObject.getJSONArray("announcement");
    }
    catch (Exception localException1)
    {
      localException1.printStackTrace();
      return localHashMap;
    }
    try
    {
      for (int k = 0; k < localAnnouncements.length(); k++)
      {
        // a broken announcement entry is skipped
        try
        {
          JSONObject localJSONObject2 = localAnnouncements.getJSONObject(k);
          String str1 = localJSONObject2.getString("zemi_kbn");
          String str2 = localJSONObject2.getString("announce_term_from");
          String str3 = localJSONObject2.getString("announce_term_to");
          String str4 = localJSONObject2.getString("announce_message");
          DialogManager.instance.register(str1, str2, str3, str4);
        }
        catch (Exception localException2)
        {
          localException2.printStackTrace();
        }
      }
      if (paramJSONObject.has("kiyaku"))
      {
        // A kiyaku element missing either key throws and ends the second stage, so the faq,
        // ev_params and camera sections and the maintenance flag are skipped.
        JSONArray localJSONArray5 = paramJSONObject.getJSONArray("kiyaku");
        for (int k = 0; k < localJSONArray5.length(); k++)
        {
          AppConfig localAppConfig = AppConfig.getInstance();
          JSONObject localJSONObject8 = localJSONArray5.getJSONObject(k);
          localAppConfig.kiyakuVersion = localJSONObject8.getString("kiyaku_version");
          localAppConfig.kiyakuPath = localJSONObject8.getString("kiyaku_path");
        }
      }
      // FAQ entries are read only when EnumSupport.isGooglePlayChannel() is true.
      if (EnumSupport.isGooglePlayChannel() && paramJSONObject.has("faq"))
      {
        JSONArray localFaqArray = paramJSONObject.getJSONArray("faq");
        for (int k = 0; k < localFaqArray.length(); k++)
        {
          JSONObject localJSONObject6 = localFaqArray.getJSONObject(k);
          // zemi_kbn goes through DeviceConfig.PaperKind.fromCode, and both keys use that kind's
          // code; an unknown code leaves the names null, so the emptiness check drops the entry.
          // With code 3 the pair is "faq_version_3" and "faq_path_3", which FaqUpdater.loadEntries
          // reads back.
          int i3 = localJSONObject6.getInt("zemi_kbn");
          DeviceConfig.PaperKind localPaperKind = DeviceConfig.PaperKind.fromCode(i3);
          String str5;
          if (localPaperKind != null) {
            str5 = "faq_version_" + localPaperKind.code;
          } else {
            str5 = null;
          }
          String str12;
          if (!localJSONObject6.has("faq_version")) {
            str12 = null;
          } else {
            str12 = localJSONObject6.getString("faq_version");
          }
          DeviceConfig.PaperKind localPaperKind5 = DeviceConfig.PaperKind.fromCode(i3);
          String str6;
          if (localPaperKind5 != null) {
            str6 = "faq_path_" + localPaperKind5.code;
          } else {
            str6 = null;
          }
          String str7 = null;
          if (localJSONObject6.has("faq_path")) {
            str7 = localJSONObject6.getString("faq_path");
          }
          // All four strings must be non-empty, so an element missing faq_version or faq_path adds
          // nothing instead of throwing.
          if (!TextUtils.isEmpty(str5) && !TextUtils.isEmpty(str6) && !TextUtils.isEmpty(str12)
              && !TextUtils.isEmpty(str7))
          {
            localHashMap.put(str5, str12);
            localHashMap.put(str6, str7);
          }
        }
      }
      if (paramJSONObject.has("ev_params"))
      {
        JSONArray localJSONArray4 = paramJSONObject.getJSONArray("ev_params");
        for (int k = 0; k < localJSONArray4.length(); k++) {
          localHashMap.put("ev_param", localJSONArray4.getJSONObject(k).getString("ev_param"));
        }
      }
      if (paramJSONObject.has("camera2_available_info"))
      {
        JSONArray localJSONArray2 = paramJSONObject.getJSONArray("camera2_available_info");
        for (int k = 0; k < localJSONArray2.length(); k++) {
          localHashMap.put("white_list", localJSONArray2.getJSONObject(k).getString("white_list"));
        }
      }
      if (paramJSONObject.has("limited_feature_available_info"))
      {
        JSONArray localJSONArray21 = paramJSONObject.getJSONArray("limited_feature_available_info");
        for (int k = 0; k < localJSONArray21.length(); k++) {
          localHashMap.put("ct3_logic_white_list", localJSONArray21.getJSONObject(k).getString("ct3_logic_white_list"));
        }
      }
      // The current time goes through TimeUtils.formatNow and parseDateTime, the same parser used
      // for the maintenance terms.
      Date localDate = TimeUtils.parseDateTime(TimeUtils.formatNow());
      Date localObject19 = TimeUtils.parseDateTime(this.maintenanceFrom);
      Date localObject20 = TimeUtils.parseDateTime(this.maintenanceTo);
      localHashMap.put("is_maintain", "0");
      // is_maintain becomes "1" only when now lies strictly between the two terms; a time equal to
      // either bound leaves it "0".
      if (localDate.after(localObject19) && localDate.before(localObject20)) {
        localHashMap.put("is_maintain", "1");
      }
      // When this line is reached, is_annouce is always "0"; nothing here sets another value.
      localHashMap.put("is_annouce", "0");
    }
    catch (Exception localException3)
    {
      localException3.printStackTrace();
    }
    return localHashMap;
  }
}
