/*
 * Pairs a prefix title with its id; the constructor sets both.
 */
package com.brirolia.wtt.objects;

public class Prefixes {

  public String title;
  public String prefixId;

  public Prefixes(String title, String prefixId) {
    this.title = title;
    this.prefixId = prefixId;
  }
}
