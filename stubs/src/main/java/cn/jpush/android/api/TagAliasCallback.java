// Stand-in for the JPush SDK's answer to setAlias: response code 0 = done; called on the main thread.
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
	void gotResult(int responseCode, String alias, Set<String> tags);
}
