/*
 * Shows one store product's image, name, vendor, category, description, price and stock state, and
 * lets the user add it to the shopping cart. onCreate reads the product and whether adding is
 * allowed from the fragment arguments, and initViews binds them once the view exists. onClick
 * routes taps. Adding checks stock and the per-order limit against the shared cart, then adds one
 * unit and saves the cart to the cache. Vendor and category taps open their own screens.
 */
package com.selmetec.mookieapp.ui.store;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.data.store.StoreOrder;
import com.selmetec.mookieapp.model.data.store.StoreProduct;

/**
 * Shows the details of a store product.
 */
public class StoreProductActivityFragment extends Fragment implements View.OnClickListener {
	private StoreProduct product;
	private boolean enableAddToCart = true;

	public StoreProductActivityFragment() {
		// Retaining the instance keeps product and enableAddToCart across configuration changes.
		setRetainInstance(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		product = (StoreProduct) getArguments().getSerializable("product");
		// Defaults to true, so callers that omit the flag get a working add button.
		enableAddToCart = getArguments().getBoolean("enableAddToCart", true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_store_product, container, false);
		initViews(rootView);

		return rootView;
	}

	private void initViews(View rootView) {
		ImageView imgStoreProductItemImageCover = (ImageView) rootView.findViewById(R.id.imgStoreProductItemImageCover);
		// A null cover URL shows the default drawable directly; otherwise the image loader is also
		// given the default drawable.
		if (product.getImageCoverUrl() != null) {
			MookieApp.images().loadProductCoverImage(product.getImageCoverUrl(), imgStoreProductItemImageCover, R.drawable.store_product_image_cover_default);
		}
		else {
			imgStoreProductItemImageCover.setImageDrawable(getResources().getDrawable(R.drawable.store_product_image_cover_default));
		}

		TextView txtStoreProductItemName = (TextView) rootView.findViewById(R.id.txtStoreProductItemName);
		txtStoreProductItemName.setTypeface(MookieApp.fonts().getLightTypeface());

		TextView txtStoreProductItemVendor = (TextView) rootView.findViewById(R.id.txtStoreProductItemVendor);
		txtStoreProductItemVendor.setTypeface(MookieApp.fonts().getLightTypeface());
		// The vendor and category labels use this fragment as their click handler; onClick tells
		// them apart by view id.
		txtStoreProductItemVendor.setOnClickListener(this);

		TextView txtStoreProductItemCategory = (TextView) rootView.findViewById(R.id.txtStoreProductItemCategory);
		txtStoreProductItemCategory.setTypeface(MookieApp.fonts().getCondensedTypeface());
		txtStoreProductItemCategory.setOnClickListener(this);

		TextView txtStoreProductItemDescription = (TextView) rootView.findViewById(R.id.txtStoreProductItemDescription);
		txtStoreProductItemDescription.setTypeface(MookieApp.fonts().getLightTypeface());
		// Removes any line cap from the layout so the full description shows.
		txtStoreProductItemDescription.setMaxLines(Integer.MAX_VALUE);

		TextView txtStoreProductItemPrice = (TextView) rootView.findViewById(R.id.txtStoreProductItemPrice);
		txtStoreProductItemPrice.setTypeface(MookieApp.fonts().getLightTypeface());

		TextView txtStoreProductItemOutOfStock = (TextView) rootView.findViewById(R.id.txtStoreProductItemOutOfStock);
		txtStoreProductItemOutOfStock.setTypeface(MookieApp.fonts().getLightTypeface());

		txtStoreProductItemName.setText(product.getName());
		txtStoreProductItemVendor.setText(product.getVendor().getName().toUpperCase());
		txtStoreProductItemCategory.setText(product.getCategory().getName().toUpperCase());
		// The long description is rendered as HTML.
		txtStoreProductItemDescription.setText(Html.fromHtml(product.getLongDescription()));
		txtStoreProductItemPrice.setText(StoreOrder.getPriceAsUsd(product.getUnitPrice(), product.getUnitPriceCurrency()));
		// The out-of-stock label appears only when the product is not in stock.
		txtStoreProductItemOutOfStock.setVisibility((product.isInStock() ? View.GONE : View.VISIBLE));

		TextView txtProductAddToCartBtn = (TextView) rootView.findViewById(R.id.txtProductAddToCartBtn);
		txtProductAddToCartBtn.setTypeface(MookieApp.fonts().getLightTypeface());

		View layoutProductAddToCartBtn = rootView.findViewById(R.id.layoutProductAddToCartBtn);
		// The click listener is set only when adding is enabled, so the add case in onClick can
		// only be reached then.
		if (enableAddToCart) {
			layoutProductAddToCartBtn.setOnClickListener(this);
			layoutProductAddToCartBtn.setVisibility(View.VISIBLE);
		}
		else {
			layoutProductAddToCartBtn.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.layoutProductAddToCartBtn:
				// The checks run in order: stock first, then the per-order limit, and only after
				// both does the cart change.
				if (!product.isInStock()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage("This product is currently out of stock.");
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
					builder.show();
				}
				else if (MookieApp.model().getShoppingCart().getProductCount(product) >= product.getMaxPerOrder()) {
					// Blocks when the cart already holds the maximum. With maxPerOrder 2, a count
					// of 2 shows this dialog, while a count of 1 adds a second unit.
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage("You can't order more than " + product.getMaxPerOrder() + " item(s) of this product.");
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
					builder.show();
				}
				else {
					// Adds exactly one unit under the current user's profile, then saves the whole
					// cart to the cache so it persists.
					MookieApp.model().getShoppingCart().addProduct(MookieApp.model().getUser().getUserProfile(), product, 1);
					MookieApp.model().getCache().saveShoppingCart(MookieApp.model().getShoppingCart());

					Toast.makeText(MookieApp.get(), product.getName() + " added to cart", Toast.LENGTH_SHORT).show();
				}

				break;

			case R.id.txtStoreProductItemCategory: {
				Intent intent = new Intent(getActivity(), StoreProductSearchActivity.class);
				// The search screen receives the product's category under "category".
				intent.putExtra("category", product.getCategory());

				startActivity(intent);
				break;
			}

			case R.id.txtStoreProductItemVendor: {
				Intent intent = new Intent(getActivity(), StoreVendorActivity.class);
				intent.putExtra("vendor", product.getVendor());

				startActivity(intent);
				break;
			}
		}
	}
}
