package com.symerix.paytpv;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.symerix.R;
import com.symerix.utils.codec.HashUtils;

import java.util.Calendar;
import java.util.Locale;

/**
 * Card entry form: number, expiry month and year (MM / YY) and CVV, plus a "save this card" box
 * that only shows when the form is savable. The number must pass the Luhn check and the expiry
 * must not be before the current month.
 */
public class CreditCardLayout extends LinearLayout {

    private EditText numberView, monthView, yearView, cvvView;
    private CheckBox saveView;
    private boolean savable = false;
    private CardWritingListener writingListener;
    private boolean writingNotified = false;

    public CreditCardLayout(Context context) {
        super(context);
        initViews();
    }

    public CreditCardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        setOrientation(VERTICAL);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_paytpv_credit_card, this, true);
        numberView = (EditText) findViewById(R.id.et_credit_card_number);
        monthView = (EditText) findViewById(R.id.et_credit_card_month);
        yearView = (EditText) findViewById(R.id.et_credit_card_year);
        cvvView = (EditText) findViewById(R.id.et_credit_card_cvv);
        saveView = (CheckBox) findViewById(R.id.cb_credit_card_save);

        // The writing listener hears only the first change, the moment the user starts typing.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (writingListener != null && !writingNotified) {
                    writingNotified = true;
                    writingListener.onDone();
                }
            }
        };
        numberView.addTextChangedListener(watcher);
        monthView.addTextChangedListener(watcher);
        yearView.addTextChangedListener(watcher);
        cvvView.addTextChangedListener(watcher);
    }

    /**
     * A savable form shows the save box, ticked by default.
     */
    public void setSavable(boolean savable) {
        this.savable = savable;
        saveView.setVisibility(savable ? View.VISIBLE : View.GONE);
    }

    public boolean shouldSaveCard() {
        return savable && saveView.isChecked();
    }

    public void setOnWrittingListener(CardWritingListener listener) {
        this.writingListener = listener;
    }

    public boolean isValid() {
        return isNumberValid(getNumber()) && isExpiryValid(text(monthView), text(yearView)) && isCvvValid(text(cvvView));
    }

    /**
     * Returns null and marks the wrong fields when the card is not valid. The month comes back with
     * two digits ("3" gives "03"), and the owner is the SHA-1 digest of the card number, so the
     * number itself is never sent to the store.
     */
    public CardData getCardData() {
        boolean valid = true;
        if (!isNumberValid(getNumber())) {
            numberView.setError(getContext().getString(R.string.credit_card_number_error));
            valid = false;
        }
        if (!isExpiryValid(text(monthView), text(yearView))) {
            monthView.setError(getContext().getString(R.string.credit_card_expiry_error));
            valid = false;
        }
        if (!isCvvValid(text(cvvView))) {
            cvvView.setError(getContext().getString(R.string.credit_card_cvv_error));
            valid = false;
        }
        if (!valid) return null;

        CardData data = new CardData();
        data.setCard(getNumber());
        data.setMonth(String.format(Locale.US, "%02d", Integer.parseInt(text(monthView))));
        data.setYear(text(yearView));
        data.setCvv(text(cvvView));
        data.setOwner(HashUtils.sha1(getNumber()));
        return data;
    }

    private String getNumber() {
        return text(numberView).replace(" ", "");
    }

    private static String text(EditText view) {
        return view.getText().toString().trim();
    }

    /**
     * 12 to 19 digits passing the Luhn check.
     */
    private static boolean isNumberValid(String number) {
        if (!number.matches("\\d{12,19}")) return false;
        int sum = 0;
        boolean doubled = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int digit = number.charAt(i) - '0';
            if (doubled) {
                digit *= 2;
                if (digit > 9) digit -= 9;
            }
            sum += digit;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }

    /**
     * Month 1-12 and a two-digit year (20YY); a card is valid until the end of its expiry month.
     */
    private static boolean isExpiryValid(String month, String year) {
        if (!month.matches("\\d{1,2}") || !year.matches("\\d{2}")) return false;
        int m = Integer.parseInt(month);
        if (m < 1 || m > 12) return false;
        int y = 2000 + Integer.parseInt(year);
        Calendar now = Calendar.getInstance();
        int currentYear = now.get(Calendar.YEAR);
        int currentMonth = now.get(Calendar.MONTH) + 1;
        return y > currentYear || (y == currentYear && m >= currentMonth);
    }

    private static boolean isCvvValid(String cvv) {
        return cvv.matches("\\d{3,4}");
    }
}
