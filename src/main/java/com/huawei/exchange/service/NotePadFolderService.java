/*
 * Bound service that, when a client calls deleteAccountFolder through the INotePadFolderOperate
 * binder, wipes an account's notes or tasks data from their content providers.
 */
package com.huawei.exchange.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.android.baseutils.LogUtils;
import com.android.exchange.eas.EasSyncNotes;
import com.android.exchange.eas.EasSyncTasks;
import com.android.exchange.service.INotePadFolderOperate;

public class NotePadFolderService extends Service{
    private Context mContext;

    private final INotePadFolderOperate.Stub mBinder = new INotePadFolderOperate.Stub() {
        @Override
        public void deleteAccountFolder(String addr, String type) {
            if(addr == null || type == null) {
                LogUtils.warn("NotePadFolderService", "receive del account folder, invalid para.");
                return;
            }

            // Only the exact string "task" selects tasks; any other non-null type wipes notes.
            if(type.equals("task"))
                EasSyncTasks.wipeAccountFromContentProvider(mContext, addr);
            else
                EasSyncNotes.wipeAccountFromContentProvider(mContext, addr);

        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // The service itself becomes the context, set on first bind so the binder method has one
        // to pass to the wipe calls.
        if(mContext==null){
            mContext = this;
        }
        return mBinder;
    }
}
