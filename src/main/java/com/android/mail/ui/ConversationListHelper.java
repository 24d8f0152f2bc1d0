/*
 * Builds the fixed set of tip and header views placed as special items in a conversation list.
 * Each tip is created and bound to the account, the email module or its folder selector. The order
 * is: sort tip, outbox tip, aggregation group header, sync-disabled tip, the optional auth-code
 * tip, and finally the network tip.
 */
package com.android.mail.ui;

import android.content.Context;
import android.view.LayoutInflater;

import com.android.baseutils.LogUtils;
import com.android.mail.providers.Account;
import com.google.common.collect.Lists;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.ui.AggregationGroupTitleView;
import com.huawei.mail.ui.NetworkUnavailableView;
import com.huawei.work.email.EmailModule;

import java.util.ArrayList;

public class ConversationListHelper {
    /**
     * 会话列表特殊项，包括无网络等提示
     */
    public ArrayList<ConversationSpecialItemView> makeConversationListSpecialViews(Context context, EmailModule emailModule,
                                                                                   Account account) {
        ArrayList<ConversationSpecialItemView> list;
        // Without a module, the result is an empty list rather than null.
        if (emailModule == null) {
            LogUtils.warn("ConversationListHelper", "emailModule is null");
            return new ArrayList<ConversationSpecialItemView>();
        }

        ConversationSyncDisabledTipView syncDisabledTip = new ConversationSyncDisabledTipView(context);
        syncDisabledTip.bindAccount(account, emailModule);
        ConversationsInOutboxTipView conversationsInOutboxTip = new ConversationsInOutboxTipView(context);
        conversationsInOutboxTip.bind(account, emailModule.getFolderSelector());
        AggregationGroupTitleView aggregationGroupTitleView = (AggregationGroupTitleView) LayoutInflater
                .from(context).inflate(R.layout.aggregation_group_header, null);

        ConversationReadUnReadSortTipView sortTipView = new ConversationReadUnReadSortTipView(context);
        sortTipView.bindModule(emailModule);

        list = Lists.newArrayList();
        list.add(sortTipView);
        list.add(conversationsInOutboxTip);
        list.add(aggregationGroupTitleView);
        list.add(syncDisabledTip);

        // 墨水屏不添加验证码保存提示
        if (!HwUtils.isEink()) {
            ConversationSaveAuthCodeTipView codeTip = new ConversationSaveAuthCodeTipView(context, account);
            list.add(codeTip);
        }

        NetworkUnavailableView networkUnavailableTip = new NetworkUnavailableView(context);
        list.add(networkUnavailableTip);
        return list;
    }

}
