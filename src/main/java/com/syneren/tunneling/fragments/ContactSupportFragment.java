/*
 * Runs a contact-support form: first and last name, company, phone with country code, e-mail,
 * reason, comments and a callback opt-in. Submit calls validateInput, which shows its own error
 * dialog. On success it builds a labelled e-mail body and opens a chooser for a mailto
 * ACTION_SENDTO intent under a fixed request code. When that chooser returns, onActivityResult
 * clears the form. Keyboard and focus handling runs throughout: tapping the background hides the
 * keypad, editor actions move focus along, and the comments box scrolls inside the page. It also
 * sets the host's toolbar and locks its drawer.
 */
package com.syneren.tunneling.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.syneren.tunneling.R;
import com.syneren.tunneling.items.NoDefaultSpinner;
import com.syneren.tunneling.util.DrawerLocker;
import com.syneren.tunneling.util.Utils;
import com.hbb20.CountryCodePicker;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContactSupportFragment extends Fragment {

    private CountryCodePicker mCcp;
    private EditText mFname, mLname, mCompanyName, mPhoneNumber, mComments, mEmailID;
    private NoDefaultSpinner reasonSpinner;
    private TextView mSpinnerLabel;
    private AppCompatButton mSubmitButton;
    private ScrollView parentLayout;
    private FragmentActivity activity;
    private CheckBox receiveCalls;
    private ArrayAdapter filterAdapter;
    private TunnelConnectedFragment.ToolbarUpdateListener listener;
    private Context mContext;
    /**
     * The array order defines the spinner positions, and the chosen entry's text goes into the
     * e-mail body.
     */
    private final String filterValues[] = {"Schedule Meeting", "Follow Up Phone Call", "Product Demo", "Proof of Concept", "General Information", "Other"};

    /**
     * Matched in onActivityResult so that only the e-mail chooser's return resets the form.
     */
    private final int emailClientActionRequestCode = 1023;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_contact_support, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        mContext = getContext();
        activity = getActivity();
        // The host must be an AppCompatActivity with a support action bar and must implement
        // ToolbarUpdateListener and DrawerLocker, or these casts throw.
        listener = (TunnelConnectedFragment.ToolbarUpdateListener) activity;
        ((AppCompatActivity) activity).getSupportActionBar().setDisplayShowTitleEnabled(false);
        ((AppCompatActivity) activity).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((DrawerLocker) activity).setDrawerEnabled(false);

        parentLayout = view.findViewById(R.id.email_apsi_parentconstraintlayout);
        mFname = view.findViewById(R.id.first_name_edittext);
        mLname = view.findViewById(R.id.last_name_edittext);
        mCompanyName = view.findViewById(R.id.company_name_edittext);
        mPhoneNumber = view.findViewById(R.id.phonenumber_edittext);

        mSpinnerLabel = view.findViewById(R.id.labelReason);
        mCcp = view.findViewById(R.id.countryCodePicker);
        // Binding the phone field lets the picker's getFormattedFullNumber combine the chosen
        // country code with these digits.
        mCcp.registerCarrierNumberEditText(mPhoneNumber);
        mComments = view.findViewById(R.id.comments_edittext);
        // setRawInputType only sets keyboard flags, here multi-line with sentence capitalization.
        mComments.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        mComments.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == R.id.comments_edittext) {
                    // Blocking the parent ScrollView from intercepting lets the multi-line box
                    // scroll its own text. Releasing on ACTION_UP lets the page scroll again.
                    // Returning false leaves normal EditText handling in place.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }
                return false;
            }
        });
        mEmailID = view.findViewById(R.id.emailid_edittext);
        receiveCalls = view.findViewById(R.id.receive_phone_calls_check);
        filterAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, filterValues);

        filterAdapter.setDropDownViewResource(R.layout.spinner_dropdown_bg);
        mSubmitButton = view.findViewById(R.id.submit_button);
        // Tapping empty page space hides the keyboard.
        parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeypad();

            }
        });

        reasonSpinner = view.findViewById(R.id.reason_spinner);
        reasonSpinner.setAdapter(filterAdapter);

        // The spinner is made focusable so that the phone field's Next or Done can move focus onto
        // it.
        reasonSpinner.setFocusable(true);
        reasonSpinner.setPrompt(activity.getString(R.string.contact_reason_prompt));

        mPhoneNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Returning true consumes Next or Done, so the default focus jump is replaced by
                // the move to the spinner.
                if (actionId == EditorInfo.IME_ACTION_NEXT ||
                        actionId == EditorInfo.IME_ACTION_DONE) {
                    reasonSpinner.requestFocus();
                    View viewFocused = activity.getCurrentFocus();
                    if (viewFocused != null) {
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(viewFocused.getWindowToken(), 0);
                    }
                    return true;
                }
                return false;
            }
        });
        mComments.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_NEXT) {
                    View viewFocused = activity.getCurrentFocus();
                    if (viewFocused != null) {
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(viewFocused.getWindowToken(), 0);
                    }
                    // Focusable-in-touch-mode is needed for requestFocus to land on the checkbox
                    // while the user is touching the screen.
                    receiveCalls.setFocusable(true);
                    receiveCalls.setFocusableInTouchMode(true);
                    receiveCalls.requestFocus();
                    return true;
                }
                return false;
            }
        });

        reasonSpinner.setOnItemSelectedListener(new ReasonSelectedListener());

        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {

                // On failure validateInput has already shown a dialog, so nothing else happens
                // here.
                final boolean validInput = validateInput();
                if (validInput) {

                    final String fName, lName, companyName, pNumber, comments, emailId;
                    final boolean isContactNeeded;

                    fName = mFname.getText().toString();
                    lName = mLname.getText().toString();
                    companyName = mCompanyName.getText().toString();
                    pNumber = mPhoneNumber.getText().toString();
                    comments = mComments.getText().toString();
                    emailId = mEmailID.getText().toString();
                    isContactNeeded = receiveCalls.isChecked();

                    StringBuilder emailBody = new StringBuilder();
                    emailBody.append(activity.getString(R.string.contact_email_first_name)).append(fName);
                    // Whitespace-only values count as empty, so blank optional lines are left out
                    // of the body.
                    if (!TextUtils.isEmpty(lName) && lName.trim().length() > 0)
                        emailBody.append(activity.getString(R.string.contact_email_last_name)).append(lName);

                    emailBody.append(activity.getString(R.string.contact_email_company_name)).append(companyName);
                    emailBody.append(activity.getString(R.string.contact_email_emailid)).append(emailId);
                    // The body uses the picker's full number with country code, not the raw field
                    // text.
                    emailBody.append(activity.getString(R.string.contact_email_ph_number)).append(mCcp.getFormattedFullNumber());
                    // validateInput rejects negative positions, so a reason is selected when this
                    // runs.
                    emailBody.append(activity.getString(R.string.contact_email_reason)).append(reasonSpinner.getSelectedItem().toString());

                    if (!TextUtils.isEmpty(comments) && comments.trim().length() > 0)

                        emailBody.append(activity.getString(R.string.contact_email_comments)).append(comments);

                    if (isContactNeeded) {
                        emailBody.append(activity.getString(R.string.contact_email_msg));
                    }

                    // ACTION_SENDTO with a bare "mailto:" offers e-mail apps. Recipient, subject
                    // and body travel as extras.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.setData(Uri.parse("mailto:"));
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{activity.getString(R.string.contact_email_info)});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.contact_email_subject));
                    emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody.toString());
                    // Started from the fragment so that this fragment's onActivityResult receives
                    // the request code.
                    startActivityForResult(Intent.createChooser(emailIntent, activity.getString(R.string.contact_email_share)), emailClientActionRequestCode);

                }
            }
        });

        listener.updateToolbarHeader(false, false,"Contact Support", false);
    }

    private void hideSoftKeypad() {

        // Uses the focused view's window token. If nothing has focus, the keyboard is left as is.
        View viewFocused = activity.getCurrentFocus();
        if (viewFocused != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(viewFocused.getWindowToken(), 0);
            }
        }
    }

    private boolean validateInput() {
        boolean isInputValid = true;
        boolean emailIdStatus = false;
        // The pattern is compiled on each call, and matches() below requires the whole address to
        // fit it.
        Pattern emailPattern = Pattern.compile("^(?!.*\\.{2})([\\w-\\+]+(\\.[\\w]+)*@((?!.*_)([^-]([\\w-]+)[^-](\\.[\\w]+)*(\\.[a-z]{2,}))))");
        Matcher emailID = emailPattern.matcher(mEmailID.getText().toString());
        String fName = mFname.getText().toString();
        String lName = mLname.getText().toString();
        String pNumber = mPhoneNumber.getText().toString();

        // Required fields are checked first: whitespace-only first name, last name or phone count
        // as empty, the e-mail is only checked for emptiness here, and a negative spinner position
        // means no reason was chosen.
        if (
                TextUtils.isEmpty(fName)
                        || fName.trim().length() < 1
                        || TextUtils.isEmpty(mEmailID.getText().toString())
                        || TextUtils.isEmpty(pNumber)
                        || pNumber.trim().length() < 1
                        || TextUtils.isEmpty(lName) || lName.trim().length() < 1
                        || reasonSpinner.getSelectedItemPosition() < 0
                ) {
            Utils.showMessageDialog(mContext, getString(R.string.fields_cannot_be_empty));
             /*returning at this point so that we need not to do dependent operations further*/
            isInputValid = false;
            return isInputValid;

        } else if (mEmailID.getText().toString().contains(" ") || !emailID.matches()) {
            emailIdStatus = false;
        } else {
            // This branch runs only once the e-mail is valid, and it counts digits in the raw
            // field text without the country code. Example: "(555) 123-4567" has 10 digits and
            // passes, while "1 555 123 4567" has 11 and fails.
            int numDigits = 0;
            char[] chars = pNumber.toCharArray();
            for (char c : chars) {
                if (Character.isDigit(c)) {
                    numDigits++;
                }
            }
            if (numDigits != 10) {
                Utils.showMessageDialog(mContext, getString(R.string.phonenumber_invalid_message));
                isInputValid = false;
            }
            return isInputValid;
        }

        // Only the invalid-e-mail branch reaches this point, since every other branch has already
        // returned.
        if (!emailIdStatus) {
            Utils.showMessageDialog(mContext, getString(R.string.emailId_invalid_message));
            isInputValid = false;
        }

        return isInputValid;
    }

    @Override
    public void onDestroyView() {
        // The keypad is hidden before the view is torn down, while the focused view still exists.
        hideSoftKeypad();
        super.onDestroyView();
        //Turning off home button
        if (activity != null && !activity.isFinishing()) {
            ((AppCompatActivity) activity).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            ((AppCompatActivity) activity).getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reset the form once the e-mail chooser returns
        if (requestCode == emailClientActionRequestCode) {

            // The reset runs for any result code, including backing out of the chooser.
            mPhoneNumber.setText("");
            mComments.setText("");
            mCompanyName.setText("");
            mFname.setText("");
            mLname.setText("");
            mEmailID.setText("");
            receiveCalls.setChecked(false);
            parentLayout.clearFocus();
            mSpinnerLabel.setVisibility(View.VISIBLE);
            mCcp.resetToDefaultCountry();
            // Setting the same adapter again is how the reason choice is cleared, and the prompt
            // is restored after it.
            reasonSpinner.setAdapter(filterAdapter);
            reasonSpinner.setPrompt(mContext.getString(R.string.contact_reason_prompt));


            hideSoftKeypad();
        }
    }

    /**
     * Appends a red asterisk to a label and colours only that character. Example: "Name" gets a
     * span over indices 4 to 5.
     */
    private SpannableStringBuilder setStarToLabel(String labelStr) {
        SpannableStringBuilder str = new SpannableStringBuilder();

        str.append(labelStr);
        int startIndex = str.length();
        str.append("*");
        int endIndex = str.length();

        str.setSpan(new ForegroundColorSpan(Color.RED), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return str;
    }

  
    public void setRequired() {
    }

    /**
     * An inner class, so it can reach the fragment's label view and hideSoftKeypad.
     */
    class ReasonSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

            // INVALID_POSITION means no item. For a real choice, the label is shown and the
            // selected view is restyled with the asset font at 14sp. That view may be null.
            if (pos != AdapterView.INVALID_POSITION) {
                mSpinnerLabel.setVisibility(View.VISIBLE);
                TextView textView = (TextView) view;
                if (textView != null) {
                    // The typeface is loaded from the assets again on each selection.
                    textView.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "magistral_c_regular.ttf"));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
                }
            }
            // Hiding the keypad is skipped when the fragment has no view, because hideSoftKeypad
            // reads the activity's current focus.
            if (getView() != null) {
                hideSoftKeypad();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
