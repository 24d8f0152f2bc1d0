/*
 * Keeps one lazily created SmimeController; the synchronized getter makes concurrent first calls
 * share a single instance.
 */
package com.android.email.security;

import com.android.smime.SmimeCryptoImpl;
import com.android.smime.SmimeKeyStore;
import com.android.smime.SmimeSignature;

/** Makes the one SmimeController of the app. */
public class SmimeControllerFactory {
    private static SmimeController sInstance;

    public static synchronized SmimeController getInstance() {
        // Built on the first call only; later calls return the same object.
        if (sInstance == null) {
            sInstance = new SmimeController(new SmimeSignature(), new SmimeCryptoImpl(),
                    new SmimeKeyStore());
        }
        return sInstance;
    }
}
