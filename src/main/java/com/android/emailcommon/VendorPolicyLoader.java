package com.android.emailcommon;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Vendor policy of the device: answers from the vendor's policy package when the device has one.
 * This build carries no such package, so every policy keeps its default.
 */
public class VendorPolicyLoader {
    private static VendorPolicyLoader sInstance;

    private VendorPolicyLoader() {
    }

    public static synchronized VendorPolicyLoader getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new VendorPolicyLoader();
        }
        return sInstance;
    }

    /** Whether the Exchange setup screens use the vendor's alternate wording. */
    public boolean useAlternateExchangeStrings() {
        return false;
    }

    /**
     * The server settings of a mail provider, read from the providers list. The templates hold
     * $email, $user (the part before @) and $domain, which expandTemplates() fills in.
     */
    public static class Provider {
        public String id;
        public String label;
        public String domain;
        public String note;
        public String incomingUriTemplate;
        public String incomingUsernameTemplate;
        public String outgoingUriTemplate;
        public String outgoingUsernameTemplate;
        public String incomingUri;
        public String incomingUsername;
        public String outgoingUri;
        public String outgoingUsername;
        /** Every incoming server template, in the order of the list; tried one after another. */
        public final List<String> incomingUriTemplateList = new ArrayList<>();
        /** The protocol of each template of incomingUriTemplateList, where the list gives one. */
        public final List<String> fieldOptions = new ArrayList<>();

        /** Fills in the templates for this address and user name. */
        public void expandTemplates(String email, String user, boolean isEas) {
            String userPart = email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
            String name = TextUtils.isEmpty(user) ? userPart : user;
            incomingUri = expand(incomingUriTemplate, email, name);
            incomingUsername = expand(incomingUsernameTemplate, email, name);
            outgoingUri = expand(outgoingUriTemplate, email, name);
            outgoingUsername = expand(outgoingUsernameTemplate, email, name);
            if (isEas && TextUtils.isEmpty(incomingUsername)) {
                incomingUsername = email;
            }
        }

        private String expand(String template, String email, String user) {
            if (template == null) {
                return null;
            }
            return template.replace("$email", email).replace("$user", user)
                    .replace("$domain", domain == null ? "" : domain);
        }

        /** Makes the template at this index of incomingUriTemplateList the current one. */
        public void restoreTemplate(int index) {
            if (index >= 0 && index < incomingUriTemplateList.size()) {
                incomingUriTemplate = incomingUriTemplateList.get(index);
            }
        }

        /** Whether the incoming login is the user name rather than the whole address. */
        public boolean isIncomingUser() {
            return incomingUsernameTemplate != null && incomingUsernameTemplate.contains("$user");
        }
    }
}
