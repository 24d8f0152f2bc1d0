/*
 * Serves an .eml file as if it were a stored mail. Each query and openFile opens the file through
 * the content resolver again and parses it with MimeMessage, splitting its parts into viewable
 * parts and attachments. A one-segment path gives the message row; a second segment picks all
 * attachments or the one at that index. openFile copies the chosen attachment's body into the
 * cache and opens the copy read-only. Nothing is kept between calls.
 */
package com.android.mail.browse;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.android.baseutils.LogUtils;
import com.android.email.provider.Utilities;
import com.android.emailcommon.TempDirectory;
import com.android.emailcommon.internet.MimeMessage;
import com.android.emailcommon.internet.MimeUtility;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.mail.Message;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.mail.Part;
import com.android.mail.providers.UIProvider;
import com.android.mail.providers.UIProvider.AttachmentColumns;
import com.android.mail.providers.UIProvider.MessageColumns;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The message of an .eml file as the conversation view reads a mail: content://AUTHORITY/{key}
 * is its message row, .../attachments its attachment rows, .../{n} the row and content of its n-th
 * attachment (copied to the cache when opened). The key names the file for the app's copies of the
 * attachments; the file itself is the "eml" query parameter of each of these URIs.
 */
public class EmlProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.email.emlprovider";
    private static final String TAG = "EmlProvider";
    private static final String ATTACHMENTS = "attachments";
    private static final String EML = "eml";

    /** The message row of the .eml at emlUri. */
    public static Uri getMessageUri(Uri emlUri) {
        // The key is "eml" plus the hex of the URI string's hash code; a hash of 255 gives
        // "emlff", and a negative hash gives eight hex digits.
        return new Uri.Builder().scheme("content").authority(AUTHORITY)
                .appendPath(EML + Integer.toHexString(emlUri.toString().hashCode()))
                .appendQueryParameter(EML, emlUri.toString()).build();
    }

    private static Uri withPath(Uri messageUri, String segment) {
        // buildUpon keeps the "eml" query parameter, so the derived URIs still name the file.
        return messageUri.buildUpon().appendPath(segment).build();
    }

    @Override
    public boolean onCreate() {
        // A MimeMessage keeps its body in a temp file, and the viewer may be the first screen opened.
        TempDirectory.setTempDirectory(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> segments = uri.getPathSegments();
        // The message URI is rebuilt from the file URI, so it is the same whichever path the query
        // came in on.
        Uri messageUri = getMessageUri(Uri.parse(uri.getQueryParameter(EML)));
        Uri listUri = withPath(messageUri, ATTACHMENTS);
        ArrayList<Part> viewables = new ArrayList<>();
        ArrayList<Part> attachments = new ArrayList<>();
        // The whole file is parsed for every query, whatever row is asked for; an unreadable file
        // gives a null cursor.
        MimeMessage message = parse(uri.getQueryParameter(EML), viewables, attachments);
        if (message == null) {
            return null;
        }
        try {
            if (segments.size() == 1) {
                // HAS_ATTACHMENTS is 1 when at least one attachment part was found.
                return messageRow(message, viewables, !attachments.isEmpty(), listUri);
            }
            // An attachment row in the columns asked for: a file's name or size, as a share reads them.
            MatrixCursor c = new MatrixCursor(projection == null ? UIProvider.ATTACHMENT_PROJECTION : projection);
            for (int i = 0; i < attachments.size(); i++) {
                // "attachments" matches every index, while a number matches only its own. So "1"
                // gives the second attachment, and an index past the end gives an empty cursor.
                if (ATTACHMENTS.equals(segments.get(1)) || segments.get(1).equals(Integer.toString(i))) {
                    addAttachmentRow(c, i, attachments.get(i), withPath(messageUri, Integer.toString(i)));
                }
            }
            return c;
        } catch (MessagingException | IOException e) {
            LogUtils.warn(TAG, "query->cannot read message: " + e.getClass().getSimpleName());
            return null;
        }
    }

    private static Cursor messageRow(MimeMessage message, List<Part> viewables,
            boolean hasAttachments, Uri listUri) throws MessagingException {
        String[] body = Utilities.bodyFields(viewables);
        MatrixCursor c = new MatrixCursor(new String[] { MessageColumns.ID, MessageColumns.SUBJECT,
                MessageColumns.FROM, MessageColumns.TO, MessageColumns.CC, MessageColumns.REPLY_TO,
                MessageColumns.DATE_RECEIVED_MS, MessageColumns.BODY_HTML, MessageColumns.BODY_TEXT,
                MessageColumns.HAS_ATTACHMENTS, MessageColumns.ATTACHMENT_LIST_URI,
                MessageColumns.READ, MessageColumns.SEEN, MessageColumns.LOADED_STATUS });
        // The row's id is 0, and the date is the sent date, or 0 when that header is missing.
        // bodyFields' second entry fills BODY_HTML and its first fills BODY_TEXT. Read, seen and
        // loaded status are all 1.
        c.addRow(new Object[] { 0, message.getSubject(), Address.toHeader(message.getFrom()),
                Address.toHeader(message.getRecipients(Message.RecipientType.TO)),
                Address.toHeader(message.getRecipients(Message.RecipientType.CC)),
                Address.toHeader(message.getReplyTo()),
                message.getSentDate() == null ? 0 : message.getSentDate().getTime(),
                body[1], body[0],
                hasAttachments ? 1 : 0, listUri.toString(), 1, 1, 1 });
        return c;
    }

    private static void addAttachmentRow(MatrixCursor c, int index, Part part, Uri uri)
            throws MessagingException, IOException {
        String contentType = MimeUtility.unfoldAndDecode(part.getContentType());
        // The name comes from the Content-Type name parameter, or else the Content-Disposition
        // filename; it stays null when neither has one.
        String name = MimeUtility.getHeaderParameter(contentType, "name");
        if (name == null) {
            name = MimeUtility.getHeaderParameter(
                    MimeUtility.unfoldAndDecode(part.getDisposition()), "filename");
        }
        int size = 0;
        if (part.getBody() != null) {
            try (InputStream in = part.getBody().getInputStream()) {
                // The size comes from reading the whole body into memory; a part without a body
                // counts as 0 bytes.
                size = IOUtils.toByteArray(in).length;
            }
        }
        // Each attachment is marked saved with all its bytes downloaded. Its own URI fills both
        // URI and CONTENT_URI, so opening it leads back to openFile.
        c.newRow().add(AttachmentColumns.ID, index).add(AttachmentColumns.NAME, name)
                .add(AttachmentColumns.SIZE, size).add(AttachmentColumns.URI, uri.toString())
                .add(AttachmentColumns.CONTENT_TYPE, part.getMimeType())
                .add(AttachmentColumns.STATE, UIProvider.AttachmentState.SAVED)
                .add(AttachmentColumns.DOWNLOADED_SIZE, size)
                .add(AttachmentColumns.CONTENT_URI, uri.toString())
                .add(AttachmentColumns.CONTENT_ID, part.getContentId());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        ArrayList<Part> attachments = new ArrayList<>();
        // Only a key-plus-index path names a file; any other path, or a file that cannot be
        // parsed, gives FileNotFoundException.
        if (segments.size() != 2 || parse(uri.getQueryParameter(EML), new ArrayList<>(), attachments) == null) {
            throw new FileNotFoundException(uri.toString());
        }
        String key = getMessageUri(Uri.parse(uri.getQueryParameter(EML))).getPathSegments().get(0);
        // The copy goes to cacheDir/eml/{key}-{index}, and each open writes it afresh from the
        // parsed message.
        File file = new File(new File(getContext().getCacheDir(), EML), key + "-" + segments.get(1));
        try {
            // A non-numeric or out-of-range index throws a RuntimeException, which the catch below
            // turns into FileNotFoundException like a read error.
            Part part = attachments.get(Integer.parseInt(segments.get(1)));
            file.getParentFile().mkdirs();
            try (InputStream in = part.getBody().getInputStream();
                    OutputStream out = new FileOutputStream(file)) {
                IOUtils.copy(in, out);
            }
        } catch (MessagingException | IOException | RuntimeException e) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private MimeMessage parse(String emlUri, ArrayList<Part> viewables, ArrayList<Part> attachments) {
        try (InputStream in = getContext().getContentResolver().openInputStream(Uri.parse(emlUri))) {
            MimeMessage message = new MimeMessage(in);
            // collectParts fills both lists passed in; openFile passes a throwaway list for the
            // viewables.
            MimeUtility.collectParts(message, viewables, attachments);
            return message;
        } catch (IOException | MessagingException | RuntimeException e) {
            // Only the exception's class is logged.
            LogUtils.warn(TAG, "cannot read message: " + e.getClass().getSimpleName());
            return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        // An attachment's type; the message and the list have none.
        List<String> segments = uri.getPathSegments();
        if (segments.size() != 2 || ATTACHMENTS.equals(segments.get(1))) {
            return null;
        }
        // Reuses query with only the content type column, so that query's filter returns just the
        // indexed attachment; a missing one gives null.
        try (Cursor c = query(uri, new String[] { AttachmentColumns.CONTENT_TYPE }, null, null, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts return no URI, and deletes and updates report 0 rows.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
