/*
 * A text field where chosen Contact objects appear as tokens, built on TokenCompleteTextView. Each
 * contact is drawn as an inflated label that shows its name. Text the user types without picking a
 * suggestion is turned into a Contact by taking or building an email address.
 */
package com.mellazo.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mellazo.starteam.R;
import com.tokenautocomplete.TokenCompleteTextView;

import model.Contact;

public class ContactsCompletionView extends TokenCompleteTextView<Contact> {

    public ContactsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View getViewForObject(Contact contact) {
        LayoutInflater l = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating against the parent with attachToRoot false applies the layout's parameters
        // without adding the view, so the caller receives a detached TextView.
        TextView view = (TextView) l.inflate(R.layout.contact_token, (ViewGroup) getParent(), false);
        view.setText(contact.getName());
        return view;
    }

    @Override
    protected Contact defaultObject(String completionText) {
        // Text with no '@' keeps the typed text as the name and builds an address by removing
        // spaces and appending a fixed domain. Text that contains '@' is used as the address, and
        // the part before the first '@' becomes the name, so "ann@host" gives the name "ann".
        if (completionText.indexOf('@') == -1) {
            return new Contact(completionText, completionText.replace(" ", "") + "@example.com");
        } else {
            return new Contact(completionText.substring(0, completionText.indexOf('@')), completionText);
        }
    }
}
