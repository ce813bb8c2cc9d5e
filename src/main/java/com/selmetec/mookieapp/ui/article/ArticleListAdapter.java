/*
 * Turns the shared article list into rows showing the author's photo and name, the title,
 * HTML-formatted preview text, the publish date and an optional cover image. Rows are recycled. A
 * new row is inflated once, its child views are cached in a ViewHolder stored as the row's tag,
 * and its typefaces are set at that point. Every getView call then rebinds every field, including
 * the placeholder and empty cases, so a reused row keeps nothing from the article it showed
 * before.
 */
package com.selmetec.mookieapp.ui.article;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.R;
import com.selmetec.mookieapp.model.data.Article;

import java.util.List;

public class ArticleListAdapter extends ArrayAdapter<Article> {

	/**
	 * ArrayAdapter keeps a reference to this list, not a copy. Changes the list fragment makes to
	 * the model's list therefore show up once it calls notifyDataSetChanged.
	 */
	public ArticleListAdapter(Context context, int textViewResourceId, List<Article> items) {
		
		super(context, textViewResourceId, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		// View lookups and typefaces are done only here, on fresh inflation, because recycled rows
		// already carry them.
		if(convertView == null) {
			
			// Inflating with a null parent means the row root's layout_* attributes are not
			// applied.
			convertView						= LayoutInflater.from(getContext()).inflate(R.layout.item_article_list, null);

			holder 							= new ViewHolder();
			holder.imgArticleItemCoverImage 		= (ImageView)convertView.findViewById(R.id.imgArticleItemCoverImage);
			holder.imgArticleItemAuthorProfile	= (ImageView)convertView.findViewById(R.id.imgArticleItemAuthorProfile);
			
			holder.txtArticleItemAuthorName		= (TextView)convertView.findViewById(R.id.txtArticleItemAuthorName);
			holder.txtArticleItemPublishedAt	= (TextView)convertView.findViewById(R.id.txtArticleItemPublishedAt);
			holder.txtArticleItemTitle			= (TextView)convertView.findViewById(R.id.txtArticleItemTitle);
			holder.txtArticleItemTextContent	= (TextView)convertView.findViewById(R.id.txtArticleItemTextContent);
			
			// Typefaces
			holder.txtArticleItemAuthorName.setTypeface(MookieApp.fonts().getLightTypeface());
			holder.txtArticleItemPublishedAt.setTypeface(MookieApp.fonts().getLightTypeface());
			
			holder.txtArticleItemTitle.setTypeface(MookieApp.fonts().getTypeface("article_title"));
			holder.txtArticleItemTextContent.setTypeface(MookieApp.fonts().getTypeface("article_text"));
			
			convertView.setTag(holder);
		}
		else {
			
			holder 							= (ViewHolder)convertView.getTag();
		}

		Article item						= getItem(position);
		
		// Every article must have an author profile. Without a thumbnail URL, the placeholder is
		// set explicitly so a recycled row does not keep another author's photo.
		if(item.getAuthorUserProfile().getImageProfileThumbUrl() != null) {
			
			MookieApp.images().loadArticleImage(item.getAuthorUserProfile().getImageProfileThumbUrl(), holder.imgArticleItemAuthorProfile);
		}
		else {
			
			holder.imgArticleItemAuthorProfile.setImageDrawable(getContext().getResources().getDrawable(R.drawable.no_image_user_profile));
		}
		
		holder.txtArticleItemAuthorName.setText(item.getAuthorUserProfile().getDisplayName());
		holder.txtArticleItemTitle.setText(item.getTitle());
		
		String textContent 			= item.getTextContent();
		
		if(textContent != null) {
			
			// Preview text is parsed as HTML, so markup shows as formatting instead of raw tags. A
			// null preview clears the view for the same recycling reason.
			holder.txtArticleItemTextContent.setText(Html.fromHtml(textContent));
		}
		else {
			
			holder.txtArticleItemTextContent.setText(null);
		}

		// publishedAt must be non-null, or formatting the date fails.
		String msgTime						= item.getPublishedAt().format("MMM dd, yyyy");
		holder.txtArticleItemPublishedAt.setText(msgTime);
		
		// Rows without a cover image set it to GONE, so no blank space is kept for it.
		if(item.getImageContentUrl() != null) {
			
			MookieApp.images().loadArticleCoverImage(item.getImageContentUrl(), holder.imgArticleItemCoverImage);
			holder.imgArticleItemCoverImage.setVisibility(View.VISIBLE);
		}
		else {
			
			holder.imgArticleItemCoverImage.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Holds a row's child views so rebinding skips findViewById.
	 */
	private class ViewHolder {
		
		ImageView imgArticleItemCoverImage;
		ImageView imgArticleItemAuthorProfile;
		
		TextView txtArticleItemTitle;
		TextView txtArticleItemTextContent;
		TextView txtArticleItemAuthorName;
		TextView txtArticleItemPublishedAt;
    }
}
