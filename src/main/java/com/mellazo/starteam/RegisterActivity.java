/*
 * Registration form screen. It checks the first name, last name, username, password,
 * confirm-password and email fields in that order and stops at the first failure. If all pass, it
 * posts a JSON body to the api_url resource plus "mobile/user/register" with Volley. While the
 * request runs, showProgress swaps the form for a progress view, and both listeners swap it back.
 * A "_meta.status" of SUCCESS opens a dialog whose OK closes the screen; other statuses show a
 * generic error, and HTTP error replies show the server's "error.message". The phone, IBAN and
 * bank fields are sent exactly as typed, with no checks.
 */
package com.mellazo.starteam;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Register screen that offers Register via email/password.
 */
public class RegisterActivity extends AppCompatActivity {

    // UI references.
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText usernameField;
    private EditText emailField;
    private EditText passwordField;
    private EditText confirmPasswordField;
    private EditText phoneField;
    private EditText ibanField;
    private EditText bankField;
    /**
     * progressView and formView are cross-faded by showProgress; in this layout their ids are
     * login_progress and login_form.
     */
    private View progressView;
    private View formView;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // The up button turned on here is handled in onOptionsItemSelected.
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);

        // Set up the register form.
        firstNameField = (EditText) findViewById(R.id.firstName);
        lastNameField = (EditText) findViewById(R.id.lastName);
        usernameField = (EditText) findViewById(R.id.username);
        emailField = (EditText) findViewById(R.id.email);
        passwordField = (EditText) findViewById(R.id.password);
        confirmPasswordField = (EditText) findViewById(R.id.password2);
        phoneField = (EditText) findViewById(R.id.phone);
        ibanField = (EditText) findViewById(R.id.iban);
        bankField = (EditText) findViewById(R.id.bank);

        formView = findViewById(R.id.login_form);
        progressView = findViewById(R.id.login_progress);

        // Set up the submit button click handler
        saveButton = (Button) findViewById(R.id.saveRegister);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptRegister();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home acts like the back button; the call still goes on to super, whose result is
        // returned.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Attempts to Register the account specified by the register form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * first error is presented and no actual register attempt is made.
     */
    private void attemptRegister() {

        // Reset errors.
        emailField.setError(null);
        // Clears errors left from an earlier attempt so that only this attempt's error is shown.
        firstNameField.setError(null);
        lastNameField.setError(null);
        usernameField.setError(null);
        passwordField.setError(null);
        confirmPasswordField.setError(null);

        // Store values at the time of the register attempt.
        String email = emailField.getText().toString();
        String firstName = firstNameField.getText().toString();
        String lastName = lastNameField.getText().toString();
        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();
        String password2 = confirmPasswordField.getText().toString();

        // cancel and focusView are always set together by whichever check fails first; because the
        // checks form one else-if chain, at most one field gets an error per attempt.
        boolean cancel = false;
        View focusView = null;

        // Check for a valid first name.
        if (TextUtils.isEmpty(firstName)) {
            firstNameField.setError(getString(R.string.error_field_required));
            focusView = firstNameField;
            cancel = true;
        }

        // Check for a valid last name.
        else if (TextUtils.isEmpty(lastName)) {
            lastNameField.setError(getString(R.string.error_field_required));
            focusView = lastNameField;
            cancel = true;
        }

        // Check for a valid username.
        else if (TextUtils.isEmpty(username)) {
            usernameField.setError(getString(R.string.error_field_required));
            focusView = usernameField;
            cancel = true;
        }

        // Check for a valid password.
        else if (TextUtils.isEmpty(password)) {
            passwordField.setError(getString(R.string.error_field_required));
            focusView = passwordField;
            cancel = true;
        } else if (!isPasswordValid(password)) {
            passwordField.setError(getString(R.string.error_invalid_password));
            focusView = passwordField;
            cancel = true;
        }

        // Check for a valid rePassword for match with password.
        else if (TextUtils.isEmpty(password2)) {
            confirmPasswordField.setError(getString(R.string.error_field_required));
            focusView = confirmPasswordField;
            cancel = true;
        } else if (!isPasswordValid(password2)) {
            confirmPasswordField.setError(getString(R.string.error_invalid_password));
            focusView = confirmPasswordField;
            cancel = true;
        }

        // Check for a valid email address.
        else if (TextUtils.isEmpty(email)) {
            emailField.setError(getString(R.string.error_field_required));
            focusView = emailField;
            cancel = true;
        } else if (!isEmailValid(email)) {
            emailField.setError(getString(R.string.error_invalid_email));
            focusView = emailField;
            cancel = true;
        }

        // When cancel is true, focusView is never null, because every branch that sets cancel also
        // sets focusView.
        if (cancel) {
            // There was an error; don't attempt register
            focusView.requestFocus();
        } else {
            // Show a progress spinner and send the register request.
            showProgress(true);

            // The values passed here were read at the start of the attempt; phone, IBAN and bank
            // are read later, inside registerUser.
            registerUser(firstName, lastName, email, username, password, password2);
        }
    }

    private boolean isEmailValid(String email) {
        // Any string containing '@' passes, including "@" on its own.
        return email.contains("@");
    }

    private boolean isPasswordValid(String password) {
        return password.length() > 4;
    }

    private void registerUser(String firstName, String lastName, String email, String username, String password, String password2) {
        // The path is appended with no separator, so api_url needs a trailing '/'.
        String url = getString(R.string.api_url) + "mobile/user/register";

        JSONObject dataToSend = new JSONObject();
        try {
            // These two fixed values go with every registration, whatever the form holds.
            dataToSend.put("service_provider", 59);
            dataToSend.put("company", 8511);
            dataToSend.put("firstname", firstName);
            dataToSend.put("lastname", lastName);
            dataToSend.put("phone", phoneField.getText().toString());
            dataToSend.put("email", email);
            dataToSend.put("username", username);
            dataToSend.put("password", password);
            dataToSend.put("password_confirm", password2);
            dataToSend.put("credit_card_number", ibanField.getText().toString());
            dataToSend.put("credit_card_bank", bankField.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // the payload holds the password and card data, so it is not logged
        Log.d("REGISTERREGISTER", "dataToSend");

        // JsonObjectRequest sends dataToSend as the JSON body and parses the reply as a
        // JSONObject; both listeners run on the main thread.
        Request<JSONObject> jsonObjectRequest = new JsonObjectRequest
                (Request.Method.POST, url, dataToSend,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // The form is restored before the reply is parsed, so it comes
                                // back whatever the status is.
                                showProgress(false);
                                Log.d("REGISTERREGISTER", "response " + response.toString());

                                try {
                                    // The status is inside a "_meta" object; if that object or the
                                    // key is missing, getJSONObject or getString throws into the
                                    // catch below.
                                    JSONObject metaResponse = response.getJSONObject("_meta");
                                    String status = metaResponse.getString("status");

                                    if (status.equalsIgnoreCase("SUCCESS")) {
                                        new SweetAlertDialog(RegisterActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                                                .setTitleText("New account has been created")
                                                .setContentText("Press OK to return to login page.")
                                                .setConfirmText("Ok!")
                                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                    @Override
                                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                        // Closes the dialog and then the screen, returning
                                                        // to the activity that started registration.
                                                        sweetAlertDialog.cancel();
                                                        RegisterActivity.this.finish();
                                                    }
                                                })
                                                .show();


                                    } else {
                                        Toast.makeText(RegisterActivity.this, getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                                    }

                                } catch (JSONException e) {
                                    showProgress(false);
                                    Log.d("REGISTERREGISTER", "response " + response.toString());
                                    Log.d("REGISTERREGISTER", "response e " + e.toString());
                                    Toast.makeText(RegisterActivity.this, getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Handle error
                        NetworkResponse networkResponse = error.networkResponse;

                        // networkResponse is null for timeouts and connection failures, so no
                        // message is shown in those cases, but the progress view is still hidden
                        // below.
                        if (networkResponse != null) {
                            try {
                                String errorMessage = "";

                                // The error body must hold both "_meta" and an "error" object with
                                // "message"; if "_meta" is missing, getJSONObject throws before
                                // the message is read.
                                JSONObject res = new JSONObject(new String(networkResponse.data, "UTF-8"));
                                JSONObject metaResponse = res.getJSONObject("_meta");
                                JSONObject error2 = res.getJSONObject("error"); //assuming that error is an object
                                errorMessage = error2.getString("message");

                                Log.d("REGISTERREGISTER", "statusCode:::" + errorMessage);
                                Toast.makeText(getApplicationContext(), error2.getString("message"), Toast.LENGTH_SHORT).show();
                            } catch (UnsupportedEncodingException e1) {
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }
                        // Runs after every error, whether or not the body could be parsed, so the
                        // form always comes back.
                        showProgress(false);
                    }
                });

        // With a 4000 ms timeout, two retries and a multiplier of 1.0, Volley doubles the timeout
        // after each failed try: 4 s, then 8 s, then 16 s, for at most three attempts.
        int socketTimeout = 4000;// 4 seconds
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 2, 1.0F);
        jsonObjectRequest.setRetryPolicy(policy);
        // Adding request to request queue
        Volley.newRequestQueue(this).add(jsonObjectRequest);
    }

    /**
     * Shows the progress UI and hides the register form, or the other way round.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // Cross-fade: the form fades out while the progress view fades in, or the reverse when
        // show is false.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Visibility is set at once and set again in the end listener, so each view ends in its
        // final state after the fade.
        formView.setVisibility(show ? View.GONE : View.VISIBLE);
        formView.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                formView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        progressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }
}
