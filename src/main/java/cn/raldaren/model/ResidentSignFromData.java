/*
 * Holds the fields of a resident sign-up form as plain strings with getters and setters, and
 * stores each value unchanged.
 */
package cn.raldaren.model;

/**
 * 居民签约表单
 */
public class ResidentSignFromData {

    /**
     * 居民姓名
     */
    private String residentName;
    /**
     * 性别："1" 男，其他为女
     */
    private String sex;
    /**
     * 头像地址
     */
    private String avatar;
    /**
     * 身份证照地址
     */
    private String idCardPhoto;
    /**
     * 签名照地址
     */
    private String protocolPhoto;

    /**
     * No constructor sets anything, so every field is null until its setter runs.
     */
    public String getResidentName() {
        return residentName;
    }

    public void setResidentName(String residentName) {
        this.residentName = residentName;
    }

    /**
     * Sex is kept as text; with the rule above, "1", "2" and null all pass through here unchanged,
     * and the split into male or female happens where the value is read.
     */
    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getIdCardPhoto() {
        return idCardPhoto;
    }

    public void setIdCardPhoto(String idCardPhoto) {
        this.idCardPhoto = idCardPhoto;
    }

    public String getProtocolPhoto() {
        return protocolPhoto;
    }

    public void setProtocolPhoto(String protocolPhoto) {
        this.protocolPhoto = protocolPhoto;
    }
}
