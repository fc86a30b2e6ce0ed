/*
 * Feeds Article rows, drawn with the given layout, to the search ListView. Because hasStableIds
 * answers true, a ListView in a choice mode also tracks the checked item by id, not only by
 * position.
 */
package nl.brivania.woordenboek.customs;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

import nl.brivania.woordenboek.Article;

/**
 * Search result rows; each row shows Article.toString(). The item id is the position, and ids are
 * reported as stable so the list keeps checked item ids for SearchFragment.getSelectedArticle.
 */
public class ArticleArrayAdapter extends ArrayAdapter<Article> {

	public ArticleArrayAdapter(Context context, int layout, List<Article> articles) {
		super(context, layout, articles);
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
}
