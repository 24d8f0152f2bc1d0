package com.android.emailcommon.mail;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

import com.android.emailcommon.internet.MimeUtility;
import com.huawei.emailcommon.utility.ChipsInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * An e-mail address with an optional personal name. Headers are kept in RFC 822 form; the older
 * packed form (addresses split by \u0001, name after \u0002) is still read.
 */
public class Address implements ChipsInterface, Parcelable {
    private static final Address[] EMPTY_ADDRESS_ARRAY = new Address[0];
    private static final char LIST_DELIMITER_EMAIL = '\u0001';
    private static final char LIST_DELIMITER_PERSONAL = '\u0002';
    private static final Pattern REMOVE_OPTIONAL_BRACKET = Pattern.compile("^<?([^>]+)>?$");
    private static final Pattern REMOVE_OPTIONAL_DQUOTE = Pattern.compile("^\"?([^\"]*)\"?$");
    private static final Pattern UNQUOTE = Pattern.compile("\\\\([\\\\\"])");
    /** What parse keeps: local@domain with no spaces; isValidAddress is stricter. */
    private static final Pattern PARSEABLE_ADDRESS = Pattern.compile("^[^\\s@]+@[^\\s@]+$");
    private static final Pattern VALID_ADDRESS =
            Pattern.compile("^[^\\s@<>\"(),;:]+@[^\\s@<>\"(),;:]+\\.[^\\s@<>\"(),;:.]+$");

    private String mAddress;
    private String mPersonal;

    public Address(String address) {
        setAddress(address);
    }

    public Address(String address, String personal) {
        setAddress(address);
        setPersonal(personal);
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address == null ? null : REMOVE_OPTIONAL_BRACKET.matcher(address.trim()).replaceAll("$1");
    }

    public String getPersonal() {
        return mPersonal;
    }

    /** Stores the name without surrounding quotes or encoded words; an empty name becomes null. */
    public void setPersonal(String personal) {
        if (personal != null) {
            personal = REMOVE_OPTIONAL_DQUOTE.matcher(personal.trim()).replaceAll("$1");
            personal = UNQUOTE.matcher(personal).replaceAll("$1");
            personal = MimeUtility.decode(personal);
            if (personal.length() == 0) {
                personal = null;
            }
        }
        mPersonal = personal;
    }

    /** The name to show: the personal name, else the part of the address before '@'. */
    @Override
    public String getDisplayPersonal() {
        if (!TextUtils.isEmpty(mPersonal)) {
            return mPersonal;
        }
        if (mAddress == null) {
            return "";
        }
        int at = mAddress.indexOf('@');
        return at > 0 ? mAddress.substring(0, at) : mAddress;
    }

    public String getDisplayString() {
        return getDisplayString(mPersonal, mAddress);
    }

    /** "name <address>", or the bare address when there is no name. */
    public static String getDisplayString(String personal, String address) {
        if (TextUtils.isEmpty(personal) || TextUtils.equals(personal, address)) {
            return address == null ? "" : address;
        }
        return quoteNameIfNecessary(personal) + " <" + address + ">";
    }

    @Override
    public String toString() {
        if (mPersonal != null && !mPersonal.equals(mAddress)) {
            return quoteNameIfNecessary(mPersonal) + " <" + mAddress + ">";
        }
        return mAddress;
    }

    public static String toString(Address[] addresses) {
        return toString(addresses, ",");
    }

    private static String toString(Address[] addresses, String separator) {
        if (addresses == null || addresses.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < addresses.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(addresses[i].toString());
        }
        return sb.toString();
    }

    /** The header form, with the name MIME-encoded when it is not plain ASCII. */
    public String toHeader() {
        if (mPersonal != null) {
            String name = MimeUtility.encodeIfNecessary(mPersonal);
            return (name.equals(mPersonal) ? quoteNameIfNecessary(mPersonal) : name)
                    + " <" + mAddress + ">";
        }
        return mAddress;
    }

    public static String toHeader(Address[] addresses) {
        if (addresses == null || addresses.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < addresses.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(addresses[i].toHeader());
        }
        return sb.toString();
    }

    /** The personal name, else the address. */
    public String toFriendly() {
        return mPersonal != null && mPersonal.length() > 0 ? mPersonal : mAddress;
    }

    public static String toFriendly(Address[] addresses) {
        if (addresses == null || addresses.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder(addresses[0].toFriendly());
        for (int i = 1; i < addresses.length; i++) {
            sb.append(", ").append(addresses[i].toFriendly());
        }
        return sb.toString();
    }

    /** The stored form of this one address. */
    public String pack() {
        return toHeader();
    }

    /** Parses an RFC 822 address list; entries without local@domain are skipped. */
    public static Address[] parse(String addressList) {
        if (addressList == null || addressList.length() == 0) {
            return EMPTY_ADDRESS_ARRAY;
        }
        Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(addressList);
        ArrayList<Address> addresses = new ArrayList<>();
        for (Rfc822Token token : tokens) {
            String address = token.getAddress();
            if (!TextUtils.isEmpty(address) && PARSEABLE_ADDRESS.matcher(address).matches()) {
                String name = token.getName();
                addresses.add(new Address(address, TextUtils.isEmpty(name) ? null : name));
            }
        }
        return addresses.toArray(EMPTY_ADDRESS_ARRAY);
    }

    /** Reads a stored header: the packed form or RFC 822. */
    public static Address[] fromHeader(String header) {
        if (header == null || header.length() == 0) {
            return EMPTY_ADDRESS_ARRAY;
        }
        if (header.indexOf(LIST_DELIMITER_EMAIL) < 0 && header.indexOf(LIST_DELIMITER_PERSONAL) < 0) {
            return parse(header);
        }
        ArrayList<Address> addresses = new ArrayList<>();
        for (String item : TextUtils.split(header, String.valueOf(LIST_DELIMITER_EMAIL))) {
            int p = item.indexOf(LIST_DELIMITER_PERSONAL);
            Address a = p < 0 ? new Address(item) : new Address(item.substring(0, p), item.substring(p + 1));
            if (!TextUtils.isEmpty(a.getAddress())) {
                addresses.add(a);
            }
        }
        return addresses.toArray(EMPTY_ADDRESS_ARRAY);
    }

    public static String fromHeaderToString(String header) {
        return toString(fromHeader(header));
    }

    /** Turns a stored (packed or RFC 822) header into a header string. */
    public static String unpackToString(String header) {
        return toHeader(fromHeader(header));
    }

    /**
     * Reads up to max addresses from the header whose lower-cased address is not yet in emails,
     * recording each taken address there.
     */
    public static Address[] unpackAddress(String header, int max, List<String> emails) {
        ArrayList<Address> result = new ArrayList<>();
        for (Address a : fromHeader(header)) {
            if (result.size() >= max) {
                break;
            }
            String lower = a.getAddress().toLowerCase(Locale.ENGLISH);
            if (!emails.contains(lower)) {
                emails.add(lower);
                result.add(a);
            }
        }
        return result.toArray(EMPTY_ADDRESS_ARRAY);
    }

    public static Address firstAddress(String header) {
        Address[] addresses = fromHeader(header);
        return addresses.length > 0 ? addresses[0] : null;
    }

    /** The address of the first entry of a stored header, or null. */
    public static String getFirstMailAddress(String header) {
        Address first = firstAddress(header);
        return first == null ? null : first.getAddress();
    }

    /**
     * The first recipient from to, cc and bcc that is not the sender; when the sender is the only
     * recipient, the sender with the given name.
     */
    public static Address getFirstMailAddress(String to, String cc, String bcc, String senderName,
            String senderEmail) {
        for (String header : new String[] {to, cc, bcc}) {
            for (Address a : fromHeader(header)) {
                if (!a.getAddress().equalsIgnoreCase(senderEmail)) {
                    return a;
                }
            }
        }
        for (String header : new String[] {to, cc, bcc}) {
            if (fromHeader(header).length > 0 && isValidAddress(senderEmail)) {
                return new Address(senderEmail, senderName);
            }
        }
        return null;
    }

    public static Address getEmailAddress(String rawAddress) {
        Address a = firstAddress(rawAddress);
        return a != null ? a : new Address(rawAddress == null ? "" : rawAddress);
    }

    public static boolean isValidAddress(String address) {
        return address != null && VALID_ADDRESS.matcher(address.trim()).matches();
    }

    public static boolean isValidVipAddress(String address) {
        return isValidAddress(address);
    }

    /** True when every entry of the list is a valid address. */
    public static boolean isAllValid(String addressList) {
        if (addressList == null || addressList.length() == 0) {
            return true;
        }
        for (Rfc822Token token : Rfc822Tokenizer.tokenize(addressList)) {
            if (!isValidAddress(token.getAddress())) {
                return false;
            }
        }
        return true;
    }

    private static String quoteNameIfNecessary(String name) {
        if (name.matches(".*[(),.:;<>@\\[\\]\"].*")) {
            return "\"" + name.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Address) {
            return TextUtils.equals(getAddress(), ((Address) o).getAddress());
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return mAddress == null ? 0 : mAddress.hashCode();
    }

    public static final Parcelable.Creator<Address> CREATOR = new Parcelable.Creator<Address>() {
        @Override
        public Address createFromParcel(Parcel in) {
            return new Address(in.readString(), in.readString());
        }

        @Override
        public Address[] newArray(int size) {
            return new Address[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mAddress);
        out.writeString(mPersonal);
    }
}
