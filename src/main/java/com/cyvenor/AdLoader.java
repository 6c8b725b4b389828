package com.cyvenor;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task to Load all features from server
 * Only one thread is started at a time
 */
final class AdLoader {

  // KEYS feature api
  private static final String adsKey = "ads"; // array
  private static final String tAdsKey = "t_ads"; // array
  private static final String crossPromotionsKey = "cross_promotions"; // dict
  private static final String idKey = "id";
  private static final String appIdKey = "app_id";
  private static final String packageNameKey = "package_name";
  private static final String petitKey = "petit";
  private static final String fullscreenKey = "fullscreen";
  private static final String attrsKey = "attrs";
  private static final String relKey = "rel";
  private static final String unrelKey = "unrel";
  private static final String colonSeparator = ":";

  // PARAMS for view api
  private static final String adIdsKey = "ad_ids";
  private static final String adInstIdsKey = "ad_inst_ids";
  private static final String petitCrossPromotionIdsKey = "petit_cross_promotion_ids";
  private static final String fullscreenCrossPromotionIdsKey = "fullscreen_cross_promotion_ids";
  private static final String crosspInstIdsKey = "crossp_inst_ids";
  private static final String prevAppIdKey = "prev_app_id";
  private static final String campaignIdsKey = "campaign_ids";
  private static final String tCampaignIdsKey = "t_campaign_ids";

  private static final String rnmsKey = "rnms";
  private static final String commaSeparator = ",";

  /**
   * Keys of the two-entry maps built by extractIds: slot 0 holds the comma-joined ids of apps not
   * installed, slot 1 the ids of apps already installed.
   */
  private static final int idsForViewSlot = 0;
  private static final int installedIdsSlot = 1;


  /**
   * These maps are written by the load thread without a lock. The synchronized getters read them
   * only after waitForLoad has joined that thread. Bitmaps are kept across loads, keyed by view
   * type.
   */
  private static Map<Integer, Impression> impressions = new HashMap<Integer, Impression>();
  private static Map<Integer, Map<Integer, Bitmap>> bitmapsByType = new HashMap<Integer, Map<Integer, Bitmap>>();
  private static Thread loadThread = null;
  /**
   * Volatile so that getLoadState sees the last value written by the load thread.
   */
  private static volatile int loadState = ExchangerListener.SHOW_ERROR_NO_APPLICATION;

  /**
   * Starts at most one background load. A call made while a load thread is still alive returns
   * without doing anything.
   */
  protected static synchronized void load() {
    Logger.info("[Load] prepare process");
    Logger.debug(AdLoader.class.toString(), "-> load() is called");

    // If load is already in progress do not launch
    if (loadThread != null && loadThread.isAlive()) {
      return;
    }

    loadThread = new Thread() {
      public void run() {
        setPriority(Thread.MAX_PRIORITY - 2);
        Logger.info("[Load] prepare process started");

        // The fullscreen app from the previous load is read before the clear below, so it can be
        // sent as prev_app_id.
        String lastImpressionCandidate = null;
        if (impressions.get(ExchangerViewManager.TYPE_FULLSCREEN) != null) {
          lastImpressionCandidate = impressions.get(ExchangerViewManager.TYPE_FULLSCREEN).getFirstAppUrl();
          Logger.debug(AdLoader.class.toString(), "The last app id we found to send to features API is ["+lastImpressionCandidate+"]");
        }

        // Impressions from the previous load are dropped here, but bitmapsByType is not, so button
        // bitmaps already fetched are reused.
        impressions.clear();
        boolean needFeatures = true;

        // With a setting of 0 or less the loop never runs, impressions stay empty and loadState
        // keeps its previous value.
        int maxSendFeatureRetry = Settings2.getIntSetting(Settings2.featuresMaxRetryKey);
        // The loop stops on the first load that yields impressions, when retries run out, or when
        // the features API lists nothing at all.
        while (impressions.isEmpty() && maxSendFeatureRetry > 0 && needFeatures) {
          maxSendFeatureRetry--;
          loadState = ExchangerListener.SHOW_ERROR_NO_APPLICATION;

          try {
            // here we call features API
            List<NameValuePair> featuresParams = buildFeaturesParams(lastImpressionCandidate);
            // Null means the ads, t_ads and fullscreen arrays were all absent or empty, so a retry
            // is not attempted.
            if (featuresParams == null) {
              Logger.debug(AdLoader.class.toString(), "No ads and no cross promotions from features API : we don't retry");
              Logger.info("[Load] no application to show");
              loadState = ExchangerListener.SHOW_ERROR_NO_APPLICATION;
              needFeatures = false;
            }
            else if (featuresParams.isEmpty()) {
              Logger.debug(AdLoader.class.toString(), "Ads and cross promotions from features API have all been installed : "+(maxSendFeatureRetry > 0 ? "retry features API":"no retry")+" [retry count="+maxSendFeatureRetry+"]");
              Logger.info("[Load] all received applications are installed");
              loadState = ExchangerListener.SHOW_NOTICE_APPLI_ALL_INSTALLED;
            }
            else {
              Logger.debug(AdLoader.class.toString(), "We call view API with non installed ads and/or cross promotions from features API");
              requestViews(featuresParams);
              if (impressions.isEmpty()) {
                Logger.debug(AdLoader.class.toString(), "html from view API was empty : "+(maxSendFeatureRetry > 0 ? "retry features API":"no retry")+" [retry count="+maxSendFeatureRetry+"]");
                Logger.info("[Load] nothing to show");
                loadState = ExchangerListener.SHOW_ERROR_NO_APPLICATION;
              }
            }
          }
          catch (ServerException e) {
            Logger.error("[Load] Error when retrieving the content of the view");
            Logger.debug(AdLoader.class.toString(), "Server request error ", e);
            loadState = ExchangerListener.SHOW_ERROR_NO_APPLICATION;
          }
          catch (JSONException e) {
            Logger.error("[Load] Error when retrieving the content of the view");
            Logger.debug(AdLoader.class.toString(), "Failed to decode json response ", e);
            loadState = ExchangerListener.SHOW_ERROR_NO_APPLICATION;
          }
        }

        Logger.debug(AdLoader.class.toString(), "-> load() process is finished");
        Logger.info("[Load] load process finished");
      }
    };

    loadThread.start();
  }

  /**
   * Blocks until a running load ends. The class lock is held during the join, so other
   * synchronized calls wait as well. Returns null for a type that produced no impression.
   */
  protected static synchronized Impression getImpression(int type) {
    waitForLoad();
    return impressions.get(type);
  }

  protected static synchronized int getLoadState() {
    return loadState;
  }

  /**
   * Waits for a running load like getImpression. Returns null until a load has produced an
   * impression of this type.
   */
  protected static synchronized Map<Integer, Bitmap> getBitmaps(int type) {
    waitForLoad();
    return bitmapsByType.get(type);
  }

  /**
   * Load the icon image of the next exchange targets in the prelude
   *
   * @param impression instance of the impression object
   * @param num number of icons to load
   */
  protected static synchronized void loadPreludeIcons(Impression impression, int num) {
    // Fetches icons for at most num apps that have an icon URL. Apps without a URL do not count,
    // and icons already set are not fetched again but still count. A failed fetch leaves the icon
    // null.
    Logger.debug(AdLoader.class.toString(), "Load the prelude icon bitmap");
    if (null == impression) {
      Logger.error(AdLoader.class.toString(), "The Impression instance for the prelude should not be null");
    } else if (!impression.getApps().isEmpty()) {
      impression.setNum(num);

      Logger.debug(AdLoader.class.toString(), "There are icons to load");
      int counter = 0;
      for (AppAction app: impression.getApps()) {
        if (null != app.getIconImageUrl()) {
          if (null == app.getIcon()) {
            try {
              long startTime = System.currentTimeMillis();
              app.setIcon(ApiClient.getInstance().loadBitmap(app.getIconImageUrl()));
              Logger.debugElapsed(AdLoader.class.toString(), "load prelude bitmap " + app.getIconImageUrl(), startTime);
            } catch (ServerException e) {
              Logger.debug(AdLoader.class.toString(), "Error while fetching the icon for the prelude", e);
            }
          }

          // With num 3 the loop stops after the third app that has an icon URL. A num of 0 or less
          // never matches, so every app is processed.
          if (++counter == num) {
            break;
          }
        }
      }
    }
  }

  /**
   * Calls the features API and builds the view API parameters. Returns null when no array has
   * entries, an empty list when nothing is left to view, otherwise the parameters.
   */
  @SuppressWarnings("unchecked")
  protected static List<NameValuePair> buildFeaturesParams(String lastAppUrl) throws ServerException, JSONException {
    List<NameValuePair> viewParams = new ArrayList<NameValuePair>();
    List<String> rnmsEvaluated = new ArrayList<String>();
    // prev_app_id is sent only when there is a non-empty previous app.
    if (lastAppUrl != null && lastAppUrl.length() > 0) {
      viewParams.add(new BasicNameValuePair(prevAppIdKey, lastAppUrl));
    }

    JSONObject jsonResponse = ApiClient.getInstance().callApi(Settings2.getUrl(Settings2.featuresKey), viewParams, true);

    boolean needView = false;
    Map<Integer, String> adsIdsAndInstalls = null;
    Map<Integer, String> adsIdsAndInstallsCampaigns = null;
    Map<Integer, String> tAdsIdsAndInstalls = null;

    if (jsonResponse.has(adsKey)) {
      JSONArray ads = jsonResponse.getJSONArray(adsKey);

      if (ads.length() > 0) {
        needView = true;
      }

      // Ads are read twice: app_id fills ad_ids and ad_inst_ids, id fills campaign_ids. Both
      // passes apply the same install filter.
      adsIdsAndInstalls = extractIds(ads, appIdKey, false, null);
      adsIdsAndInstallsCampaigns = extractIds(ads, idKey, false, null);
    }

    if (jsonResponse.has(tAdsKey)) {
      JSONArray tAds = jsonResponse.getJSONArray(tAdsKey);

      if (tAds.length() > 0) {
        needView = true;
      }

      // we extract even the rnms names (evaluate)
      tAdsIdsAndInstalls = extractIds(tAds, idKey, true, rnmsEvaluated);
    }

    Map<Integer, String> fullscreensIdsAndInstalls = null;
    String petitIds = "";
    if (jsonResponse.has(crossPromotionsKey)) {
      JSONObject crossPromotions = jsonResponse.getJSONObject(crossPromotionsKey);

      if (crossPromotions.has(fullscreenKey)) {
        JSONArray fullscreens = crossPromotions.getJSONArray(fullscreenKey);

        if (fullscreens.length() > 0) {
          needView = true;
        }

        fullscreensIdsAndInstalls = extractIds(fullscreens, appIdKey, false, null);
      }
    }
    // needView is set as soon as any array is non-empty, even when every entry is installed. That
    // case is caught below by returning an empty list.
    if (!needView) {
      // no view needed we won't call view API
      return null;
    }

    List<NameValuePair> params = new ArrayList<NameValuePair>();
    if (adsIdsAndInstalls != null) {
      // Example: ads with app_id 1 not installed and 2 installed give ad_ids "1" and ad_inst_ids
      // "2". Either value may be an empty string.
      params.add(new BasicNameValuePair(adIdsKey, adsIdsAndInstalls.get(idsForViewSlot)));
      params.add(new BasicNameValuePair(adInstIdsKey, adsIdsAndInstalls.get(installedIdsSlot)));
    }
    if (adsIdsAndInstallsCampaigns != null) {
      params.add(new BasicNameValuePair(campaignIdsKey, adsIdsAndInstallsCampaigns.get(idsForViewSlot)));
    }
    if (tAdsIdsAndInstalls != null) {
      params.add(new BasicNameValuePair(tCampaignIdsKey, tAdsIdsAndInstalls.get(idsForViewSlot)));
    }
    // rnms is sent only when the setting is on and at least one package was collected. If
    // encryption fails, an empty value is sent.
    if (Settings2.getBooleanSetting(Settings2.sendRnmsKey) && rnmsEvaluated.size() > 0) {
      params.add(new BasicNameValuePair(rnmsKey, encryptBase64(TextUtils.join(AdLoader.commaSeparator, rnmsEvaluated))));
    }
    if (fullscreensIdsAndInstalls != null) {
      params.add(new BasicNameValuePair(fullscreenCrossPromotionIdsKey, fullscreensIdsAndInstalls.get(idsForViewSlot)));
      params.add(new BasicNameValuePair(crosspInstIdsKey, fullscreensIdsAndInstalls.get(installedIdsSlot)));
    }
    if (petitIds.length() > 0) {
      params.add(new BasicNameValuePair(petitCrossPromotionIdsKey, petitIds));
    }
    // every app from the features API is installed: an empty list, and no view API call
    if (isEmptyForView(adsIdsAndInstalls) && isEmptyForView(tAdsIdsAndInstalls) && isEmptyForView(fullscreensIdsAndInstalls) && petitIds.length() == 0) {
      params.clear();
    }
    return params;
  }

  private static boolean isEmptyForView(Map<Integer, String> idsAndInstalls) {
    // Relies on extractIds always putting a non-null string in slot 0.
    return idsAndInstalls == null || idsAndInstalls.get(idsForViewSlot).length() == 0;
  }

  /**
   * Gzips the text, AES-encrypts it and base64-encodes it without line breaks. The key's UTF-8
   * bytes must be 16, 24 or 32 long, or init throws. Any exception yields "".
   */
  private final static String encryptBase64(String clearText) {
    final String key = "YOUR_32_BYTE_AES_KEY_PLACEHOLDER";
    try {
      SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
      Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
      cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
      String encrypted = Base64.encodeToString(cipher.doFinal(gzip(clearText)), Base64.NO_WRAP);
      Logger.debug(AdLoader.class.toString(), "rnms base64: " + encrypted);
      return encrypted;
    } catch (Exception e) {
      Logger.debug(AdLoader.class.toString(), "Failed to encrypt", e);
      return "";
    }
  }

  /**
   * Compresses the string's bytes in the platform default charset.
   */
  private final static byte[] gzip(String clearText) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream(clearText.length());
    GZIPOutputStream gzipStream = new GZIPOutputStream(output);
    gzipStream.write(clearText.getBytes());
    // Closing finishes the gzip stream. Reading the buffer before this would miss the trailer.
    gzipStream.close();
    byte[] compressed = output.toByteArray();
    output.close();
    return compressed;
  }

  /**
   * A null or empty array gives null. Otherwise both slots are filled, possibly with empty
   * strings. A missing package_name or key throws JSONException and fails the whole features call.
   */
  private static Map<Integer, String> extractIds(JSONArray response, String key, boolean targeted, List<String> rnmsAssigned) throws JSONException {
    if (null != response && response.length() > 0) {
      Map<Integer, String> ids = new HashMap<Integer, String>();
      String idsForView = "";
      String idsInstalled = "";

      for (int idx = 0; idx < response.length(); ++idx) {
        JSONObject jsonObject = response.getJSONObject(idx);

        boolean ok = true;

        // If ads are targeted then check targeted
        if (targeted) {
          ok = isTargeted(jsonObject, rnmsAssigned);
        }

        // if not targeted then do not add the app
        if (ok) {
          if (!Exchanger.getInstance().isPackageInstalled(jsonObject.getString(packageNameKey))) {
            // Example: entries 4 and 7 not installed give "4,7", with no leading comma.
            idsForView += ((idsForView.length() > 0) ? AdLoader.commaSeparator : "") + jsonObject.getString(key);
          } else {
            idsInstalled += ((idsInstalled.length() > 0) ? AdLoader.commaSeparator : "") + jsonObject.getString(key);
          }
        }
      }

      ids.put(idsForViewSlot, idsForView);
      ids.put(installedIdsSlot, idsInstalled);

      return ids;
    }

    return null;
  }

  /**
   * An entry without attrs is never targeted. A match in unrel excludes the entry even when rel
   * also matches. JSON errors count as not targeted.
   */
  private static boolean isTargeted(JSONObject jsonObject, List<String> assignedRnms) {
    try {
      if (!jsonObject.has(attrsKey)) {
        return false;
      }
      JSONObject attrs = jsonObject.getJSONObject(attrsKey);

      // check unrel
      boolean unrel = matchesTargets(attrs, unrelKey, assignedRnms);
      // Both lists are always evaluated, so rnms are collected from rel even when unrel already
      // excludes the entry.
      boolean rel = matchesTargets(attrs, relKey, assignedRnms);
      return unrel ? false : rel;
    } catch (JSONException e) {
      Logger.debug(AdLoader.class.toString(), "Error while decoding for targeting", e);
      return false;
    }
  }

  /**
   * Each element is a colon-separated list of packages and matches only when all of them are
   * installed. The result is true if any element matches. A missing or empty list gives false.
   */
  private static boolean matchesTargets(JSONObject attrs, String type, List<String> assignedRnms) throws JSONException {
    if (attrs.has(type)) {
      JSONArray elms = attrs.getJSONArray(type);
      boolean condition;
      boolean isValid = false;

      for (int i = 0; i < elms.length(); ++i) {
        condition = true;

        // check targeting rnms values
        for (String pkg : elms.getString(i).split(colonSeparator)) {
          // Example: "a:b" with only a installed does not match, yet a is still recorded once in
          // assignedRnms.
          if (!Exchanger.getInstance().isPackageInstalled(pkg)) {
            condition = false;
          }
          else {
            if (assignedRnms != null && !assignedRnms.contains(pkg)) {
              assignedRnms.add(pkg);
            }
          }
        }

        isValid |= condition;
      }

      return isValid;
    }

    return false;
  }

  /**
   * A null response leaves impressions empty, so the load loop treats it as nothing to show.
   */
  private static void requestViews(List<NameValuePair> params) throws ServerException, JSONException {
    JSONObject response = ApiClient.getInstance().callApi(Settings2.getUrl(Settings2.viewKey), params, true);
    if (null != response) {
      loadImpression(response, petitKey, ExchangerViewManager.TYPE_PETIT_BANNER);
      loadImpression(response, fullscreenKey, ExchangerViewManager.TYPE_FULLSCREEN);
    }
  }

  private static void loadImpression(JSONObject response, String key, int type) throws ServerException, JSONException {
    if (response.has(key)) {
      JSONObject content = response.getJSONObject(key);
      // The fullscreen refresh timing is passed for every type, the petit banner included.
      long timeoutMillis = Settings2.getLongSetting(Settings2.fullscreenRefreshTimingKey);
      Impression impression = Impression.buildFromJson(content, type, Settings2.isEnabled(), timeoutMillis);

      if (null != impression) {
        impressions.put(type, impression);

        // Preload the button bitmaps only once per type
        if (bitmapsByType.get(type) == null) {
          // Bitmaps are fetched only the first time a type appears. Later impressions of that type
          // reuse these bitmaps whatever their button URLs.
          bitmapsByType.put(type, new HashMap<Integer, Bitmap>());

          long startTime = System.currentTimeMillis();

          // Load bitmaps against Impression buttons
          for (int index = 0; index < 5; ++index) {
            // Button indices 0 to 4 are tried. A missing URL or a failed fetch leaves that index
            // absent from the map.
            loadBitmap(type, index, impression);
          }

          Logger.debugElapsed(AdLoader.class.toString(), "to preload all bitmaps", startTime);
        }
      } else {
        Logger.error(AdLoader.class.toString(), "Not possible to instantiate an Impression object with API response");
      }
    }
  }

  /**
   * Expects the map for this type to be created already by loadImpression.
   */
  private static void loadBitmap(int type, int buttonIndex, Impression impression) {
    if (impression.hasButtonUrl(buttonIndex)) {
      try {
        long startTime = System.currentTimeMillis();
        Bitmap bmp = ApiClient.getInstance().loadBitmap(impression.getButtonUrl(buttonIndex));
        Logger.debugElapsed(AdLoader.class.toString(), "loadBitmap " + buttonIndex, startTime);
        if (null != bmp) {
          bitmapsByType.get(type).put(buttonIndex, bmp);
        }
      } catch (ServerException e) {
        Logger.debug(AdLoader.class.toString(), "Error while fetching the image of the button", e);
      }
    }
  }

  /**
   * An interrupt ends the wait early, so the caller may read a load that is still in progress.
   */
  private static void waitForLoad() {
    if (loadThread != null && loadThread.isAlive()) {
      try {
        loadThread.join();
      } catch (InterruptedException e) {
        Logger.debug(AdLoader.class.toString(), "load thread has been interrupted", e);
      }
    }
  }
}
