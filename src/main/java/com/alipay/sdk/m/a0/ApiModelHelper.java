/*
 * Wraps three newer Android API entry points in static helpers: building a TouchDelegateInfo from
 * a map, creating a TracingConfig builder, and setting the content MIME types an EditorInfo
 * accepts.
 */
package com.alipay.sdk.m.a0;

import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.webkit.TracingConfig;

import java.util.Map;

/**
 * 较新 API 才有的类/字段，集中在此工具类里调用。
 */
public final class ApiModelHelper {

  public static AccessibilityNodeInfo.TouchDelegateInfo
      createTouchDelegateInfo(Map map) {
    return new AccessibilityNodeInfo.TouchDelegateInfo(map);
  }

  public static TracingConfig.Builder createTracingConfigBuilder() {
    return new TracingConfig.Builder();
  }

  public static void setContentMimeTypes(EditorInfo info, String[] mimeTypes) {
    // The caller's array is stored as it is, so later changes to that array show through this
    // EditorInfo.
    info.contentMimeTypes = mimeTypes;
  }
}
