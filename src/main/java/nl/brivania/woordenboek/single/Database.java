/*
 * Gives read-only access to the dictionary's SQLite file, which is copied once from the assets
 * file into the app's external files directory. createDatabaseAndOpen copies when no file is there
 * and then calls openDatabase, which opens the file and runs loadInMemoryData to keep the
 * background image, about page, startup article and order_id range in fields. The query methods
 * use the database field and so need a successful open first; each closes its cursor in a finally
 * block.
 */
package nl.brivania.woordenboek.single;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.AndroidRuntimeException;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import nl.brivania.woordenboek.Article;
import nl.brivania.woordenboek.ArticleFragment;
import nl.brivania.woordenboek.util.Zip;

/**
 * Access to the dictionary database.
 */
public class Database {

    public final static String TEXT_ENCODING = "ISO-8859-1";
	private final static String TAG = Database.class.getName();
	
	private static final String ASSETS_DB_NAME = "dict.awb";
    private static final String DB_NAME = "dict.db";

	/**
	 * Stays null until openDatabase succeeds; every query goes through this handle.
	 */
	private SQLiteDatabase database;
	private final Context context;
	private File databaseFile;
	private String articlesBackground;
	private String aboutHtml;	
	/**
	 * Both bounds are filled together by the second query in loadInMemoryData and stay null before
	 * the first open.
	 */
	private Integer maxOrderId;
	private Integer minOrderId;
	private Article startupArticle;
	
    public Database(Context context) {    	
        this.context = context;   
		// The path is fixed here, and both the asset copy and the open use this one file.
		databaseFile = new File(context.getExternalFilesDir(null), DB_NAME);
	}   
    
    public boolean isOpened() {
    	return database != null && database.isOpen();
    }

    public boolean openDatabase() {
    	boolean result;
    	// Opens only when there is no handle or it was closed; an already open handle returns true
    	// without reloading the in-memory data.
    	if(database == null || !database.isOpen()) {
    		try {
    			database = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
    			// Runs right after opening, so a true result from this branch means the getters
    			// hold loaded values.
    			loadInMemoryData();
    			Log.v(TAG, "Database is opened");
    			result = true;
    		} catch (SQLiteException sqlex) {    		
    			Log.v(TAG, "Problem with DB opening or DB not exists");
    			result = false;
    		}
    	}else {
    		result = true;
    		Log.v(TAG, "Database is already opened");
    	}

        return result;
    }

    public boolean createDatabaseAndOpen() throws IOException {
        InputStream myInput = null;
        OutputStream myOutput = null;
        try {
    		// An existing file is taken as complete and is never recopied.
    		if(!databaseFile.exists()) {
            	Log.v(TAG, "Start coping database from assets");

            	File databaseFolder = databaseFile.getParentFile();
            	boolean pathOK = true;
            	if(!databaseFolder.exists()) {
            		// pathOK short-circuits: once mkdirs fails, createNewFile is skipped and the
            		// runtime exception below is thrown, which is not an IOException and so does
            		// not reach the delete in the catch.
            		pathOK = pathOK && databaseFolder.mkdirs();
            	}
            	pathOK = pathOK && databaseFile.createNewFile();
            	if(!pathOK) {
            		throw new AndroidRuntimeException("Cannot create path on SDCard");
            	}

            	myInput = context.getAssets().open(ASSETS_DB_NAME);
        		myOutput = new FileOutputStream(databaseFile.getAbsolutePath());
        		byte[] buffer = new byte[1024];
        		int length;
        		// read returns -1 at end of stream, ending the loop; each pass writes only the
        		// bytes actually read, up to 1024.
        		while ((length = myInput.read(buffer))>0){
        		    myOutput.write(buffer, 0, length);
        		}
        		myOutput.flush();
        		Log.v(TAG, "Database is copied");
    		} else {
    			Log.v(TAG, "Database exists on already");
    		}
        } catch (IOException exc) {
            // A partly copied file would be taken as the database on every later start.
            databaseFile.delete();
            // Rethrown after the delete so the caller sees the failure; the finally block still
            // closes whichever streams were opened.
            throw exc;
        } finally {
            try {
            	if(myInput != null) {
            		myInput.close();
            	}
            	if(myOutput != null) {
            		myOutput.close();
            	}
            } catch (IOException exc) {
            	Log.e(TAG, "Problem with closing of input/output streams after db coping", exc);
            }
        }
        // Reached for both a fresh copy and an existing file, so the return value is the open
        // result in both cases.
        return openDatabase();
    }        

	/**
	 * Load global data (articles background, about page, startup article) and the word order range into memory.
	 */
	public void loadInMemoryData() {
        Cursor cursor = null;
        int articleId = -1;
        
        try {			        
			// Skips the globals query once all three values are loaded; articleId then stays -1,
			// so the startup article is not reloaded either.
			if(articlesBackground == null || startupArticle == null || aboutHtml == null) {
				final String[] colls = new String[]{"article_background", "startup_word_id", "about_html"};
				final String[] args = new String[]{"1"};			
				// Reads only the globals row with _id 1, limited to one row.
				cursor = database.query(true, "globals", colls, "_id = ?", args, null, null, null, "1");			
				cursor.moveToFirst();
				
				// Keeps the background image as Base64 text so it can be put straight into HTML
				// strings, as done for the about page below.
				articlesBackground = Base64.encodeToString(cursor.getBlob(0), Base64.DEFAULT);				
				articleId = cursor.getInt(1);
				byte[] aboutHtmlbyteData = cursor.getBlob(2);				
				// The about page is stored as a compressed blob; Zip.unzip turns it into the
				// string used as the about HTML.
				aboutHtml = Zip.unzip(aboutHtmlbyteData);
				// Replaces each occurrence of the background image name with the prefix plus the
				// Base64 data, so the page carries the image inline.
				aboutHtml = aboutHtml.replace(ArticleFragment.BACKGROUND_IMAGE_NAME, ArticleFragment.BASE64_IMG_HTML_PREFIX+articlesBackground);
			}
		} finally {
			close(cursor);
		}

        if(articleId != -1) {
        	startupArticle = loadArticleByWordId(articleId);
        }

        // The order_id range is checked separately from the globals and queried only once per
        // Database instance.
        if(minOrderId == null || maxOrderId == null) {
        	cursor = null;
        	try {
				cursor = database.rawQuery("SELECT min(order_id), max(order_id) FROM word", null);
				cursor.moveToFirst();
				minOrderId = cursor.getInt(0);
				maxOrderId = cursor.getInt(1);       			
			} finally {
    			close(cursor);
			}
        }
        
	}

	/**
	 * Load article by wordId. Fills the fields from WORD table and from the joined ARTICLE table.
	 * Returns an empty article if word_id not found.
	 * @param id
	 * @return
	 */
    public Article loadArticleByWordId(int id) {
    	// Starts empty and is returned as is, not null, when no word row matches, unlike
    	// loadArticleByPath.
    	Article article = new Article();
    	final String[] args = new String[]{String.valueOf(id)};

    	Cursor cursor = null;
        try {
        	// LEFT OUTER JOIN keeps a word that has no article row; the article columns then come
        	// back null.
        	cursor = database.rawQuery(
        			"SELECT w._id, w.word, w.type, w.order_id, a._id, a.basic_word, a.content_path, a.content_data, a.pict_path, a.pict_data " +
                            "FROM word w " +
                            "LEFT OUTER JOIN article a ON w.article_id = a._id " +
                            "WHERE w._id = ?", args);

            cursor.moveToFirst();
        	if(!cursor.isAfterLast()) {
        		article.setId(cursor.getInt(0));        		
				article.setWord(cursor.getString(1));
				article.setType(cursor.getString(2));
				article.setOrderId(cursor.getInt(3));
				// The article's own _id goes into basicWordId, not the word's id.
				article.setBasicWordId(cursor.getInt(4));
				article.setBasicWord(cursor.getString(5));
				article.setContentPath(cursor.getString(6));
				article.setContentData(cursor.getBlob(7));
				article.setPictPath(cursor.getString(8));
				article.setPictData(cursor.getBlob(9));
        	}
		} finally {
			close(cursor);
		}
    	
    	return article;
	}

    /**
     * Looks up by content_path alone, so id, word, type and orderId are left unset; returns null
     * when no article has that path.
     */
    public Article loadArticleByPath(String path) {
    	Article article = new Article();
    	final String[] args = new String[]{path};

    	Cursor cursor = null;
        try {
        	cursor = database.rawQuery(
					"SELECT a._id, a.basic_word, a.content_path, a.content_data, a.pict_path, a.pict_data " +
						"FROM article a  " +
						"WHERE a.content_path = ?", args);

			cursor.moveToFirst();
        	if(!cursor.isAfterLast()) {
				article.setBasicWordId(cursor.getInt(0));
				article.setBasicWord(cursor.getString(1));
				article.setContentPath(cursor.getString(2));
				article.setContentData(cursor.getBlob(3));
				article.setPictPath(cursor.getString(4));
				article.setPictData(cursor.getBlob(5));
        	} else {
        		article = null;        		
        	}
		} finally {
			close(cursor);
		}
    	return article;
	}
	
	public String getArticlesBackground() {
		return articlesBackground;
	}
	
	public List<Article> searchArticles(String searchStr) {
		List<Article> result = new ArrayList<Article>();
		final String[] colls = new String[]{"_id", "word", "type", "order_id"};
		// Prefix match: "aal" becomes the pattern "aal%", so any % or _ inside searchStr also acts
		// as a wildcard.
		String[] args = new String[]{searchStr + "%"};		 

		Cursor cursor = null;
		try {
			// DISTINCT over the four columns, sorted by order_id and capped at 100 rows; order_id
			// is selected but not copied into the articles.
			cursor = database.query(true, // distinct
					"word", // from
					colls, // select
					"word LIKE ?", // where
					args, // args
					null, // group by
					null, // having
					"order_id ASC", // order by
					"100"); // limit

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Article article = new Article();
				article.setId(cursor.getInt(0));
				article.setWord(cursor.getString(1));
				article.setType(cursor.getString(2));
				result.add(article);

				cursor.moveToNext();
			}
		} catch(Exception exc) {
			Log.e(TAG, "Select error", exc);
		} finally {
			close(cursor);
		}
		
		return result;		
	}
	
	/**
	 * Accepts null so finally blocks can call it when the query threw before the cursor was
	 * assigned.
	 */
	private void close(Cursor cursor) {
		if(cursor != null) {
			cursor.close();
		}
	}

	public Integer getMaxOrderId() {
		return maxOrderId;
	}

	public Integer getMinOrderId() {
		return minOrderId;
	}

	public Article getStartupArticle() {
		return startupArticle;
	}
	
	public String getAboutHtml() {
		return aboutHtml;
	}
	
}
