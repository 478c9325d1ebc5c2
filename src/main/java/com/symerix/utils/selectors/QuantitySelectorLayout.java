/*
 * A compound view that inflates a minus button, a count label and a plus button into itself and
 * keeps an integer count that starts at 1. Clicks change the count, refresh the label and notify
 * an optional QuantityChangeListener, while setSelection writes the count and label directly. Both
 * constructors run initViews, which must happen before setSelection because it assigns the label.
 */
package com.symerix.utils.selectors;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.symerix.R;

public class QuantitySelectorLayout extends LinearLayout {

    /**
     * Current count; minus clicks never take it below 1, and plus clicks have no upper check.
     */
    int selection;
    TextView quantityText;
    QuantityChangeListener selectionListener;

    public QuantitySelectorLayout(Context context) {
        super(context);
        initViews();
    }

    public QuantitySelectorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    void initViews() {
        selection = 1;
        ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_quantity_selector, this, true);

        RelativeLayout minusButton = (RelativeLayout) findViewById(R.id.layout_select_minus);
        RelativeLayout plusButton = (RelativeLayout) findViewById(R.id.layout_select_plus);
        quantityText = (TextView) findViewById(R.id.tv_quantity_selection);
        quantityText.setText(String.valueOf(selection));

        minusButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // At 1 the click does nothing and the listener is not called.
                        if (selection > 1) {
                            selection--;
                            quantityText.setText(String.valueOf(selection));
                            if (selectionListener != null)
                                selectionListener.onQuantityChanged(selection);
                        }
                    }
                }
        );
        plusButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selection++;
                        quantityText.setText(String.valueOf(selection));
                        if (selectionListener != null)
                            selectionListener.onQuantityChanged(selection);
                    }
                }
        );
    }

    /**
     * Accepts any value, without the floor of 1 and without notifying the listener.
     */
    public void setSelection(int quantity) {
        selection = quantity;
        quantityText.setText(String.valueOf(selection));
    }

    public int getSelection() {
        return selection;
    }

    public void setSelectionChangeListener(QuantityChangeListener selectionChangeListener) {
        selectionListener = selectionChangeListener;
    }

    public int getButtonSizePx() {
        return dpToPx(38);
    }

    /**
     * Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so 38 dp at density 1.5 gives 57 px after rounding.
     */
    private int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(1, dp, getContext().getResources().getDisplayMetrics()));
    }
}
