/*
 * Builds the payment step of checkout in two areas: an upper list of available payment methods,
 * and a lower area with the chosen method plus either the saved cards and an add-card row, or an
 * inline card form. Tapping an unselected row changes nothing here. It reports that method's
 * module id through the callback given to the show call that built the row, and the caller is
 * expected to redraw. showPaymentOptions shows the separator between the areas only when
 * showPaymentMethods has already stored a non-empty list. The card accessors report nothing until
 * a form has been built.
 */
package com.symerix.cart.checkout;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Html;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.symerix.R;
import com.symerix.paytpv.CardData;
import com.symerix.paytpv.CardWritingListener;
import com.symerix.paytpv.CreditCardLayout;
import com.symerix.utils.font.TypefaceCache;
import com.symerix.volley.VolleySingleton;

import java.util.ArrayList;
import java.util.Locale;

public class LayoutPaymentMethod extends LinearLayout{

    /**
     * Upper area, filled by showPaymentMethods.
     */
    private LinearLayout selectionContainer;
    private LinearLayout selectionSeparator;
    /**
     * Non-null only while the lower area holds an inline card form; reset on each
     * showPaymentOptions call.
     */
    private CreditCardLayout creditCardLayout;
    /**
     * Lower area, filled by showPaymentOptions.
     */
    private LinearLayout mainSelectionContainer;
    private TextView subtitleView;
    /**
     * Receives module ids from the upper list; set by showPaymentMethods.
     */
    private ValueCallback listener;
    /**
     * Receives module ids from the lower area; set by showPaymentOptions.
     */
    private ValueCallback optionsListener;
    private ActionCallback newCardListener;
    ArrayList<PaymentMethod> paymentMethods;
    /**
     * This is the same list object the caller passed in, so clearing it here also empties the
     * caller's list.
     */
    ArrayList<PaymentMethod> savedPaymentMethods;
    PaymentMethod selectedPaymentMethod;


    public LayoutPaymentMethod(Context context) {
        super(context);
        initViews();
    }

    public LayoutPaymentMethod(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews(){
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view makes the inflated children findable through this.findViewById
        // below.
        inflater.inflate(R.layout.layout_payment_method, this, true);
        //show current selection
        selectionContainer = (LinearLayout) this.findViewById(R.id.layout_payment_selection_container);
        selectionSeparator = (LinearLayout) this.findViewById(R.id.layout_payment_selection_separator);
        //show available selection
        mainSelectionContainer = (LinearLayout) this.findViewById(R.id.layout_main_payment_selection_container);
        subtitleView = (TextView)this.findViewById(R.id.tv_main_payment_selection_subtitle);

    }

    public void showPaymentMethods(ArrayList<PaymentMethod> paymentMethods, ValueCallback listener){
        this.listener = listener;
        this.paymentMethods = paymentMethods;
        //clean container and create the current selection view
        if (paymentMethods.size()>0) {
            selectionContainer.setVisibility(VISIBLE);
        }
        // Clearing first lets repeated calls replace the rows instead of appending to them.
        selectionContainer.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < paymentMethods.size(); i++) {
            LinearLayout layoutRow = (LinearLayout) inflater.inflate(R.layout.row_layout_payment_method, selectionContainer, false);
            LinearLayout container = (LinearLayout) layoutRow.findViewById(R.id.layout_row_payment_method_select);

            NetworkImageView paymentImage = (NetworkImageView) layoutRow.findViewById(R.id.img_layout_row_payment_method);
            ImageLoader imageLoader = VolleySingleton.getInstance(getContext()).getImageLoader();
            paymentImage.setImageUrl(paymentMethods.get(i).getImage(),imageLoader);

            TextView text = (TextView) layoutRow.findViewById(R.id.tv_layout_row_payment_method_name);
            text.setText(paymentMethods.get(i).getName());

            ImageView selectedImg = (ImageView) layoutRow.findViewById(R.id.img_layout_row_payment_method_selected);
            // The selected row gets dark bold text and the tick; other rows get lighter, smaller
            // text and a selectable background. Bottom padding is 10 dp in both cases.
            if (paymentMethods.get(i).isSelected()) {
                text.setTextColor(getContext().getResources().getColor(R.color.Black3));
                text.setTypeface(null, Typeface.BOLD);
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_small));
                selectedImg.setImageResource(R.drawable.ic_tick_checkout);
                container.setPadding(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(10));
            } else {
                text.setTextColor(getContext().getResources().getColor(R.color.Black4));
                text.setTypeface(null, Typeface.NORMAL);
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_micro_small));
                container.setBackgroundResource(R.drawable.selectable_background_symerix);
                container.setPadding(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(10));
            }

            // The click listener needs a final copy of the index.
            final int finalI = i;
            container.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the row that is already selected does nothing.
                    if (!LayoutPaymentMethod.this.paymentMethods.get(finalI).isSelected()) {
                        onPaymentMethodClicked(finalI);
                    }
                }
            });


            View separator = layoutRow.findViewById(R.id.separator_layout_row_payment_method);
            // Only the last row hides its separator: with three methods, rows 0 and 1 show one and
            // row 2 does not.
            if (i==paymentMethods.size()-1) {
                separator.setVisibility(GONE);
            } else {
                separator.setVisibility(VISIBLE);
            }

            selectionContainer.addView(layoutRow);
        }
    }

    /**
     * Requires showPaymentMethods to have set the listener.
     */
    final void onPaymentMethodClicked(int position){
        this.listener.onValue(paymentMethods.get(position).getModuleId());
    }

    /**
     * Requires showPaymentOptions to have set optionsListener, which it does before building any
     * clickable row.
     */
    private void selectPaymentMethod(PaymentMethod paymentMethod){
        this.optionsListener.onValue(paymentMethod.getModuleId());
    }

    /**
     * Either selectedPayment must be non-null or saved must hold at least one entry, since the top
     * row reads the selected method unconditionally. saved must not be null, because its size is
     * read further down regardless.
     */
    public void showPaymentOptions(PaymentMethod selectedPayment, ArrayList<PaymentMethod> saved, ValueCallback listenerValue, ActionCallback newCard) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mainSelectionContainer.removeAllViews();
        // Dropping the previous form makes the card accessors return null and false unless this
        // call builds a new one.
        creditCardLayout = null;
        mainSelectionContainer.setVisibility(VISIBLE);
        this.newCardListener = newCard;
        this.optionsListener = listenerValue;
        this.savedPaymentMethods = saved;
        this.selectedPaymentMethod = selectedPayment;

        // Default subtitle, replaced below when saved cards are listed.
        subtitleView.setText(Html.fromHtml(getContext().getString(R.string.checkout_payment_selection_subtitle_no_tokens)));
        if (this.paymentMethods != null && this.paymentMethods.size()>0) {
            selectionSeparator.setVisibility(VISIBLE);
        }

        // Example: selectedPayment null and saved [A, B] gives a top row for A, an emptied saved
        // list and foundSelectedPayment false, so neither the card list nor the card form is
        // shown.
        boolean foundSelectedPayment = true;
        if (selectedPaymentMethod == null && savedPaymentMethods.size() > 0){
            selectedPaymentMethod = savedPaymentMethods.get(0);
            savedPaymentMethods.clear();
            foundSelectedPayment = false;
        }

        LinearLayout layoutRow = (LinearLayout) inflater.inflate(R.layout.row_layout_payment_method, mainSelectionContainer, false);
        LinearLayout container = (LinearLayout) layoutRow.findViewById(R.id.layout_row_payment_method_select);

        NetworkImageView paymentImage = (NetworkImageView) layoutRow.findViewById(R.id.img_layout_row_payment_method);
        ImageLoader imageLoader = VolleySingleton.getInstance(getContext()).getImageLoader();
        paymentImage.setImageUrl(selectedPaymentMethod.getImage(), imageLoader);

        TextView text = (TextView) layoutRow.findViewById(R.id.tv_layout_row_payment_method_name);
        text.setText(selectedPaymentMethod.getName());

        ImageView selectedImg = (ImageView) layoutRow.findViewById(R.id.img_layout_row_payment_method_selected);
        if (selectedPaymentMethod.isSelected()) {
            text.setTextColor(getContext().getResources().getColor(R.color.Black3));
            text.setTypeface(null, Typeface.BOLD);
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_small));
            selectedImg.setImageResource(R.drawable.ic_tick_checkout);
            // Same styling as the upper list, but with 5 dp bottom padding.
            container.setPadding(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(5));
        } else {
            text.setTextColor(getContext().getResources().getColor(R.color.Black4));
            text.setTypeface(null, Typeface.NORMAL);
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_micro_small));
            container.setBackgroundResource(R.drawable.selectable_background_symerix);
            container.setPadding(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(5));
        }

        // When saved cards exist, the top row does not respond and the choice is made on the card
        // rows; otherwise tapping the top row reports its module id.
        if (saved != null && saved.size() != 0)
            container.setClickable(false);
        else {
            container.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!selectedPaymentMethod.isSelected()) {
                        selectPaymentMethod(selectedPaymentMethod);
                    }
                }
            });
        }


        View separator = layoutRow.findViewById(R.id.separator_layout_row_payment_method);
        // The lower area has only one method row, so its separator is always hidden.
        separator.setVisibility(GONE);

        mainSelectionContainer.addView(layoutRow);


        //Tokens section
        if(savedPaymentMethods.size() > 0 ){
            subtitleView.setText(Html.fromHtml(getContext().getString(R.string.checkout_payment_selection_subtitle_tokens)));
            //List of saved cards
            for (int i =0; i< savedPaymentMethods.size(); i++) {
                LinearLayout layoutRow1 = (LinearLayout) inflater.inflate(R.layout.row_layout_payment_method_child_card, mainSelectionContainer, false);
                LinearLayout container1 = (LinearLayout) layoutRow1.findViewById(R.id.layout_row_child_payment_method_select);

                ImageView card = (ImageView) layoutRow1.findViewById(R.id.img_row_child_customer_card_type);
                // The brand is matched in lower case by substring, in the order visa, mastercard,
                // maestro, so "MasterCard Debit" picks the Mastercard image and an unknown brand
                // falls back to the generic card. Unselected cards use the _gris image. getBrand
                // must not return null.
                if(savedPaymentMethods.get(i).getBrand().toLowerCase(Locale.ROOT).contains("visa")){
                    if (savedPaymentMethods.get(i).isSelected()) {
                        card.setImageResource(R.drawable.visa);
                    } else card.setImageResource(R.drawable.visa_gris);
                } else if (savedPaymentMethods.get(i).getBrand().toLowerCase(Locale.ROOT).contains("mastercard")){
                    if (savedPaymentMethods.get(i).isSelected()) {
                        card.setImageResource(R.drawable.mastercard);
                    } else card.setImageResource(R.drawable.mastercard_gris);
                } else if (savedPaymentMethods.get(i).getBrand().toLowerCase(Locale.ROOT).contains("maestro")){
                    if (savedPaymentMethods.get(i).isSelected()) {
                        card.setImageResource(R.drawable.maestro);
                    } else card.setImageResource(R.drawable.maestro_gris);
                } else {
                    if (savedPaymentMethods.get(i).isSelected()) {
                        card.setImageResource(R.drawable.tarjeta_azul);
                    } else card.setImageResource(R.drawable.tarjeta_gris);
                }

                TextView text1 = (TextView) layoutRow1.findViewById(R.id.tv_layout_row_child_payment_method_name);
                text1.setText(savedPaymentMethods.get(i).getName());

                ImageView selectedImg1 = (ImageView) layoutRow1.findViewById(R.id.img_layout_row_child_payment_method_selected);
                if (savedPaymentMethods.get(i).isSelected()) {
                    // A selected saved card also restyles the top row to its selected look, even
                    // when that method itself is not marked selected.
                    text1.setTypeface(TypefaceCache.getTypeface("opensans_blod.ttf", getContext()), Typeface.NORMAL);
                    selectedImg1.setImageResource(R.drawable.ic_tick_checkout);
                    if (text != null) {
                        text.setTextColor(getContext().getResources().getColor(R.color.Black3));
                        text.setTypeface(null, Typeface.BOLD);
                        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_small));
                    }
                } else {
                    text1.setTypeface(TypefaceCache.getTypeface("opensans_light.ttf", getContext()), Typeface.NORMAL);
                }

                final int finalI = i;
                container1.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping an already selected card does nothing.
                        if (!savedPaymentMethods.get(finalI).isSelected()) {
                            selectPaymentMethod(savedPaymentMethods.get(finalI));
                        }
                    }
                });

                mainSelectionContainer.addView(layoutRow1);
            }
            //Row to add a new card
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.row_layout_payment_method_new_card, mainSelectionContainer, false);
            layout.findViewById(R.id.layout_row_child_payment_method_new_card).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    newCard.onAction();
                }
            });
            mainSelectionContainer.addView(layout);
        } else if (foundSelectedPayment){
                creditCardLayout = new CreditCardLayout(getContext());
                creditCardLayout.setPadding(dpToPx(10),dpToPx(5),dpToPx(10),dpToPx(5));
                creditCardLayout.setSavable(true);
                creditCardLayout.setOnWrittingListener(new CardWritingListener() {
                    @Override
                    public void onDone() {
                        if (!selectedPaymentMethod.isSelected()) {
                            selectPaymentMethod(selectedPaymentMethod);
                        }
                    }
                });
                mainSelectionContainer.addView(creditCardLayout);

        }

    }


    public static int dpToPx( int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        // Uses the system display density and truncates: at density 2.75, 5 dp gives 13.75 and
        // returns 13 px.
        int px = (int) (dp * (displayMetrics.density));
        return px;
    }

    /**
     * Null until showPaymentOptions has built a card form.
     */
    public CardData getCardData(){
        return creditCardLayout == null ? null : creditCardLayout.getCardData();
    }

    /**
     * False while no card form exists.
     */
    public boolean isCardValid(){
        return creditCardLayout == null ? false : creditCardLayout.isValid();
    }

    /**
     * Returns false until a card form has been built, or when its save option is not ticked.
     */
    public boolean shouldSaveCard(){
        return creditCardLayout == null ? false : creditCardLayout.shouldSaveCard();
    }
}
