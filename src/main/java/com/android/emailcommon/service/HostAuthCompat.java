/*
 * Wraps a HostAuth so it can cross a Binder call using HostAuth's own parcel format.
 * writeToParcel() delegates to the wrapped object, and CREATOR rebuilds one with the
 * HostAuth(Parcel) constructor.
 */
package com.android.emailcommon.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.emailcommon.provider.HostAuth;

/** Server settings as passed between processes, e.g. the result of autodiscover. */
public class HostAuthCompat implements Parcelable {
    private final HostAuth mHostAuth;

    public HostAuthCompat(HostAuth hostAuth) {
        mHostAuth = hostAuth;
    }

    public HostAuth toHostAuth() {
        // Returns the wrapped instance itself, not a copy.
        return mHostAuth;
    }

    public static final Parcelable.Creator<HostAuthCompat> CREATOR =
            new Parcelable.Creator<HostAuthCompat>() {
                @Override
                public HostAuthCompat createFromParcel(Parcel source) {
                    return new HostAuthCompat(new HostAuth(source));
                }

                @Override
                public HostAuthCompat[] newArray(int size) {
                    return new HostAuthCompat[size];
                }
            };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Nothing is written around the HostAuth's own data, which is why CREATOR can hand the
        // Parcel straight to its constructor.
        mHostAuth.writeToParcel(dest, flags);
    }
}
