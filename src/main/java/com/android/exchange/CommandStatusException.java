/*
 * Carries a failing ActiveSync command status as a checked exception, keeping the raw code in
 * mStatus and putting a readable name in the message. The nested CommandStatus maps codes to names
 * through a table indexed from 101. It also groups the codes that call for provisioning and the
 * codes that mean the user is denied.
 */
package com.android.exchange;

/**
 * A command's Status element reported an error (the ActiveSync global status codes 101 to 177).
 */
public class CommandStatusException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Public so that handlers can test the raw code with CommandStatus without parsing the
     * message.
     */
    public final int mStatus;

    public CommandStatusException(int status) {
        // For 142 the message reads "Command status 142 (DeviceNotProvisioned)"; codes outside the
        // table read "unknown".
        super("Command status " + status + " (" + CommandStatus.toString(status) + ")");
        mStatus = status;
    }

    /** The global status codes that a command response may carry. */
    public static class CommandStatus {
        /**
         * Entry i names status 101 + i, so the 77 entries cover 101 to 177. Entries for 157 to 159
         * hold "unknown".
         */
        private static final String[] STATUS_TEXT = {
            "InvalidContent", "InvalidWBXML", "InvalidXML", "InvalidDateTime", "InvalidIDCombo",
            "InvalidIDs", "InvalidMIME", "DeviceIdMissingOrInvalid", "DeviceTypeMissingOrInvalid",
            "ServerError", "ServerErrorRetryLater", "ActiveDirectoryAccessDenied", "MailboxQuotaExceeded",
            "MailboxServerOffline", "SendQuotaExceeded", "MessageRecipientUnresolved",
            "MessageReplyNotAllowed", "MessagePreviouslySent", "MessageHasNoRecipient",
            "MailSubmissionFailed", "MessageReplyFailed", "AttachmentIsTooLarge",
            "UserHasNoMailbox", "UserCannotBeAnonymous", "UserPrincipalCouldNotBeFound",
            "UserDisabledForSync", "UserOnNewMailboxCannotSync", "UserOnLegacyMailboxCannotSync",
            "DeviceIsBlockedForThisUser", "AccessDenied", "AccountDisabled", "SyncStateNotFound",
            "SyncStateLocked", "SyncStateCorrupt", "SyncStateAlreadyExists", "SyncStateVersionInvalid",
            "CommandNotSupported", "VersionNotSupported", "DeviceNotFullyProvisionable",
            "RemoteWipeRequested", "LegacyDeviceOnStrictPolicy", "DeviceNotProvisioned",
            "PolicyRefresh", "InvalidPolicyKey", "ExternallyManagedDevicesNotAllowed", "NoRecurrence",
            "UnexpectedItemClass", "RemoteServerHasNoSSL", "InvalidStoredRequest", "ItemNotFound",
            "TooManyFolders", "NoFoldersFounds", "ItemsLostAfterMove", "FailureInMoveOperation",
            "MoveCommandDisallowedForNonPersistentMoveAction", "MoveCommandInvalidDestinationFolder",
            "unknown", "unknown", "unknown",
            "AvailabilityTooManyRecipients", "AvailabilityDLLimitReached",
            "AvailabilityTransientFailure", "AvailabilityFailure", "BodyPartPreferenceTypeNotSupported",
            "DeviceInformationRequired", "InvalidAccountId", "AccountSendDisabled",
            "IRM_FeatureDisabled", "IRM_TransientError", "IRM_PermanentError",
            "IRM_InvalidTemplateID", "IRM_OperationNotPermitted", "NoPicture", "PictureTooLarge",
            "PictureLimitReached", "BodyPart_ConversationTooLarge", "MaximumDevicesReached"
        };

        public static String toString(int status) {
            // Codes below 101 give a negative index and codes above 177 run past the end; both
            // return "unknown", as 100 and 178 do.
            int index = status - 101;
            return index >= 0 && index < STATUS_TEXT.length ? STATUS_TEXT[index] : "unknown";
        }

        /** 142 to 144: the device must provision (again) before the server will talk to it. */
        public static boolean isNeedsProvisioning(int status) {
            // In the table these codes are DeviceNotProvisioned, PolicyRefresh and
            // InvalidPolicyKey.
            return status >= 142 && status <= 144;
        }

        /** The user may not sync from this device. */
        public static boolean isDeniedAccess(int status) {
            // In table order these codes are UserDisabledForSync, UserOnNewMailboxCannotSync,
            // DeviceIsBlockedForThisUser and MaximumDevicesReached.
            return status == 126 || status == 127 || status == 129 || status == 177;
        }
    }
}
