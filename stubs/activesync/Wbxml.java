// Stand-in Exchange ActiveSync server (see ActiveSyncServer): a WBXML request read into a tree.
package activesync;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in ActiveSync server (see ActiveSyncServer): a WBXML request read into a tree of elements.
 * A tag is its code page times 64 plus its token, as the app's Tags, Serializer and Parser number
 * them; replies are written with the app's Serializer.
 */
final class Wbxml {
    final int tag;
    final List<Wbxml> children = new ArrayList<>();
    private final ByteArrayOutputStream mValue = new ByteArrayOutputStream();

    private Wbxml(int tag) {
        this.tag = tag;
    }

    /** The root element of a WBXML document, or null for an empty body. */
    static Wbxml parse(byte[] wbxml) throws IOException {
        if (wbxml == null || wbxml.length == 0) {
            return null;
        }
        ByteArrayInputStream in = new ByteArrayInputStream(wbxml);
        in.read(); // version
        readInt(in); // public id
        readInt(in); // charset
        in.skip(readInt(in)); // string table
        Wbxml root = new Wbxml(-1);
        List<Wbxml> stack = new ArrayList<>();
        stack.add(root);
        int page = 0;
        int b;
        while ((b = in.read()) >= 0) {
            Wbxml top = stack.get(stack.size() - 1);
            if (b == 0x00) { // SWITCH_PAGE
                page = in.read() << 6;
            } else if (b == 0x01) { // END
                stack.remove(stack.size() - 1);
            } else if (b == 0x03) { // STR_I
                while ((b = in.read()) > 0) {
                    top.mValue.write(b);
                }
            } else if (b == 0xC3) { // OPAQUE
                byte[] data = new byte[readInt(in)];
                if (in.read(data, 0, data.length) != data.length) {
                    throw new IOException("short opaque data");
                }
                top.mValue.write(data, 0, data.length);
            } else {
                Wbxml child = new Wbxml(page | (b & 0x3F));
                top.children.add(child);
                if ((b & 0x40) != 0) {
                    stack.add(child);
                }
            }
        }
        return root.children.isEmpty() ? null : root.children.get(0);
    }

    private static int readInt(ByteArrayInputStream in) throws IOException {
        int result = 0;
        int b;
        do {
            b = in.read();
            if (b < 0) {
                throw new IOException("short WBXML");
            }
            result = (result << 7) | (b & 0x7F);
        } while ((b & 0x80) != 0);
        return result;
    }

    String text() {
        return new String(mValue.toByteArray(), StandardCharsets.UTF_8);
    }

    byte[] bytes() {
        return mValue.toByteArray();
    }

    /** The first child with the tag, or null. */
    Wbxml child(int childTag) {
        for (Wbxml c : children) {
            if (c.tag == childTag) {
                return c;
            }
        }
        return null;
    }

    /** The text of the first child with the tag, or null. */
    String text(int childTag) {
        Wbxml c = child(childTag);
        return c == null ? null : c.text();
    }

    /** The first element with the tag anywhere below this one, or null. */
    Wbxml find(int wanted) {
        for (Wbxml c : children) {
            Wbxml found = c.tag == wanted ? c : c.find(wanted);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    List<Wbxml> all(int childTag) {
        List<Wbxml> found = new ArrayList<>();
        for (Wbxml c : children) {
            if (c.tag == childTag) {
                found.add(c);
            }
        }
        return found;
    }
}
