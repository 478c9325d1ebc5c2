/*
 * Shows a full-screen four-digit PIN pad that creates, removes, changes or checks a PIN kept in
 * AppPreferences, chosen by the "mode" argument from newInstance. Keypad taps go through
 * appendDigit, which lights one dot per digit and at the fourth digit calls submitPin, which
 * routes to the handler for the current mode. Modes needing several entries advance the step field
 * between them, with firstPin holding the entry to be repeated. Outcomes go to a PinDialogListener
 * found as the target fragment or else the host activity; success, cancel and forgotten PIN are
 * each reported before dismiss. A wrong entry shakes the keypad, shows an error and clears the
 * dots and digits.
 */
package com.symerix.pin;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symerix.R;
import com.symerix.prefs.AppPreferences;

public class PinDialog extends DialogFragment {

    /**
     * The mode travels in the arguments bundle so it survives the fragment being recreated;
     * onCreateView reads it back under the same "mode" key. Expected values are 1 to 4 as listed
     * on the mode field.
     */
    public static PinDialog newInstance(int mode) {

        PinDialog f = new PinDialog();

        // Supply parameters as an argument.
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        f.setArguments(args);
        return f;
    }

    TextView titleText;
    View pinDot1;
    View pinDot2;
    View pinDot3;
    View pinDot4;
    View keyboardView;
    TextView errorText;
    LinearLayout errorLayout;

    // 1: create new pin, 2: verify and remove pin, 3: change pin, 4: verify only
    int mode;
    /**
     * The first of the two matching entries in the create and change flows, compared against the
     * repeat entry.
     */
    private String firstPin;
    /**
     * Digits typed for the current entry, from "" up to four characters; resetDots sets it back to
     * "".
     */
    private String enteredPin;
    /**
     * Position inside a multi-entry flow: create uses 1 (first entry) and 2 (repeat); change uses
     * 1 (old PIN), 2 (new PIN) and 3 (repeat). Single-entry modes 2 and 4 never read it.
     */
    private int step;

    private AppPreferences preferences;

    PinDialogListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Filling the whole screen with a transparent window lets the layout cover the host
        // content behind the pad.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_local_security, container);

        preferences = new AppPreferences(getActivity());

        // The target fragment takes precedence; a failed cast leaves listener null and the host
        // activity is tried next. If neither implements PinDialogListener, every callback below is
        // skipped and the dialog only dismisses.
        try {
            listener = (PinDialogListener) getTargetFragment();
        } catch (Exception e) {
        }
        if (listener == null) {
            try {
                listener = (PinDialogListener) getActivity();
            } catch (Exception e) {
            }
        }

        setCancelable(true);

        // Retrieve parameter
        if (getArguments() != null && getArguments().containsKey("mode")) {
            mode = getArguments().getInt("mode");
        } else {
            // Nothing to show here!
            dismiss();
        }

        // Step
        enteredPin = "";
        // Each opening starts at the first entry of its flow.
        step = 1;

        // Title
        titleText = (TextView) view.findViewById(R.id.tv_dialog_pin_title);
        errorText = (TextView) view.findViewById(R.id.tv_dialog_pin_error);
        errorLayout = (LinearLayout) view.findViewById(R.id.layout_dialog_pin_error);
        TextView forgottenText = (TextView) view.findViewById(R.id.tv_dialog_pin_forgotten);
        // Only verify-only mode shows the forgotten-PIN link; it reports to the listener and
        // closes.
        if (mode == 4) {
            forgottenText.setVisibility(View.VISIBLE);
            forgottenText.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    if (listener != null) {
                        listener.onForgotPin();
                    }
                    dismiss();
                }
            });
        }

        view.findViewById(R.id.tv_dialog_pin_cancel).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (listener != null) {
                    // All four modes report the same canceled message; any other mode value
                    // dismisses without a callback.
                    switch (mode) {
                        case 1:
                            listener.onCanceled(getString(R.string.card_pin_canceled));
                            break;
                        case 2:
                            listener.onCanceled(getString(R.string.card_pin_canceled));
                            break;
                        case 3:
                            listener.onCanceled(getString(R.string.card_pin_canceled));
                            break;
                        case 4:
                            listener.onCanceled(getString(R.string.card_pin_canceled));
                            break;
                    }
                }
                dismiss();
            }
        });
        // updateTitle reads mode and titleText, so it has to run after both are set.
        updateTitle();

        // KeyPad
        keyboardView = view.findViewById(R.id.dialog_local_pin_keyboard);
        // Each digit button passes its own digit as a one-character string to appendDigit.
        keyboardView.findViewById(R.id.pin_code_button_0).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                appendDigit("0");
            }
        });
        keyboardView.findViewById(R.id.pin_code_button_1).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                appendDigit("1");
            }
        });
        keyboardView.findViewById(R.id.pin_code_button_2).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                appendDigit("2");
            }
        });
        keyboardView.findViewById(R.id.pin_code_button_3).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                appendDigit("3");
            }
        });
        keyboardView.findViewById(R.id.pin_code_button_4).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                appendDigit("4");
            }
        });
        keyboardView.findViewById(R.id.pin_code_button_5).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                appendDigit("5");
            }
        });
        keyboardView.findViewById(R.id.pin_code_button_6).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                appendDigit("6");
            }
        });
        keyboardView.findViewById(R.id.pin_code_button_7).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                appendDigit("7");
            }
        });
        keyboardView.findViewById(R.id.pin_code_button_8).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                appendDigit("8");
            }
        });
        keyboardView.findViewById(R.id.pin_code_button_9).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                appendDigit("9");
            }
        });
        // The delete button removes only digits of an unfinished entry; see deleteDigit.
        keyboardView.findViewById(R.id.pin_code_button_del).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                deleteDigit();
            }
        });

        pinDot1 = view.findViewById(R.id.pin_code_1);
        pinDot2 = view.findViewById(R.id.pin_code_2);
        pinDot3 = view.findViewById(R.id.pin_code_3);
        pinDot4 = view.findViewById(R.id.pin_code_4);

        return view;
    }

    /**
     * Hides the last error, appends the digit and animates the dot matching the new length: "12"
     * plus "3" gives length 3, so pinDot3 transitions over 300 ms. At length 4 the entry is
     * submitted at once, and each handler either clears it through resetDots or closes the dialog,
     * so the length never passes 4 in modes 1 to 4.
     */
    private void appendDigit(String num) {

        errorLayout.setVisibility(View.INVISIBLE);
        enteredPin += num;
        int digit = enteredPin.length();
        switch (digit) {
            case 1:
                ((TransitionDrawable) pinDot1.getBackground()).startTransition(300);
                break;
            case 2:
                ((TransitionDrawable) pinDot2.getBackground()).startTransition(300);
                break;
            case 3:
                ((TransitionDrawable) pinDot3.getBackground()).startTransition(300);
                break;
            case 4:
                ((TransitionDrawable) pinDot4.getBackground()).startTransition(300);
                break;
        }
        if (digit == 4) {
            submitPin();
        }
    }

    /**
     * Acts only for lengths 1 to 3, because the fourth digit triggers submission at once. The dot
     * reversed matches the new length: going from "123" to "12" leaves length 2 and reverses
     * pinDot3.
     */
    final void deleteDigit() {
        if (enteredPin != null && enteredPin.length() > 0 && enteredPin.length() < 4) {
            enteredPin = enteredPin.substring(0, enteredPin.length() - 1);
            int digit = enteredPin.length();
            switch (digit) {
                case 0:
                    ((TransitionDrawable) pinDot1.getBackground()).reverseTransition(200);
                    break;
                case 1:
                    ((TransitionDrawable) pinDot2.getBackground()).reverseTransition(200);
                    break;
                case 2:
                    ((TransitionDrawable) pinDot3.getBackground()).reverseTransition(200);
                    break;
                case 3:
                    ((TransitionDrawable) pinDot4.getBackground()).reverseTransition(200);
                    break;
            }

        }
    }

    /**
     * All four modes start with the same insert prompt; later prompts are set by the handlers as
     * the step changes.
     */
    private void updateTitle() {

        switch (mode) {
            case 1:
                titleText.setText(getString(R.string.card_pin_insert));
                break;
            case 2:
                titleText.setText(getString(R.string.card_pin_insert));
                break;
            case 3:
                titleText.setText(getString(R.string.card_pin_insert));
                break;
            case 4:
                titleText.setText(getString(R.string.card_pin_insert));
                break;
        }
    }

    /**
     * Called only with exactly four digits entered; modes outside 1 to 4 do nothing here.
     */
    private void submitPin() {

        switch (mode) {
            case 1:
                handleCreatePin();
                break;
            case 2:
                handleVerifyPin();
                break;
            case 3:
                handleChangePin();
                break;
            case 4:
                handleVerifyOnly();
                break;
        }
    }

    /**
     * Step 1 stores the entry and asks for a repeat. Step 2 compares with String.matches using
     * firstPin as the pattern, which for a string of digits succeeds only on an exact match. On a
     * match the PIN and its learned flag are saved, success is reported and the dialog closes; on
     * a mismatch the not-match error shows and the flow returns to step 1, so both entries must be
     * made again.
     */
    private void handleCreatePin() {

        switch (step) {
            case 1:
                firstPin = enteredPin;
                resetDots();
                titleText.setText(getString(R.string.card_pin_repeat));
                step = 2;
                break;
            case 2:
                if (enteredPin.matches(firstPin)) {
                    preferences.setPinBuyLearned(true);
                    preferences.setPinBuy(enteredPin);
                    if (listener != null) {
                        listener.onSuccess(getString(R.string.card_pin_success));
                    }
                    dismiss();
                } else {
                    // The error row is made visible before showError, which only sets its text and
                    // clears the dots.
                    errorLayout.setVisibility(View.VISIBLE);
                    showError(getString(R.string.card_pin_error_not_match));
                    firstPin = "";
                    titleText.setText(getString(R.string.card_pin_insert));
                    step = 1;
                }
                break;
        }
    }

    /**
     * Mode 2: a correct PIN clears both the stored PIN and its learned flag, reports success and
     * closes. A wrong PIN shows the error and leaves the dialog open for another entry.
     */
    private void handleVerifyPin() {

        if (preferences.getPinBuy().matches(enteredPin)) {
            preferences.setPinBuyLearned(false);
            preferences.setPinBuy(null);
            if (listener != null) {
                listener.onSuccess(getString(R.string.card_pin_success));
            }
            dismiss();
        } else {
            errorLayout.setVisibility(View.VISIBLE);
            showError(getString(R.string.card_pin_error));
        }
    }

    /**
     * Step 1 checks the old PIN against the stored one and moves on only when it matches. Step 2
     * records the new PIN, and step 3 compares the repeat. For example 1111 at step 1, then 2222,
     * then 2223 is a mismatch that goes back to step 2, so the old PIN need not be typed again. On
     * a match only the PIN is replaced; the learned flag stays as it was.
     */
    private void handleChangePin() {

        switch (step) {
            case 1:
                if (preferences.getPinBuy().matches(enteredPin)) {
                    // Hides an error left over from a failed earlier attempt at the old PIN.
                    errorLayout.setVisibility(View.INVISIBLE);
                    titleText.setText(getString(R.string.card_pin_insert_new));
                    step = 2;
                    resetDots();
                } else {
                    errorLayout.setVisibility(View.VISIBLE);
                    showError(getString(R.string.card_pin_error));
                }
                break;
            case 2:
                firstPin = enteredPin;
                resetDots();
                titleText.setText(getString(R.string.card_pin_repeat_new));
                step = 3;
                break;
            case 3:
                if (enteredPin.matches(firstPin)) {
                    preferences.setPinBuy(enteredPin);
                    if (listener != null) {
                        listener.onSuccess(getString(R.string.card_pin_success));
                    }
                    dismiss();
                } else {
                    errorLayout.setVisibility(View.VISIBLE);
                    showError(getString(R.string.card_pin_error_not_match));
                    firstPin = "";
                    titleText.setText(getString(R.string.card_pin_insert_new));
                    step = 2;
                }
                break;
        }
    }

    /**
     * Mode 4 checks the PIN like mode 2 but leaves the stored PIN and flag untouched; it only
     * reports success and closes.
     */
    private void handleVerifyOnly() {

        if (preferences.getPinBuy().matches(enteredPin)) {
            if (listener != null) {
                listener.onSuccess(getString(R.string.card_pin_success));
            }
            dismiss();
        } else {
            errorLayout.setVisibility(View.VISIBLE);
            showError(getString(R.string.card_pin_error));
        }
    }

    /**
     * Sets the message, shakes the keypad and clears the dots and entry so the next digit starts a
     * fresh entry.
     */
    private void showError(String error) {
        errorText.setText(error);
        Animation shake = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.shake);
        keyboardView.startAnimation(shake);
        resetDots();
    }

    /**
     * Called only after four digits, so all four dots are lit; each is turned back over 200 ms and
     * the entry is emptied.
     */
    private void resetDots() {
        ((TransitionDrawable) pinDot1.getBackground()).reverseTransition(200);
        ((TransitionDrawable) pinDot2.getBackground()).reverseTransition(200);
        ((TransitionDrawable) pinDot3.getBackground()).reverseTransition(200);
        ((TransitionDrawable) pinDot4.getBackground()).reverseTransition(200);
        enteredPin = "";
    }
}
