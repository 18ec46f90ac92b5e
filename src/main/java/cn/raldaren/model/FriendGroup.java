/*
 * Holds one health circle as plain fields with getters and setters and no checks of its own, so
 * any value, including null, is stored as given.
 */
package cn.raldaren.model;

/**
 * 健康圈
 */
public class FriendGroup {

    /**
     * A new instance starts with id 0, its strings null and isMy false until the setters run.
     */
    private long id;
    private String name;
    private String description;
    private String notice;
    private String photoPath;
    /**
     * 是否是我加入的圈子。JSON key "isMy" (read through isIsMy/setIsMy).
     */
    private boolean isMy;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getNotice() {
        return notice;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    /**
     * The getter is spelled isIsMy rather than isMy, so the bean property it exposes matches the
     * field isMy.
     */
    public boolean isIsMy() {
        return isMy;
    }

    public void setIsMy(boolean isMy) {
        this.isMy = isMy;
    }
}
