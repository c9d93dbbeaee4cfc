package app.jalvedor.gallery;

import java.util.Comparator;

/**
 * One link shared in an event's gallery. The server keeps a link's address in its filename field,
 * so that is the url it opens.
 */
public class LinkItem {
    private String id;
    private String fileName;
    private String thumbnail;
    private String fileSize;
    private String publishedAt;
    private String publishedBy;
    private String fullName;
    private String avatar;

    public LinkItem(String id, String fileName, String thumbnail, String fileSize, String publishedAt, String publishedBy, String fullName, String avatar) {
        this.id = id;
        this.fileName = fileName;
        this.thumbnail = thumbnail;
        this.fileSize = fileSize;
        this.publishedAt = publishedAt;
        this.publishedBy = publishedBy;
        this.fullName = fullName;
        this.avatar = avatar;
    }

    public String getUrl() {
        return fileName;
    }

    public String getFullName() {
        return fullName;
    }

    public String getPublishedAt() {
        return publishedAt;
    }

    /** Newest first, the first entry of the sort spinner ("yyyy-MM-dd HH:mm:ss" sorts as text). */
    public static Comparator<LinkItem> byDateDescending = (link1, link2) -> link2.getPublishedAt().compareTo(link1.getPublishedAt());

    /** By author, the second entry of the sort spinner. */
    public static Comparator<LinkItem> byAuthor = (link1, link2) -> link1.getFullName().trim().compareTo(link2.getFullName().trim());
}
