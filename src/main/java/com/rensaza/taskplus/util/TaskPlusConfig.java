/*
 * Holds the shared numeric result codes and the server and file locations; each endpoint reads a
 * JVM system property and falls back to a fixed default.
 */
package com.rensaza.taskplus.util;

import android.os.Environment;

public class TaskPlusConfig {
    final public static int RESULT_SUCCESS = 0;
    final public static int RESULT_FAILURE = 1001;
    final public static int RESULT_SIGNUP = 1002;
    final public static int RESULT_INACTIVATED = 1003;
    final public static int RESULT_CHANGEPASSWORD = 1005;  // Change Password
    final public static int RESULT_CHANGEEMAIL = 1007;
    final public static int RESULT_CHANGEAFFIRM1 = 1008;
    final public static int RESULT_CHANGEAFFIRM2 = 1009;
    final public static int RESULT_CHANGEAFFIRM3 = 1010;
    final public static int RESULT_ADDTEAMMEMBERS = 3002;
    final public static int RESULT_TEAMMEMBERS = 3003;
    /**
     * The URL fields are resolved once when the class initializes, so a property set afterwards
     * has no effect; the fields are not final and can still be reassigned at runtime.
     */
    public static String URL = System.getProperty("taskplus.url", "http://www.app-server.example/api");
    public static String STATISTIC_URL = System.getProperty("taskplus.statistic.url", "http://www.app-server.example");// 统计分析
    public static String URL_NO_API = System.getProperty("taskplus.url.noapi", "http://www.app-server.example");
    /**
     * Built once from the external storage root at class load, and it ends with a slash so file
     * names can be appended directly.
     */
    final static public String AVATAR_PATH = Environment.getExternalStorageDirectory().getPath() + "/taskplus/files/";
    public static String FILE_URL = System.getProperty("taskplus.file.url", "http://files.app-server.example/");
}
