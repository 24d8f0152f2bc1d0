package com.huawei.work.email;

/**
 * Mail module controller with the chat view of conversations.
 */
public class ChatModuleController extends EmailModuleController {
    public ChatModuleController(EmailModule module) {
        super(module);
    }
}
