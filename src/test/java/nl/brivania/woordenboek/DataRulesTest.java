/*
 * Unit-level rules beneath the content features. They check that Zip inflates zlib data as
 * ISO-8859-1 text, that Cache finds articles by id or by content path and hands out copies, and
 * that Database loads articles and runs prefix searches. The search test writes its own small
 * dict.db, so it depends on nothing but the schema that Database reads.
 */
package nl.brivania.woordenboek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Deflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nl.brivania.woordenboek.single.Cache;
import nl.brivania.woordenboek.single.Database;
import nl.brivania.woordenboek.util.Zip;

/** The rules under the content jobs: Zip, Cache and Database. */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Compresses into the zlib format with default settings. Because finish() comes before
     * deflate, one call writes the whole stream whenever it fits in out. The extra 64 bytes leave
     * room for the header and checksum on small input, for example the five bytes of "about".
     * copyOf then cuts the buffer down to the count that deflate reports.
     */
    private static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        byte[] out = new byte[data.length + 64];
        return Arrays.copyOf(out, deflater.deflate(out));
    }

    @Test
    public void zipInflatesIsoTextAndYieldsNothingFromCorruptInput() throws Exception {
        byte[] text = new byte[3000];
        // 0xE9 is one byte in ISO-8859-1, so the expected string has exactly 3000 characters. A
        // decoder using any other charset would produce a different string.
        Arrays.fill(text, (byte) 0xE9);
        assertEquals(new String(text, "ISO-8859-1"), Zip.unzip(deflate(text)));

        // Input that is not zlib yields an empty array instead of an exception.
        assertEquals(0, Zip.unzipBytes("no zlib data".getBytes()).length);
        byte[] truncated = Arrays.copyOf(deflate(text), 8);
        // A stream cut to 8 bytes still returns without failing, but gives back fewer than the
        // 3000 original bytes.
        assertTrue(Zip.unzipBytes(truncated).length < text.length);
    }

    @Test
    public void cacheFindsByIdOrPathAndHandsOutClones() {
        Cache cache = new Cache();
        Article article = new Article();
        article.setId(5);
        article.setContentPath("a/x.html");
        article.setPictData(new byte[] {1});
        cache.put(article);

        Article byId = new Article();
        byId.setId(5);
        Article found = cache.get(byId);
        // get returns a copy, never the stored instance. Changing the copy below must leave the
        // cached article as it was.
        assertNotSame(article, found);
        assertEquals("a/x.html", found.getContentPath());
        found.setContentPath("changed");

        Article byPath = new Article();
        byPath.setContentPath("a/x.html");
        // An Article with only a content path finds the same entry, and its id comes back as 5.
        assertEquals(5, cache.get(byPath).getId());
        assertEquals("a/x.html", cache.get(byId).getContentPath());
        // An Article with neither an id nor a path matches nothing.
        assertNull(cache.get(new Article()));
    }

    @Test
    public void databaseLoadsArticlesByWordIdAndByPath() throws Exception {
        Database database = new Database(context);
        assertTrue(database.createDatabaseAndOpen());

        // The lookup takes a word id. The word and type come from the word row, while the content
        // path, data and picture path come from the article that the word points to.
        Article byId = database.loadArticleByWordId(176230);
        assertEquals("aalbessensap", byId.getWord());
        assertEquals("", byId.getType());
        assertEquals("a/aalbes.html", byId.getContentPath());
        // Content data is still zlib-compressed when it is loaded; only Zip.unzip turns it into
        // HTML.
        assertTrue(Zip.unzip(byId.getContentData()).contains("<h3>aalbes"));
        assertEquals("p/aalbes.gif", byId.getPictPath());

        Article byPath = database.loadArticleByPath("a/aalmoes.html");
        assertEquals("aalmoes", byPath.getBasicWord());
        // An article without a picture has null picture data, not an empty array.
        assertNull(byPath.getPictData());
        assertNull(database.loadArticleByPath("a/onbekend.html"));
        assertEquals("aalbes", database.getStartupArticle().getWord());
    }

    @Test
    public void databaseSearchListsAtMostHundredWordsInOrder() {
        // Writes straight to the dict.db file in the external files dir, so openDatabase below
        // opens this file instead of a copied one.
        File file = new File(context.getExternalFilesDir(null), "dict.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE globals (_id INTEGER PRIMARY KEY, article_background BLOB, startup_word_id INTEGER, about_html BLOB)");
        db.execSQL("CREATE TABLE word (_id INTEGER PRIMARY KEY, word TEXT, type TEXT, order_id INTEGER, article_id INTEGER)");
        db.execSQL("CREATE TABLE article (_id INTEGER PRIMARY KEY, basic_word TEXT, content_path TEXT, content_data BLOB, pict_path TEXT, pict_data BLOB)");
        ContentValues globals = new ContentValues();
        globals.put("_id", 1);
        globals.put("article_background", new byte[] {1});
        globals.put("startup_word_id", 1);
        globals.put("about_html", deflate("about".getBytes()));
        db.insert("globals", null, globals);
        // Words w1 to w120 get order_id 1000 - i, so a higher number sorts earlier: w120 has 880,
        // the lowest value.
        for (int i = 1; i <= 120; i++) {
            ContentValues word = new ContentValues();
            word.put("_id", i);
            word.put("word", "w" + i);
            word.put("order_id", 1000 - i);
            db.insert("word", null, word);
        }
        db.close();

        Database database = new Database(context);
        assertTrue(database.openDatabase());
        List<Article> found = database.searchArticles("w1");
        // Prefix "w1" matches w1, w10 to w19 and w100 to w120, which is 1 + 10 + 21 = 32 words,
        // listed in order_id order starting with w120.
        assertEquals(32, found.size());
        assertEquals("w120", found.get(0).getWord());
        // All 120 words match "w", but at most 100 are returned. Each result's id is the word
        // row's _id, here 120 for the first.
        assertEquals(100, database.searchArticles("w").size());
        assertEquals(120, database.searchArticles("w").get(0).getId());
    }
}
