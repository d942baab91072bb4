/*
 * Carries one command reply: the command type and index that the caller supplies, plus the status,
 * message and result read from a JSON response.
 */
package com.brirolia.wtt.messages;

import org.json.JSONObject;

public class LanaMessage {
  public static final int STATUS_OK = 0;
  public int cmdType = -1;
  public int status = -1;
  public String message = null;
  public String result = null;
  public long cmdIndex = -1;

  public LanaMessage() {
  }

  public LanaMessage(int cmdType, long cmdIndex, int status, String message, String result) {
    this.cmdType = cmdType;
    this.cmdIndex = cmdIndex;
    this.status = status;
    this.message = message;
    this.result = result;
  }

  /**
   * Absent keys leave status at -1 and message and result null, so a status of -1 can mean no
   * status was sent. STATUS_OK, which is 0, is the success value.
   */
  public static LanaMessage buildFromJson(int cmdType, long cmdIndex, JSONObject jsonObject) {
    int status = jsonObject.optInt("status", -1);
    String message = jsonObject.optString("message", null);
    String result = jsonObject.optString("result", null);
    return new LanaMessage(cmdType, cmdIndex, status, message, result);
  }
}
