/*
 * Changes what accessibility services announce for a view and sends spoken messages. Each change
 * method installs a new AccessibilityDelegateCompat on the view whose callback first lets the
 * default fill in the node info and then edits it. Because a view holds one delegate, calling two
 * of these methods on the same view keeps only the later one's change. The send methods build an
 * AccessibilityEvent carrying the message and dispatch it only while the AccessibilityManager
 * reports accessibility enabled.
 */
package com.huawei.emailcommon.utility;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import androidx.annotation.NonNull;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat.AccessibilityActionCompat;

import com.android.baseutils.LogUtils;

public class AccessibilityUtils {
    private static final String LOG_TAG = "AccessibilityUtils";

    /**
     * Set view's type to announce it,such as set ImageButton type to announce "Button"
     *
     * @param view to set type announce
     * @param className type need to announce
     */
    public static void changeViewTypeAnnounce(@NonNull final View view, @NonNull final CharSequence className) {
        // Invalid input leaves any existing delegate in place and only logs a warning.
        if (view == null || TextUtils.isEmpty(className)) {
            LogUtils.warn(LOG_TAG, "changeViewTypeAnnounce, parameters is invalids!");
            return;
        }

        ViewCompat.setAccessibilityDelegate(view, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                if (host == null || info == null) {
                    LogUtils.warn(LOG_TAG, "onInitializeAccessibilityNodeInfo, host or info is null!");
                    return;
                }
                // The default population runs first so the class name set next replaces the one it
                // filled in, while the rest of the node data stays as the default made it.
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(className);
            }
        });
    }

    /**
     * Announce the view as checkable with the given checked state
     */
    public static void changeViewCheckedAnnounce(@NonNull final View view, final boolean isChecked) {
        if (view == null) {
            LogUtils.warn(LOG_TAG, "changeViewCheckable, parameters is invalids!");
            return;
        }

        // isChecked is captured at call time, so a later change of state is announced only after
        // this method is called again with the new value.
        ViewCompat.setAccessibilityDelegate(view, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                if (host == null || info == null) {
                    LogUtils.warn(LOG_TAG, "onInitializeAccessibilityNodeInfo, host or info is null!");
                    return;
                }
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setCheckable(true);
                info.setChecked(isChecked);
            }
        });
    }

    /**
     * Remove select of a view. This function can
     * remove select type but not remove checked type
     */
    public static void removeViewSelectAnnounce(@NonNull final View view) {
        if (view == null) {
            LogUtils.warn(LOG_TAG, "removeViewClickAnnounce, parameters is invalids!");
            return;
        }
        ViewCompat.setAccessibilityDelegate(view, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                if (host == null || info == null) {
                    LogUtils.warn(LOG_TAG, "onInitializeAccessibilityNodeInfo, host or info is null!");
                    return;
                }
                super.onInitializeAccessibilityNodeInfo(host, info);
                // Removal must follow the super call, because the default population is what adds
                // the actions; removing earlier would leave nothing to remove.
                info.removeAction(AccessibilityActionCompat.ACTION_SELECT);
            }
        });
    }

    /**
     * Remove click-type of a view. This function can
     * remove click type but not remove checked/selected type
     */
    public static void removeClickAndLongClickAnnounce(@NonNull final View view) {
        if (view == null) {
            LogUtils.warn(LOG_TAG, "removeClickAnnounce, parameters is invalids!");
            return;
        }
        ViewCompat.setAccessibilityDelegate(view, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                if (host == null || info == null) {
                    LogUtils.warn(LOG_TAG, "onInitializeAccessibilityNodeInfo, host or info is null!");
                    return;
                }
                super.onInitializeAccessibilityNodeInfo(host, info);
                // Both the flags and the matching actions are cleared, so services neither
                // describe the view as clickable nor offer click or long click.
                info.setClickable(false);
                info.setLongClickable(false);
                info.removeAction(AccessibilityActionCompat.ACTION_CLICK);
                info.removeAction(AccessibilityActionCompat.ACTION_LONG_CLICK);
            }
        });
    }

    /**
     * Send a talk back event with the given message when accessibility is enabled.
     */
    public static  void sendTalkBackEvent(@NonNull Context context, @NonNull String msg) {
        if (context == null || TextUtils.isEmpty(msg)) {
            LogUtils.warn(LOG_TAG, "sendTalkBackEvent->context or msg is null");
            return;
        }
        
        // A missing or unexpected service is treated like disabled accessibility: nothing is sent
        // and nothing is logged.
        Object service = context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (!(service instanceof AccessibilityManager)) {
            return;
        }
        AccessibilityManager accessibilityManager = (AccessibilityManager) service;
        if (null != accessibilityManager && accessibilityManager.isEnabled()) {
            // The event is typed as a window state change, with the context's class name as its
            // class and the message as its only text; the added count is the message length, e.g.
            // 5 for "Saved".
            AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);

            event.setClassName(context.getClass().getName());
            event.setPackageName(context.getPackageName());
            event.getText().add(msg);
            event.setAddedCount(msg.length());
            accessibilityManager.sendAccessibilityEvent(event);
        }
    }
    /**
     * Send talk back event without interrupting current talkback.
     */
    public static void sendTalkBackEventWithoutInterrupt(@NonNull Context context, @NonNull String msg) {
        if (context == null || TextUtils.isEmpty(msg)) {
            LogUtils.warn(LOG_TAG, "sendTalkBackEvent->context or msg is null");
            return;
        }
        Object service = context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (!(service instanceof AccessibilityManager)) {
            return;
        }
        AccessibilityManager accessibilityManager = (AccessibilityManager)service;
        if (null != accessibilityManager && accessibilityManager.isEnabled()) {
            // Same payload as sendTalkBackEvent but typed as an announcement, with an action value
            // of 1 also set on the event.
            AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);

            event.setClassName(context.getClass().getName());
            event.setPackageName(context.getPackageName());
            event.getText().add(msg);
            event.setAddedCount(msg.length());
            event.setAction(1);
            accessibilityManager.sendAccessibilityEvent(event);
        }
    }

    /**
     * Reports AccessibilityManager.isEnabled, which is true when any accessibility service is on;
     * a null context or a service of another type gives false.
     */
    public static boolean isTalkBackEnable(@NonNull Context context) {
        if (context == null) {
            return false;
        }

        Object service = context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (service instanceof AccessibilityManager) {
            return  ((AccessibilityManager) service).isEnabled();
        }

        return false;
    }
}
