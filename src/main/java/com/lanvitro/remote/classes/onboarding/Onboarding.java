/*
 * Describes one onboarding page as a Type plus five int values, and implements Parcelable so the
 * page can travel in a Bundle or Intent. writeToParcel writes the type's name and then the five
 * ints, and the Parcel constructor reads them back in that same order. CREATOR is what the
 * platform calls to rebuild instances.
 */
package com.lanvitro.remote.classes.onboarding;

import android.os.Parcel;
import android.os.Parcelable;

public class Onboarding implements Parcelable {
    private final Type type;
    private final int titleId;
    private final int descriptionId;
    private final int imageId;
    private final int iconId;
    private final int backgroundColorId;

    public Onboarding(Type type, int titleId, int descriptionId,
                      int imageId, int iconId, int backgroundColorId) {
        this.type = type;
        this.titleId = titleId;
        this.descriptionId = descriptionId;
        this.imageId = imageId;
        this.iconId = iconId;
        this.backgroundColorId = backgroundColorId;
    }

    public Type getType() {
        return type;
    }

    public int getTitleId() {
        return titleId;
    }

    public int getDescriptionId() {
        return descriptionId;
    }

    public int getImageId() {
        return imageId;
    }

    public int getIconId() {
        return iconId;
    }

    public int getBackgroundColorId() {
        return backgroundColorId;
    }

    //
    // Parcelable constructor and methods
    //
    protected Onboarding(Parcel in) {
        // The type comes back from its constant name, so a renamed constant breaks parcels written
        // under the old name. The read order below must match the write order in writeToParcel
        // exactly, or the values land in the wrong fields.
        this.type = Type.valueOf(in.readString());
        this.titleId = in.readInt();
        this.descriptionId = in.readInt();
        this.imageId = in.readInt();
        this.iconId = in.readInt();
        this.backgroundColorId = in.readInt();
    }

    public static final Creator<Onboarding> CREATOR = new Creator<Onboarding>() {
        @Override
        public Onboarding createFromParcel(Parcel in) {
            return new Onboarding(in);
        }

        @Override
        public Onboarding[] newArray(int size) {
            return new Onboarding[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only a string and ints, with no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The enum goes in as its name, not its ordinal, so reordering the constants does not
        // change which value is read back.
        dest.writeString(this.type.name());
        dest.writeInt(this.titleId);
        dest.writeInt(this.descriptionId);
        dest.writeInt(this.imageId);
        dest.writeInt(this.iconId);
        dest.writeInt(this.backgroundColorId);
    }

    //
    // Enum classes
    //
    public enum Type {app, device}

}
