package com.broooapps.otpedittext2;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Stand-in for the one-time-code field of the otpedittext2 library, which no registry serves: a plain
 * text field of android:maxLength characters that tells its listener the code once all are typed.
 */
public class OtpEditText extends EditText {
    private final int length;
    private OnCompleteListener listener;

    public interface OnCompleteListener {
        void onComplete(String value);
    }

    public OtpEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        length = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "maxLength", 4);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == length && listener != null) {
                    listener.onComplete(s.toString());
                }
            }
        });
    }

    public String getOtpValue() {
        return getText().toString();
    }

    public void setOnCompleteListener(OnCompleteListener listener) {
        this.listener = listener;
    }
}
