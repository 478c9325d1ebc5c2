/*
 * Shows the customer's first name, last name, phone and birth date, and fills them from one GET
 * request sent when the view is first created. The request goes through the shared Volley queue.
 * Two package-private listener objects call back into the fragment: the success path sets
 * dataLoaded and calls fillFields, and both paths hide progressBar and report problems through
 * showToast. When no birth date comes back, the date view becomes a button that opens a
 * DatePickerDialog, and onDateSet stores the chosen year, month and day for the getters.
 */
package com.symerix.account.access;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.symerix.R;
import com.symerix.prefs.AppPreferences;
import com.symerix.utils.font.TypefaceCache;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONObject;

/**
 * Fragment that loads and shows the customer's personal data.
 */
public class PersonalDataFragment extends Fragment implements
        DatePickerDialog.OnDateSetListener {

    /**
     * Activity the fragment is attached to, captured in onCreateView and used by showToast.
     */
    private Context context;

    private EditText firstNameInput;
    private EditText lastNameInput;
    private EditText phoneInput;
    private TextView bornDateView;

    ProgressBar progressBar;

    /**
     * Birth-date parts are written only by onDateSet, with the month one-based. All three read 0
     * until a date is picked, even when fillFields showed a date loaded from the server, because
     * fillFields only sets text.
     */
    private int day = 0;
    private int month;
    private int year;

    /**
     * Set true by the response listener on any successful HTTP response, even one that reports a
     * server error. onCreateView fetches only while this is false, so recreating the view of the
     * same fragment does not send the request again.
     */
    boolean dataLoaded;

    /**
     * Set up the listeners.
     */
    private final Response.Listener<JSONObject> responseListener = new PersonalDataResponseListener(this);
    /**
     * Both listeners are created with the fragment and hold a reference to it, so their callbacks
     * reach its progressBar, dataLoaded, fillFields and showToast directly.
     */
    private final Response.ErrorListener errorListener = new PersonalDataErrorListener(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_personal_data, container, false);

        context = getActivity();
        new AppPreferences(context);

        // Looked up before the fetch at the end of this method, which makes it visible.
        progressBar = (ProgressBar) v.findViewById(R.id.pb_loading_personal_data);

        firstNameInput = (EditText) v.findViewById(R.id.et_acces_personal_firstname);
        // Each input and its title get the same cached typeface in normal style.
        firstNameInput.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", getActivity()), Typeface.NORMAL);
        TextView firstNameTitle = (TextView) v.findViewById(R.id.tv_acces_personal_firstname_title);
        firstNameTitle.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", getActivity()), Typeface.NORMAL);

        lastNameInput = (EditText) v.findViewById(R.id.et_acces_personal_lastname);
        lastNameInput.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", getActivity()), Typeface.NORMAL);
        TextView lastNameTitle = (TextView) v.findViewById(R.id.tv_acces_personal_lastname_title);
        lastNameTitle.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", getActivity()), Typeface.NORMAL);

        phoneInput = (EditText) v.findViewById(R.id.et_acces_personal_phone);
        phoneInput.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", getActivity()), Typeface.NORMAL);
        TextView phoneTitle = (TextView) v.findViewById(R.id.tv_acces_personal_phone_title);
        phoneTitle.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", getActivity()), Typeface.NORMAL);

        bornDateView = (TextView) v.findViewById(R.id.tv_acces_born_date);
        bornDateView.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", getActivity()), Typeface.NORMAL);
        TextView bornDateTitle = (TextView) v.findViewById(R.id.tv_acces_born_date_title);
        bornDateTitle.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", getActivity()), Typeface.NORMAL);

        // Runs only after every view is found, because the response fills them.
        if (!dataLoaded) {
            fetchPersonalData();
        }
        return v;
    }

    /**
     * The three text getters read whatever the inputs hold now, so they return the user's edits as
     * well as loaded values.
     */
    public String getFirstName() {
        return this.firstNameInput.getText().toString();
    }

    public String getLastName() {
        return this.lastNameInput.getText().toString();
    }

    public String getPhone() {
        return this.phoneInput.getText().toString();
    }

    public int getYear() {
        return year;
    }

    /**
     * Returns the one-based month, e.g. 3 for March, or 0 before a pick.
     */
    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }


    private void fetchPersonalData() {

        // Shown here and hidden by whichever listener answers.
        progressBar.setVisibility(View.VISIBLE);

        String apiUrl = "https://api.store.example/v1/wscustomer/data";

        // GET request with no body; the result goes to the responseListener or errorListener
        // field.
        HeaderJsonRequest request = new HeaderJsonRequest(getActivity(),
                Request.Method.GET,
                apiUrl,
                null,
                null,
                responseListener,
                errorListener);

        // Adding the request to the queue sends it asynchronously, so this method returns before
        // any listener runs.
        VolleySingleton.getInstance(getActivity()).getRequestQueue().add(request);
    }

    void showToast(String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /**
     * For each text field, literal "null" or empty text leaves the input as it was, and any other
     * value replaces it. matches tests the whole string, so "nullx" counts as a value.
     */
    void fillFields(JSONObject response) {
        String firstName = response.optString("firstname");
        if (firstName != null && !firstName.matches("null") && !firstName.matches("")) {
            firstNameInput.setText(firstName);
        }
        String lastName = response.optString("lastname");
        if (lastName != null && !lastName.matches("null") && !lastName.matches("")) {
            lastNameInput.setText(lastName);
        }
        String telephone = response.optString("telephone");
        if (telephone != null && !telephone.matches("null") && !telephone.matches("")) {
            phoneInput.setText(telephone);
        }
        // A dob equal to the select prompt is treated like a missing one, so the prompt text never
        // counts as a date.
        String dob = response.optString("dob");
        // Without a birth date the field becomes a picker
        if (dob == null || dob.matches("null") || dob.matches("") || dob.matches(getString(R.string.access_dob_select))) {
            bornDateView.setText(getString(R.string.access_dob_select));
            // Only this branch makes the view clickable and gives it a spinner background; a
            // loaded date stays plain text.
            bornDateView.setClickable(true);
            bornDateView.setBackgroundResource(R.drawable.spinner_background_ab_symerix);
            bornDateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The dialog opens on today's date from the default calendar.
                    Calendar calendar = Calendar.getInstance();

                    // The fragment itself is the date listener, so the chosen date arrives in
                    // onDateSet.
                    DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), PersonalDataFragment.this, calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH));


                    datePickerDialog.setCancelable(true);
                    datePickerDialog.show();
                }
            });
        } else {
            bornDateView.setText(dob);
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Stores the date for the getters and shows it in the view. For example, picker month 2 is
        // stored as 3, while GregorianCalendar receives the raw 2 because it also counts months
        // from 0.
        this.year = year;
        // The picker's month is zero-based
        this.month = month + 1;
        this.day = day;
        Calendar newDate = new GregorianCalendar(year, month, day);
        // The pattern gives the full weekday, the day without padding, the full month name and a
        // four-digit year, in the device's default locale.
        SimpleDateFormat format = new SimpleDateFormat("EEEE, d MMMM, yyyy");
        bornDateView.setText(format.format(newDate.getTime()));
    }
}
