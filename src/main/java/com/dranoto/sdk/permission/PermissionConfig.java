/*
 * Reads a permission theme from an XML resource: the background drawable from a PermissionTheme
 * tag and one entry per named permission tag, each with an optional icon, subject and description
 * given as text or as a resource id. The constructor walks the whole parser once, storing entries
 * in a Bundle keyed by name that getEntry reads back; PermissionEntry is Parcelable so it can be
 * kept in that Bundle.
 */
package com.dranoto.sdk.permission;

import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.dranoto.sdk.theme.ThemeBase;

import org.xmlpull.v1.XmlPullParser;

public final class PermissionConfig extends ThemeBase {

    @DrawableRes
    int backgroundRes;

    /**
     * Keyed by the name attribute; a later tag with the same name replaces the earlier entry.
     */
    private Bundle entries;

    public PermissionConfig(@NonNull XmlResourceParser parser) {
        super();

        entries = new Bundle();

        try {
            final String attrName = "name";
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("PermissionTheme")) {
                        // A missing background attribute leaves -1, which PermissionFragment
                        // ignores because it only uses values above zero.
                        backgroundRes = parser.getAttributeResourceValue(null, "background", -1);
                    }
                    if (parser.getName().equals("permission")) {
                        String name = parser.getAttributeValue(null, attrName);
                        // A tag without a name is skipped; next() is called here because continue
                        // bypasses the one at the end of the loop.
                        if (name == null || name.length() == 0) {
                            parser.next();
                            continue;
                        }

                        PermissionEntry entry = new PermissionEntry();

                        entry.iconRes = parser.getAttributeResourceValue(null, "icon", -1);

                        String value = parser.getAttributeValue(null, "desc");
                        if (value != null) {
                            // "@123" stores resource id 123. A lone "@" is kept as plain text, and
                            // an empty value leaves the -1/null defaults.
                            if (value.length() > 1 && value.charAt(0) == '@') {
                                // A non-numeric id such as "@string/x" makes parseInt throw, which
                                // ends parsing in the catch below while keeping the entries stored
                                // so far.
                                entry.descRes = Integer.parseInt(value.substring(1));
                            } else if (value.length() > 0) {
                                entry.desc = value;
                            }
                        }

                        value = parser.getAttributeValue(null, "subject");
                        if (value != null) {
                            if (value.length() > 1 && value.charAt(0) == '@') {
                                entry.subjectRes = Integer.parseInt(value.substring(1));
                            } else if (value.length() > 0) {
                                entry.subject = value;
                            }
                        }

                        entries.putParcelable(name, entry);
                    }
                }

                parser.next();
            }

            // Reached only when the whole document was read without an exception; any failure
            // leaves the inherited enabled flag untouched.
            enabled = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final PermissionEntry getEntry(String key) {
        return entries.getParcelable(key);
    }

    /**
     * The -1 ids mean not set; readers use an id only when it is above zero and otherwise fall
     * back to the plain string, which may be null.
     */
    static final class PermissionEntry implements Parcelable {

        @DrawableRes int iconRes = -1;

        @StringRes int descRes = -1;
        String desc;

        @StringRes int subjectRes = -1;
        String subject;

        PermissionEntry() {

        }

        @Override
        public final int describeContents() {
            return 0;
        }

        @Override
        public final void writeToParcel(Parcel dest, int flags) {
            // The Parcel constructor reads these fields back in exactly this order, so both must
            // change together.
            dest.writeInt(iconRes);
            dest.writeInt(descRes);
            dest.writeString(desc);
            dest.writeInt(subjectRes);
            dest.writeString(subject);
        }

        public static final Creator CREATOR = new Creator() {
            @Override
            public final Object createFromParcel(Parcel in) {
                return new PermissionEntry(in);
            }

            @Override
            public final Object[] newArray(int size) {
                return new PermissionEntry[size];
            }
        };

        private PermissionEntry(Parcel in) {
            iconRes = in.readInt();
            descRes = in.readInt();
            desc = in.readString();
            subjectRes = in.readInt();
            subject = in.readString();
        }

    }

}
