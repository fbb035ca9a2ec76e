/*
 * Gathers device identifiers, hardware, OS and software details, and app signature hashes, then
 * reports analytics records for a Cordova app through a shared static AnalyticsDataStorage.
 * pluginInitialize first builds m_deviceInfo with getDeviceInfo, which also works out the
 * persistent uuid. It then adds signature hashes, initializes the storage with the uuid, channel
 * and site, queues a DeviceInfo record from a worker thread after the advertising-id lookup, and
 * records daily activity. execute sends each JavaScript action to its handler. Most actions first
 * call RecordActive and then queue a named record. m_deviceInfo is a synchronized map because the
 * worker thread adds aaid entries while getInfo may be reading it.
 */
package com.evrivio.sdanalytics;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Point;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.webkit.WebView;

import com.tencent.bugly.crashreport.CrashReport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CordovaAnalytics extends CordovaPlugin {


    /**
     * Preference key holding the DAY_OF_YEAR value (1 to 366) of the last queued Active record;
     * reads give -1 when it was never written.
     */
    private static final String LAST_ACTIVE_RECORD_PREF_KEY = "xd.lobby.lastreport";
    /**
     * Preference key under which the 16-byte id is kept as Base64 text.
     */
    private static final String PRIVATE_ID_PREF_KEY = "xd.lobby.uuid";
    /**
     * File name inside the app's internal files directory that holds the raw 16 id bytes.
     */
    private static final String PRIVATE_ID_FILE_NAME = "lobbyuuid";
    private static final String ID_FILE_NAME = ".sdadtracid";
    private static final String TAG = "CordovaAnalytics";
    /**
     * Matches six hex pairs separated by colons, e.g. "0A:1B:2C:3D:4E:5F"; getMac upper-cases its
     * value before matching, so lower-case input still passes.
     */
    private static final Pattern macPattern = Pattern.compile("^([0-9A-F]{2}:){5}([0-9A-F]{2})$");


    private String m_android_package_name;

    /**
     * Static, so the first pluginInitialize creates it and later plugin instances in the same
     * process reuse it, though init is called again each time.
     */
    private static AnalyticsDataStorage s_dataStorage;
    /**
     * Written on the main thread during initialization and later by the getAAID worker thread, so
     * it is built as a synchronized map.
     */
    private Map<String, String> m_deviceInfo;
    private String m_channelName;
    private String m_siteName;
    /**
     * Hex form of the 16-byte id from getUniqueID, 32 characters long.
     */
    private String m_device_uuid;
    /**
     * Stays null if the metadata lookup fails before it is set; JSONObject.put with a null value
     * then leaves contentRealm out of getInfo.
     */
    private String m_contentRealm;


    @Override
    public void pluginInitialize() {
        super.pluginInitialize();

        Context appContext=cordova.getActivity().getApplicationContext();



        // Only the first plugin instance creates the storage; later ones share it.
        if(s_dataStorage==null) {
            s_dataStorage = new AnalyticsDataStorage();
        }
        m_channelName = "";
        m_siteName = "";
        m_android_package_name = appContext.getPackageName();

        // aInfo.metaData is null when the manifest declares no meta-data. The NullPointerException
        // that follows is swallowed, leaving channel and site as "".
        try {
            ApplicationInfo aInfo = appContext.getPackageManager().getApplicationInfo(m_android_package_name, PackageManager.GET_META_DATA);
            m_channelName=aInfo.metaData.getString("LobbyChannelName", "");
            m_siteName=aInfo.metaData.getString("LobbySiteName", "");
            m_contentRealm=aInfo.metaData.getString("LobbyContentRealm", "");
        } catch (Exception ex) {
        }







        // Must run before checkSignatures, which writes into m_deviceInfo, and before
        // s_dataStorage.init, which needs the uuid.
        m_deviceInfo = getDeviceInfo(cordova);
        // Put after getDeviceInfo, so these overwrite any same-named keys it collected.
        m_deviceInfo.put("os", "android");
        m_deviceInfo.put("bundleID", m_android_package_name);
        m_device_uuid=m_deviceInfo.get("uuid");

        checkSignatures();


        // The storage is initialized before any QueueRecord call below or from execute.
        s_dataStorage.init(cordova.getActivity(), m_device_uuid, "", m_channelName, m_siteName);

        // Runs on its own thread, so the DeviceInfo record may be queued after the Active record
        // from RecordActive.
        ReportDeviceInfo(appContext,m_deviceInfo);

        RecordActive();



    }


    private void checkSignatures(){
        Context appContext=cordova.getActivity().getApplicationContext();

        // Holds three MD5 hex digests: of the bytes from ACRAApplication.getInfoStr, of the first
        // legacy signature, and, from API 28, of the first current signer. Each stays null when
        // its source is unavailable.
        String strSig=null,strSig2=null,strSig3=null;
        try{
            byte [] signData = ACRAApplication.getInfoStr();
            if(signData!=null) {
                strSig = md5Hex(signData);
            }
        }catch(NoSuchAlgorithmException e){

        }

        try {
            // Any exception here, including a null signatures array, is swallowed, so strSig2
            // stays null.
            PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(m_android_package_name, PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            if(signatures.length>0){
                Signature mySig = signatures[0];
                strSig2 = md5Hex(mySig.toByteArray());

            }
        }catch(Exception e){

        }

        // signingInfo exists only from API 28, so on older devices strSig3 stays null.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P){
            try {
                PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(m_android_package_name, PackageManager.GET_SIGNING_CERTIFICATES);
                Signature[] signatures = packageInfo.signingInfo.getApkContentsSigners();
                if(signatures.length>0){
                    Signature mySig = signatures[0];
                    strSig3 = md5Hex(mySig.toByteArray());

                }
            }catch(Exception e){

            }
        }




        // Repeated hashes are dropped. sign2 is added only if it differs from sign, and sign3 only
        // if it differs from sign2. If all three are equal, only "sign" appears. If strSig is null
        // and both signer hashes match, only "sign2" appears.
        if(strSig!=null) {
            m_deviceInfo.put("sign", strSig);
        }
        if(strSig2!=null && !strSig2.equals(strSig)) {
            m_deviceInfo.put("sign2", strSig2);
        }
        if(strSig3!=null && !strSig3.equals(strSig2)) {
            m_deviceInfo.put("sign3", strSig3);
        }
    }


    /**
     * The same map object is passed, so the aaid keys added by getAAID also show up in getInfo.
     * The advertising-id call blocks and is rejected on the main thread, so it runs on a worker,
     * and the record is queued only after that call returns or fails.
     */
    private void ReportDeviceInfo(Context context, final Map<String,String> deviceInfo){
        // Query the advertising ID in the background, then report
        Thread t=new Thread(new Runnable() {
            @Override
            public void run() {
                getAAID(deviceInfo);
                s_dataStorage.QueueRecord(context,"DeviceInfo",deviceInfo);
            }
        });
        t.start();

    }


    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // getInfo and isPackageInstalled return before RecordActive, so these queries never count
        // as activity.
        if(action.equals("getInfo")){
            this.getInfo(args,callbackContext);
            return true;
        }

        if(action.equals("isPackageInstalled")){
            this.isPackageInstalled(args,callbackContext);
            return true;
        }


        // Runs for every other action, including unknown ones that end up returning false.
        RecordActive();
        if(action.equals("onSubAppStart")){
            this.onSubAppStart(args,callbackContext);
            return true;
        }
        if(action.equals("onLogin")){
            this.onLogin(args,callbackContext);
            return true;
        }
        if(action.equals("onPay")){
            this.onPay(args,callbackContext);
            return true;
        }
        if(action.equals("onConsume")){
            this.onConsume(args,callbackContext);
            return true;
        }
        if(action.equals("onEvent")) {
            this.onEvent(args, callbackContext);

            return true;
        }
        if(action.equals("onPublicEvent")) {
            this.onPublicEvent(args, callbackContext);

            return true;
        }

        if(action.equals("uninstall")){
            this.uninstallPackage(args,callbackContext);
            return true;
        }

        if(action.equals("cert")){
            this.certParse(args,callbackContext);
            return true;
        }
        if(action.equals("getInfoEx")){
            this.getInfoEx(args,callbackContext);
            return true;
        }

        // Returning false tells Cordova the action is unknown, and it reports an invalid-action
        // error to JavaScript.
        return false;
    }

    /**
     * Builds one flat JSON object in this order: device-info entries, fixed identity fields,
     * requested metadata values as strings, then nested "metadata" and "preference" objects. Later
     * puts overwrite earlier ones with the same key. args[0] must be an array of metadata key
     * names.
     */
    private void getInfo(JSONArray args,CallbackContext callbackContext) throws JSONException{
        JSONObject jo=new JSONObject();
        JSONObject metadataObj=new JSONObject();
        JSONObject preferencesObj=new JSONObject();

        // First, add device info
        synchronized (m_deviceInfo) {
            // Iterating a synchronizedMap requires holding the map's own lock, because the getAAID
            // thread may add entries at the same time.
            for (Map.Entry<String,String> kv:m_deviceInfo.entrySet()) {
                jo.put(kv.getKey(),kv.getValue());
            }
        }


        // These overwrite same-named device entries; "os" repeats the value pluginInitialize
        // already stored.
        jo.put("udid",m_device_uuid);
        jo.put("channelName",m_channelName);
        jo.put("siteName",m_siteName);
        jo.put("contentRealm",m_contentRealm);
        jo.put("os","android");

        // Then, Bundle info
        try {
            Context c=cordova.getActivity().getApplicationContext();
            ApplicationInfo aInfo = c.getPackageManager().getApplicationInfo(m_android_package_name, PackageManager.GET_META_DATA);

            Bundle metaData=aInfo.metaData;

            // If args[0] is not an array, the JSONException is caught below and both the requested
            // keys and the metadata dump are skipped, but preferences are still returned.
            JSONArray propList=args.getJSONArray(0);
            for (int i=0;i<propList.length();i++){
                String propKey=propList.getString(i);
                if(metaData.containsKey(propKey)){
                    Object val=metaData.get(propKey);
                    // Values are converted with toString, so an integer meta-data value of 5
                    // becomes "5".
                    jo.put(propKey,val.toString());
                }
            }

            // Continue creating json object with all metaData
            for (String k:metaData.keySet()) {
                Object v=metaData.get(k);
                try {
                    // Bundle values that JSONObject rejects are skipped one at a time without
                    // ending the loop.
                    metadataObj.put(k, v);
                }catch(Exception e){
                }
            }

        } catch (Exception ex) {
        }

        // Add user preference data, all exposed via getAll()
        for (Map.Entry<String,?> k :webView.getPreferences().getAll().entrySet()) {
            preferencesObj.put(k.getKey(),k.getValue());
        }
        jo.put("metadata",metadataObj);
        jo.put("preference",preferencesObj);


        callbackContext.success(jo);
    }

    /**
     * The sub-app id is given to the storage before the AppStart record is queued, and it is also
     * attached to crash reports under the key "AppID".
     */
    private void onSubAppStart(JSONArray args,CallbackContext callbackContext) throws JSONException {
        String subAppID=args.getString(0);
        s_dataStorage.setSubAppID(subAppID);
        s_dataStorage.QueueRecord(cordova.getActivity().getApplicationContext(),"AppStart");
        CrashReport.putUserData(cordova.getActivity().getApplicationContext(),"AppID",subAppID);
        callbackContext.success();
    }
    private void onLogin(JSONArray args,CallbackContext callbackContext) throws JSONException {
        // args[0] must be an object with an accountId field; otherwise the JSONException
        // propagates out of execute to Cordova.
        String accountId=args.getJSONObject(0).getString("accountId");
        s_dataStorage.setAccountID(accountId);
        s_dataStorage.QueueRecord(cordova.getActivity().getApplicationContext(),"Logon");
        callbackContext.success();

    }

    private void onConsume(JSONArray args,CallbackContext callbackContext) throws JSONException {
        // The price is turned into text with Double.toString, so 6 is stored as "6.0" and 1.5 as
        // "1.5".
        Double price =args.getDouble(0);
        String itemName =args.getString(1);
        Map<String,String> data=new HashMap<>();

        data.put("ItemName",itemName);
        data.put("Price",price.toString());

        s_dataStorage.QueueRecord(cordova.getActivity().getApplicationContext(),"Consume",data);
        callbackContext.success();
    }


    /**
     * Arguments come in this order: order id, amount, pay method, item name. An amount of 30 is
     * stored as "30.0".
     */
    private void onPay(JSONArray args,CallbackContext callbackContext) throws JSONException {
        String orderID =args.getString(0);
        Double currency=args.getDouble(1);
        String payMethod=args.getString(2);
        String itemName = args.getString(3);
        Map<String,String> data=new HashMap<>();

        data.put("PayMethod",payMethod);
        data.put("OrderID",orderID);
        data.put("Currency",currency.toString());
        data.put("ItemName",itemName);

        s_dataStorage.QueueRecord(cordova.getActivity().getApplicationContext(),"Pay",data);
        callbackContext.success();
    }

    /**
     * Every value is read with getString, which turns numbers and booleans into text, e.g. 3
     * becomes "3", and nested objects into their JSON text.
     */
    private void onEvent(JSONArray args,CallbackContext callbackContext) throws JSONException {
        args.getString(0);
        JSONObject eventData=args.getJSONObject(0);
        Map<String,String> mapData=new HashMap<>();
        Iterator<String> iter = eventData.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            String val = eventData.getString(key);
            mapData.put(key, val);
        }


        s_dataStorage.QueueRecord(cordova.getActivity().getApplicationContext(),"Event",mapData);
        callbackContext.success();
    }
    /**
     * Flattens the data the same way onEvent does, but the record name comes from args[0] and the
     * data from args[1].
     */
    private void onPublicEvent(JSONArray args,CallbackContext callbackContext) throws JSONException {
        String eventID =args.getString(0);
        JSONObject eventData=args.getJSONObject(1);
        Map<String,String> mapData=new HashMap<>();
        Iterator<String> iter = eventData.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            String val = eventData.getString(key);
            mapData.put(key, val);
        }


        s_dataStorage.QueueRecord(cordova.getActivity().getApplicationContext(),eventID,mapData);
        callbackContext.success();
    }




    @Override
    public void onPause(boolean multitasking){
        super.onPause(multitasking);
        // The lifecycle hooks also call RecordActive, so a day with no JavaScript calls still
        // produces an Active record when the app pauses or resumes.
        RecordActive();

    }
    @Override
    public void onResume(boolean multitasking){
        super.onResume(multitasking);
        RecordActive();

    }

    /**
     * Compares only DAY_OF_YEAR, not the year. With a stored 45, a call on day 45 queues nothing;
     * on day 46 it queues Active and stores 46. apply updates the in-memory preferences at once,
     * so a second call on the same day sees 46.
     */
    private void RecordActive(){
        Context context=cordova.getActivity().getApplicationContext();
        SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(context);
        int lastDay=pref.getInt(LAST_ACTIVE_RECORD_PREF_KEY,-1);

        int nowDay=Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        if(lastDay!=nowDay) {
            s_dataStorage.QueueRecord(context, "Active");
            pref.edit().putInt(LAST_ACTIVE_RECORD_PREF_KEY,nowDay).apply();
        }
    }




    // Priority: internal file, preference, external file; the ID is written back wherever it is missing
    private  String getUniqueID(CordovaInterface cordova,Map<String,String> sysInfo){
        Context context=cordova.getActivity().getApplicationContext();


        byte [] retData = null;

        // mainFile is null when external storage is not mounted; the read and write helpers accept
        // null and do nothing.
        File mainFile=GetUUIDStorageFile();
        File internalDir=context.getFilesDir();
        String internalFilePath=internalDir.getAbsolutePath()+ File.separator+PRIVATE_ID_FILE_NAME;
        File internalFile=new File(internalFilePath);


        byte[] intID=tryReadIDFromFile(internalFile);
        byte[] extID=tryReadIDFromFile(mainFile);
        byte[] prefID=tryReadIDFromPref(context,PRIVATE_ID_PREF_KEY);

        if(intID!=null){
            retData=intID;
        }else if(prefID!=null){
            retData=prefID;
        }else if(extID!=null){
            retData=extID;
        }

        // A new id is made only when none of the three stores holds a valid one; it is then the
        // MAC hash or random bytes.
        if(retData==null){
            retData=GenerateDeviceID(context, sysInfo);
        }


        // A store that already holds an id is left as it is, even if it differs. With internal "A"
        // and preference "B", the result is "A" and nothing is written.
        if(intID==null){
            tryWriteIDToFile(retData,internalFile);
        }
        if(prefID==null){
            tryWriteIDToPref(context,retData,PRIVATE_ID_PREF_KEY);
        }
        if(extID==null){
            tryWriteIDToFile(retData,mainFile);
        }

        // The 16 bytes become 32 lower-case hex characters.
        return byte2Hex(retData);
    }

    private byte[] tryReadIDFromFile(File f){
        byte [] retVal=null;

        if(f!=null && f.exists() && f.canRead()){
            try {
                FileInputStream fs = new FileInputStream (f);
                byte[] idstorage=new byte[16];
                // A single read of at most 16 bytes. A shorter result gives null, and bytes beyond
                // the first 16 are ignored.
                int nBytesRead=fs.read(idstorage,0,16);
                fs.close();
                if(16==nBytesRead){
                    retVal=idstorage;
                }

            }catch(IOException e){

            }
        }
        // Filter out empty record
        if (Arrays.equals(retVal, new byte[16]))
            return null;

        return retVal;
    }

    private  void tryWriteIDToFile(byte[] id, File f){
        if(f==null){
            return;
        }
        try{
            // Makes the parent directory first, because createNewFile fails when the directory is
            // missing.
            String parentDir= f.getParent();
            File dir=new File(parentDir);
            if(!dir.exists()) {
                dir.mkdirs();
            }

            // Writes only when createNewFile creates the file now, so an existing file is never
            // overwritten, whatever it contains.
            if(dir.exists() && f.createNewFile()){
                try (FileOutputStream fs = new FileOutputStream(f)) {
                    fs.write(id);
                }
            }
        }catch (IOException e){

        }
    }


    private byte[] tryReadIDFromPref(Context context,String key){
        byte [] retData=null;
        try {
            SharedPreferences pref= PreferenceManager.getDefaultSharedPreferences(context);
            // A stored string that decodes to anything other than 16 bytes counts as absent;
            // Base64 decode errors are swallowed.
            String idString=pref.getString(PRIVATE_ID_PREF_KEY,null);
            if(idString!=null){
                retData=Base64.decode(idString, Base64.DEFAULT);
                if(retData.length!=16){
                    retData=null;
                }
            }

        }catch(Exception e){

        }

        return retData;
    }

    private void tryWriteIDToPref(Context context, byte[] id,String key){
        try{
            SharedPreferences pref= PreferenceManager.getDefaultSharedPreferences(context);
            if(pref!=null) {
                SharedPreferences.Editor ed=pref.edit();
                // Base64.DEFAULT adds a trailing newline, which Base64.decode in the reader
                // accepts.
                ed.putString(key, Base64.encodeToString(id, Base64.DEFAULT));
                // commit writes synchronously, so the value is saved before getUniqueID returns.
                ed.commit();
            }
        }catch (Exception e){

        }
    }



    private String byte2Hex(byte[] b) {

        String result = "";
        for (int i = 0; i < b.length; i++) {
            // Adding 0x100 forces three hex digits, and substring(1) keeps the low two, giving
            // zero-padded lower-case output. Byte 0x0A becomes 0x10A, then "10a", then "0a"; byte
            // 0xFF becomes "1ff", then "ff".
            result += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
        }
        return result;
    }



    // Location of the shared ID file: <external storage>/tencent/.sdadtracid, or null if not mounted
    private File GetUUIDStorageFile(){
        String sdcardState = Environment.getExternalStorageState();
        if ( Environment.MEDIA_MOUNTED.equals(sdcardState) ){
            File sdCardRootDir = Environment.getExternalStorageDirectory();



            // Reading or writing here depends on access to external storage. A failure shows up as
            // a null read or a swallowed IOException, not an error.
            String idFilepath = sdCardRootDir.getAbsolutePath()+File.separator+"tencent"+File.separator+ID_FILE_NAME;
            return new File(idFilepath);


        } else {

            return null;
        }
    }



    private String md5Hex (byte[] data) throws NoSuchAlgorithmException{
        // The 16-byte digest becomes a 32-character lower-case hex string.
        return byte2Hex(MessageDigest.getInstance("MD5").digest(data));
    }



    // MD5 of the UTF-8 bytes of text, giving a 16-byte binary id; leadByte is not used
    private byte[] hashString(String text,int leadByte){
        byte[] retVal=null;

        try {
            retVal=MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));

        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
        }
        return retVal;
    }


    /**
     * With a MAC, the id is the MD5 of the upper-case MAC text, so regenerating it on the same
     * hardware gives the same bytes. Without one, it is 16 random bytes. The "mac" entry exists
     * only because getDeviceInfo stores it before calling getUniqueID.
     */
    private  byte[] GenerateDeviceID(Context context,Map<String,String> currentInfo){
        byte[] retVal=null;
        if(currentInfo.containsKey("mac")){
            retVal=hashString(currentInfo.get("mac"),3);
        }
        if(retVal==null){
            retVal=GenerateRandomID(context);
        }

        return retVal;
    }
    private byte[] GenerateRandomID(Context context){
        SecureRandom random=new SecureRandom();
        byte[] bytes=new byte[16];
        // Sixteen bytes, the exact length the file and preference readers accept.
        random.nextBytes(bytes);

        return bytes;
    }



    /**
     * The order matters: telephony and MAC data are collected first because getUniqueID reads the
     * "mac" entry. The later details do not affect the id.
     */
    private  Map<String,String> getDeviceInfo(CordovaInterface cordova){
        Map<String,String> retVal=Collections.synchronizedMap(new HashMap<String,String>());
        GetIMEI(retVal);

        String macAddress=getMac(cordova.getActivity().getApplicationContext());
        if(macAddress!=null){
            retVal.put("mac",macAddress);
        }

        String uniqueID=getUniqueID(cordova,retVal);
        retVal.put("uuid",uniqueID);

        getDeviceModelInfo(retVal);
        getDeviceOSInfo(retVal);
        getSoftwareEnv(retVal);
        getUserPref(retVal);
        return retVal;
    }
    private void getDeviceModelInfo(Map<String,String> retVal){
        if(!Build.MANUFACTURER.isEmpty()) {
            retVal.put("manufacturer", Build.MANUFACTURER);
        }
        if(!Build.MODEL.isEmpty()) {
            retVal.put("model", Build.MODEL);
        }

        String hwserial=null;
        // From API 26 the serial comes from Build.getSerial, which needs READ_PHONE_STATE; without
        // it hwserial stays null. Older versions read Build.SERIAL directly.
        if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.O){
            // Need READ_PHONE_STATE to access serial
            if(hasPermission("android.permission.READ_PHONE_STATE")) {
                try{
                    hwserial = Build.getSerial();
                }catch (SecurityException e){

                }

            }
        }else{
            hwserial=Build.SERIAL;
        }


        // "unknown" is the value Build reports when the serial is unavailable, so it is not
        // stored.
        if (hwserial!=null && !hwserial.equals("unknown")){
            retVal.put("hw_serial",hwserial);
        }


        Display display=cordova.getActivity().getWindowManager().getDefaultDisplay();
        Point outSize = new Point();
        // getSize reports the current orientation's size, which may leave out system decorations,
        // so width and height swap when the device rotates.
        display.getSize(outSize);
        int displayWidth=outSize.x;
        int displayHeight=outSize.y;
        retVal.put("displayWidth",Integer.toString(displayWidth));
        retVal.put("displayHeight",Integer.toString(displayHeight));

    }


    private void getDeviceOSInfo(Map<String,String> retVal){
        retVal.put("os_release",Build.VERSION.RELEASE);
        retVal.put("os_api",Integer.toString(Build.VERSION.SDK_INT));
    }


    private void getSoftwareEnv(Map<String,String> retVal){

        try {
            PackageInfo pInfo=null;

            // Each API level finds the WebView package differently. A null pInfo or a package that
            // is not found throws, which is caught below, so WebviewVer is simply absent.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                pInfo = WebView.getCurrentWebViewPackage();
            }
            else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                Class<?> webViewFactory = Class.forName("android.webkit.WebViewFactory");
                Method method = webViewFactory.getMethod("getLoadedPackageInfo");
                pInfo = (PackageInfo) method.invoke(null);
            }else{
                pInfo=cordova.getActivity().getPackageManager().getPackageInfo("com.google.android.webview", 0);
            }

            retVal.put("WebviewVer",pInfo.versionName);

        }catch(Exception e){
        }

        // Stored only when the installer is known, because getInstallerPackageName turns "" into
        // null.
        String installerPackageName=getInstallerPackageName();
        if(installerPackageName!=null){
            retVal.put("installFrom",installerPackageName);
        }
    }

    // Collects telephony identifiers and carrier/SIM region codes
    private  void GetIMEI(Map<String,String> retVal){
        TelephonyManager tm = (TelephonyManager)cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);


        String imei=null,imsi=null,simSN=null,android_id=null,mcc=null,mnc=null;



        // From API 26 getImei is used. If it is null, getMeid is tried, and an all-zero MEID is
        // thrown away.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            try{
                imei = tm.getImei();
                if (imei == null) {
                    imei = tm.getMeid();
                    if ("000000000000000".equals(imei)) {
                        imei = null;
                    }
                }
            }catch(SecurityException e){

            }

        }else{
            try{
                imei=tm.getDeviceId();
            }catch(SecurityException e){

            }
        }
        // Each read has its own catch, so a missing permission for one identifier does not skip
        // the others.
        try {
            imsi = tm.getSubscriberId();
        }catch(SecurityException e){

        }
        try{
            simSN = tm.getSimSerialNumber();
        }catch(SecurityException e){

        }


        try{
            android_id = Settings.Secure.getString(cordova.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        }catch (Exception e){

        }

        String mccmnc=null;
        try{
            // The SIM operator is used only when the SIM is ready; a null result falls back to the
            // registered network operator.
            if(TelephonyManager.SIM_STATE_READY==tm.getSimState()) {
                mccmnc = tm.getSimOperator();

            }
            if(mccmnc==null){
                mccmnc=tm.getNetworkOperator();
            }
            // The first three digits are the MCC and the rest the MNC, e.g. "31026" gives "310"
            // and "26". Strings of three characters or fewer are ignored.
            if(mccmnc!=null && mccmnc.length()>3){
                mcc=mccmnc.substring(0,3);
                mnc=mccmnc.substring(3);
            }
        }catch(Exception e){

        }







        // From API 30 each active modem slot is tried in order and the first non-empty code wins.
        // Before that, only the default slot is read.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) {
            int nSlots=tm.getActiveModemCount();
            String cellNetworkRegion;
            for(int i=0;i<nSlots;i++){
                cellNetworkRegion= tm.getNetworkCountryIso(i);
                if(cellNetworkRegion!=null && !cellNetworkRegion.isEmpty()) {
                    // ISO country codes come in lower case, so "us" is stored as "US".
                    retVal.put("CarrierCountryCode", cellNetworkRegion.toUpperCase());
                    break;
                }
            }
        }else {
            String cellNetworkRegion= tm.getNetworkCountryIso();
            if (cellNetworkRegion != null && !cellNetworkRegion.isEmpty()) {
                retVal.put("CarrierCountryCode", cellNetworkRegion.toUpperCase());

            }
        }

        //NOTE:
        // SimcardRegion is which country the SIM is issued
        // NetworkRegion is which country the current connected BTS is
        // For foreign SIM,they may not be same
        String simcardRegion= tm.getSimCountryIso();
        if(simcardRegion!=null && !simcardRegion.isEmpty()){
            retVal.put("SimCountryCode",simcardRegion.toUpperCase());
        }

        // Only identifiers that were actually read are stored; a missing permission leaves the key
        // absent rather than empty.
        if(imei!=null){
            retVal.put("imei",imei);
        }
        if(imsi!=null){
            retVal.put("imsi",imsi);
        }

        if(simSN!=null){
            retVal.put("sim_sn",simSN);
        }

        if(android_id!=null){
            retVal.put("android_id",android_id);
        }


        // MCC and MNC are always stored together, because both are set in the same branch.
        if(mcc!=null){
            retVal.put("MCC", mcc);
            retVal.put("MNC", mnc);
        }

    }

    private void getUserPref(Map<String,String> retVal){
        Locale userLocale;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
            // From API 24 the first entry of the locale list is the user's main locale; older
            // versions use the single configuration locale.
            userLocale = cordova.getContext().getResources().getConfiguration().getLocales().get(0);
        }else{
            userLocale=cordova.getContext().getResources().getConfiguration().locale;
        }

        String countryCode=userLocale.getCountry();


        // Only keep ISO 3166 alpha-2 country codes
        if(countryCode.length()==2){
            retVal.put("countryCode",countryCode.toUpperCase());
        }
    }





    /**
     * Gets the MAC address of the wlan0 interface, falling back to
     * WifiManager when android.permission.ACCESS_WIFI_STATE is granted.
     * Returns null if no valid, non-virtual MAC address can be read.
     */
    String getMac(Context context) {
        String retVal=null;

        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // Only the interface named wlan0 is considered; every other interface is skipped.
                if (!networkInterface.getName().equalsIgnoreCase("wlan0")) continue;
                byte[] addr = null;

                try {
                    addr = networkInterface.getHardwareAddress();
                }catch(SocketException e){

                }
                if (addr != null && addr.length != 0) {
                    StringBuilder buf = new StringBuilder();
                    for (byte b : addr) {
                        // %02X prints each byte as two upper-case hex digits, treating negative
                        // bytes as unsigned. The trailing colon is then removed, e.g. bytes 0x0A
                        // and 0xFF give "0A:FF".
                        buf.append(String.format("%02X:", b));
                    }
                    if (buf.length() > 0) {
                        buf.deleteCharAt(buf.length() - 1);
                    }
                    retVal= buf.toString();
                    break;
                }
            }

        }catch(Exception e){

        }

        try{
            // WifiManager is asked only when wlan0 gave nothing and ACCESS_WIFI_STATE is granted.
            if(retVal==null && hasPermission("android.permission.ACCESS_WIFI_STATE")){
                WifiManager wifimgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if(wifimgr.isWifiEnabled()){
                    WifiInfo wi=wifimgr.getConnectionInfo();
                    if(wi!=null){
                        String wifiMac=wi.getMacAddress();
                        if(wifiMac!=null){
                            retVal=wifiMac;
                        }
                    }
                }
            }
        }catch(Exception e){

        }

        // We don't collect virtual interface address,just return null here.
        if(retVal!=null){
            retVal=retVal.toUpperCase();
            // Newer Android versions return 02:00:00:00:00:00 in place of the real address, so
            // that prefix and the all-zero address are treated as no address.
            if(retVal.equals("00:00:00:00:00:00") || retVal.startsWith("02:00:00:")){
                retVal=null;
            }
            else if(!macPattern.matcher(retVal).matches()){
                retVal=null;
            }
        }
        return retVal;
    }
    private  void getAAID(Map<String,String> retVal) {
        try {
            // Play services is reached through reflection, so the plugin runs without it. A
            // missing class or method, or an error from the call, lands in the catch and no aaid
            // is added.
            Class<?> clsAAIDClient=Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");

            Class [] cArg=new Class[1];
            cArg[0]=Context.class;


            Method mgetAdvertisingIdInfo = clsAAIDClient.getMethod("getAdvertisingIdInfo", cArg);

            Object adInfo = mgetAdvertisingIdInfo.invoke(null, cordova.getActivity().getApplicationContext());
            Method mgetId = adInfo.getClass().getMethod("getId");
            Method misLimitAdTrackingEnabled= adInfo.getClass().getMethod("isLimitAdTrackingEnabled");
            String aaid=(String)mgetId.invoke(adInfo);
            Boolean isLAT=(Boolean)misLimitAdTrackingEnabled.invoke(adInfo);
            if (aaid != null && aaid.length()>0) {
                retVal.put("aaid",aaid);
                // "1" means limit-ad-tracking is on. Both keys are added only when the id is
                // non-empty.
                retVal.put("aaidLimited",isLAT?"1":"0");
            }



        } catch (Exception e) {
            Log.d(TAG,"google env not present,no aaid collected");
        }
    }




    boolean hasPermission(String perm){
        // Checks the permission recorded for this app's own package and asks the user nothing;
        // true only when it is granted.
        return (cordova.getActivity().getApplicationContext().getPackageManager().checkPermission(perm,m_android_package_name)==PackageManager.PERMISSION_GRANTED);
    }


    void isPackageInstalled(JSONArray args,CallbackContext callbackContext) throws JSONException {
        String packageName=args.getString(0);

        try {
            // getPackageInfo throws NameNotFoundException for an unknown package, which is printed
            // and reported as 0; a found package gives 1.
            PackageInfo packageInfo = cordova.getContext().getPackageManager().getPackageInfo(packageName, 0);
            if (packageInfo != null) {
                callbackContext.success(1);
                return;
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        callbackContext.success(0);

    }

    /**
     * Returns a two-element array: the runtime class name of the ApplicationInfo object, then an
     * object mapping every public field name to its value, read through reflection. Values that
     * JSONObject rejects are skipped.
     */
    private void getInfoEx(JSONArray args,CallbackContext callbackContext){
        JSONArray ja=new JSONArray();

        JSONObject jo=new JSONObject();


        ApplicationInfo ainfo=cordova.getContext().getApplicationInfo();
        ja.put(ainfo.getClass().getName());

        for(Field f:ainfo.getClass().getFields()){
            if(!f.isEnumConstant()){
                try{
                    Object val= f.get(ainfo);
                    jo.put(f.getName(),val);
                }catch(IllegalAccessException | JSONException e){
                }
            }
        }

        ja.put(jo);

        callbackContext.success(ja);

    }

    private String getInstallerPackageName(){

        String result=null;

        try {
            result=cordova.getContext().getPackageManager().getInstallerPackageName(cordova.getContext().getPackageName());
        }catch(Exception e){

        }

        // An empty installer name is turned into null, so callers need only a null check.
        if(result!=null && result.isEmpty()){
            result=null;
        }

        return result;

    }


    /**
     * Opens the system uninstall screen for this app's own package and ignores args. success is
     * sent once the intent starts, not after the user decides.
     */
    private void uninstallPackage(JSONArray args,CallbackContext callbackContext){
        String packageName = cordova.getContext().getPackageName();
        Intent intent = new Intent(Intent.ACTION_DELETE);
        intent.setData(Uri.parse("package:" + packageName));
        cordova.getContext().startActivity(intent);
        callbackContext.success();
    }



    /**
     * args[0] is Base64 text of one or more X.509 certificates in DER or PEM form. Each parsed
     * certificate is encoded again as DER and returned as Base64 text, with DEFAULT line breaks,
     * in a JSON array.
     */
    private void certParse(JSONArray args,CallbackContext callbackContext){
        JSONArray retVal=new JSONArray();
        try {

            String base64EncodedContent=args.getString(0);
            byte[] certContent = Base64.decode(base64EncodedContent, Base64.DEFAULT);

            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            Collection c = cf.generateCertificates(new ByteArrayInputStream(certContent));
            Iterator i = c.iterator();
            while(i.hasNext()) {
                Certificate cert = (Certificate)i.next();
                System.out.println(cert);

                byte[] keyBytes = cert.getEncoded();

                String encodedKey = Base64.encodeToString(keyBytes, Base64.DEFAULT);

                retVal.put(encodedKey);
            }
        }catch(JSONException | CertificateException e){
            e.printStackTrace();
            // A bad argument or a failed certificate parse sends the exception message to the
            // error callback and skips the success result.
            callbackContext.error(e.getMessage());
            return;
        }

        // Input that holds no certificates gives an empty array with OK status.
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK,retVal));
    }



}
