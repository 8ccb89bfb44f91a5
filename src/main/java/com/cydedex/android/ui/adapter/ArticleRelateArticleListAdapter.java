/*
 * Adapter that shows the title of each Article in a row inflated from
 * item_article_relate_articles. A new view is inflated on every getView call, without reusing
 * convertView.
 */
package com.cydedex.android.ui.adapter;

import android.content.Context;
import android.liqu.market.model.Article;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cydedex.android.R;

import java.util.List;

public class ArticleRelateArticleListAdapter extends BaseAdapter {

	private List<Article> mArticleList;
	private Context context;

	public ArticleRelateArticleListAdapter(Context context,
			List<Article> articleList) {
		this.context = context;
		mArticleList = articleList;
	}

	@Override
	public int getCount() {
		// The list given to the constructor must be non-null.
		return mArticleList.size();
	}

	@Override
	public Object getItem(int position) {
		return mArticleList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id, so ids are not stable if the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		TextView tv;
		 // Inflated with a null parent, so layout parameters from the row's root element are not
		 // applied by the inflater.
		 view = LayoutInflater.from(context).inflate(
				 R.layout.item_article_relate_articles, null);
		Article item = (Article) getItem(position);
		tv=view.findViewById(R.id.txt_relate_fi);
		tv.setText(item.mArticleTitle);
		return view;
	}

}
