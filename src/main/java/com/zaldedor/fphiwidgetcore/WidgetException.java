/*
 * Carries a widget run's error as a type plus a message, and writes both into a Parcel so the
 * error can travel inside a result. The cause is not written, so an exception rebuilt from a
 * parcel keeps its type and message but loses its cause.
 */
package com.zaldedor.fphiwidgetcore;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The error a widget run ended with. It travels inside the WidgetResult parcel, so only its type
 * and message are kept.
 */
public class WidgetException extends Exception implements Parcelable {
    private final WidgetExceptionType exceptionType;

    public WidgetException(WidgetExceptionType exceptionType) {
        this(exceptionType, null);
    }

    public WidgetException(WidgetExceptionType exceptionType, String message) {
        super(message);
        this.exceptionType = exceptionType;
    }

    /** An error the widget did not foresee, such as a resource bundle it can't open. */
    public WidgetException(String message, Throwable cause) {
        super(message, cause);
        // Exceptions that wrap a cause are always typed UnexpectedError.
        this.exceptionType = WidgetExceptionType.UnexpectedError;
    }

    public WidgetExceptionType getExceptionType() {
        return exceptionType;
    }

    public static final Creator<WidgetException> CREATOR = new Creator<WidgetException>() {
        public WidgetException createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the int is read before the string,
            // matching the order writeToParcel writes them. The ordinal is valid only if
            // WidgetExceptionType keeps its order.
            return new WidgetException(WidgetExceptionType.values()[in.readInt()], in.readString());
        }

        public WidgetException[] newArray(int size) {
            return new WidgetException[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(exceptionType.ordinal());
        dest.writeString(getMessage());
    }
}
