// Stand-in for Google+'s dummy +1 button (com.google.android.gms.plus.PlusOneDummyView): the
// disabled button shown in place of the real one, measured at the requested button size.
package com.google.android.gms.plus;

import android.content.Context;
import android.view.Gravity;
import android.widget.Button;

public class PlusOneDummyView extends Button {

    /** Button sizes: small, medium, tall, standard. */
    public static final int SIZE_SMALL = 0;
    public static final int SIZE_MEDIUM = 1;
    public static final int SIZE_TALL = 2;
    public static final int SIZE_STANDARD = 3;

    private final int size;

    public PlusOneDummyView(Context context, int size) {
        super(context);
        this.size = size;
        setText("+1");
        setGravity(Gravity.CENTER);
        setEnabled(false);
    }

    /** The size the view was asked for. */
    public int getSize() {
        return size;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int widthDp;
        int heightDp;
        switch (size) {
            case SIZE_SMALL:
                widthDp = 24;
                heightDp = 14;
                break;
            case SIZE_MEDIUM:
                widthDp = 32;
                heightDp = 20;
                break;
            case SIZE_TALL:
                widthDp = 50;
                heightDp = 60;
                break;
            default:
                widthDp = 38;
                heightDp = 24;
                break;
        }
        setMeasuredDimension(resolveSize((int) (widthDp * density + 0.5f), widthMeasureSpec),
                resolveSize((int) (heightDp * density + 0.5f), heightMeasureSpec));
    }
}
