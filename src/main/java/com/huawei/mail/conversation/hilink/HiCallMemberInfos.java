package com.huawei.mail.conversation.hilink;

import java.util.ArrayList;

/**
 * The contacts of a conversation that can be called, one entry per phone number.
 */
public class HiCallMemberInfos {
    private final ArrayList<Contact> mContacts = new ArrayList<>();

    public void addContact(Contact contact) {
        mContacts.add(contact);
    }

    public ArrayList<Contact> getHiCallMemberInfos() {
        return mContacts;
    }

    /** A contact with one of its phone numbers. */
    public static class Contact {
        private long mId;
        private String mName;
        private String mPhone;
        private String mEmail;

        public long getId() {
            return mId;
        }

        public void setId(long id) {
            mId = id;
        }

        public String getName() {
            return mName;
        }

        public void setName(String name) {
            mName = name;
        }

        public String getPhone() {
            return mPhone;
        }

        public void setPhone(String phone) {
            mPhone = phone;
        }

        public void setEmail(String email) {
            mEmail = email;
        }

        /** A copy, so each phone number of a contact gets its own entry. */
        public Contact copy() {
            final Contact contact = new Contact();
            contact.mId = mId;
            contact.mName = mName;
            contact.mPhone = mPhone;
            contact.mEmail = mEmail;
            return contact;
        }
    }
}
