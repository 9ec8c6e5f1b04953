/*
 * Turns a list of SkuDetailsLight into list rows. Each row is inflated from the layout given at
 * construction, or reused when the list hands an old row back, and is then filled from the product
 * at that position.
 */
package de.bridarix.ddrbilderquiz.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.vending.billing.SkuDetailsLight;

import de.bridarix.ddrbilderquiz.R;

import java.util.List;

/**
 * Shows each coin product's title, price and description in the given item layout.
 */
public class ProductAdapter extends ArrayAdapter<SkuDetailsLight> {

	private int layout;

	public ProductAdapter(Context context, int layout, List<SkuDetailsLight> products) {
		super(context, layout, products);
		this.layout = layout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// Passing the parent with attachToRoot false keeps the layout's params and leaves
			// adding the row to the list.
			view = LayoutInflater.from(getContext()).inflate(layout, parent, false);
		}
		// A reused row still shows its old product, so all three texts are set on every call.
		SkuDetailsLight product = getItem(position);
		((TextView) view.findViewById(R.id.product_title)).setText(product.getTitle());
		((TextView) view.findViewById(R.id.product_price)).setText(product.getPrice());
		((TextView) view.findViewById(R.id.product_description)).setText(product.getDescription());
		return view;
	}
}
