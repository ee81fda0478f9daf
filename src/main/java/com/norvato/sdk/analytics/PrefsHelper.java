/*
 * Writes to the shared preferences that CachedPreferences returns for the application context.
 * Each helper opens an editor, writes and applies asynchronously.
 */
package com.norvato.sdk.analytics;

import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class PrefsHelper {

  /**
   * Writes zero under each stored key with the "_s_c_t_s_k" suffix added, for every key in the set
   * saved under "_s_n_p_s_k". A missing set returns the empty default, so nothing is written.
   */
  public static void clearStringSetPrefs() {
    SharedPreferences.Editor editor = getEditor();
    Set<String> stringSet = Collections.synchronizedSet(new HashSet<>());
    Iterator<String> iterator = getPrefs().getStringSet("_s_n_p_s_k", stringSet).iterator();
    while (iterator.hasNext()) {
      String key = iterator.next();
      editor.putLong(key + "_s_c_t_s_k", 0L);
    }
    editor.apply();

  }

  public static SharedPreferences getPrefs() {
    return CachedPreferences.getInstance(ProcessInfo.appContext, "");
  }

  public static SharedPreferences.Editor getEditor() {
    return CachedPreferences.getInstance(ProcessInfo.appContext, "").edit();
  }

  public static void putLongValue(String key, long value) {
    SharedPreferences.Editor editor = getEditor();
    editor.putLong(key, value);
    editor.apply();
  }

  public static void putIntValue(String key, int value) {
    SharedPreferences.Editor editor = getEditor();
    editor.putInt(key, value);
    editor.apply();
  }
}
