package com.cyvenor;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * An item NotificationSender stores and resends. toJson must be readable by
 * AppAction.fromStoredJson or Impression.restoreFromJson to survive a reload.
 */
interface PendingNotification {
  boolean hasTimeLimit();
  List<NameValuePair> getParams();
  void setResponse(JSONObject response);
  JSONObject toJson();
  boolean isSameAs(PendingNotification item);
  boolean isBlockedBy(List<PendingNotification> list);
  String getEndpoint();
  boolean hasFailed();
  String getName();
  long getTimestamp();
}
