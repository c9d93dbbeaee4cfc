/*
 * Holds the fields of one gallery photo as given to the constructor, with read-only getters and
 * two comparators for sorting lists of items. PhotoGalleryAdapter reads these values when it binds
 * a card.
 */
package app.jalvedor.gallery;

import java.util.Comparator;

public class PhotoGalleryItem {
    private String id;
    private String filename;
    private String author;
    private String date;
    private String thumbnailUrl;
    private String downloadUrl;
    private String imageUrl;
    private String newFlag;
    private String avatarUrl;
    private boolean deletable;

    /**
     * The parameter order differs from the field order: avatarUrl comes before downloadUrl and
     * imageUrl, so callers must pass them in this exact sequence.
     */
    public PhotoGalleryItem(String id, String filename, String author, String date, String thumbnailUrl, String avatarUrl, String downloadUrl, String imageUrl, String newFlag, boolean deletable) {
        this.id = id;
        this.filename = filename;
        this.author = author;
        this.date = date;
        this.thumbnailUrl = thumbnailUrl;
        this.avatarUrl = avatarUrl;
        this.downloadUrl = downloadUrl;
        this.imageUrl = imageUrl;
        this.newFlag = newFlag;
        this.deletable = deletable;
    }

    public String getAuthor() {
        return author;
    }

    public String getDate() {
        return date;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getFilename() {
        return filename;
    }

    public boolean isDeletable(){
        return deletable;
    }

    //----Getters----
    public String getId(){
        return id;
    }
    public String getAvatarUrl(){
        return  avatarUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getNewFlag(){
        return newFlag;
    }

    public String getImageUrl(){
        return  imageUrl;
    }

    /**
     * Prints only id, filename, author and date; the URLs and flags are left out.
     */
    @Override
    public String toString() {
        return "PhotoGallery{" +
                "id='" + id + '\'' +
                ", filename='" + filename + '\'' +
                ", author='" + author + '\'' +
                ", date='" + date + '\'' +
                '}';
    }

    /**
     * Compares trimmed author names with String.compareTo, which is case-sensitive, so uppercase
     * sorts before lowercase and "B" comes before "a". Surrounding spaces do not affect the order.
     */
    public static Comparator<PhotoGalleryItem>byAuthor=new Comparator<PhotoGalleryItem>(){
        @Override
        public int compare(PhotoGalleryItem gallery1, PhotoGalleryItem gallery2){
            String author1=gallery1.getAuthor().trim();
            String author2=gallery2.getAuthor().trim();
            return author1.compareTo(author2);
        }
    };

    /**
     * Sorts newest first by reversing String.compareTo on the raw date strings. With the
     * zero-padded "yyyy-MM-dd HH:mm:ss" form that PhotoGalleryAdapter parses, text order matches
     * time order, so a later timestamp sorts ahead. Dates in any other form sort only by their
     * text.
     */
    public static Comparator<PhotoGalleryItem>byDateDescending=new Comparator<PhotoGalleryItem>(){
        @Override
        public int compare (PhotoGalleryItem gallery1,PhotoGalleryItem gallery2){
            String date1=gallery1.getDate();
            String date2=gallery2.getDate();
            return date2.compareTo(date1);
        }
    };

}
