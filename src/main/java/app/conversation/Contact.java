package app.conversation;

import androidx.annotation.NonNull;

import java.io.Serializable;

/**
 * toString gives only the name, so default string displays show no date.
 */
public class Contact implements Serializable {

    private String name, date;

    public Contact(String name, String date) {
        this.name = name;
        this.date = date;
    }

    public String getDate() {
        return date;
    }

    @NonNull
    @Override
    public String toString() {
        return name;
    }
}
