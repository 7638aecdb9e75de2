/*
 * Keeps the notification-toolbar state for a set of packages recorded in the serialized "iboxapps"
 * list under Constants.IBOXDIR, where each entry holds a package name, a slot number and a version
 * code. mkSurePosition and updateIBoxAppsSerializableForRemove rebuild that list, give slot 1 to
 * the highest version through orderBoxByVCode, save it, and then call updateNotifiBroadcast so
 * this app and the other listed packages refresh. The displayed app config lives in
 * "NotificationAppConfig_Local". AppConfigNetConverLocal merges network data into it and then
 * refreshes its install and update flags. wakeUpNotifi throttles config requests and notification
 * redraws with timestamps in GlobalConfigMgr, and a separate switch file, read by isShowLogic,
 * decides whether the notification shows.
 */
package com.dt.idobox.noti;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.dt.idobox.AfinalHttp.AsyncTask;
import com.dt.idobox.bean.APP;
import com.dt.idobox.bean.NotificationAppConfigVO;
import com.dt.idobox.bean.SwitchVO;
import com.dt.idobox.bean.ToolBoxVO;
import com.dt.idobox.bean.YBOXAppsQuickVO;
import com.dt.idobox.global.Constants;
import com.dt.idobox.global.GlobalConfigMgr;
import com.dt.idobox.global.IUtils;
import com.dt.idobox.task.RqAppConfig;
import com.dt.idobox.utils.LogHelper;
import com.dt.idobox.utils.NetworkUtils;
import com.dt.idobox.utils.PackageUtils;
import com.dt.idobox.utils.SerializableUtils;
import com.dt.idobox.utils.TimeUtil;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class INotifiMgr {
    /**
     * Set by getCacheData: true when the local config file was missing and built-in defaults were
     * returned, false otherwise.
     */
    public static boolean isNoHaveLocalConfig=false;
    /**
     * Set to true by mkSurePosition when the highest recorded version rises while notifications
     * are enabled; no method here clears it.
     */
    public static boolean isNotifcationUpdate=false;
    /**
     * Minimum gap between config requests, in seconds: 12 * 3600 = 43200, or twelve hours.
     */
    public static final long WAKEUP_REQUESTLIMIT_TIME = 12 * 3600;
    /**
     * Minimum gap between notification redraws, in seconds.
     */
    public static final long WAKEUP_REFRESHLIMIT_TIME = 5;

    /**
     * Synchronized on the class so two callers cannot both pass a throttle check before the new
     * timestamp is stored. Online with more than 12 hours since the last request, it starts
     * RqAppConfig and skips the local redraw. Otherwise, online or offline, it redraws the
     * notification if more than 5 seconds have passed. Any exception is printed and swallowed.
     */
    public synchronized static void wakeUpNotifi(final Context context){
        try {
            long lastRequestTime = GlobalConfigMgr.getWakeUpRequestNotifiTime(context);
            long lastRefreshTime = GlobalConfigMgr.getWakeUpRefreshNotifiTime(context);
            if(NetworkUtils.isNetworkAvaialble(context)) {
                // Times are Unix seconds. Example: last request at 1000, now 44201 gives offset
                // 43201, which exceeds 43200, so a request is sent. A stored time of 0 makes the
                // first call always request.
                long offset = System.currentTimeMillis() / 1000 - lastRequestTime;
                if (offset > WAKEUP_REQUESTLIMIT_TIME) {
                    new RqAppConfig(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    // The time is stored as soon as the task is queued, not when it completes, so
                    // the next request waits 12 hours whatever the task's outcome.
                    GlobalConfigMgr.setWakeUpRequestNotifiTime(context, System.currentTimeMillis() / 1000);
                    LogHelper.d("INotifiMgr", "application refresh&request notifi!!   Limit:" + WAKEUP_REQUESTLIMIT_TIME);
                }else{
                    long offsetfresh = System.currentTimeMillis() / 1000 - lastRefreshTime;
                    if (offsetfresh > WAKEUP_REFRESHLIMIT_TIME) {
                        INotification.showINotification(context);
                        GlobalConfigMgr.setWakeUpRefreshNotifiTime(context, System.currentTimeMillis() / 1000);
                        LogHelper.d("INotifiMgr", "application refresh notifi!!  Limit:" + WAKEUP_REFRESHLIMIT_TIME);
                    }
                }
            }else{
                long offsetfresh = System.currentTimeMillis() / 1000 - lastRefreshTime;
                if (offsetfresh > WAKEUP_REFRESHLIMIT_TIME) {
                    INotification.showINotification(context);
                    GlobalConfigMgr.setWakeUpRefreshNotifiTime(context, System.currentTimeMillis() / 1000);
                    LogHelper.d("INotifiMgr", "application refresh notifi!!  Limit:" + WAKEUP_REFRESHLIMIT_TIME);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns this app's slot and publishes it in Constants.POSTION. It reads the list, drops
     * uninstalled packages, adds or refreshes this app's entry with the current BoxVCode, reorders
     * slot 1, saves, broadcasts, and records the daily timestamp. The slot starts at 1 for the
     * case where no file exists.
     */
    public static int mkSurePosition(Context context){
        int position =1;
        IUtils.initDIR(context);
        ArrayList<YBOXAppsQuickVO> mYBOXAppsQuickVOs= (ArrayList<YBOXAppsQuickVO>) SerializableUtils.readListSerializableFile(Constants.IBOXDIR, "iboxapps", new TypeToken<ArrayList<YBOXAppsQuickVO>>() {}.getType());
        boolean isFind=false;
        // The maximum is read before this app's version is written, so the comparison below can
        // tell whether this app raised the highest version in the group.
        int maxVersionCode = getMaxVersionCode(mYBOXAppsQuickVOs);

        if(mYBOXAppsQuickVOs!=null){
            // The i-- undoes the shift that remove causes. Example: [A uninstalled, B] removes A
            // at 0, i becomes -1 and then 0, so B is still checked.
            for (int i = 0; i < mYBOXAppsQuickVOs.size(); i++) {
                if(!PackageUtils.isAppInstalled(context,mYBOXAppsQuickVOs.get(i).packageName)){
                    mYBOXAppsQuickVOs.remove(i);
                    i--;
                }
            }
        }

        if(mYBOXAppsQuickVOs!=null){
            // An existing entry keeps its stored slot, and only its version code is refreshed.
            for (int i=0; i<mYBOXAppsQuickVOs.size(); i++){
                if(mYBOXAppsQuickVOs.get(i).packageName.equals(context.getPackageName())){
                    position=mYBOXAppsQuickVOs.get(i).postion;
                    mYBOXAppsQuickVOs.get(i).versionCode=getBoxVersionCode();
                    isFind=true;
                    break;
                }
            }
            if(!isFind){
                YBOXAppsQuickVO vo=new YBOXAppsQuickVO();
                // A new entry takes the count after pruning plus one. Example: three remaining
                // entries give slot 4.
                position=mYBOXAppsQuickVOs.size()+1;
                vo.packageName=context.getPackageName();
                vo.postion=position;
                vo.versionCode=getBoxVersionCode();
                mYBOXAppsQuickVOs.add(vo);
            }
        }else{
            // With no readable list, this app starts a new one alone in slot 1.
            mYBOXAppsQuickVOs=new ArrayList<YBOXAppsQuickVO>();
            YBOXAppsQuickVO vo=new YBOXAppsQuickVO();
            vo.packageName=context.getPackageName();
            vo.postion=1;
            vo.versionCode=getBoxVersionCode();
            mYBOXAppsQuickVOs.add(vo);
        }
        orderBoxByVCode(mYBOXAppsQuickVOs,context);
        // The ordering may have moved this app to slot 1, so the position is read again.
        for (YBOXAppsQuickVO vo : mYBOXAppsQuickVOs){
            if(vo.packageName.equals(context.getPackageName())) position=vo.postion;
        }
        // Only this app's version was written, so a rise means it now exceeds every version
        // recorded before. Example: old maximum 10 and BoxVCode 12 sets the flag. Without a file
        // the old maximum is 0, so any positive BoxVCode counts as a rise.
        int curMaxVersionCode = getMaxVersionCode(mYBOXAppsQuickVOs);
        if(curMaxVersionCode>maxVersionCode){
            if(Constants.isHaveNotification){
                isNotifcationUpdate=true;
                LogHelper.d("notifcation","通知栏升级");
                if(!Constants.isGPVersion){
                    // false because the broadcast is sent below, after the list is saved, so
                    // receivers read the new list.
                    openNotifiSwitch(context,false);
                }
            }
        }
        // The list is saved before the broadcast so other packages see the updated slots.
        SerializableUtils.inputSerializableFile(Constants.IBOXDIR, mYBOXAppsQuickVOs, "iboxapps");
        INotifiMgr.updateNotifiBroadcast(context);
        Constants.POSTION=position;
        LogHelper.d("ToolBoxUtils",context.getPackageName()+" postion:"+position);
        statisticEveryDayTask(mYBOXAppsQuickVOs.size(),INotifiMgr.getBoxVersionCode(),context);
        return position;
    }
    /**
     * Changes slots in place and writes nothing to disk. It finds the first entry with the highest
     * version (maxplace), this app's index (myPlace), and the last entry holding slot 1
     * (oldPlace). If no entry holds slot 1, slot 1 goes to this app when it ties the top version,
     * otherwise to maxplace. If another entry holds slot 1, that entry and maxplace swap slots.
     * Example: A(v9, slot 3) and B(v7, slot 1) gives maxplace 0 and oldPlace 1, so A gets slot 1
     * and B gets slot 3.
     */
    public static void orderBoxByVCode(ArrayList<YBOXAppsQuickVO> mYBOXAppsQuickVOs,Context context){
        try {
            // Starting at 0 means versions of 0 or less never move maxplace away from index 0.
            int versioncode=0;
            int maxplace=0;
            int myPlace=-1;
            int oldPlace=-1;
            for (int i = 0; i < mYBOXAppsQuickVOs.size(); i++) {
                // The strict greater-than keeps the first entry among equal maximum versions. With
                // an empty list, maxplace stays 0 and the get below throws, which the catch
                // absorbs.
                if(mYBOXAppsQuickVOs.get(i).versionCode>versioncode){
                    versioncode=mYBOXAppsQuickVOs.get(i).versionCode;
                    maxplace=i;
                }
                if(mYBOXAppsQuickVOs.get(i).packageName.equals(context.getPackageName())){
                    myPlace=i;
                }
                if(mYBOXAppsQuickVOs.get(i).postion==1){
                    oldPlace=i;
                }
            }
            if(oldPlace==-1){
                // Index 0 needs no test: if this app sits at index 0 with the top version, the
                // strict comparison has already made maxplace 0.
                if(myPlace>0&&mYBOXAppsQuickVOs.get(myPlace).versionCode==versioncode){
                    mYBOXAppsQuickVOs.get(myPlace).postion=1;
                }else{
                    mYBOXAppsQuickVOs.get(maxplace).postion=1;
                }
            }else if(oldPlace!=maxplace){
                int oldPos= mYBOXAppsQuickVOs.get(maxplace).postion;
                mYBOXAppsQuickVOs.get(maxplace).postion=1;
                mYBOXAppsQuickVOs.get(oldPlace).postion=oldPos;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    public static int getBoxVersionCode(){
        try {
            LogHelper.d("IBOX",Constants.BoxVCode+"");
            return Constants.BoxVCode;
        } catch (Exception e){
            LogHelper.d("IBOX","0");
            return 0;
        }
    }
    /**
     * Returns 0 for a null or empty list, or when no version is above 0.
     */
    public static int getMaxVersionCode(ArrayList<YBOXAppsQuickVO> mYBOXAppsQuickVOs){
        int vcode =0;
        if(mYBOXAppsQuickVOs==null)return vcode;
        try {
            for (YBOXAppsQuickVO vo:mYBOXAppsQuickVOs){
                if(vo.versionCode>vcode){
                    vcode=vo.versionCode;
                }
            }
        } catch (Exception e) {
           e.printStackTrace();
        }
        return vcode;
    }
    /**
     * Returns 1 when no list can be read, the stored slot when the package is listed, and 0 when
     * the package is absent or reading throws.
     */
    public static int getPositionByPkgName(String pkgName){
        int position =0;
        try {
            ArrayList<YBOXAppsQuickVO> mYBOXAppsQuickVOs = (ArrayList<YBOXAppsQuickVO>) SerializableUtils.readListSerializableFile(Constants.IBOXDIR, "iboxapps", new TypeToken<ArrayList<YBOXAppsQuickVO>>() {}.getType());

            if(mYBOXAppsQuickVOs!=null){
                for (YBOXAppsQuickVO vo:mYBOXAppsQuickVOs){
                    if(vo.packageName.equals(pkgName)){
                        position=vo.postion;
                        return position;
                    }
                }
            }else{
                position=1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return position;
    }
    /**
     * True only when the stored list names the package. A missing file or an error gives false.
     */
    public static boolean isHaveAppIBoxConfig(String pkgName){
        try {
            ArrayList<YBOXAppsQuickVO> mYBOXAppsQuickVOs = (ArrayList<YBOXAppsQuickVO>) SerializableUtils.readListSerializableFile(Constants.IBOXDIR, "iboxapps", new TypeToken<ArrayList<YBOXAppsQuickVO>>() {}.getType());
            if(mYBOXAppsQuickVOs!=null){
                for (YBOXAppsQuickVO vo:mYBOXAppsQuickVOs){
                    if(vo.packageName.equals(pkgName)){
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * When the local file is absent, it returns built-in defaults chosen by locale (Chinese or
     * English) and sets isNoHaveLocalConfig. When the file exists, it returns a freshly
     * constructed NotificationAppConfigVO, not the file contents; getNotifiAppConfig reads those.
     */
    public static NotificationAppConfigVO getCacheData(Context context){
        NotificationAppConfigVO mNotificationAppConfigVO=new NotificationAppConfigVO();
        if(!new File(Constants.IBOXDIR+"/"+"NotificationAppConfig_Local").exists()){
            if(isZh(context)){
                mNotificationAppConfigVO = CacheUtils.initAppConfigArray(context);
            }else{
                mNotificationAppConfigVO = CacheUtils.initAppConfigArrayEN(context);
            }
            isNoHaveLocalConfig=true;
        }else{
            isNoHaveLocalConfig=false;
        }
        return mNotificationAppConfigVO;
    }
    /**
     * Does the same file check as getCacheData but leaves the static flag alone.
     */
    public static boolean isNoHaveLocalConfig(){
        return !new File(Constants.IBOXDIR+"/"+"NotificationAppConfig_Local").exists();
    }
    public static NotificationAppConfigVO getNotifiAppConfig(){
        return (NotificationAppConfigVO) SerializableUtils.readSerializableFile(Constants.IBOXDIR, "NotificationAppConfig_Local", NotificationAppConfigVO.class);
    }
    /**
     * Sends the click to ClickReceiver instead of launching directly, with the real intent, type,
     * package and icon name as extras.
     */
    public static PendingIntent clickPendingIntent(Intent realIntent,Context context,int userId,String iconName,int type,String packageName){
        Intent intent=new Intent(context, ClickReceiver.class);
        intent.putExtra("realIntent",realIntent);
        intent.putExtra("type",type);
        intent.putExtra("packageName",packageName);
        intent.putExtra("icon",iconName);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing intent with the same request
        // code. userId serves as that request code, so each distinct
        // value gets its own PendingIntent.
        return PendingIntent.getBroadcast(context, userId,intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Picks the target from detail.url. An open detail whose url starts with "browser" opens a
     * browser. A url starting with "action" becomes a custom-action intent. Anything else launches
     * the package. It returns null for a null detail, for a package with no launch intent, or when
     * an exception is caught, for example a null url while open is true.
     */
    public static Intent getRunBrowserOrAppIntent(NotificationAppConfigVO.detail detail, String packageName, Context context ){
        if(detail==null)return null;
        Intent mIntent = null;
        try {
            if(detail.open&&detail.url.indexOf("browser")==0){
                //浏览器
                String urls=detail.url.replaceAll("browser","http");
                mIntent=INotifiMgr.getIntentSystemBrowserByUrl(urls);
                mIntent.putExtra("appIndex",4);          //导航索引
            }else if(!TextUtils.isEmpty(detail.url)&&detail.url.indexOf("action")==0){
                //private action
                String action=detail.url.replaceAll("action://","");
                mIntent=new Intent(action);
            }else{
                // app intent
                mIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);      //运行APP 的 intent
                if(mIntent!=null){
                    //二次跳转处理
                    mIntent.putExtra("isFromTools",true);
                    // setFlags replaces any flags the launch intent had. NEW_TASK is required to
                    // start an activity from a non-activity context.
                    mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return mIntent;
    }
    /**
     * Each flag has its own try block, so a versionCode that does not parse leaves isNewUpdate
     * unchanged without stopping the isInstall update. Example: server "120" against installed 118
     * marks an update.
     */
    public static void updateNotifiAppInstalState(Context context, NotificationAppConfigVO mAppConfigVO) {
        if (mAppConfigVO==null) return;
        for (APP app : mAppConfigVO.data) {
            try {
                if(PackageUtils.isAppInstalled(context,app.packageName)){
                    app.isInstall = true;
                }else {
                    app.isInstall = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                int vcode = Integer.parseInt(app.versionCode);
                int lvcode = PackageUtils.getVersionCode(context, app.packageName,0);
                if(vcode> lvcode){
                    app.isNewUpdate=true;
                }else{
                    app.isNewUpdate=false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Returns the text after the last slash, "" for null or empty, and the whole string when there
     * is no slash, since -1 + 1 is 0. Example: ".../img/icon.png" gives "icon.png".
     */
    public static String getIconNameByUrl(String url){
        if(TextUtils.isEmpty(url)) return "";
        return url.substring(url.lastIndexOf("/")+1,url.length());
    }
    public static String spellDownloadPath(String appName, String iconUrl, String iconName ){
        return Constants.DOWNDIR + "/" + IUtils.getMD5APKName(iconUrl, iconName);
    }
    /**
     * Shows only when the build has notifications, the stored switch is on, the device runs API 14
     * (Ice Cream Sandwich) or later, and this is not the GP build.
     */
    public static boolean isShowLogic(Context context){
        boolean isOverIceCreamSandwich=false;
        try {
            int sdkVersion = Build.VERSION.SDK_INT;
            if (sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                isOverIceCreamSandwich = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //判断系统环境
        return Constants.isHaveNotification&&INotifiMgr.getNotifiSwitch()&&isOverIceCreamSandwich&&!Constants.isGPVersion;
    }
    /**
     * Locale.getLanguage returns a lowercase code, so Chinese locales give "zh".
     */
    private static boolean isZh(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        if (language.endsWith("zh"))
            return true;
        else
            return false;
    }
    /**
     * Each call writes a new SwitchVO over the file. Write failures are swallowed silently.
     */
    public static void setNotifiSwitch(boolean ischecked){
        try {
            SwitchVO mSwitchVO=new SwitchVO();
            mSwitchVO.setHaveNotifcation(ischecked);
            SerializableUtils.inputSerializableFile(Constants.IBOXDIR,mSwitchVO, Constants.serial_switch);
        } catch (Exception e) {
        }
    }
    /**
     * If reading fails or returns null, the call on the result throws, and the build default is
     * used.
     */
    public static boolean getNotifiSwitch(){
        boolean open=false;
        try {
            SwitchVO mSwitchVO=(SwitchVO)(SerializableUtils.readSerializableFile(Constants.IBOXDIR, Constants.serial_switch,SwitchVO.class));
            open=mSwitchVO.isHaveNotifcation();
        } catch (Exception e) {
            open=NotifcationSwitchDefaultLogic();
        }
        return open;
    }
    /**
     * Defaults to on for every build except the GP build.
     */
    public static boolean NotifcationSwitchDefaultLogic() {
        return !Constants.isGPVersion;
    }
    public static Intent getIntentSystemBrowserByUrl(String url){
        Uri uri = Uri.parse(url);
        return new Intent(Intent.ACTION_VIEW,uri);
    }
    /**
     * Notifies in two ways: an implicit broadcast for receivers in this app, then startService
     * with the same action for each other listed package. setPackage makes each service intent
     * target one app, which startService needs from Android 5.0. One try covers the whole loop, so
     * a failing startService skips the remaining packages.
     */
    public static void updateNotifiBroadcast(Context context){
        try {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(Constants.UPDATE_NOTIFCATION_RECEVIER);
            context.sendBroadcast(broadcastIntent);
            ArrayList<YBOXAppsQuickVO> ybo = (ArrayList<YBOXAppsQuickVO>) SerializableUtils.readListSerializableFile(Constants.IBOXDIR, "iboxapps", new TypeToken<ArrayList<YBOXAppsQuickVO>>() {}.getType());
            if(ybo!=null){
                for(YBOXAppsQuickVO vo:ybo){
                    if(!context.getPackageName().equals(vo.packageName)){
                        Intent serviceIntent = new Intent();
                        serviceIntent.setAction(Constants.UPDATE_NOTIFCATION_RECEVIER);
                        serviceIntent.setPackage(vo.packageName);
                        context.startService(serviceIntent);
                    }
                }
            }
        } catch (Exception e) {

        }

    }
    /**
     * Turns the switch on. The broadcast is optional so callers that broadcast later, as
     * mkSurePosition does, avoid a second one.
     */
    public static void openNotifiSwitch(Context context,boolean isBroadcast){
        INotifiMgr.setNotifiSwitch(true);
        if(isBroadcast) {
            updateNotifiBroadcast(context);
        }
    }
    /**
     * Only stores the current time when the stored time falls on a different day according to
     * TimeUtil.checkSameDay.
     */
    public static void statisticEveryDayTask(int appCount,int version_code,Context context){
        try {
            long everyDaySubmitCountTime = GlobalConfigMgr.getEveryDaySubmitCountTime(context);
            boolean isSameDay = TimeUtil.checkSameDay(System.currentTimeMillis() / 1000, everyDaySubmitCountTime);
            if(!isSameDay){
                GlobalConfigMgr.setEveryDaySubmitCountTime(context,System.currentTimeMillis() / 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Each net entry whose package is also in the local list replaces that local entry but keeps
     * the local isBeCustomized. Because set stores the net object itself, that flag is also
     * written into mNetAppConfigVO. Then each of the first five local slots not marked customized
     * takes the net entry at the same index. Both lists need at least five entries, since nothing
     * here catches an index error.
     */
    public static void syncNetLocalData(NotificationAppConfigVO mNetAppConfigVO,NotificationAppConfigVO mAppConfigVO){
        if(mNetAppConfigVO!=null&&mAppConfigVO!=null){
            for (int i = 0; i < mNetAppConfigVO.data.size(); i++) {
                for (int j = 0; j < mAppConfigVO.data.size(); j++) {
                    if(mNetAppConfigVO.data.get(i).packageName.equals(mAppConfigVO.data.get(j).packageName)){
                        boolean isBeCustomized = mAppConfigVO.data.get(j).isBeCustomized;
                        mAppConfigVO.data.set(j, mNetAppConfigVO.data.get(i));
                        mAppConfigVO.data.get(j).isBeCustomized=isBeCustomized;
                        break;
                    }
                }
            }

            for (int i = 0; i < 5; i++) {
                if(!mAppConfigVO.data.get(i).isBeCustomized){
                    mAppConfigVO.data.set(i, mNetAppConfigVO.data.get(i));
                }
            }
        }
    }
    /**
     * There is no break, so every entry in the replacement list with a matching package is
     * converted through IUtils.syncAppConfigArrayANDToolSearch.
     */
    public static void syncNetReplaceData(NotificationAppConfigVO mAppConfigVO){
        if (mAppConfigVO==null) return;
        ArrayList<ToolBoxVO> mDownLoadApps = (ArrayList<ToolBoxVO>) SerializableUtils.readListSerializableFile(Constants.IBOXDIR, Constants.serial_setting_order_replace_downapp_config, new TypeToken<ArrayList<ToolBoxVO>>() {}.getType());
        // The matching entries are replaced, and the list is written back to its file.
        if(mDownLoadApps!=null) {
            for (int i=0;i<mAppConfigVO.data.size();i++){
                for(int j=0;j<mDownLoadApps.size();j++){
                    if(mAppConfigVO.data.get(i).packageName.equals(mDownLoadApps.get(j).packageName)){
                        mDownLoadApps.set(j,IUtils.syncAppConfigArrayANDToolSearch(mAppConfigVO.data.get(i)));
                    }
                }
            }
            SerializableUtils.inputSerializableFile(Constants.IBOXDIR, mDownLoadApps, Constants.serial_setting_order_replace_downapp_config);
        }
    }

    /**
     * Merges net data into the stored local config, or uses the net config when there is no local
     * file, then refreshes the install flags and saves. With a null net config, as
     * updateIBoxAppsSerializableForRemove passes, only the install flags of the local config are
     * refreshed. When neither config exists it returns without writing.
     */
    public static void AppConfigNetConverLocal(Context context,NotificationAppConfigVO mNetAppConfigVO) {

        NotificationAppConfigVO mNotificationAppConfigVO;
        NotificationAppConfigVO mAppConfigVO = (NotificationAppConfigVO) SerializableUtils.readSerializableFile(Constants.IBOXDIR, "NotificationAppConfig_Local", NotificationAppConfigVO.class);
        if(mAppConfigVO!=null){
            syncNetLocalData(mNetAppConfigVO,mAppConfigVO);
            mNotificationAppConfigVO=mAppConfigVO;
        }else{
            mNotificationAppConfigVO=mNetAppConfigVO;
        }
        if (mNotificationAppConfigVO==null) return;
        try {
            for (int i = 0; i < mNotificationAppConfigVO.data.size(); i++) {
                if(PackageUtils.isAppInstalled(context,mNotificationAppConfigVO.data.get(i).packageName)){
                    mNotificationAppConfigVO.data.get(i).isInstall = true;
                }else {
                    mNotificationAppConfigVO.data.get(i).isInstall = false;
                }
            }
            SerializableUtils.inputSerializableFile(Constants.IBOXDIR, mNotificationAppConfigVO, "NotificationAppConfig_Local");
            // This re-reads the file instead of reusing the object, so it must run after the save
            // above.
            checkLocalDataIsUpdate(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Unlike updateNotifiAppInstalState, one try covers the whole loop, so a versionCode that does
     * not parse stops the pass and the file is not rewritten.
     */
    public static void checkLocalDataIsUpdate(Context context){
        try {
            NotificationAppConfigVO mNotificationAppConfigVO = (NotificationAppConfigVO) SerializableUtils.readSerializableFile(Constants.IBOXDIR, "NotificationAppConfig_Local", NotificationAppConfigVO.class);
            for (APP app : mNotificationAppConfigVO.data) {
                int vcode = Integer.parseInt(app.versionCode);
                int lvcode = PackageUtils.getVersionCode(context, app.packageName,0);
                if(vcode> lvcode){
                    app.isNewUpdate=true;
                }else{
                    app.isNewUpdate=false;
                }
            }
            SerializableUtils.inputSerializableFile(Constants.IBOXDIR, mNotificationAppConfigVO, "NotificationAppConfig_Local");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * When the first entry is not installed, it swaps places with the entry at index case_num - 1
     * for case_num 2 to 5. Other values, or an installed first entry, change nothing. Example:
     * case 3 turns [A not installed, B, C] into [C, B, A].
     */
    public static void orderYBOXByInstalled(int case_num,NotificationAppConfigVO mNetAppConfigVO){
        try {
            APP mAPP_before_FirstPage = new APP();
            APP mAPP_behind_FirstPage=new APP();
            if(!mNetAppConfigVO.data.get(0).isInstall){
                mAPP_before_FirstPage=mNetAppConfigVO.data.get(0);
                switch (case_num) {
                    case 2:
                        mAPP_behind_FirstPage=mNetAppConfigVO.data.get(1);
                        mNetAppConfigVO.data.set(0,mAPP_behind_FirstPage);
                        mNetAppConfigVO.data.set(1,mAPP_before_FirstPage);
                        break;
                    case 3:
                        mAPP_behind_FirstPage=mNetAppConfigVO.data.get(2);
                        mNetAppConfigVO.data.set(0,mAPP_behind_FirstPage);
                        mNetAppConfigVO.data.set(2,mAPP_before_FirstPage);
                        break;
                    case 4:
                        mAPP_behind_FirstPage=mNetAppConfigVO.data.get(3);
                        mNetAppConfigVO.data.set(0,mAPP_behind_FirstPage);
                        mNetAppConfigVO.data.set(3,mAPP_before_FirstPage);
                        break;
                    case 5:
                        mAPP_behind_FirstPage=mNetAppConfigVO.data.get(4);
                        mNetAppConfigVO.data.set(0,mAPP_behind_FirstPage);
                        mNetAppConfigVO.data.set(4,mAPP_before_FirstPage);
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a 1-based index, or 0 when the package is absent or the config is null, since the
     * resulting exception is caught.
     */
    public static int getCurAPPIndexByNetVO(String packageName, NotificationAppConfigVO mNetAppConfigVO) {
        try {
            for (int i = 0; i < mNetAppConfigVO.data.size(); i++) {
                if(mNetAppConfigVO.data.get(i).packageName.equals(packageName)){
                    return i+1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
    /**
     * True when the net config entry at this index belongs to a different package, meaning the
     * slot no longer matches the net list. False when the net config is missing or unreadable.
     */
    public static boolean checkIsBeCustomized(String packageName,int index){
        // Reads the separate "NotificationAppConfig_Net" file, not the local one. index is
        // 0-based, and an out-of-range index throws to the caller.
        NotificationAppConfigVO mNotificationAppConfigVO = (NotificationAppConfigVO) SerializableUtils.readSerializableFile(Constants.IBOXDIR, "NotificationAppConfig_Net", NotificationAppConfigVO.class);
        if (mNotificationAppConfigVO == null) return false;
        return !mNotificationAppConfigVO.data.get(index).packageName.equals(packageName) ;
    }
    /**
     * Drops the package's entries, reassigns slot 1, updates Constants.POSTION, refreshes the
     * local config's install flags, saves the list and broadcasts. An empty package name returns
     * at once, and any exception is swallowed.
     */
    public static void updateIBoxAppsSerializableForRemove(String packageName,Context context){
        try {
            if( TextUtils.isEmpty(packageName)) return;
            ArrayList<YBOXAppsQuickVO> ybo = (ArrayList<YBOXAppsQuickVO>) SerializableUtils.readListSerializableFile(Constants.IBOXDIR, "iboxapps", new TypeToken<ArrayList<YBOXAppsQuickVO>>() {}.getType());
            if(ybo!=null){
               for (int i = 0; i < ybo.size(); i++) {
                   if(packageName.equals(ybo.get(i).packageName)){
                       ybo.remove(i);
                   }
               }
                // If the removed package held slot 1, no entry holds it now, so orderBoxByVCode
                // gives it to the top version.
                orderBoxByVCode(ybo,context);
                for (int i = 0; i < ybo.size(); i++) {
                    if(ybo.get(i).packageName.equals(context.getPackageName())){
                        Constants.POSTION=  ybo.get(i).postion;
                    }
                    LogHelper.d("updateIBoxAppsSerializableForRemove ",i+"----"+ybo.get(i).packageName+Constants.POSTION+" ---"+context.getPackageName());
                 }
            }
            AppConfigNetConverLocal(context,null);
            // Saved before updateNotifiBroadcast so the listed packages read the list without the
            // removed entry.
            SerializableUtils.inputSerializableFile(Constants.IBOXDIR, ybo, "iboxapps");
            updateNotifiBroadcast(context);
        } catch (Exception e) {

        }

    }
}
