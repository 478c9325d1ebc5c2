/*
 * Shows one AttributeSet as a selectable list, optionally under a header with a product's image,
 * name and either its price or its presentation. newInstance packs everything into the argument
 * bundle. onCreateView unpacks it, and setupViews builds the header, the AttributeAdapter and the
 * click handling. Picking an available option makes it the set's only default and reports it, with
 * the fragment's tag, to the host activity if that activity implements AttributeFragmentListener.
 * Tapping an unavailable option opens a LetMeKnowDialog; its result comes back through
 * onLetMeKnowResult and marks that option's alert as registered.
 */
package com.symerix.catalog.products.product.attributes;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.symerix.R;
import com.symerix.catalog.products.Product;
import com.symerix.catalog.products.product.LetMeKnowDialog;
import com.symerix.catalog.products.product.LetMeKnowListener;
import com.symerix.utils.font.TypefaceCache;
import com.symerix.utils.text.TextCase;
import com.symerix.volley.VolleySingleton;

import java.util.ArrayList;

public class AttributeFragment extends Fragment implements LetMeKnowListener{

    /**
     * Shared with the adapter: both work on the same attribute list, so changes made here appear
     * on the next adapter refresh.
     */
    AttributeSet attributeSet;
    AttributeAdapter adapter;
    /**
     * Passed back with every selection; AttributePagerAdapter sets it to the page position.
     */
    String tag;
    private LinearLayout layoutProduct;
    private NetworkImageView productImage;
    private TextView productName, productPresentation;
    private ListView optionsList;

    private boolean hasProduct = false;
    private boolean expandable;
    private boolean showPrice = false;

    private Context context;
    private Product product;
    AttributeFragmentListener listener;

    public AttributeFragment(){
    }

    @Override
    public void onAttach(Activity activity) {
        // If the activity does not implement AttributeFragmentListener, the cast fails and
        // listener stays null. Selections are then still applied to the set but not reported.
        super.onAttach(activity);

        try{
            listener = (AttributeFragmentListener) activity;
        }catch (ClassCastException e){
            // Do nothing
        }
    }

    /**
     * Variant with a product header. expandable enables the quantity selector on the selected row.
     * showPrice switches the header's second line from the presentation to the price.
     */
    public static AttributeFragment newInstance(Product product, AttributeSet attributeSet, String tag, boolean expandable, boolean showPrice){
        AttributeFragment fragment = new AttributeFragment();
        final Bundle data = new Bundle();

        data.putSerializable("product", product);
        data.putSerializable("attribute", attributeSet);
        data.putString("tag", tag);
        data.putBoolean("expandable", expandable);
        data.putBoolean("showPrice", showPrice);
        fragment.setArguments(data);

        return fragment;
    }

    /**
     * Variant without a product: hasProduct and showPrice keep their false defaults, so the header
     * is hidden.
     */
    public static AttributeFragment newInstance(AttributeSet attributeSet, String tag, boolean expandable){
        AttributeFragment fragment = new AttributeFragment();
        final Bundle data = new Bundle();

        data.putSerializable("attribute", attributeSet);
        data.putString("tag", tag);
        data.putBoolean("expandable", expandable);
        fragment.setArguments(data);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_attribute_selection, container, false);

        context = getActivity();

        layoutProduct = (LinearLayout) view.findViewById(R.id.layout_att_product);
        productImage = (NetworkImageView) view.findViewById(R.id.img_att_simple_product_image);
        productName = (TextView) view.findViewById(R.id.tv_att_simple_product_name);
        productName.setTypeface(TypefaceCache.getTypeface("opensans_semibold.ttf", context), Typeface.NORMAL);

        productPresentation = (TextView) view.findViewById(R.id.tv_att_simple_product_presentation);
        productPresentation.setTypeface(TypefaceCache.getTypeface("opensans_semibold.ttf", context), Typeface.NORMAL);

        optionsList = (ListView) view.findViewById(R.id.lv_att_options);

        // When this instance already holds a set from an earlier onCreateView, the arguments are
        // not read again and the fields set then are reused. Arguments lacking either "attribute"
        // or "tag" leave the list without an adapter.
        if(attributeSet == null){
            Bundle data = getArguments();
            if(data != null && data.containsKey("attribute") && data.containsKey("tag")){

                if (data.containsKey("product")) {
                    hasProduct = true;
                    product = (Product) data.getSerializable("product");
                }

                if(data.containsKey("expandable")){
                    expandable = data.getBoolean("expandable");
                }

                if(data.containsKey("showPrice")){
                    showPrice = data.getBoolean("showPrice");
                }

                attributeSet = (AttributeSet)data.getSerializable("attribute");
                tag = data.getString("tag");

                setupViews();
            }
        }else{
            setupViews();
        }

        return view;
    }

    private void setupViews() {


        if (hasProduct) {
            layoutProduct.setVisibility(View.VISIBLE);
            productImage.setImageUrl(product.getImage(), VolleySingleton.getInstance(context).getImageLoader());
            productImage.setDefaultImageResId(R.drawable.loading_img);
            productImage.setErrorImageResId(R.drawable.loading_img_error);
            productName.setText(TextCase.capitalizeWords(product.getName()));

            if (showPrice) {
                productPresentation.setTextColor(getResources().getColor(R.color.Pink1));
                // matches("") is true only for an empty string, so a null or empty price shows
                // "0€" instead.
                if (product.getPrice() != null && !product.getPrice().matches("")) {
                    productPresentation.setText(product.getPrice());
                } else {
                    productPresentation.setText("0€");
                }
            } else {
                // With no presentation text the line is hidden rather than left blank.
                if (product.getPresentation() != null && !product.getPresentation().matches("")) {
                    productPresentation.setText(product.getPresentation());
                } else {
                    productPresentation.setVisibility(View.GONE);
                }
            }

        } else {
            layoutProduct.setVisibility(View.GONE);
        }

        // The adapter gets the set's own list, so each position it reports indexes the same
        // Attribute. The quantity callback stores the new value directly on that object.
        adapter = new AttributeAdapter(context, 0, attributeSet.getAttributes(), expandable, new AttributeQuantityListener() {
            @Override
            public void onQuantityChanged(int position, int quantity) {
                attributeSet.getAttributes().get(position).setQuantity(quantity);
            }
        });

        optionsList.setAdapter(adapter);

        optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Attribute attribute = attributeSet.getAttributes().get(position);

                // A click on the row that is already selected changes nothing. Unavailable rows
                // reach this handler only when they have no alert, because isEnabled blocks the
                // others.
                if(attribute.isAvailable()){
                    if(!attribute.isDefault()){
                        selectAttribute(position);

                        // The refresh lets the adapter collapse the old row's selector and expand
                        // the new one's.
                        adapter.notifyDataSetChanged();

                        if(listener != null){
                            listener.onAttributeSelected(attribute, tag);
                        }
                    }
                } else {
                    showLetMeKnow(attribute.getEta(), attribute.getAid());
                }


            }
        });
    }

    /**
     * Sets default to true at position and false everywhere else. For example, position 2 in a set
     * of four gives false, false, true, false.
     */
    private void selectAttribute(int position){
        for(int i = 0; i < attributeSet.getAttributes().size(); i++){
            attributeSet.getAttributes().get(i).setDefault(position == i);
        }
    }

    final void showLetMeKnow(String eta, String aid) {

        // Opens the dialog for the option's aid, with false passed as given, and registers this
        // fragment as its target with request code 0.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        LetMeKnowDialog letMeKnowDialog = LetMeKnowDialog.newInstance(aid, false);
        letMeKnowDialog.setTargetFragment(this, 0);
        letMeKnowDialog.show(fm, "fragment_LetMeKnow");

    }

    @Override
    public void onLetMeKnowResult(boolean result, String message, String aid) {
        // On success the option's alert is registered, which disables its row and shows the active
        // checkbox. On failure the dialog's message is shown as a short toast.
        if (result) {
            setAvailable(aid);
        } else {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    // Marks the attribute with the given aid as having a registered alert
    private void setAvailable(String aid) {
        ArrayList<Attribute> attributes = attributeSet.getAttributes();
        // Only the first attribute with a matching aid is updated, and the list refreshes once.
        for (int i = 0; i < attributes.size(); i++) {
            if (attributes.get(i).getAid().equals(aid)) {
                attributes.get(i).setAlertRegistered(true);
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

}
