/*
 * Holds one shared document's fields, set once in the constructor. Only the name, size, sharer's
 * full name and url have getters, and DocsAdapter reads them for its rows.
 */
package app.jalvedor.gallery;

/**
 * One document shared in an event's gallery; url is where it downloads from.
 */
public class DocItem {
    private String id;
    private String fileName;
    private String thumbnail;
    /**
     * The size is text, but DocsAdapter parses it with Long.parseLong, so it must hold a plain
     * whole number of bytes.
     */
    private String fileSize;
    private String publishedAt;
    private String publishedBy;
    private String fullName;
    private String avatar;
    private String url;

    public DocItem(String id, String fileName, String thumbnail, String fileSize, String publishedAt, String publishedBy, String fullName, String avatar, String url) {
        this.id = id;
        this.fileName = fileName;
        this.thumbnail = thumbnail;
        this.fileSize = fileSize;
        this.publishedAt = publishedAt;
        this.publishedBy = publishedBy;
        this.fullName = fullName;
        this.avatar = avatar;
        this.url = url;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileSize() {
        return fileSize;
    }

    public String getFullName() {
        return fullName;
    }

    public String getUrl() {
        return url;
    }
}
