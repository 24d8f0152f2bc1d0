package com.android.emailcommon.service;

import android.os.RemoteException;

/** A call made through a ServiceProxy once the service is bound. */
public interface ProxyTask {
    void run() throws RemoteException;
}
