/*
 * Holds the name of the app's own JPush message permission as a string constant.
 */
package com.rensaza.taskplus;

public final class Manifest { 
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.rensaza.taskplus.permission.JPUSH_MESSAGE";
  }
}
