/*
 * Holds a prefix id and title that parse fills from JSON; absent keys become empty strings.
 */
package com.brirolia.wtt.objects;

import org.json.JSONObject;

public class Prefix{
  public String id;
  public String title;

  public void parse(JSONObject jsonObject) {
    this.id = jsonObject.optString("prefixid", "");
    this.title = jsonObject.optString("title", "");
  }
}
