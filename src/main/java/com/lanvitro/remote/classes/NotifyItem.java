/*
 * Mutable holder for one notification-bar button and the alert it opens. It keeps a type, an icon
 * resource or emoji, a title, a styled message, a service error index, and texts and click
 * listeners for a positive and a negative dialog button. Fields stay null, or 0 for the ints,
 * until set, and getters return the stored objects themselves.
 */
package com.lanvitro.remote.classes;

import android.content.DialogInterface;
import android.text.Spannable;
import android.text.SpannableString;

/**
 * One button of the dashboard notification bar. A plain message is kept as a Spannable too, so
 * both kinds reach the alert the same way.
 */
public class NotifyItem {

    /**
     * Four kinds of notice, one for each cause the bar can show.
     */
    public enum Type {
        networkError,
        serviceError,
        holiday,
        noNetwork
    }

    private Type type;
    private int iconResId;
    private String emoji;
    private String title;
    private Spannable message;
    /**
     * Defaults to 0, so an index that was never set cannot be told apart from index 0.
     */
    private int serviceErrorIndex;
    private String positiveButtonText;
    private DialogInterface.OnClickListener positiveButtonListener;
    private String negativeButtonText;
    private DialogInterface.OnClickListener negativeButtonListener;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public int getIconResId() {
        return iconResId;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    public String getEmoji() {
        return emoji;
    }

    public void setEmoji(String emoji) {
        this.emoji = emoji;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Spannable getMessage() {
        return message;
    }

    /**
     * Stores the given Spannable itself, so spans later added to that object also show in this
     * item's message.
     */
    public void setMessage(Spannable message) {
        this.message = message;
    }

    /**
     * String overload: wraps the text in a new SpannableString with no spans, so getMessage
     * returns a Spannable whichever setter was used.
     */
    public void setMessage(String message) {
        this.message = new SpannableString(message);
    }

    public int getServiceErrorIndex() {
        return serviceErrorIndex;
    }

    public void setServiceErrorIndex(int serviceErrorIndex) {
        this.serviceErrorIndex = serviceErrorIndex;
    }

    public String getPositiveButtonText() {
        return positiveButtonText;
    }

    public void setPositiveButtonText(String positiveButtonText) {
        this.positiveButtonText = positiveButtonText;
    }

    public DialogInterface.OnClickListener getPositiveButtonListener() {
        return positiveButtonListener;
    }

    public String getNegativeButtonText() {
        return negativeButtonText;
    }

    public void setNegativeButtonText(String negativeButtonText) {
        this.negativeButtonText = negativeButtonText;
    }

    public DialogInterface.OnClickListener getNegativeButtonListener() {
        return negativeButtonListener;
    }

    public void setNegativeButtonListener(DialogInterface.OnClickListener negativeButtonListener) {
        this.negativeButtonListener = negativeButtonListener;
    }

}
