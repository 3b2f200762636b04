/*
 * Keeps the app's configuration and the user's state as two JSON objects loaded from one private
 * file, and builds a shared map from them: animation groups, sorted bundles, sorted plans and the
 * active bundle name. loadAppData must run first. On a fresh install it seeds the private file
 * from a raw resource and unpacks a bundled zip to external storage, then it parses the file and
 * fills the map. Setters change the user JSON, rebuild the map where needed and rewrite the whole
 * file through updateDatabase. updateVersion merges server diffs into the app JSON, applies coin
 * changes, queues asset updates and hands preview downloads to the activity's download thread.
 */
package com.draviria.talkinganimals;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.draviria.talkinganimals.Log.Log;
import com.draviria.talkinganimals.constants.CONSTANTS;
import com.draviria.talkinganimals.constants.Consts;
import com.draviria.talkinganimals.download.DownloadDataGroup;
import com.draviria.talkinganimals.events.EventManager;
import com.draviria.talkinganimals.model.AnimationGroup;
import com.draviria.talkinganimals.model.PurchaseBundle;
import com.draviria.talkinganimals.model.TABundle;
import com.draviria.talkinganimals.utils.Utility;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DataManager class performing the data operation for the application resources.
 * 
 */
public class DataManager {
  /**
   * Parsed "app_data" section holding the animation, bundle_group, plan and game_param arrays plus
   * global_version. The lookups below read it, and updateVersion replaces it wholesale.
   */
  private static JSONObject appJson;
  /**
   * Parsed "user_data" section holding per-user values such as coin_balance, active_bundle,
   * timestamps and the purchased, downloaded and pending name lists. Every setter changes it in
   * place and then saves it together with appJson.
   */
  private static JSONObject userJson;
  /**
   * Activity captured by loadAppData. Saves, popups, connectivity checks and downloads all go
   * through it, so they need loadAppData to have run.
   */
  private static TalkingAnimalsActivity mActivity;

  private static String TAG = "TalkingAnimals:DataManager";

  /**
   * Shared resource map filled by updateAppResourcesFromJSON under "animation_group",
   * "bundle_group", "plan" and "active_bundle". The "window" entry read when building animation
   * groups is not put here by any method of this class.
   */
  private static Map<String, Object> mAppResources = new HashMap<String, Object>();

 /**
  * Interface method to get the application resources.
  * @return Map mAppResources, map containing application resources.
  */
  public static Map<String, Object> getAppResources() {
    // Returns the live map rather than a copy, so holders of it see each rebuild's replacement
    // lists.
    return mAppResources;
  }
  /**
   * This method checks whether external storage of the device is accessible.
   * It return true if the external storage is accessible otherwise false. 
   */
  public static boolean mediaUsable() {
    // Check if memory card is available
    String state = Environment.getExternalStorageState(); 
    return Environment.MEDIA_MOUNTED.equals(state);
  }  
  
  /**
   * Interface method that loads the applications data and assets.
   * @jsonFile The application JSON file to be read.
   * @resourceId The raw resource ID.
   * @activity The current activity context.
   */
  public static void loadAppData(String jsonFile, Integer resourceId, TalkingAnimalsActivity activity) {
    // Stored before anything else so that every later save and popup has an activity to work
    // through.
    mActivity = activity;
    // app starting for the first time after install
    if (activity.fileList()==null || activity.fileList().length==0) {
      // An empty private file list is taken as a fresh install. The default JSON is copied in and
      // the asset zip is unpacked before the read below.
      afterInstall(jsonFile, resourceId, activity);
    }

    // If the file is still missing, loadResource restores it from resourceId. On a parse failure
    // it returns an empty object, and intializeApp then logs the missing sections.
    JSONObject json = loadResource(jsonFile, resourceId, activity);
    intializeApp(json);
  }

  /**
   * This method copies the default application data from the raw resource to internal storage
   * and unzips assets.zip from the assets folder to the external storage of the device.
   * @jsonFile The application JSON file to be read.
   * @resourceId The raw resource ID.
   * @activity The current activity context.
   */
  private static void afterInstall(String jsonFile, Integer resourceId, Activity activity) {
    copyFromDefaultData(resourceId, jsonFile, activity);
    appAssetsReset("assets.zip", activity);
  }
  
  /**
   * Reads and parses the named private file. On FileNotFoundException with a resource ID, it
   * copies the raw default in and calls itself once with a null ID, so a second miss is logged
   * instead of looping. Any failure leaves an empty JSONObject as the result.
   */
  private static JSONObject loadResource(String resource, Integer resourceId, Activity activity) {
    JSONObject json = new JSONObject();
    try {
      FileInputStream fis = activity.openFileInput(resource);
      String jsonData = Utility.readTextFile(fis);
      json = new JSONObject(jsonData);
      Log.i(TAG, "################json from "+resource+" in loadResource: " + json.toString());
    } catch (FileNotFoundException e) {
      if (resourceId != null) {
        // Restore the data file from the default raw resource
        Log.d(TAG, "Calling reset, Can't find local resource: " + resource);
        json = appDataReset(resourceId, resource, activity);
      } else {
        Log.e(TAG, "Can't find raw resource: " + resource);
        EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
        e.printStackTrace();
      }
    } catch (JSONException e) {
      Log.d(TAG, "JSONException in loadResource");
      EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
      e.printStackTrace();
    }
    return json;
  }

  /**
   * Overwrites the private file with the raw default and re-reads it. Passing null as the ID stops
   * loadResource from resetting again.
   */
  private static JSONObject appDataReset(Integer resourceId, String resource, Activity activity) {
    copyFromDefaultData(resourceId, resource, activity);
    return loadResource(resource, null, activity);
  }

  private static void appAssetsReset(String resource, Activity activity) {
    // The location "/" is appended to the external storage path, so the archive unpacks at that
    // path's root.
    unzipAssetToExternalStorage(resource, "/", activity);
  }

  /**
   * Splits the file into appJson and userJson and builds the resource map. A missing section
   * throws JSONException, which is logged, and the map is not rebuilt on that call.
   */
  private static void intializeApp(JSONObject json) {
    try {
      appJson = json.getJSONObject("app_data"); 
      userJson = json.getJSONObject("user_data");
      if(userJson != null)
      {
        Log.d("TALKING_ANIMALS", "user json read: " + userJson.toString());
      }
      
      updateAppResourcesFromJSON();
    } catch (JSONException e) {
      Log.d(TAG, "JSONException in initializeApp");
      EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
      e.printStackTrace();
    }
  }

  /**
   * Rebuilds every list from scratch on each call, which is why setters that change userJson call
   * it to refresh derived bundle state. Bundles are sorted by their own compareTo, and so are
   * plans. Arrays are processed in order, so a JSON error in a later array leaves the earlier
   * entries already replaced.
   */
  private static void updateAppResourcesFromJSON() throws JSONException {
    // Add Animation groups
    JSONArray agJsonList = appJson.getJSONArray("animation_group");
    List<AnimationGroup> agList = new ArrayList<AnimationGroup>();
    for (int i=0; i<agJsonList.length(); i++) {
      // Each group receives the full animation array and the "window" entry, which is null unless
      // something outside this class put it into the map.
      AnimationGroup ag = new AnimationGroup(
          agJsonList.getJSONObject(i), 
          appJson.getJSONArray("animation"), 
          (Map<String, Object>)mAppResources.get("window"));
      agList.add(ag);
    }
    mAppResources.put("animation_group", agList);

    // Add Bundles
    JSONArray bJsonList = appJson.getJSONArray("bundle_group");
    List<TABundle> bList = new ArrayList<TABundle>();
    for (int i=0; i<bJsonList.length(); i++) {
      // Bundles are also given userJson and the map itself, so any change to user data needs a
      // rebuild before the bundles reflect it.
      TABundle tb = new TABundle(bJsonList.getJSONObject(i),
          appJson.getJSONArray("animation"),
          userJson,
          mAppResources);
      bList.add(tb);
    }
    Collections.sort(bList);
    mAppResources.put("bundle_group", bList);   
    	
    // Add Plans
    JSONArray cJsonList = appJson.getJSONArray("plan");
    List<PurchaseBundle> cList = new ArrayList<PurchaseBundle>();
    
    for (int i=0; i<cJsonList.length(); i++) {
      PurchaseBundle pb = new PurchaseBundle(cJsonList.getJSONObject(i));
      cList.add(pb);
    }
    Collections.sort(cList);
    mAppResources.put("plan", cList);

    // Only the name is stored here; getActiveBundle resolves it against the sorted bundle list.
    mAppResources.put("active_bundle", userJson.getString("active_bundle"));

	  Log.d("TALKING_ANIMALS","##################Active bundle: "+ userJson.getString("active_bundle")); 

  }

  @SuppressWarnings("unused")
  private static boolean downloadPending(String type, String name) {
    boolean result=false;
    try {
      JSONArray pendingDownloads = userJson.getJSONArray(type);
      if (Utility.findInArray(pendingDownloads, name) != null) {
        result = true;
      }
    } catch (JSONException e) {
      EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
      e.printStackTrace();
    }
    return result;
  }

  /**
   * Copies the raw resource text unchanged into the private file named resource, replacing any
   * existing file.
   */
  private static void copyFromDefaultData(int resourceId, String resource, Activity activity) {
    // load default data from the raw resource
    InputStream inputStream = activity.getResources().openRawResource(resourceId);
    String str=Utility.readTextFile(inputStream);

    Log.d("TALKING_ANIMALS", "#####################################copying from default data" + str);
    writeToInternalStorage(str, resource, activity);
  }
  
  /**
   * Writes str in the platform default charset with MODE_PRIVATE, which truncates any existing
   * file. Errors are logged and swallowed, so callers get no signal that the write failed.
   */
  private static void writeToInternalStorage(String str, String filename, Activity activity) {
    try {
      FileOutputStream fos;
      fos = activity.openFileOutput(filename, Activity.MODE_PRIVATE);
      fos.write(str.getBytes());
      fos.close();
    } catch (FileNotFoundException e) {
      EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
      e.printStackTrace();
    } catch (IOException e) {
      EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
      e.printStackTrace();
    }
  } 
  
  /**
   * Opens the zip from the APK's assets and streams it to the external storage path plus location.
   * Any exception, including a missing asset, is logged and ignored.
   */
  private static void unzipAssetToExternalStorage(String zipFile, String location, Activity activity) {
    try {   
      AssetManager assetManager = activity.getResources().getAssets();
      InputStream fin = assetManager.open(zipFile);
      ZipInputStream zin = new ZipInputStream(fin);  
      unzip(zin, CONSTANTS.EXTERNAL_STORAGE_PATH + location);
    }
    catch(Exception e) {
      EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
      Log.e(TAG, "####################Unzip to external Storage failed ", e);
    }
  }
  
  /**
   * Extracts every entry of zin under location. Entry names are appended directly, so location
   * must end with a separator. Directory entries go through dirChecker, and file entries are
   * copied in 2048-byte chunks. Parent directories of a file entry are made only by earlier
   * directory entries. The first exception ends extraction and leaves the entries already written
   * in place.
   */
  private static void unzip(ZipInputStream zin, String location) {
    try {
      ZipEntry ze;
      // The trailing separator makes the prefix test below match whole path components. For
      // example, root /a/b/ accepts /a/b/c/ but not /a/bc/.
      String canonicalRoot = new File(location).getCanonicalPath() + File.separator;
      while ((ze = zin.getNextEntry()) != null){
        Log.d(TAG, "##########################Unzipping " + ze.getName());

        // skip entries that would land outside the target directory
        if (!(new File(location + ze.getName()).getCanonicalPath() + File.separator).startsWith(canonicalRoot)) {
          continue;
        }
   
        if(ze.isDirectory()) {
          dirChecker(ze.getName(), location);
        } 
        else {
          byte[] buffer = new byte[2048];
          FileOutputStream fout = new FileOutputStream(location + ze.getName());
          BufferedOutputStream  bufferOut = new BufferedOutputStream(fout, buffer.length);
          int size;
          // read returns -1 at the end of the current entry, not at the end of the whole archive.
          while ( (size = zin.read(buffer, 0, buffer.length)) != -1 ) {
            bufferOut.write(buffer, 0, size);
          }
          bufferOut.flush();          
          bufferOut.close();
          // closeEntry moves the stream past this entry before getNextEntry runs again.
          zin.closeEntry();
          fout.close();
        }
      } 
      Log.d(TAG, "##########################Unzipping finished");
      // Closing the zip stream also closes the underlying input stream.
      zin.close();
    } catch(Exception e) {
      EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
      Log.e(TAG, "####################Unzip failed ", e);
    }
  }
  
  /**
   * Creates the directory and any missing parents, and leaves an existing directory alone.
   */
  private static void dirChecker(String dir, String location) {
    File f = new File(location + dir);
    if(!f.isDirectory()) {
      f.mkdirs();
    }
  }
  
  /**
   * Returns the user's "timestamp" value, or -1 if it is absent or not an int.
   */
  public static int getAppTime() {
    int retVal=-1;
    try {
      retVal = userJson.getInt("timestamp");
    } catch (JSONException e) {
      EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
      e.printStackTrace();
    }
    return retVal;
  }

  /**
   * Stores the time and saves. false means the put failed or updateDatabase reported a failure.
   */
  public static boolean setAppTime(int time) {
    try {
      userJson.put("timestamp", time);
    } catch (JSONException e) {
      EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
      e.printStackTrace();
      return false;
    }
    return updateDatabase();
  }

  /**
   * Serializes both sections back into one object with 4-space indentation and overwrites
   * app_data.json, so every setter persists all state, not just its own key. The method is
   * synchronized on the class, the same lock setLastJamTime takes. It returns true whenever
   * serialization succeeds, because writeToInternalStorage logs I/O errors instead of throwing
   * them.
   */
  public static synchronized boolean updateDatabase() {
    try {
      JSONObject json = new JSONObject();
      json.put("app_data", appJson);
      json.put("user_data", userJson);
      String data = json.toString(4);
      writeToInternalStorage(data, "app_data.json",  mActivity);
      return true;
    } catch (JSONException e) {
      EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Finds the entry in the game_param array whose "name" equals nameVal through
   * Utility.findByProperty. Returns null when the array itself is missing.
   */
  public static JSONObject getGameParamByName(String nameVal) {
    JSONObject object=null;
    try {
      JSONArray gameParams = appJson.getJSONArray("game_param");
      object = Utility.findByProperty("name", nameVal, gameParams);
    } catch (JSONException e) {
      EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
      e.printStackTrace();
    } 
    return object;
  }

  /**
   * This getter and the similar ones below read the "value" field of one named game parameter.
   * When that field is missing or has the wrong type, they fall back to the initial value: -1,
   * null, 0 or 10.
   */
  public static int getJamTriggeringThreshold() {
    int retVal=-1;
    try {
      retVal = getGameParamByName("jam_triggering_threshold").getInt("value");
    } catch (JSONException e) {
      EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
      e.printStackTrace();
    }
    return retVal;
  }

  /**
   * org.json's getDouble also accepts integer and numeric-string values, so a stored 2 returns
   * 2.0.
   */
  public static double getJamTriggeringFrequency() {
    double retVal=-1;
    try {
      retVal = getGameParamByName("jam_frequency").getDouble("value");
    } catch (JSONException e) {
      EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
      e.printStackTrace();
    }
    return retVal;
  }

  public static String getJamBundleName() {
    String retVal=null;
    try {
      retVal = getGameParamByName("jam_bundle").getString("value");
    } catch (JSONException e) {
      EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
      e.printStackTrace();
    }
    return retVal;
  }

  public static String getJamText() {
    String retVal=null;
    try {
      retVal = getGameParamByName("jam_text").getString("value");
    } catch (JSONException e) {
      EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
      e.printStackTrace();
    }
    return retVal;
  }

  public static int getAdJamTriggeringThreshold() {
    int retVal=-1;
    try {
      retVal = getGameParamByName("ad_jam_triggering_threshold").getInt("value");
    } catch (JSONException e) {
      EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
      e.printStackTrace();
    }
    return retVal;
  }

  public static double getAdJamTriggeringFrequency() {
    double retVal=-1;
    try {
      retVal = getGameParamByName("ad_jam_frequency").getDouble("value");
    } catch (JSONException e) {
      EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
      e.printStackTrace();
    }
    return retVal;
  }

  public static String getAdJamText() {
    String retVal=null;
    try {
      retVal = getGameParamByName("ad_jam_text").getString("value");
    } catch (JSONException e) {
      EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
      e.printStackTrace();
    }
    return retVal;
  }

  public static int getRateJamTriggeringThreshold() {
    int retVal=-1;
    try {
      retVal = getGameParamByName("rate_jam_triggering_threshold").getInt("value");
    } catch (JSONException e) {
      EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
      e.printStackTrace();
    }
    return retVal;
  }

  public static double getRateJamTriggeringFrequency() {
    double retVal=-1;
    try {
      retVal = getGameParamByName("rate_jam_frequency").getDouble("value");
    } catch (JSONException e) {
      EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
      e.printStackTrace();
    }
    return retVal;
  }

  public static String getRateJamText() {
    String retVal=null;
    try {
      retVal = getGameParamByName("rate_jam_text").getString("value");
    } catch (JSONException e) {
      EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
      e.printStackTrace();
    }
    return retVal;
  }

  /**
   * Returns coin_balance from userJson, or -1 when it cannot be read as an int.
   */
  public static int getCoinBalance() {
    int retVal=-1;
    try {
      retVal = userJson.getInt("coin_balance");
    } catch (JSONException e) {
      EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
      e.printStackTrace();
    }
    return retVal;
  }


  /**
   * Stores the balance, rebuilds the resource map and saves. If the rebuild fails, it returns
   * false without saving, though the new balance is already in userJson.
   */
  public static boolean setCoinBalance(int balance) {
    try {
      userJson.put("coin_balance", balance);
      updateAppResourcesFromJSON();
    } catch (JSONException e) {
      EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
      e.printStackTrace();
      return false;
    }
    return updateDatabase();
  } 
  
  /**
   * Builds a fresh TABundle for each bundle_group entry until the names match. The result is a new
   * object, not the instance held in the resource map, so changes to it do not reach that list.
   * Returns null when no entry matches.
   */
  public static TABundle getBundleByName(String name) {
    TABundle retVal=null;
    try {
      JSONArray bgJsonArr = appJson.getJSONArray("bundle_group");
      for (int i = 0; i<bgJsonArr.length(); i++)
      {
        TABundle tb = new TABundle(bgJsonArr.getJSONObject(i),
                             appJson.getJSONArray("animation"),
                             userJson, 
                             mAppResources);
                             
        if(tb.getName().equals(name))
        {
          retVal = tb;
          break;
        }
      }
      return retVal;
    } catch (JSONException e) {
      EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
      e.printStackTrace();
    }
    return retVal;
  }
  
  /**
   * Returns the raw JSON entry itself, so edits to it change appJson directly. Returns null when
   * no name matches or the array is missing.
   */
  public static JSONObject getJSONByBundleName(String name) {
    JSONObject retVal=null;
    try {
      JSONArray bgJsonArr = appJson.getJSONArray("bundle_group");
      for (int i = 0; i < bgJsonArr.length(); i++) {
        JSONObject tempJSON = bgJsonArr.getJSONObject(i);
        if(name.equals(tempJSON.getString("name"))) {
          retVal = tempJSON;
          break;
        }
      }
      return retVal;
    } catch (JSONException e) {
      EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
      e.printStackTrace();
    }
    return retVal;
  }

  /**
   * Same lookup as getJSONByBundleName, but over the plan array.
   */
  public static JSONObject getJSONByPurchaseName(String name) {
    JSONObject retVal=null;
    try {
      
      JSONArray bgJsonArr = appJson.getJSONArray("plan");
      for (int i = 0; i < bgJsonArr.length(); i++) {
        JSONObject tempJSON = bgJsonArr.getJSONObject(i);
        if(name.equals(tempJSON.getString("name"))) {
          retVal = tempJSON;
          break;
        }
      }
      return retVal;
    } catch (JSONException e) {
      EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
      e.printStackTrace();
    }
    return retVal;
  }

  /**
   * Appends the bundle name to purchased_bundles without checking for duplicates, rebuilds the map
   * so bundle state picks up the change, then saves.
   */
  public static boolean setPurchased(TABundle tb) {
    try {
      JSONArray purchasedBundleJson = userJson.getJSONArray("purchased_bundles");
      purchasedBundleJson.put(tb.getName());
      updateAppResourcesFromJSON();
    } catch (JSONException e) {
      EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
      e.printStackTrace();
      return false;
    }
    return updateDatabase();
  } 

  /**
   * Writes the current userJson together with the given app section, whereas updateDatabase uses
   * appJson. updateVersion relies on this to persist merged data before swapping appJson. The
   * output is unindented and goes through Utility.writeTextFile.
   */
  public static synchronized boolean updateFile(JSONObject jsonNew, Activity activity, String filename) {
    try {
      JSONObject json = new JSONObject();
      json.put("user_data", userJson);
      json.put("app_data", jsonNew);
      FileOutputStream fos = activity.openFileOutput(filename, Activity.MODE_PRIVATE);
      Utility.writeTextFile(fos, json.toString());
      Log.d(TAG,"Written file "+filename+" with "+json.toString());
      return true;
    } catch (FileNotFoundException e) {
      Log.e(TAG, "File: "+filename+" not found");
      EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
      e.printStackTrace();
    } catch (JSONException e) {
      EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Requests a diff from the server for the stored global_version and user ID. The diff is merged
   * into the app section read from the file, not into the in-memory appJson. The version tag is
   * copied over, the ucb_id tag triggers coin handling, and the three coin tags are otherwise
   * skipped. Every other tag is treated as an array of named objects merged by name. If anything
   * arrived, the file is rewritten, appJson is replaced and the map is rebuilt.
   */
  public static void updateVersion(Activity activity) {
    try {           
      String serverURL = "http://ta.server.example/ta/diff";
      Log.d(TAG,"Checking for updates");
      FileInputStream fis = activity.openFileInput("app_data.json");
      JSONObject json = new JSONObject(Utility.readTextFile(fis));
      JSONObject jsonNew = json.getJSONObject("app_data");
      boolean existUpdates = false;
      int myVersion = jsonNew.getInt("global_version");      
      // The query carries the local version, so version 7 sends version=7 along with the user ID.
      String url = serverURL+"?version="+myVersion+"&user_id="+ EventManager.getUserId();
      Log.d("TALKING_ANIMALS", "Reading from server uri: "+url);
      String jsonString = Utility.readFromUrl(url);
      // An empty or failed read ends the check without starting pending downloads.
      if(jsonString == null || jsonString.length() == 0)
      {
        return;
      }
      JSONObject jsonUpdate = new JSONObject(jsonString);
            Iterator<String> updateTags = jsonUpdate.keys();
      while(updateTags.hasNext())  {
         // Any key at all, even a skipped coin tag, marks the data as changed and causes a
         // rewrite.
         existUpdates = true;
         String tag = updateTags.next();
         if (tag.equals("global_version")) {
           int newVersion=jsonUpdate.getInt(tag);
           Log.d("TALKING_ANIMALS","new version is :"+newVersion);
           jsonNew.put(tag,newVersion);
         } else if (tag.equals("ucb_id")) {
           // Also handles coin_balance, daily_bonus and tapjoy_coins
           int newBalance = jsonUpdate.getInt("coin_balance");
           int dailyBonus = jsonUpdate.getInt("daily_bonus");
           int tapjoyBonus = jsonUpdate.getInt("tapjoy_coins");
           int ucbId = jsonUpdate.getInt("ucb_id");
           showCoinBalanceUpdate(ucbId, newBalance, dailyBonus, tapjoyBonus);
         } else {
           if (tag.equals("coin_balance") || tag.equals("tapjoy_coins") || tag.equals("daily_bonus")) {
             // these tags are to be handled in conjunction with tag "ucb_id"
             continue;
           }
           // Non-coin tags must map to arrays. Any other value throws, and the outer catch then
           // aborts the whole update, including the save.
           JSONArray updateList=jsonUpdate.getJSONArray(tag);
           JSONArray newList;
           // A tag absent locally is taken over whole, without the asset-version check below.
           try {
             newList=jsonNew.getJSONArray(tag);
           } catch(JSONException e) {
             jsonNew.put(tag,updateList);
             continue;
           }
           // Each incoming object replaces every local entry with the same name, or is appended if
           // none matched. For example, local [a, b] with update [b', c] becomes [a, b', c].
           for(int i=0;i<updateList.length();i++) {
             boolean updated = false;
             JSONObject obj = updateList.getJSONObject(i);
             for(int j = 0; j<newList.length();j++) {
               if(obj.getString("name").equals(newList.getJSONObject(j).getString("name"))) {
                 newList.put(j,obj);
                 updated=true;
               }
             }
             // Compares against appJson, which still holds the data currently in use, because
             // appJson is swapped only after the loop.
             if(obj.has("asset_version")) {
               checkAssetUpdates(obj,tag);
             }
             if (!updated) {
               newList.put(obj);
             }
           }
         }
      }
      if(existUpdates)
      {
        Log.d(TAG,"Updating app_data now......");
        updateFile(jsonNew, activity, "app_data.json");
        // Also update app resources
        Log.d(TAG,"Updated app_data file. Now updating resources in running application...");
        // Swapped only after the file is written; the map is then rebuilt so the running app sees
        // the merged lists.
        appJson = jsonNew;
        updateAppResourcesFromJSON();
        Log.d(TAG,"Updated resources in running application");
      }
      // Starts downloads for every name in both pending lists, including names queued earlier that
      // updateDownloadList has not yet removed.
      startPendingDownloads();
    } catch (IOException e) {
      EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
      e.printStackTrace();
    } catch (JSONException e) {
      EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
      e.printStackTrace();
    }   
  }

  /**
   * Applies a server coin update and shows one popup. A reset value above the current balance wins
   * and raises the balance to it; otherwise the two bonuses are added. For example, balance 50,
   * reset 40 and bonuses 10 and 5 give 65 with the combined popup. If no case applies, it returns
   * without saving or acknowledging the request.
   */
  private static void showCoinBalanceUpdate(int ucbId, int resetBalance, int dailyBonus, int tapjoyBonus) {
    try {
      int oldBalance = userJson.getInt("coin_balance");
      int newBalance = oldBalance;
      
      if (resetBalance > oldBalance) { // Balance reset
        newBalance = resetBalance;
        Log.d(TAG, "Starting balance reset");
        mActivity.showEarnedCoinPopup(newBalance - oldBalance);
      } else if (tapjoyBonus > 0 || dailyBonus > 0) { // Tapjoy/Daily Bonus
        newBalance += tapjoyBonus + dailyBonus;
        if (tapjoyBonus > 0 && dailyBonus > 0) {
          Log.d(TAG, "Starting tj and db bonus");
          mActivity.showTapjoyAndDBJam(tapjoyBonus, dailyBonus);
        }
        else if (tapjoyBonus > 0) {
          Log.d(TAG, "Starting tj");
          mActivity.showEarnedCoinPopup(tapjoyBonus);
        }
        else {
          Log.d(TAG, "Starting db");
          mActivity.showDailyBonus(dailyBonus);
        }
      } else {
        return; // balance unchanged
      }
      // Since we parsed out all coin-related tags, update newBalance into userJson
      userJson.put("coin_balance", newBalance);
      // Saved locally before the acknowledgement is sent to the server.
      updateDatabase();
      
      // Tell the server the coin request was handled
      updateCoinBalanceRequestOnServer(ucbId);
    } catch (JSONException e) {
      EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
      e.printStackTrace();
    }
  }
  
  /**
   * Sends the user ID and balance to the update_coins endpoint as GET parameters.
   */
  private static void updateCoinBalanceOnServer(int balance) {
    String url = "http://ta.server.example/ta/users/update_coins?";
    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
    nameValuePairs.add(new BasicNameValuePair("user_id", EventManager.getUserId()));
    nameValuePairs.add(new BasicNameValuePair("coin_balance", ""+balance));
    Utility.updateServerGet(url, nameValuePairs);
  }
  
  /**
   * Acknowledges the handled coin request by sending its ucb_id with the user ID.
   */
  private static void updateCoinBalanceRequestOnServer(int requestId) {
    String url = "http://ta.server.example/ta/users/update_coins?";
    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
    nameValuePairs.add(new BasicNameValuePair("user_id", EventManager.getUserId()));
    nameValuePairs.add(new BasicNameValuePair("ucb_id", ""+requestId));
    Utility.updateServerGet(url, nameValuePairs);
  }

  /**
   * Queues the name for download when the in-use entry is missing or has a lower asset_version.
   * For example, local 3 and incoming 4 queues it, while incoming 3 does not. The pending arrays
   * are not de-duplicated, and only userJson in memory changes here. An existing entry without
   * asset_version throws, which is logged, and nothing is queued.
   */
  private static void checkAssetUpdates(JSONObject obj, String tag) {
    try {
      if (tag.equals("bundle_group")) {
        JSONObject bundleJson = getJSONByBundleName(obj.getString("name"));
        if (bundleJson == null || bundleJson.getInt("asset_version") < obj.getInt("asset_version")) {
          userJson.getJSONArray("pending_bundle_updates").put(obj.getString("name"));
        }
      }
      if (tag.equals("plan")) {
        JSONObject purchaseJson = getJSONByPurchaseName(obj.getString("name"));
        if (purchaseJson == null || purchaseJson.getInt("asset_version") < obj.getInt("asset_version")) {
          userJson.getJSONArray("pending_plan_updates").put(obj.getString("name"));
        }
      }
    } catch (JSONException e) {
      EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
      e.printStackTrace();
    }
  }

  /**
   * Starts bundle previews before plan previews. A missing pending_bundle_updates array jumps to
   * the catch, so plan previews are skipped too.
   */
  private static void startPendingDownloads() {
    try {
      JSONArray pendingBundlesJson = userJson.getJSONArray("pending_bundle_updates");
      for(int i=0;i<pendingBundlesJson.length();i++) {
        startBundlePreviewDownload(pendingBundlesJson.getString(i));
      }
      JSONArray pendingPlansJson = userJson.getJSONArray("pending_plan_updates");
      for(int i=0;i<pendingPlansJson.length();i++) {
        startPlanPreviewDownload(pendingPlansJson.getString(i));
      }
    } catch (JSONException e) {
      EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
      e.printStackTrace();
    }
  }

  /**
   * Starts a PLAN_PREVIEW download for the named plan.
   */
  private static void startPlanPreviewDownload(String pName) {
    String url = getDownloadUrlForPlanPreview(pName);
    startDownload(pName,
      url,
      DownloadDataGroup.DownloadType.PLAN_PREVIEW);
  }

  /**
   * Starts a BUNDLE_PREVIEW download for the named bundle.
   */
  private static void startBundlePreviewDownload(String bName) {
    String url = getDownloadUrlForBundlePreview(bName);
    startDownload(bName,
      url,
      DownloadDataGroup.DownloadType.BUNDLE_PREVIEW);
  }

  /**
   * Does nothing for a null or empty URL. Otherwise it picks an unused file path under external
   * storage and registers the download on the activity's static download thread with mActivity.
   */
  private static void startDownload(String assetName, String url,
    DownloadDataGroup.DownloadType type)
  {
    if (url != null && url.length() != 0) {
      // For asset lion this gives lion_asset_updates.zip under the storage path, or
      // lion_asset_updates.zip1 if that file already exists.
      String filepath = CONSTANTS.EXTERNAL_STORAGE_PATH + "/" + assetName + "_asset_updates.zip";
      filepath = uniquifyFilepath(filepath);
      DownloadDataGroup data = new DownloadDataGroup();
      data.setName(assetName);
      data.setFilepath(filepath);
      data.setUrl(url);
      data.setType(type);

      TalkingAnimalsActivity.downloadThread.addListener(mActivity, data);
    }
  }
  
  /**
   * Returns an empty string rather than null when the parameter can't be read.
   */
  public static String getBundleLoadingText()
  {
    String bundleLoadingText = "";
    try {
      bundleLoadingText = getGameParamByName("bundle_loading_text")
                    .getString("value");
    } catch (JSONException e) {
      EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
      e.printStackTrace();
    }

    return bundleLoadingText;
  }

 /**
  * Looks up the stored active name in the current sorted bundle list through TABundle.findByName.
  */
 public static TABundle getActiveBundle() {
  TABundle activebundle = TABundle.findByName((List<TABundle>)mAppResources.get("bundle_group"),
                                 (String)mAppResources.get("active_bundle"));
  return activebundle;
 }

 /**
  * Saves the name into userJson and rebuilds the map so its "active_bundle" entry matches.
  */
 public static boolean  setActiveBundle(TABundle taBundle) {
    try {
      userJson.put("active_bundle", taBundle.getName());
      updateAppResourcesFromJSON();
    } catch (JSONException e) {
      EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
      e.printStackTrace();
      return false;
    }
  return updateDatabase();
 }

  /**
   * Only PURCHASED changes state: the matching plan's value is added to the coin balance, or 0 if
   * no plan has that product ID. For example, balance 100 and a plan worth 500 give 600, saved
   * through setCoinBalance. The canceled and refunded states are accepted without effect.
   */
  public static void updatePurchase(String orderId, String productId, Consts.PurchaseState purchaseState, 
                                    long purchaseTime, String developerPayload) {
    if (purchaseState.equals(Consts.PurchaseState.PURCHASED)) {
      // purchased:
      PurchaseBundle pb = getPurchaseBundleByProductId(productId);
      int purchaseValue=0;
      if (pb != null && pb.getID().equals(productId)) {
        purchaseValue = pb.getValue();
      }
      setCoinBalance(getCoinBalance()+purchaseValue);
    } else if (purchaseState.equals(Consts.PurchaseState.CANCELED)) {
        // canceled
    } else if (purchaseState.equals(Consts.PurchaseState.REFUNDED)) {
      // refunded
    }
  } 

  /**
   * Linear search of the sorted plan list built by updateAppResourcesFromJSON. Returns the first
   * match or null, and needs loadAppData to have built the list.
   */
  public static PurchaseBundle getPurchaseBundleByProductId(String productId) {
    PurchaseBundle retVal=null;
    List<PurchaseBundle> pblist = (ArrayList<PurchaseBundle>) getAppResources().get("plan");
    Iterator<PurchaseBundle> pbit = pblist.iterator();
    while(pbit.hasNext()) {
      PurchaseBundle pb = pbit.next();
      if(pb.getID().equals(productId)) {
        retVal = pb;
        break;
      }
    }
    return retVal;
  }

  /**
   * True only when a connectivity service exists and its active network reports connected. It uses
   * mActivity, so loadAppData must have run.
   */
  public static boolean isDeviceOnline() {
    ConnectivityManager cm = (ConnectivityManager)mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
    return (cm != null && cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected());
  }

  /**
   * Same pattern as setPurchased, applied to downloaded_bundles.
   */
  public static boolean setDownloaded(TABundle tb) {
    try {
      JSONArray downloadedBundleJson = userJson.getJSONArray("downloaded_bundles");
      downloadedBundleJson.put(tb.getName());
      updateAppResourcesFromJSON();
    } catch (JSONException e) {
      EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
      e.printStackTrace();
      return false;
    }
    return updateDatabase();
  } 

  /**
   * Extracts an archive file into destDir through unzip. true means the file existed and
   * extraction ran, because unzip handles its own errors without reporting them.
   */
  public static boolean unzipFile(String sourceFile, String destDir)
  {
    Log.i(TAG, "Unzipping sourceFile: " +sourceFile+ " to destDir" +destDir);

    boolean result;
    try {
      File fileHandle = new File(sourceFile);
      if (!fileHandle.exists()) {
        result = false;
      } else {
        InputStream fin = new FileInputStream(fileHandle);
        ZipInputStream zin = new ZipInputStream(fin);  
        unzip(zin, destDir);
        result = true;
      }
    }
    catch(Exception e) {
      EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
      Log.e(TAG, "unzipFile operation failed; ", e);
      result = false;
    }

    return result;
  }

  /**
   * Returns false both for a missing path and for a failed delete.
   */
  public static boolean deleteFile(String filename)
  {
    Log.i(TAG, "Deleting file: " +filename);
    boolean result;
    try {
      File fileHandle = new File(filename);
      if (!fileHandle.exists()) {
        result = false;
      } else {
        result = fileHandle.delete();
      } 
    }
    catch(Exception e) {
      EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
      Log.e(TAG, "deletFile operation failed; ", e);
      result = false;
    }

    return result;
  }

  /**
   * Appends 1, 2 and so on to the whole path, extension included, until no file exists there. For
   * example, if x.zip and x.zip1 both exist, the result is x.zip2.
   */
  public static String uniquifyFilepath(String filepath)
  {
    Log.i(TAG, "Uniquify filepath: " + filepath);
    String retVal = filepath;
    File fileHandle = new File(retVal);
    
    int count = 0;

    while (fileHandle.exists()) {
      count++;
      retVal = filepath + Integer.toString(count);
      fileHandle = new File(retVal);
    }
    Log.i("TALKING_ANIMALS", "Uniquified path: " + retVal);

    return retVal;
  }

  /**
   * Builds the bundle download URL by appending the bundle name as is.
   */
  public static String getDownloadUrlForBundle(TABundle tb) {
    // TODO: This is hard coded.  Fix it.
    String baseUrl = "http://ta.server.example/ta/bundle/download?bundle_id=";
    String retVal = baseUrl+tb.getName();              
    Log.i("TALKING_ANIMALS", "url: "+retVal);

    return retVal;
  }
  
  /**
   * Serializes the current in-memory user state without indentation.
   */
  public static String getUserDataJSONString() {
    return userJson.toString();
  }
  
  /**
   * Adds the bundle's purchased flag from a fresh getBundleByName lookup, so the flag reflects the
   * current userJson.
   */
  private static String getDownloadUrlForBundlePreview(String bundleName) {
    // TODO: This is hard coded.  Fix it.
    TABundle tb = getBundleByName(bundleName);
    String baseUrl = "http://ta.server.example/ta/preview/bundles?bundle_id=";
    String retVal = baseUrl+bundleName+"&purchased="+tb.isPurchased();              
    Log.i("TALKING_ANIMALS", "url: "+retVal);

    return retVal;
  }

  private static String getDownloadUrlForPlanPreview(String planName) {
    // TODO: This is hard coded.  Fix it.
    String baseUrl = "http://ta.server.example/ta/preview/plans?plan_id=";
    String retVal = baseUrl+planName;              
    Log.i("TALKING_ANIMALS", "url: "+retVal);

    return retVal;
  }

  /**
   * Rebuilds the named user array without any entry equal to bundleName, then saves. Every copy is
   * removed, so [a, b, a] without a gives [b].
   */
  public static void updateDownloadList(String key, String bundleName) {
    try {
      JSONArray pendingListJson = userJson.getJSONArray(key);
      JSONArray updatedJson = new JSONArray();
      for(int i=0;i<pendingListJson.length();i++) {
        if (!pendingListJson.getString(i).equals(bundleName)) {
          updatedJson.put(pendingListJson.getString(i));
        }
      }
      userJson.put(key, updatedJson);
      updateDatabase();
    } catch (JSONException e) {
      EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
      e.printStackTrace();
    }
  }

  /**
   * Maps a jam type to its stored timestamp. Any type other than the ad and rate types falls back
   * to the general app timestamp.
   */
  public static int getLastJamTime(String type) {
    int lastTime;
    if (type.equals(Jam.AD_JAM)) {
      lastTime = getLastAdJamTime();
    } else if (type.equals(Jam.RATE_JAM)) {
        lastTime = getLastRateJamTime();
    } else {
      lastTime = getAppTime();
    }
    return lastTime;
  }

  private static int getLastAdJamTime() {
    int retVal=-1;
    try {
      retVal = userJson.getInt("ad_jam_timestamp");
    } catch (JSONException e) {
      EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
      e.printStackTrace();
    }
    return retVal;
  }

  private static int getLastRateJamTime() {
    int retVal=-1;
    try {
      retVal = userJson.getInt("rate_jam_timestamp");
    } catch (JSONException e) {
      EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
      e.printStackTrace();
    }
    return retVal;
  }

  /**
   * Same type dispatch as getLastJamTime, but for the configured trigger frequency.
   */
  public static double getJamTriggeringFrequency(String jamType) {
    double freq;
    if (jamType.equals(Jam.AD_JAM)) {
      freq = getAdJamTriggeringFrequency();
    } else if (jamType.equals(Jam.RATE_JAM)) {
        freq = getRateJamTriggeringFrequency();
    } else {
      freq = getJamTriggeringFrequency();
    }
    return freq;
  }

  /**
   * Runs on a new thread that holds the class lock, the same lock updateDatabase uses. The put and
   * the file write of one call therefore happen together. The method returns before the time is
   * stored, so an immediate getLastJamTime may still see the old value.
   */
  public static void setLastJamTime(int time, String jamType) {
    final int nowTime = time;
    final String type = jamType;
    new Thread( new Runnable() {
      public void run() {
        synchronized (DataManager.class) {
          if (type.equals(Jam.AD_JAM)) {
            setLastAdJamTime(nowTime);
          } else if (type.equals(Jam.RATE_JAM)) {
             setLastRateJamTime(nowTime);
          } else {
            setAppTime(nowTime);
          }
        }
      }
    }).start();
  }

  private static boolean setLastAdJamTime(int nowTime) {
    try {
      userJson.put("ad_jam_timestamp", nowTime);
    } catch (JSONException e) {
      EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
      e.printStackTrace();
      return false;
    }
    return updateDatabase();
  }

  private static boolean setLastRateJamTime(int nowTime) {
    try {
      userJson.put("rate_jam_timestamp", nowTime);
    } catch (JSONException e) {
      EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
      e.printStackTrace();
      return false;
    }
    return updateDatabase();
  }
  
  public static String getCoinJamText() {
    String retVal=null;
    try {
      retVal = getGameParamByName("coin_jam_text").getString("value");
    } catch (JSONException e) {
      EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
      e.printStackTrace();
    }
    return retVal;
  }
  
  public static String getCoinshopText() {
    String retVal=null;
    try {
      retVal = getGameParamByName("coinshop_text").getString("value");
    } catch (JSONException e) {
      EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
      e.printStackTrace();
    }
    return retVal;
  }
  
  /**
   * Returns featured_ad_timestamp from userJson, or -1 when it can't be read.
   */
  public static int getLastFeaturedAdTime() {
    int retVal=-1;
    try {
      retVal = userJson.getInt("featured_ad_timestamp");
    } catch (JSONException e) {
      EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
      e.printStackTrace();
    }
    return retVal;
  }

  public static boolean setLastFeaturedAdTime(int nowTime) {
    try {
      userJson.put("featured_ad_timestamp", nowTime);
    } catch (JSONException e) {
      EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
      e.printStackTrace();
      return false;
    }
    return updateDatabase();
  }
  
  /**
   * Defaults to 0 when the parameter can't be read.
   */
  public static int getFeaturedAdTimePeriod() {
    int retVal=0;
    try {
      retVal = getGameParamByName("featured_ad_time_period").getInt("value");
    } catch (JSONException e) {
      EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
      e.printStackTrace();
    }
    return retVal;
  }
  
  /**
   * Returns daily_bonus_timestamp from userJson, or -1 when it can't be read.
   */
  public static int getLastDailyBonusTime() {
    int retVal=-1;
    try {
      retVal = userJson.getInt("daily_bonus_timestamp");
    } catch (JSONException e) {
      EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
      e.printStackTrace();
    }
    return retVal;
  }

  public static boolean setLastDailyBonusTime(int nowTime) {
    try {
      userJson.put("daily_bonus_timestamp", nowTime);
    } catch (JSONException e) {
      EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
      e.printStackTrace();
      return false;
    }
    return updateDatabase();
  }
  
  public static String getDailyBonusText() {
    String retVal=null;
    try {
      retVal = getGameParamByName("daily_bonus_text").getString("value");
    } catch (JSONException e) {
      EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
      e.printStackTrace();
    }
    return retVal;
  }
  
  /**
   * Defaults to 0 coins when the parameter can't be read.
   */
  public static int getDailyBonusValue() {
    int retVal=0;
    try {
      retVal = getGameParamByName("daily_bonus_value").getInt("value");
    } catch (JSONException e) {
      EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
      e.printStackTrace();
    }
    return retVal;
  }
  
/**
 * Read with getInt, so a fractional value is truncated; 12.5 becomes 12. Defaults to 10.
 */
public static float getShopHeadingSize() {
    float retVal=10;
    try {
      retVal = getGameParamByName("shop_heading_text_size").getInt("value");
    } catch (JSONException e) {
      EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
      e.printStackTrace();
    }
    return retVal;
  }

public static float getShopDescSize() {
  float retVal=10;
  try {
    retVal = getGameParamByName("shop_desc_text_size").getInt("value");
  } catch (JSONException e) {
    EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
    e.printStackTrace();
  }
  return retVal;
}

public static float getShopCostSize() {
  float retVal=10;
  try {
    retVal = getGameParamByName("shop_cost_text_size").getInt("value");
  } catch (JSONException e) {
    EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
    e.printStackTrace();
  }
  return retVal;
}

/**
 * Starts from the store URI for this package and replaces it with the market_app_uri game
 * parameter when that can be read.
 */
public static String getMarketUri(String marketAppUri) {
  String retVal="market://details?id=com.draviria.talkinganimals";
  try {
    retVal = getGameParamByName("market_app_uri").getString("value");
  } catch (JSONException e) {
    EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
    e.printStackTrace();
  }
  return retVal;
}


}
