/*
 * Holds the fields of one gallery video, set once in the constructor and read only through
 * getters; nothing here parses or checks them.
 */
package app.jalvedor.gallery;

/**
 * One video of an event's gallery, as the video grid shows it.
 */
public class VideoItem {
    private String id;
    private String filename;
    private String thumbnailUrl;
    /**
     * fileSize and publishedAt are kept as the text given, with no conversion to numbers or dates.
     */
    private String fileSize;
    private String publishedAt;
    private String publishedBy;
    private String fullName;
    /**
     * thumbnailUrl and avatarUrl hold addresses exactly as passed; this class neither loads nor
     * validates them.
     */
    private String avatarUrl;

    public VideoItem(String id, String filename, String thumbnailUrl, String fileSize, String publishedAt, String publishedBy, String fullName, String avatarUrl) {
        this.id = id;
        this.filename = filename;
        this.thumbnailUrl = thumbnailUrl;
        this.fileSize = fileSize;
        this.publishedAt = publishedAt;
        this.publishedBy = publishedBy;
        this.fullName = fullName;
        this.avatarUrl = avatarUrl;
    }

    public String getId() {
        return id;
    }

    public String getFilename() {
        return filename;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getFileSize() {
        return fileSize;
    }

    public String getPublishedAt() {
        return publishedAt;
    }

    public String getPublishedBy() {
        return publishedBy;
    }

    public String getFullName() {
        return fullName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }
}
