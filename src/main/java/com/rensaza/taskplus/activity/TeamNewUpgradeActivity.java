package com.rensaza.taskplus.activity;

import android.app.Activity;

/**
 * Upgrade or renew a team (screen still to be written).
 */
public class TeamNewUpgradeActivity extends Activity {

}
