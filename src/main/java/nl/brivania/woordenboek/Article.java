/*
 * Holds one article's data: its id and sort order, the word and its type, an optional sound and
 * base-word link, compressed and decoded content, and the picture as a path, raw bytes and base64
 * text. The fields are package-private, so classes in this package can read and write them
 * directly as well as through the accessors. clone copies every field into a new instance, and
 * toString gives the word with a non-blank type in parentheses.
 */
package nl.brivania.woordenboek;

import java.io.Serializable;

public class Article implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized instances readable after recompiling, as long as
     * the fields stay compatible.
     */
    private static final long serialVersionUID = -8257023854810073864L;

    /**
     * ArticleFragment treats zero as unset and then looks the article up by contentPath instead.
     */
    int id;

    String word;
    String type;

    int orderId;

    // extensions
    String sound;
    int basicWordId;
    String basicWord;
    /**
     * Compressed content. ArticleFragment unzips it into contentDataString and then sets it to
     * null, so loaded articles hold only the string form.
     */
    byte[] contentData;
    String contentDataString;
    String contentPath;
    String pictPath;
    byte[] pictData;
    String  pictDataBase64;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getWord() { return word; }
    public void setWord(String text) { this.word = text; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public int getOrderId() { return orderId; }
    public void setOrderId(int orderId) { this.orderId = orderId; }

    public String getSound() { return sound; }
    public void setSound(String sound) { this.sound = sound; }

    public int getBasicWordId() { return basicWordId; }
    public void setBasicWordId(int basicWordId) { this.basicWordId = basicWordId; }

    public String getBasicWord() { return basicWord; }
    public void setBasicWord(String basicWord) { this.basicWord = basicWord; }

    public byte[] getContentData() {
        return contentData;
    }
    public void setContentData(byte[] content) {
        this.contentData = content;
    }

    public String getContentPath() { return contentPath; }
    public void setContentPath(String contentPath) { this.contentPath = contentPath; }

    public String getPictPath() { return pictPath; }
    public void setPictPath(String pictPath) { this.pictPath = pictPath; }

    /**
     * Holds raw image bytes that BitmapFactory can decode. The base64 text is kept separately in
     * pictDataBase64.
     */
    public byte[] getPictData() {
        return pictData;
    }
    public void setPictData(byte[] pictData) {
        this.pictData = pictData;
    }

    public String getPictDataBase64() { return pictDataBase64; }
    public void setPictDataBase64(String pictDataBase64) { this.pictDataBase64 = pictDataBase64; }

    public String getContentDataString() { return contentDataString; }
    public void setContentDataString(String contentDataString) { this.contentDataString = contentDataString; }

    /**
     * This is a shallow copy: the byte arrays are shared, so changing an array's contents through
     * one instance shows in the other.
     */
    public Article clone() {
        Article clone = new Article();

        clone.setId(getId());
        clone.setWord(getWord());
        clone.setType(getType());
        clone.setOrderId(getOrderId());
        clone.setSound(getSound());
        clone.setBasicWordId(getBasicWordId());
        clone.setBasicWord(getBasicWord());
        clone.setContentPath(getContentPath());
        clone.setContentData(getContentData());
        clone.setContentDataString(getContentDataString());
        clone.setPictPath(getPictPath());
        clone.setPictData(getPictData());
        clone.setPictDataBase64(getPictDataBase64());

        return clone;
    }

    public String toString() {
        // Word "huis" with type "n" gives "huis (n)"; a null or whitespace-only type gives just
        // "huis".
        return word + (type == null || type.trim().equals("") ? "" : " (" + type + ")");
    }
}
