package com.android.mail.browse;

import com.android.mail.providers.Conversation;
import com.android.mail.providers.Folder;

import java.util.HashMap;
import java.util.Map;

/** What a conversation row shows, worked out once per conversation and kept while the folder stays. */
public class ConversationItemViewModel {
    /** Flag bits of Conversation.convFlags. */
    private static final int FLAG_REPLIED = 1 << 2;
    private static final int FLAG_FORWARDED = 1 << 3;
    private static final int FLAG_CALENDAR_INVITE = 1 << 4;
    private static final Map<Long, ConversationItemViewModel> CACHE = new HashMap<>();
    private static Folder sFolder;

    public Conversation conversation;
    public boolean hasBeenRepliedTo;
    public boolean hasBeenForwarded;
    public boolean isInvite;
    public boolean isAggregationGroupItem;

    /** The model of a conversation, updated to its current state. */
    static synchronized ConversationItemViewModel forConversation(Conversation conversation) {
        ConversationItemViewModel model = CACHE.get(conversation.id);
        if (model == null) {
            model = new ConversationItemViewModel();
            CACHE.put(conversation.id, model);
        }
        model.conversation = conversation;
        model.hasBeenRepliedTo = (conversation.convFlags & FLAG_REPLIED) != 0;
        model.hasBeenForwarded = (conversation.convFlags & FLAG_FORWARDED) != 0;
        model.isInvite = (conversation.convFlags & FLAG_CALENDAR_INVITE) != 0;
        model.isAggregationGroupItem = conversation.isAggregationGroup();
        return model;
    }

    /** A new folder is shown: the models of the old one go. */
    public static synchronized void onFolderUpdated(Folder folder) {
        if (sFolder == null || folder == null || !sFolder.equals(folder)) {
            CACHE.clear();
        }
        sFolder = folder;
    }
}
