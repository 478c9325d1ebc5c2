/*
 * A compound view that inflates the product alert layout into itself and shows up to two alert
 * sections, a separator between them, and a conditions row. bindAlerts walks a list of
 * ProductAlert objects. It fills the main section from the first icon, rebate, discount or
 * combined alert, and the gifts section from the first gift alert that has a gift list, then sets
 * section and separator visibility. setCondition writes a formatted date after a localized prefix
 * into the conditions row. setPriceOld appends a price difference to whichever section text it
 * picks by visibility, so it depends on bindAlerts having run first.
 */
package com.symerix.utils.alerts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.symerix.R;
import com.symerix.catalog.products.product.ProductAlert;
import com.symerix.utils.font.TypefaceCache;
import com.symerix.volley.VolleySingleton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ProductAlertsLayout extends LinearLayout {

    /**
     * Child views looked up once in initViews; every other method reads them, so they are only set
     * once a constructor has run.
     */
    private LinearLayout mainLayout;
    private View separator;
    private LinearLayout giftsLayout;
    private LinearLayout conditionsLayout;

    /**
     * Both constructors inflate the children straight away, so the fields are ready before any
     * bind call; the two-argument form is the one used when the view is declared in an XML layout.
     */
    public ProductAlertsLayout(Context context) {
        super(context);
        initViews();
    }

    public ProductAlertsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    void initViews() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true adds the inflated children directly under this LinearLayout, which is
        // why findViewById on this view finds them in the next lines.
        layoutInflater.inflate(R.layout.layout_product_alerts, this, true);

        mainLayout = (LinearLayout) findViewById(R.id.layout_alert_main);
        separator = (View) findViewById(R.id.view_layout_alerts_separator);
        giftsLayout = (LinearLayout) findViewById(R.id.layout_alert_gifts);
        conditionsLayout = (LinearLayout) findViewById(R.id.layout_alert_conditions);
    }

    /**
     * Can be called again on a reused view: the main-section badges are hidden first and the gift
     * image row is cleared before refilling. Each section takes only the first qualifying alert,
     * and types outside the switch cases are ignored. A null or empty list hides both sections and
     * the separator but still shows the conditions row.
     */
    public void bindAlerts(ArrayList<ProductAlert> productAlerts) {
        // The flags record whether each section has been filled; they stop later alerts from
        // overwriting the first one and decide visibility after the loop.
        boolean mainShowed = false;
        boolean giftsShowed = false;

        // Reset every optional badge in the main section, because an earlier bind may have made
        // them visible and each case below only turns on what it needs.
        mainLayout.findViewById(R.id.layout_alert_rebate).setVisibility(GONE);
        mainLayout.findViewById(R.id.tv_layout_alert_plus).setVisibility(GONE);
        mainLayout.findViewById(R.id.layout_alert_discount).setVisibility(GONE);
        mainLayout.findViewById(R.id.icon_layout_alert).setVisibility(GONE);

        if (productAlerts != null) {
            for (int i = 0; i < productAlerts.size(); i++) {
                // Alert types: 1 icon, 2 gifts, 3 rebate, 4 discount, 5 rebate and discount
                switch (productAlerts.get(i).getType()) {
                    case 2:
                        if (!giftsShowed) {

                            // A gift alert with a null gift list is skipped without setting the
                            // flag, so a later gift alert in the list can still fill the section.
                            if (productAlerts.get(i).getGifts() != null) {

                                giftsShowed = true;
                                TextView text = (TextView) giftsLayout.findViewById(R.id.tv_layout_alert_text_gifts);
                                text.setText(productAlerts.get(i).getText());
                                text.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", getContext()), Typeface.NORMAL);

                                LinearLayout imagesContainer = (LinearLayout) giftsLayout.findViewById(R.id.layout_alert_gifts_container);

                                // Removes images and dividers from an earlier bind; without this
                                // they would pile up on each call.
                                imagesContainer.removeAllViews();
                                // density converts dp to pixels, and the + 0.5f rounds to the
                                // nearest pixel, e.g. at density 1.5 a 50 dp width is (int) 75.5 =
                                // 75 px.
                                float scale = getResources().getDisplayMetrics().density;
                                for (int j = 0; j < productAlerts.get(i).getGifts().size(); j++) {


                                    NetworkImageView imageView = new NetworkImageView(getContext());

                                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(((int) (50 * scale + 0.5f)), LinearLayout.LayoutParams.MATCH_PARENT);

                                    imageView.setLayoutParams(params);
                                    // The URL goes to Volley's shared image loader; the default
                                    // drawable shows while loading and the error drawable shows if
                                    // the request fails.
                                    imageView.setImageUrl(productAlerts.get(i).getGifts().get(j), VolleySingleton.getInstance(getContext()).getImageLoader());
                                    imageView.setDefaultImageResId(R.drawable.loading_img);
                                    imageView.setErrorImageResId(R.drawable.loading_img_error);
                                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                                    imagesContainer.addView(imageView);

                                    // Thin divider between gift images
                                    if (j < productAlerts.get(i).getGifts().size() - 1) {
                                        View view = new View(getContext());
                                        LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(((int) (1 * scale + 0.5f)), LinearLayout.LayoutParams.MATCH_PARENT);


                                        // The divider is 1 dp wide with 10 dp top and bottom
                                        // margins, so it stops short of the row's edges; n gifts
                                        // produce n images and n - 1 dividers, e.g. 3 gifts give 2
                                        // dividers.
                                        int margin = (int) (10 * scale + 0.5f);
                                        viewParams.setMargins(0, margin, 0, margin);
                                        view.setLayoutParams(viewParams);
                                        view.setBackgroundColor(getResources().getColor(R.color.Grey4));
                                        imagesContainer.addView(view);
                                    }
                                }
                            }
                        }
                        break;
                    case 3:
                        // Rebate-only alert: shows the rebate badge, while the discount badge and
                        // plus sign stay hidden from the reset above.
                        if (!mainShowed) {
                            mainShowed = true;

                            RelativeLayout rebateLayout = (RelativeLayout) mainLayout.findViewById(R.id.layout_alert_rebate);
                            rebateLayout.setVisibility(VISIBLE);
                            TextView rebateText = (TextView) mainLayout.findViewById(R.id.tv_layout_alert_rebate);
                            rebateText.setText(productAlerts.get(i).getRebate());

                            // Every main-section type writes into this same text view, so
                            // whichever qualifying alert comes first decides the main text.
                            TextView text = (TextView) mainLayout.findViewById(R.id.tv_layout_alert_text_main);
                            text.setText(productAlerts.get(i).getText());
                            text.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", getContext()), Typeface.NORMAL);
                        }
                        break;
                    // Icon alert: the icon is loaded from a URL and no rebate or discount badge is
                    // shown.
                    case 1:
                        if (!mainShowed) {
                            mainShowed = true;

                            NetworkImageView icon = (NetworkImageView) mainLayout.findViewById(R.id.icon_layout_alert);
                            icon.setVisibility(VISIBLE);
                            icon.setImageUrl(productAlerts.get(i).getIcon(), VolleySingleton.getInstance(getContext()).getImageLoader());

                            TextView text = (TextView) mainLayout.findViewById(R.id.tv_layout_alert_text_main);
                            text.setText(productAlerts.get(i).getText());
                            text.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", getContext()), Typeface.NORMAL);
                        }
                        break;
                    // Discount-only alert: shows the discount badge, while the rebate badge and
                    // plus sign stay hidden.
                    case 4:
                        if (!mainShowed) {
                            mainShowed = true;

                            RelativeLayout discountLayout = (RelativeLayout) mainLayout.findViewById(R.id.layout_alert_discount);
                            discountLayout.setVisibility(VISIBLE);
                            TextView discountText = (TextView) mainLayout.findViewById(R.id.tv_layout_alert_discount);
                            discountText.setText(productAlerts.get(i).getDiscount());


                            TextView text = (TextView) mainLayout.findViewById(R.id.tv_layout_alert_text_main);
                            text.setText(productAlerts.get(i).getText());
                            text.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", getContext()), Typeface.NORMAL);
                        }
                        break;
                    // Combined alert: turns on the rebate badge, the plus sign and the discount
                    // badge together.
                    case 5:
                        if (!mainShowed) {
                            mainShowed = true;

                            RelativeLayout rebateLayout = (RelativeLayout) mainLayout.findViewById(R.id.layout_alert_rebate);
                            rebateLayout.setVisibility(VISIBLE);
                            TextView rebateText = (TextView) mainLayout.findViewById(R.id.tv_layout_alert_rebate);
                            rebateText.setText(productAlerts.get(i).getRebate());

                            TextView plusText = (TextView) mainLayout.findViewById(R.id.tv_layout_alert_plus);
                            plusText.setVisibility(VISIBLE);

                            RelativeLayout discountLayout = (RelativeLayout) mainLayout.findViewById(R.id.layout_alert_discount);
                            discountLayout.setVisibility(VISIBLE);
                            TextView discountText = (TextView) mainLayout.findViewById(R.id.tv_layout_alert_discount);
                            discountText.setText(productAlerts.get(i).getDiscount());

                            TextView text = (TextView) mainLayout.findViewById(R.id.tv_layout_alert_text_main);
                            text.setText(productAlerts.get(i).getText());
                            text.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", getContext()), Typeface.NORMAL);
                        }
                        break;
                }

            }

        }
        // Visibility is decided only after the whole list is scanned, so the order of alerts
        // affects content but not which sections appear.
        if (mainShowed) {
            mainLayout.setVisibility(VISIBLE);
        } else {
            mainLayout.setVisibility(GONE);
        }

        if (giftsShowed) {
            giftsLayout.setVisibility(VISIBLE);
        } else {
            giftsLayout.setVisibility(GONE);
        }

        // The separator appears only when both sections are filled, e.g. an icon alert together
        // with a gift alert; a single section shows no separator.
        if (giftsShowed && mainShowed) {
            separator.setVisibility(VISIBLE);
        } else {
            separator.setVisibility(GONE);
        }

        // The conditions row is made visible on every bind, even if setCondition is never called,
        // in which case it keeps its current text.
        conditionsLayout.setVisibility(VISIBLE);

    }

    /**
     * A null date leaves the conditions text unchanged. The pattern gives the full weekday name,
     * two-digit day, full month name and four-digit year, using the default locale and time zone.
     * A single space joins the localized prefix string and the date.
     */
    public void setCondition(Date date) {

        if (date != null) {

            SimpleDateFormat sdf = new SimpleDateFormat("EEEE, dd MMMM yyyy");
            TextView conditionsText = (TextView) conditionsLayout.findViewById(R.id.tv_layout_alert_conditions);
            conditionsText.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", getContext()), Typeface.NORMAL);
            String text = getContext().getString(R.string.product_alert_campaign_condition_date) + " " + sdf.format(date);
            conditionsText.setText(text);
        }
    }

    /**
     * Both strings must end in a one-character currency, and the rest must parse as a float, or
     * Float.valueOf throws NumberFormatException; the currency comes from priceText only. It
     * appends to text already set, so call it after bindAlerts and once per bind. Example:
     * "19.99$" and "24.99$" give a difference of 5.00 and append "5.00$" after the localized
     * label.
     */
    public void setPriceOld(String priceText, String priceOldText) {

        // Last character of the price is the currency symbol
        String currency = priceText.substring(priceText.length() - 1);

        priceText = priceText.substring(0, priceText.length() - 1);
        priceOldText = priceOldText.substring(0, priceOldText.length() - 1);

        float price = Float.valueOf(priceText);
        float priceOld = Float.valueOf(priceOldText);

        // Not clamped: an old price below the current price yields a negative amount.
        float difference = priceOld - price;


        // The main text gets the amount after ". " when the main section is showing; otherwise the
        // gift text gets it on a new line, whatever the gift section's visibility.
        if (mainLayout.getVisibility() == VISIBLE) {
            TextView textMain = (TextView) mainLayout.findViewById(R.id.tv_layout_alert_text_main);
            // %.2f rounds to two decimals in the default locale, so the decimal separator follows
            // the device setting.
            String text = textMain.getText() + ". " + getContext().getString(R.string.product_alert_price_old) + " " + String.format("%.2f", difference) + currency;

            textMain.setText(text);
        } else {
            TextView textGifts = (TextView) giftsLayout.findViewById(R.id.tv_layout_alert_text_gifts);
            String text = textGifts.getText() + "\n" + getContext().getString(R.string.product_alert_price_old_with_gift) + " " + String.format("%.2f", difference) + currency;

            textGifts.setText(text);
        }

    }
}
