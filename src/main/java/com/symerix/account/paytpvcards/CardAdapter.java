/*
 * Binds CardInfo items to row_customer_card rows in a ListView. getView reuses or inflates a row,
 * reads the CardViewHolder cached in the row, then fills in the brand image, brand name, PAN and
 * expiry label. The delete icon passes its click to the parent ListView as an item click, so the
 * hosting screen handles deletion in its ordinary item-click listener.
 */
package com.symerix.account.paytpvcards;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.symerix.R;
import com.symerix.paytpv.CardInfo;

import java.util.List;
import java.util.Locale;

public class CardAdapter extends ArrayAdapter<CardInfo> {

	public CardAdapter(Context context, int textViewResourceId,
			List<CardInfo> objects) {
		super(context, textViewResourceId, objects);
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		View v = inflateRow(convertView);
		CardViewHolder viewHolder = getRowHolder(v);
		
		CardInfo theCard = getItem(position);
		
		// The substring tests run in this order, so a brand that contains "visa" wins over the
		// later checks; any other brand gets the generic card image.
		if(theCard.getCardBrand().toLowerCase(Locale.ROOT).contains("visa")){
			viewHolder.typeImage.setImageResource(R.drawable.visa);
		}else if(theCard.getCardBrand().toLowerCase(Locale.ROOT).contains("mastercard")){
			viewHolder.typeImage.setImageResource(R.drawable.mastercard);
		}else if(theCard.getCardBrand().toLowerCase(Locale.ROOT).contains("maestro")){
			viewHolder.typeImage.setImageResource(R.drawable.maestro);
		}else{
			viewHolder.typeImage.setImageResource(R.drawable.tarjeta_azul);
		}
		
		// Both branches set the visibility because a recycled row keeps whatever state the
		// previous card left on it.
		if(theCard.isExpired()){
			viewHolder.expiryText.setVisibility(View.VISIBLE);	
		}else{
			viewHolder.expiryText.setVisibility(View.GONE);
		}
		
		viewHolder.cardNameText.setText(theCard.getCardBrand());
		viewHolder.numberText.setText(theCard.getCardPan());
		
		// A new listener is set on each bind so that a recycled row reports its current position.
		// The cast assumes the parent is a ListView, and the button itself is passed as the
		// clicked view so the listener can tell it apart from a tap on the row.
		viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Call list to notify selection
				((ListView)parent).performItemClick(v, position, 0);
			}
		});
		
		return v;
	}

	private View inflateRow(View v) {
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.row_customer_card, null);
		}

		return v;
	}

	private CardViewHolder getRowHolder(View row) {
		CardViewHolder holder = null;
		Object tag = row.getTag();
		// The child views are looked up once per row view; later binds read the holder stored in
		// the row's tag.
		if (tag != null && tag instanceof CardViewHolder) {
			holder = (CardViewHolder) tag;
		} else {
			holder = new CardViewHolder();

			holder.cardNameText = (TextView) row
					.findViewById(R.id.tv_row_customer_card_card);
			
			holder.typeImage = (ImageView) row
					.findViewById(R.id.img_row_customer_card_type);
			
			holder.numberText = (TextView) row
					.findViewById(R.id.tv_row_customer_card_number);
			
			holder.expiryText = (TextView) row
					.findViewById(R.id.tv_row_customer_card_expired);

			holder.deleteButton = (ImageView) row
					.findViewById(R.id.img_row_customer_card_delete);

			row.setTag(holder);
		}

		return holder;
	}
}
