/*
 * Stand-in for the JPush client (not served by any registry; Maven Central has only JPush's
 * server-side SDK): the answer to setting the alias.
 */
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
    void gotResult(int status, String alias, Set<String> tags);
}
