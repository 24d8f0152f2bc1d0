package com.android.email.oauth20;

import android.app.Activity;
import android.content.Intent;

import com.android.emailcommon.provider.Account;

/**
 * OAuth2Contract
 */
public interface OAuth2Contract {

    /**
     * View interface
     */
    public interface View {

        /**
         * display authorization message
         *
         * @param messageState message code
         */
        void displayAuthLoginMsg(int messageState);

        /**
         * destroy
         */
        void destroy();

        /**
         * goto conversation list
         */
        void backToConversationListOrSetupOptions(Account account, long addId);

        /**
         * get current activity
         */
        Activity getActivity();

        /**
         * start auth activity
         * @param intent auth intent
         * @param requestCode request code
         */
        void startAuthActivity(Intent intent,int requestCode);
    }
}
