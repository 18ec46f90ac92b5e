/*
 * Holds the signed-in user's profile as plain fields; each setter stores its value unchanged,
 * including null, and each getter returns it as stored.
 */
package cn.raldaren.model;

/**
 * 个人信息
 */
public class PersonalInfo {

    /**
     * On a new instance the id is 0 and every text field is null.
     */
    private long id;
    private String username;
    /**
     * 真实姓名
     */
    private String realName;
    /**
     * 身份证号
     */
    private String idNo;
    /**
     * 头像相对路径
     */
    private String photoPath;
    /**
     * 手环版本
     */
    private String wristBandVersion;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    /**
     * The ID number is kept as a String, so its characters pass through unchanged rather than
     * being read as a number.
     */
    public String getIdNo() {
        return idNo;
    }

    public void setIdNo(String idNo) {
        this.idNo = idNo;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public String getWristBandVersion() {
        return wristBandVersion;
    }

    public void setWristBandVersion(String wristBandVersion) {
        this.wristBandVersion = wristBandVersion;
    }
}
