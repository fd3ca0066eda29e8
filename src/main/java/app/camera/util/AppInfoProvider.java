/*
 * Collects a map from numeric keys to strings describing the current session and device: key 1 is
 * a label chosen from the stored "app_Cd" preference and the calling context, while keys 2, 3, 8
 * and 9 take the values returned by AppUtils helpers.
 */
package app.camera.util;

import android.content.Context;
import android.text.TextUtils;

import app.media.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

import jp.ne.norvivel.chui.dortalio.camera.A01LoginActivity;
import jp.ne.norvivel.chui.dortalio.camera.A06UserScreenActivity;
import jp.ne.norvivel.chui.dortalio.camera.A08UserSettingsActivity;
import jp.ne.norvivel.chui.dortalio.camera.HomeActivity;

/**
 * This file contains class to gather app and device info keyed by number
 */
public class AppInfoProvider {

    public static Map<Integer, String> getDeviceInfoMap(Context context)
    {
        Map< Integer,String> infoMap = new HashMap<Integer,String>();

        String kozaCd = SessionUtil.getStringPref("app_Cd");
        String schoolMember = "1";
        // Any of these four activities gets "unknown" whatever the stored code, so the label is
        // only resolved from other screens.
        if( context instanceof HomeActivity || context instanceof A01LoginActivity || context instanceof A06UserScreenActivity || context instanceof A08UserSettingsActivity )
        {
            schoolMember = "unknown";
        }
        else{
            if( TextUtils.isEmpty(kozaCd) )
            {
                schoolMember = "unknown";
            }
            else
            {
                // Maps the code to a label, e.g. "1" gives "kou"; any value other than "0", "1" or
                // "2" gives "unknown".
                switch (kozaCd) {
                    case "0":
                        schoolMember = "chu";
                        break;
                    case "1":
                        schoolMember = "kou";
                        break;
                    case "2":
                        schoolMember = "sho";
                        break;
                    default:
                        schoolMember = "unknown";
                }
            }

        }

        infoMap.put( 1 ,schoolMember );
        // Passes the raw stored code, which may be empty or null here.
        infoMap.put( 2 ,AppUtils.getSchoolStageName( kozaCd , context ) );
        infoMap.put( 3 ,AppUtils.getCarrierName() );
        infoMap.put( 8 ,AppUtils.getCt3Features( context ) );
        infoMap.put( 9 ,AppUtils.getCameraInfoVersion( context ) );
        return infoMap;
    }

}
