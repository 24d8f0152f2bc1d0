/*
 * Looks up a host URL for a host type and country code through GrsUtil, without a network request
 * of its own. executeUseCase runs the lookup on the calling thread and reports through the use
 * case callback right away. The URL is under the key "hostUrl" on both paths.
 */
package com.huawei.panshi.network.usecase;

import android.os.Bundle;
import android.os.Parcel;

import com.huawei.hms.network.networkkit.api.MailHostType;
import com.huawei.hms.network.networkkit.api.StringUtil;
import com.huawei.hms.network.networkkit.api.GrsUtil;
import com.huawei.panshi.foundation.usecase.UseCase;

/**
 * Queries the mail host url for a domain type.
 */
public class QueryMailHostUseCase extends UseCase<QueryMailHostUseCase.RequestValues> {

    @Override
    protected void executeUseCase(RequestValues requestValues) {
         String hostUrl = "";
         // A null hostType makes the switch throw NullPointerException. A value not listed leaves
         // hostUrl as "".
         switch (requestValues.hostType) {
             case MAIL_DOMAIN:
                 hostUrl = GrsUtil.getInstance().getAccountDomainUrl(requestValues.countryCode);
                 break;
             case MAIL_GLOBAL_DOMAIN:
                 hostUrl = GrsUtil.getInstance().getGlobalDomainUrl(requestValues.countryCode);
                 break;
             case MAIL_IMAP_DOMAIN:
                 hostUrl = GrsUtil.getInstance().getImapDomainUrl(requestValues.countryCode);
                 break;
             case MAIL_SMTP_DOMAIN:
                 hostUrl = GrsUtil.getInstance().getSmtpDomainUrl(requestValues.countryCode);
                 break;
         }
         Bundle args = new Bundle();
         args.putString("hostUrl", hostUrl);
         // An empty result means error, but the Bundle has the same shape, so a caller reads
         // "hostUrl" on either path. getCallback() must be set before this runs, as UseCaseHandler
         // does.
         if (StringUtil.isEmpty(hostUrl)) {
             getCallback().onError(args);
         } else {
             getCallback().onSuccess(args);
         }
    }

    /**
     * Mail host request values
     */
    public static final class RequestValues extends UseCase.RequestValues {
        private MailHostType hostType;

        /**
         * mail host request values.
         *
         * @param hostType     host type.
         * @param countryCode  country code.
         * @param languageCode language code.
         */
        public RequestValues(MailHostType hostType, String countryCode, String languageCode) {
            this.hostType = hostType;
            this.countryCode = countryCode;
            this.languageCode = languageCode;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The enum goes through writeSerializable. The Parcel constructor mirrors it with
            // readSerializable and a cast back to MailHostType, before the two strings.
            dest.writeSerializable(this.hostType);
            dest.writeString(this.countryCode);
            dest.writeString(this.languageCode);
        }

        protected RequestValues(Parcel in) {
            this.hostType = (MailHostType) in.readSerializable();
            this.countryCode = in.readString();
            this.languageCode = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<RequestValues> CREATOR = new Creator<RequestValues>() {
            @Override
            public RequestValues createFromParcel(Parcel in) {
                return new RequestValues(in);
            }

            @Override
            public RequestValues[] newArray(int size) {
                return new RequestValues[size];
            }
        };
    }
}
