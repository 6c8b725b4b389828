package com.cyvenor;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Notification loop sender ; sends all notifications that have been stored;
 * When all have been notified their data are unstored
 * While some remain the notification loop still tries every configured interval
 */
final class NotificationSender {
  /**
   * Read and written only while holding notificationLock.
   */
  private Thread sendThread = null;
  /**
   * notificationLock serializes the send pass, adds and pending checks. storageLock guards the
   * stored list and is always taken inside notificationLock, never the other way round.
   */
  private Object notificationLock = null;
  private Object storageLock = null;

  NotificationSender() {
    this.notificationLock = new Object();
    this.storageLock = new Object();
  }

  /**
   * Loops: send everything stored, sleep, and repeat while stored notifications remain.
   */
  final class NotificationThread extends Thread {
    public void run() {
      setPriority(Thread.MAX_PRIORITY - 6);
      long checkLoopInterval = Settings2.getLongSetting(Settings2.checkLoopIntervalKey);
      // A zero interval stops the thread before any send. Stored notifications stay in storage.
      if (checkLoopInterval == 0) {
        Logger.error("No network");
        Logger.error(NotificationSender.class.toString(), "Notification thread can't be started because sleep time is set to 0");
        return;
      }

      boolean ok = true;
      while (ok) {
        synchronized (notificationLock) {
          sendAll();
        }

        try {
          Logger.debug(NotificationSender.class.toString(), "********* Sleeping "+checkLoopInterval+" ms *********");
          Thread.sleep(checkLoopInterval);
        } catch (InterruptedException e) {
          // An interrupt only cuts the sleep short, and the loop goes on.
          Logger.debug(NotificationSender.class.toString(), "Exception in notification thread why waiting for next loop", e);
        }

        synchronized (notificationLock) {
          // we will continue while there are some elements to send
          ok = hasPending();

          if (ok) {
            Logger.debug(NotificationSender.class.toString(), "Will continue : Still to notify");
          }
          else {
            Logger.debug(NotificationSender.class.toString(), "Will finish : No more to notify");
            // a notification added from here on starts a new thread
            sendThread = null;
          }
        }
      }
    }
  }

  /**
   * Starts a send thread when none is alive and notifications are stored.
   */
  protected synchronized void ensureSending() {
    // if thread is null or not alive and there is still some element then we will start a new thread
    synchronized (notificationLock) {
      if ((sendThread == null || !sendThread.isAlive()) && hasPending()) {
        startThread();
      }
    }
  }

  /**
   * Reads and decodes storage on every call.
   */
  private boolean hasPending() {
    synchronized (notificationLock) {
      List<PendingNotification> list = loadNotifications();
      return !list.isEmpty();
    }
  }

  /**
   * An item equal by isSameAs replaces the stored one and moves to the end of the list. Only the
   * first match is removed.
   */
  protected void addNotification(PendingNotification item) {
    synchronized (notificationLock) {
      List<PendingNotification> list = loadNotifications();

      // we check if this notification is already present
      for (int i = 0 ; i < list.size() ; ++i) {
        if (item.isSameAs(list.get(i))) {
          Logger.debug(NotificationSender.class.toString(), "This notification is already in notifications list so we remove the old one to add the new one");
          list.remove(i);
          break;
        }
      }

      list.add(item);
      saveNotifications(list);

      if (sendThread == null || !sendThread.isAlive()) {
        startThread();
      }
    }
  }

  private void startThread() {
    if (sendThread == null || !sendThread.isAlive()) {
      sendThread = new NotificationThread();
      sendThread.start();
    }
  }

  /**
   * Each entry is tried as an AppAction, then as an Impression, and entries neither accepts are
   * dropped. On a JSON error the entries decoded so far are returned. No stored value gives an
   * empty list.
   */
  private List<PendingNotification> loadNotifications() {
    synchronized (storageLock) {
      List<PendingNotification> list = new ArrayList<PendingNotification>();
      String storedContent = Exchanger.getInstance().getSharedPreferences().getString(Settings2.notifsListKey, "");

      if (storedContent.length() > 0) {
        try {
          JSONArray pending = new JSONArray(storedContent);
          PendingNotification notification;
          for (int i = 0; i < pending.length(); ++i) {
            notification = AppAction.fromStoredJson(pending.getJSONObject(i));
            if (null == notification) notification = Impression.restoreFromJson(pending.getJSONObject(i));
            // add the converted JSONObject to our list
            if (notification != null) list.add(notification);
          }
        } catch (JSONException e) {
          Logger.debug(NotificationSender.class.toString(), "Failed to decode stored JSON Object", e);
        }
      }

      return list;
    }
  }

  private void saveNotifications(List<PendingNotification> list) {
    synchronized (storageLock) {
      JSONArray jsonSendable = new JSONArray();
      if (null != list) {
        for (PendingNotification notification : list) {
          jsonSendable.put(notification.toJson());
        }
      }

      SharedPreferences settings = Exchanger.getInstance().getSharedPreferences();
      SharedPreferences.Editor editor = settings.edit();
      editor.putString(Settings2.notifsListKey, jsonSendable.toString());
      // commit writes to storage synchronously before the lock is released.
      editor.commit();
    }
  }

  /**
   * Only time-limited items expire, once their age reaches the install check period. Example: a
   * period of 3600000 ms and an age of 3600000 ms means expired. A period of 0 or less never
   * expires anything.
   */
  private boolean isExpired(PendingNotification notification) {
    boolean result = false;
    if (notification.hasTimeLimit()) {
      long date = System.currentTimeMillis();
      long timestamp = notification.getTimestamp();
      long maxTime = Settings2.getLongSetting(Settings2.installCheckPeriodKey);
      if ((maxTime > 0) && (maxTime - (date-timestamp)) <= 0) {
        result = true;
        Logger.debug(NotificationSender.class.toString(), "This notification "+notification.getName()+" is too old");
      }
    }

    return result;
  }

  /**
   * True only means the request returned. Whether the item is finished is decided by the item
   * itself through setResponse and hasFailed.
   */
  private boolean sendNotification(PendingNotification item) {
    List<NameValuePair> content = item.getParams();
    try {
      JSONObject httpResponse = ApiClient.getInstance().callApi(Settings2.getUrl(item.getEndpoint()), content, true);
      item.setResponse(httpResponse);
      return true;
    } catch (ServerException e) {
      Logger.debug(NotificationSender.class.toString(), "", e);
      return false;
    }
  }

  /**
   * Storage is rewritten with failed items only, so expired and successful ones are removed.
   * addNotification takes the same lock, so nothing added meanwhile is overwritten.
   */
  private void sendAll() {
    List<PendingNotification> notifications = loadNotifications();
    List<PendingNotification> finallyNotNotifiedList = new ArrayList<PendingNotification>();
    if (null == notifications || notifications.isEmpty()) return;

    Logger.debug(NotificationSender.class.toString(), "********* There are "+notifications.size()+" notifications to send *********");

    for (PendingNotification item : notifications) {
      boolean ok = true;

      Logger.debug(NotificationSender.class.toString(), "---> Try to notify : "+item.getName());

      if (isExpired(item)) {
        // we do nothing and will therefore not add it to the list again
        continue;
      }

      // Sending repeats while the item reports being blocked by the list. The first failed request
      // stops the repetition.
      while (ok && item.isBlockedBy(notifications)) {
        ok = sendNotification(item);
      }

      // Failed or unfinished items are kept for the next round.
      if (item.hasFailed()) {
        finallyNotNotifiedList.add(item);
        Logger.debug(NotificationSender.class.toString(), "-x- Notification failed or not finished : "+item.getName());
      }
      else {
        Logger.debug(NotificationSender.class.toString(), "-o- Notification succeed : "+item.getName());
      }
    }

    saveNotifications(finallyNotNotifiedList);
  }
}
