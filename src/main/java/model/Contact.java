package model;

import androidx.annotation.NonNull;

import java.io.Serializable;

/**
 * toString gives only the name, so default string displays show no e-mail.
 */
public class Contact implements Serializable {

    private String name, email;

    public Contact(String name, String email) {
        this.name = name;
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    @NonNull
    @Override
    public String toString() {
        return name;
    }
}
