/*
 * Lists what chat conversation views need from their host: the chat selection and read
 * controllers, the account, context, fragment, loader manager, module controller and thumbnail
 * manager. It also covers host actions such as starring a conversation, deleting an item view,
 * tracking loader ids and requesting permissions.
 */
package com.huawei.mail.conversation;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;

import com.android.mail.providers.Account;
import com.android.mail.providers.Conversation;
import com.huawei.mail.utils.AttachmentThumbnail;
import com.huawei.work.email.EmailModuleController;

public interface ChatCallback {
    void toggleStar(Conversation conversation);

    ChatController getChatController();

    ChatReadController getChatReadController();

    void deleteItem(ChatItemView view);

    AttachmentThumbnail getThumbnailManager();

    Account getAccount();

    Context getContext();

    Fragment getFragment();

    boolean isLastItem(int position);

    EmailModuleController getController();

    void addOrRemoveLoaderId(int id, boolean isAdd);

    LoaderManager getLoaderManager();

    void requestPermissions(String[] permissions, int permissionGroupRequest, long callBack);
}
