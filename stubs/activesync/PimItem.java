// Stand-in data for ActiveSyncServer (an Exchange server, which no registry serves): a note or a task.
package activesync;

import java.util.ArrayList;
import java.util.List;

/**
 * A note (in a Notes folder, code page 23 on the wire) or a task (in a Tasks folder, code page 9), as
 * the server keeps it: subject, plain-text body, a note's categories, and for a task its importance (0 low, 1
 * normal, 2 high), completion, due date and reminder. Dates are as ActiveSync writes them
 * ("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").
 */
public final class PimItem {
    public String serverId;
    public String subject;
    public String body;
    public final List<String> categories = new ArrayList<>();
    public int importance = 1;
    public boolean complete;
    public String dateCompleted;
    /** The due date, or null for none; the server's zone is UTC, so it is both DueDate and UtcDueDate. */
    public String dueDate;
    /** The reminder's time, or null for none. */
    public String reminderTime;

    public PimItem(String subject, String body) {
        this.subject = subject;
        this.body = body;
    }

    /** What a device has seen of the item: a change to any field shows as a Change. */
    String state() {
        return subject + "\u0000" + body + "\u0000" + categories + "\u0000" + importance + complete + dateCompleted
                + "\u0000" + dueDate + "\u0000" + reminderTime;
    }

    /** Takes the fields a device sent in ApplicationData (an Add or Change) into a note or task. */
    void apply(Wbxml data, boolean task) {
        if (data == null) {
            return;
        }
        String subjectNow = data.text(task ? 608 : 1477);
        if (subjectNow != null) {
            subject = subjectNow;
        }
        Wbxml bodyNow = data.child(1098);
        if (bodyNow != null) {
            body = bodyNow.text(1099) == null ? "" : bodyNow.text(1099).replace("\r\n", "\n");
        }
        Wbxml categoriesNow = task ? null : data.child(1480);
        if (categoriesNow != null) {
            categories.clear();
            for (Wbxml category : categoriesNow.all(1481)) {
                categories.add(category.text());
            }
        }
        if (!task) {
            return;
        }
        if (data.child(590) != null) {
            importance = Integer.parseInt(data.text(590).trim());
        }
        if (data.child(586) != null) {
            complete = "1".equals(data.text(586).trim());
            dateCompleted = complete ? data.text(587) : null;
        }
        if (data.child(589) != null || data.child(588) != null) {
            dueDate = data.child(589) != null ? data.text(589) : data.text(588);
        }
        if (data.child(603) != null) {
            reminderTime = "1".equals(data.text(603).trim()) ? data.text(604) : null;
        }
    }
}
