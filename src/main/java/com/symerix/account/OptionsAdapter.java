/*
 * Binds AccountOption rows to the row_account layout for the settings list. getView reuses a
 * recycled row when one is given, or inflates a new one. It then takes the RowHolder stored in the
 * row's tag, or builds and stores one, and fills the title, icon and badge from the option at that
 * position.
 */
package com.symerix.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.symerix.R;

import java.util.List;

class OptionsAdapter extends ArrayAdapter<AccountOption> {
    private final Context context;

    public OptionsAdapter(Context context, List<AccountOption> objects) {
        // Resource id 0 is passed because getView inflates its own layout and never uses the
        // superclass's default row.
        super(context, 0, objects);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = inflateRowView( convertView );
        RowHolder rowHolder = getRowHolder( view );
        AccountOption currentModel = getItem( position );
        rowHolder.titleView.setText( currentModel.getLabel() );
        rowHolder.iconView.setImageResource( currentModel.getIconResId() );
        // The badge is hidden with GONE for counts of 0 or less, so a recycled row never keeps the
        // badge of an option it showed before.
        if( currentModel.getBadgeCount() > 0 ){
            rowHolder.badgeView.setVisibility( View.VISIBLE );
            rowHolder.badgeView.setText( String.valueOf( currentModel.getBadgeCount() ) );
        }else{
            rowHolder.badgeView.setVisibility( View.GONE );
        }
        return view;
    }

    private View inflateRowView( View convertView ){
        View view = convertView;
        if( view == null ){
            // Inflated with no parent, so the root layout parameters come from the list when the
            // row is attached.
            view = ((LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE ))
                    .inflate( R.layout.row_account, null );

        }
        return view;
    }

    private RowHolder getRowHolder( View view ){
        Object tag = view.getTag();
        RowHolder rowHolder;
        // The holder is cached in the tag, so findViewById runs only once per inflated row and not
        // on every bind.
        if( tag != null && tag instanceof RowHolder ){
            rowHolder = (RowHolder) tag;
        }else{
            rowHolder = new RowHolder();
            rowHolder.titleView = (TextView) view.findViewById( R.id.tv_row_account );
            rowHolder.badgeView = (TextView ) view.findViewById( R.id.tv_row_account_number );
            rowHolder.iconView = (ImageView) view.findViewById( R.id.img_row_account );
            view.setTag( rowHolder );
        }
        return rowHolder;
    }
}
