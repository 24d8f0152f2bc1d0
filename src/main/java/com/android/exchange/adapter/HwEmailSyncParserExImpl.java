/*
 * Collects draft-sync results while an Exchange sync response is parsed, then writes them to the
 * email provider. parseResponse sends an Add element (tag 7) to parseAdd, which records server ids
 * for locally created drafts; parseChangeDraft and setDraftChangeFlag queue server-side draft
 * edits and flag edits. handleUpSyncAdd matches each recorded add to its local message by
 * timestamp and stores the server id, keeping the replaced id for getDelServerIds.
 * handleDraftChange rewrites body, message row and attachments for each queued edit, then applies
 * the flag edits. Both handlers append to the caller's ops list and flush it through
 * applyBatchIfNeeded; the four lists are never cleared here.
 */
package com.android.exchange.adapter;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.RemoteException;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.EmailContent.Attachment;
import com.android.emailcommon.provider.EmailContent.Body;
import com.android.emailcommon.provider.EmailContent.Message;
import com.android.emailcommon.utility.TextUtilities;
import com.android.exchange.adapter.EmailSyncParser.DraftChange;
import com.huawei.emailcommon.utility.HwUtility;

import java.io.IOException;
import java.util.ArrayList;

public class HwEmailSyncParserExImpl extends HwEmailSyncParserEx {

	private static final String TAG = "HwEmailSyncParserExImpl";

	/**
	 * Filled by parseAdd and read by handleUpSyncAdd, so parsing must finish before that handler
	 * runs.
	 */
	private final ArrayList<DraftData> mMessageUpSyncStatus = new ArrayList<>();
	/**
	 * Server ids that handleUpSyncAdd replaced, exposed as-is through getDelServerIds.
	 */
	private final ArrayList<String> mMessageFormerServerId = new ArrayList<>();
	private final ArrayList<Message> mMessageChanges = new ArrayList<>();
	private final ArrayList<DraftChange> mMessageFlagChanges=new ArrayList<>();

	@Override
	public void parseChangeDraft(Message message) {
		if (HwUtility.isEnableSyncDraft() && message != null) {
			// Only non-null messages are queued, and only while draft sync is enabled.
			mMessageChanges.add(message);
		}
	}

	private void parseAdd(EmailSyncParser parser) throws IOException {

		LogUtils.info(TAG, "parseAdd start");
		DraftData draftData = new DraftData();
		String[] clientIDs;
		// Reads child elements until nextTag(7) returns 3, filling one DraftData per Add element.
		while (parser.nextTag(7) != 3) {
			switch (parser.tag) {
			case 12:
				// client id has the form "new_<timestamp>"
				clientIDs = parser.getValue().split("new_"); 
				if (clientIDs.length < 2) {
					LogUtils.info(TAG, "clientid not right format");
					parser.skipTag();
					break;
				}
				draftData.mTimeStamp = clientIDs[1];
				break;
			case 13:
				draftData.mServerId = parser.getValue();
				break;
			case 14:
				draftData.mStatus = parser.getValueInt();
				break;
			case 29:
				parser.skipTag();
				break;
			default:
				parser.skipTag();
				break;
			}
		}
		// mStatus is 0 when no status tag arrives, so this check only rejects an explicit status
		// of -1.
		if (draftData.mServerId != null && draftData.mStatus != -1) {
			mMessageUpSyncStatus.add(draftData);
		}

	}

	@Override
	public boolean parseResponse(EmailSyncParser parser, boolean hasAdd, int tag) throws IOException {
		// Returning true tells the caller this element was consumed; false leaves it to the
		// caller.
		if (HwUtility.isEnableSyncDraft() && hasAdd && tag == 7) {
			parseAdd(parser);
			return true;
		}
		return false;
	}

	/**
	 * Holds one Add result: the timestamp from the client id, the server-assigned id and the
	 * status value.
	 */
	public static class DraftData {
		public String mTimeStamp = null;
		public String mServerId;
		public int mStatus;
	}

	@Override
	public void handleDraftChange(ContentResolver resolver, ArrayList<ContentProviderOperation> ops, int recordsPerBatch) {
		// Returns before touching ops when there are no queued message edits, so flag edits are
		// not applied on that path either.
		if (!HwUtility.isEnableSyncDraft() || resolver == null || ops == null
				|| mMessageChanges.size() == 0) {
			return;
		}

		final int size = mMessageChanges.size();

		for (int i = 0; i < size; i++) {
			Message message = mMessageChanges.get(i);
			// Matches by server id only among rows whose flags have bit 268435456 clear, which is
			// the same bit handleUpSyncAdd clears.
			long mesId = getChangedDraftId(resolver, "syncServerId=? AND flags&268435456 = 0",
					new String[] { message.mServerId });
			// A message whose subject, from, to and cc are all null is skipped, so an edit
			// carrying no header data cannot blank the stored row.
			if (mesId != -1 && !isMessageEmpty(message)) {
				LogUtils.info(TAG, "Message change body successfully for %d", mesId);
				message.mId = mesId;
				String[] key = { Long.toString(mesId) };
				ops.add(ContentProviderOperation.newUpdate(Body.BODY_CONTENT_URI)
						.withSelection("messageKey=?", key)
						.withValue("textContent", message.mText)
						.withValue("htmlContent", message.mHtml)
						.withValue("quotedTextStartPos", 0).build());
				// Plain text wins over HTML for the snippet; with neither, the existing snippet
				// value is left as it is.
				if (message.mText != null) {
					message.mSnippet = TextUtilities.makeSnippetFromPlainText(message.mText);
				} else if (message.mHtml != null) {
					message.mSnippet = TextUtilities.makeSnippetFromHtmlText(message.mHtml);
				}
				ops.add(ContentProviderOperation.newUpdate(Message.MESSAGE_CONTENT_URI)
						.withSelection("_id=?", key).withValues(message.toContentValues())
						.build());
				// The delete is queued before the inserts, so within the batch it removes only the
				// old attachment rows and not the ones re-added below.
				ops.add(ContentProviderOperation.newDelete(Attachment.ATT_CONTENT_URI)
						.withSelection("messageKey = ?", key).build());
				
				if (message.mAttachments != null) {
					for (Attachment att : message.mAttachments) {
						att.mMessageKey = message.mId;
						ContentValues values = att.toContentValues();
						if (att.isSaved()) {
							// An already saved attachment keeps its id, so the row is re-inserted
							// under the same key after the delete above.
							values.put("_id", Long.valueOf(att.mId));
						}
						ops.add(ContentProviderOperation.newInsert(Attachment.ATT_CONTENT_URI).withValues(values)
								.build());
					}
				}

			}
			// Called once per message, so all operations for one message land in the same batch.
			applyBatchIfNeeded(resolver, ops, recordsPerBatch, false);
		}

		final int size2 = mMessageFlagChanges.size();

		for (int i = 0; i < size2; i++) {
			DraftChange draftChange = mMessageFlagChanges.get(i);
			// Entries with id -1 have no local row to update.
			if (draftChange == null || draftChange.id == -1) {
				continue;
			}
			ContentValues values=new ContentValues();
			// Only fields that are set are written, so a null field keeps its stored value.
			if(draftChange.read!=null){
				
				values.put("flagRead",draftChange.read);
			}
			if(draftChange.flag!=null){
				
				values.put("flagFavorite",(draftChange.flag));
			}
			if(draftChange.flags!=null){
				
				values.put("flags",(draftChange.flags));
			}
			ops.add(ContentProviderOperation.newUpdate(Message.MESSAGE_CONTENT_URI)
					.withSelection("_id=?", new String[]{draftChange.id+""}).withValues(values)
					.build());
			applyBatchIfNeeded(resolver, ops, recordsPerBatch, false);
		}
	}

	@Override
	public void handleUpSyncAdd(ContentResolver resolver, ArrayList<ContentProviderOperation> ops, int recordsPerBatch) {
		if(!HwUtility.isEnableSyncDraft() || resolver == null || ops == null) {
	        return;
	    }

	    final int size = mMessageUpSyncStatus.size();

	    for (int i = 0; i < size; i++) {
	        DraftData status = mMessageUpSyncStatus.get(i);
	        Cursor c = null;
	        long id = -1;
	        String delServerId = null;
	        int oldFlags = 0;
	        try {
	            // Columns 0, 1 and 2 of the projection are read as row id, server id and flags.
	            c = resolver.query(Message.MESSAGE_CONTENT_URI, Message.getSyncDraftColumnsProjection(),
	                    "timeStamp=?", new String[] { status.mTimeStamp }, null);
	            if (c != null && c.moveToFirst()) {
	                id = c.getLong(0);
	                delServerId = c.getString(1);
	                oldFlags = c.getInt(2);
	            }
	        } catch (SQLiteException ex) {
	            LogUtils.error(TAG, "handleUpSyncAdd->SQLiteException");
	        } catch (IllegalArgumentException ex) {
	            LogUtils.error(TAG, "handleUpSyncAdd->IllegalArgumentException");
	        } finally {
	            if (c != null) {
	                c.close();
	            }
	        }

	        // A failed or empty query leaves id at -1, so that entry is skipped rather than
	        // applied.
	        if (id == -1) {
	            LogUtils.warn(TAG, "cannot find message id");
	            continue;
	        }
	        if (delServerId != null) {
	            mMessageFormerServerId.add(delServerId);
	        }
	        ContentValues values = new ContentValues();
	        values.put("syncServerId", status.mServerId);
	        // Clears bit 0x10000000 and keeps the rest, e.g. 0x10000001 becomes 0x1.
	        values.put("flags", oldFlags & ~0x10000000);
	        Uri uri = ContentUris.withAppendedId(EmailContent.Message.MESSAGE_CONTENT_URI, id);
	        ops.add(ContentProviderOperation.newUpdate(uri).withValues(values).build());
	        applyBatchIfNeeded(resolver, ops, recordsPerBatch, false);
	    }
	}

	/**
	 * Applies ops only when isBatch is true or the list has reached recordsPerBatch; every caller
	 * here passes false, so leftovers below the limit stay in ops for the caller. With a limit of
	 * 50, a list of 49 waits and one of 50 is applied.
	 */
	private void applyBatchIfNeeded(ContentResolver resolver, ArrayList<ContentProviderOperation> ops,
			int recordsPerBatch, boolean isBatch) {
		if (ops.size() == 0) {
			LogUtils.info(TAG, "applyBatchIfNeeded->ops is empty, return directly.");
			return;
		}
		if (isBatch || ops.size() >= recordsPerBatch) {
			try {
				long timeStart = System.currentTimeMillis();
				LogUtils.info(TAG, "applyBatchIfNeeded->applyBatch start");
				resolver.applyBatch("com.android.email.provider", ops);
				LogUtils.info(TAG, "applyBatchIfNeeded->applyBatch end,consuming:"
						+ (System.currentTimeMillis() - timeStart));
			} catch (SQLiteException ex) {
				LogUtils.error(TAG, "applyBatchIfNeeded->SQLiteException ex: ", ex);
			} catch (RemoteException ex) {
				LogUtils.error(TAG, "applyBatchIfNeeded->RemoteException ex: ", ex);
			} catch (OperationApplicationException ex) {
				LogUtils.error(TAG, "applyBatchIfNeeded->OperationApplicationException ex: ", ex);
			} finally {
				// Cleared even when applyBatch throws, so failed operations are logged and
				// dropped, not retried.
				ops.clear();
			}
		}
	}

	private boolean isMessageEmpty(Message message) {
		if (message == null) {
			return true;
		}
		return message.mSubject == null && message.mFrom == null && message.mTo == null && message.mCc == null;
	}

	@Override
	public void setDraftChangeFlag(DraftChange draftChange) {
		if (draftChange == null) {
			return;
		}
		mMessageFlagChanges.add(draftChange);
	}

	@Override
	public ArrayList<String> getDelServerIds() {
		// Returns the live list rather than a copy, or null when draft sync is off.
		return HwUtility.isEnableSyncDraft() ? mMessageFormerServerId : null;
	}

	/**
	 * Returns the id of the first matching row, or -1 when nothing matches or the query fails.
	 */
	private long getChangedDraftId(ContentResolver resolver, String selection, String[] selectionArgs) {
		long result = -1;
		Cursor c = null;
		try {
			c = resolver.query(Message.MESSAGE_CONTENT_URI, EmailContent.ID_PROJECTION, selection, selectionArgs, null);
			if (c != null && c.moveToFirst()) {
				result = c.getLong(0);
			}
		} catch (SQLiteException ex) {
			LogUtils.error(TAG, "getChangedDraftId->SQLiteException");
		} catch (IllegalArgumentException ex) {
			LogUtils.error(TAG, "getChangedDraftId->IllegalArgumentException");
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return result;

	}

}
