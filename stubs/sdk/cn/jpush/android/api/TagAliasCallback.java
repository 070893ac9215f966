/*
 * Stand-in for the JPush client SDK's TagAliasCallback (cn.jpush.android.api): the callback that
 * receives the result of JPushInterface.setAliasAndTags. Code 0 means success.
 */
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {

	void gotResult(int responseCode, String alias, Set<String> tags);
}
