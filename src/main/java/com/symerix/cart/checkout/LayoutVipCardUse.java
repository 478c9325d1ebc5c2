/*
 * Wraps a switch for using the VIP card. bindCardUse sets the switch state and reports later user
 * toggles through a callback, keeping the last known state in the checked field.
 */
package com.symerix.cart.checkout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.symerix.R;

public class LayoutVipCardUse extends LinearLayout {

    private LinearLayout container;
    ToggleCallback listener;
    boolean checked;


    public LayoutVipCardUse(Context context) {
        super(context);
        initViews();
    }

    public LayoutVipCardUse(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews(){
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_vipcard_use, this, true);
        container = (LinearLayout) this.findViewById(R.id.layout_vda_container);
    }

    public void bindCardUse(boolean checked, ToggleCallback listener){
        // Assigned before setChecked so that, on a rebind, a listener left from an earlier bind
        // sees no difference and does not fire for this programmatic change.
        this.checked = checked;
        this.listener = listener;
        Switch switchView = (Switch)container.findViewById(R.id.switch_layout_vda);
        switchView.setChecked(checked);

        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Compares against the last known value, which is updated on each toggle. The
                // callback fires only when the switch differs from that state.
                if (LayoutVipCardUse.this.checked != isChecked) {
                    LayoutVipCardUse.this.checked = isChecked;
                    LayoutVipCardUse.this.listener.onToggle(isChecked);
                }
            }
        });

    }

}
