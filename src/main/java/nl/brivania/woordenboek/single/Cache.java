package nl.brivania.woordenboek.single;

import android.util.Log;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import nl.brivania.woordenboek.Article;

/**
 * Cache for articles.
 */
public class Cache {

	private final static String TAG = Cache.class.getName();
	/**
	 * Articles are stored once under an internal UID; the id and path maps point to that UID. For
	 * example, id 5 with path "x" gives 5->1 and "x"->1.
	 */
	private HashMap<Integer, Integer> refsById;
	private HashMap<String, Integer> refsByPath;
	private HashMap<Integer, SoftReference<Article>> storage;
	private AtomicInteger currentId;
	
	public Cache() {
		refsById = new HashMap<Integer, Integer>();
		refsByPath = new HashMap<String, Integer>();
		storage = new HashMap<Integer, SoftReference<Article>>();
		currentId = new AtomicInteger(0);
	}

	/**
	 * Check is the given article in cache or not.
	 * @param article
	 * @return
	 */
	public synchronized boolean contains(Article article) {
		return refsById.containsKey(article.getId()) || refsByPath.containsKey(article.getContentPath());
	}
	
	/**
	 * Put the given article into cache. Use only NOT NULL id or content path as a key.
	 * @param article
	 */
	public synchronized void put(Article article) {
		if(!contains(article)) {
			// UIDs start at 1, so -1 can serve as the not-found marker in get(Article).
			int cacheUID = currentId.incrementAndGet();
			storage.put(cacheUID, new SoftReference<Article>(article));
			
			int articleId = article.getId();
			String contentPath = article.getContentPath();
			// Ids -1 and 0 and empty or null paths are not used as keys. An article with neither
			// key is stored but can never be found.
			if(articleId != -1 && articleId != 0) {
				refsById.put(articleId, cacheUID);
			}
			if(contentPath != null && !contentPath.equals("")) {
				refsByPath.put(contentPath, cacheUID);
			}
			
			Log.v(TAG, "Article added to cache");
		}
	}
	
	/**
	 * Get cloned instance of the found article from cache. If any contains here the given cached article, clone it 
	 * and return back to the caller. Cache stores original instance of the article (the first one). Each new instance made
	 * by clone method of article instance.
	 * Returns null if here is no anything in cache.
	 * @param article
	 * @return
	 */
	public synchronized Article get(Article article) {
		int cacheUID = -1;
		int articleId = article.getId();
		String contentPath = article.getContentPath();
		
		// The id lookup wins over the path lookup when both keys are present.
		if(refsById.containsKey(articleId)) {
			cacheUID = refsById.get(articleId);			
		} else if(refsByPath.containsKey(contentPath)) {
			cacheUID = refsByPath.get(contentPath);
		}
		
		return cacheUID != -1 ? getArticleByCacheUID(cacheUID, articleId, contentPath) : null;
	}

	/**
	 * Get cached article by it's UID.
	 * @param cacheUID
	 * @param articleId
	 * @param contentPath
	 * @return
	 */
	private Article getArticleByCacheUID(int cacheUID, int articleId, String contentPath) {
		// Called only from synchronized get(Article), so the maps are not read or changed without
		// the cache lock.
		Article article = null;
		SoftReference<Article> ref = storage.get(cacheUID);
		
		if(ref != null) {
			Article result = ref.get();
			// The soft reference was cleared by the garbage collector. The entry is dropped under
			// both its keys, so the next put can store the article again.
			if(result == null) {
				storage.remove(cacheUID);
				refsById.values().remove(cacheUID);
				refsByPath.values().remove(cacheUID);
				Log.v(TAG, "Cache item was garbage collected");
			} else {	
				// Callers get a clone, so changes they make do not reach the cached instance.
				article = result.clone();
			}
		}
		
		return article;
	}
}
