/*
 * Declares a fixed set of public int constants numbered from 0 to 11, with _all at 0 and the
 * remaining names following in alphabetical order.
 */
package com.pridalor.nm;

public class BR {
  public static final int _all = 0;

  public static final int channel = 1;

  public static final int emoji = 2;

  public static final int enabled = 3;

  public static final int message = 4;

  public static final int messageGroupType = 5;

  public static final int messageList = 6;

  public static final int reaction = 7;

  public static final int selected = 8;

  public static final int user = 9;

  public static final int userInfo = 10;

  public static final int vm = 11;
}
