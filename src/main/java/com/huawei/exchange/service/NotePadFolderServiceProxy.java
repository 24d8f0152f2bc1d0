/*
 * Client side of the notepad folder service. The static deleteAccountFolder checks its arguments
 * and builds a fresh proxy with the intent ServiceProxy.getIntentForEmailPackage gives for
 * "NOTEPAD_FOLDER". It then queues the deletion as a ProxyTask. That task calls mService, which
 * onConnected sets from the connected binder, so onConnected must run before the task does.
 */
package com.huawei.exchange.service;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.service.ServiceProxy;
import com.android.exchange.service.INotePadFolderOperate;
import com.huawei.emailcommon.utility.HwUtils;

public class NotePadFolderServiceProxy extends ServiceProxy
        implements INotePadFolderOperate {
    private static final String TAG = "NotePadFolderServiceProxy";
    private INotePadFolderOperate mService = null;

    private NotePadFolderServiceProxy(Context _context) {
        super(_context, ServiceProxy.getIntentForEmailPackage(_context,
                "NOTEPAD_FOLDER"));

    }

    @Override
    public void onConnected(IBinder _iBinder) {
        mService = INotePadFolderOperate.Stub.asInterface(_iBinder);
    }
    
    public static void deleteAccountFolder(Context context, String addr, String type){
        if(context == null || addr == null || type == null){
            LogUtils.warn("NotePadFolderServiceProxy", "para is invalid.");
            return;
        }
        // A RemoteException from queuing is rethrown as an IllegalStateException, so callers see
        // an unchecked failure instead of a checked one.
        try{
            NotePadFolderServiceProxy _proxy = new NotePadFolderServiceProxy(context);
            _proxy.deleteAccountFolder(addr, type);
        }catch(RemoteException e) {
            throw new IllegalStateException("NotePadFolderServiceProxy transaction failed");
        }
    }

    @Override
    public void deleteAccountFolder(final String address,
            final String type) throws RemoteException {
        setTask(new ProxyTask() {
            @Override
            public void run() throws RemoteException {
                // The address is logged only through HwUtils.convertAddress; the type is logged as
                // given.
                LogUtils.info(TAG, "deleteAccountFolder addr=" + HwUtils.convertAddress(address)
                        + ", type=" + type);
                mService.deleteAccountFolder(address, type);
            }
        }, "deleteAccountFolder");

    }

    @Override
    public IBinder asBinder() {

        return null;
    }
}
