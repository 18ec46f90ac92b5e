/*
 * Wraps the entries of a signed-record reply under the key list; each entry is a plain holder
 * whose fields are all strings, including ids, state and time.
 */
package cn.raldaren.model;

import java.util.List;

/**
 * 签约记录 {"list":[{..}, ..]}
 */
public class SignedRecord {

    /**
     * A fresh record's list is null until setList runs.
     */
    private List<ListBean> list;

    /**
     * The same list object is returned, not a copy, so changes made through it change this record.
     */
    public List<ListBean> getList() {
        return list;
    }

    /**
     * The reference is stored as given, so the caller and this record share one list.
     */
    public void setList(List<ListBean> list) {
        this.list = list;
    }

    /**
     * 一条签约记录
     */
    public static class ListBean {
        /**
         * 签约类型："0" 为居民签约表单，其他打开 url
         */
        private String qylx;
        /**
         * 医生组 id
         */
        private String yszid;
        /**
         * 医生 id
         */
        private String oid;
        /**
         * 签约协议 id
         */
        private String qyxyid;
        /**
         * 签约状态
         */
        private String state;
        /**
         * 协议页面地址
         */
        private String url;
        /**
         * 签约时间
         */
        private String qysj;
        /**
         * 医生姓名
         */
        private String ysxm;

        /**
         * The type is compared as text, so "0" and a value such as "00" are different strings
         * here.
         */
        public String getQylx() {
            return qylx;
        }

        public void setQylx(String qylx) {
            this.qylx = qylx;
        }

        public String getYszid() {
            return yszid;
        }

        public void setYszid(String yszid) {
            this.yszid = yszid;
        }

        public String getOid() {
            return oid;
        }

        public void setOid(String oid) {
            this.oid = oid;
        }

        public String getQyxyid() {
            return qyxyid;
        }

        public void setQyxyid(String qyxyid) {
            this.qyxyid = qyxyid;
        }

        /**
         * State is kept as raw text; nothing here maps it to fixed values.
         */
        public String getState() {
            return state;
        }

        public void setState(String state) {
            this.state = state;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        /**
         * The sign time stays a string and is not parsed or checked.
         */
        public String getQysj() {
            return qysj;
        }

        public void setQysj(String qysj) {
            this.qysj = qysj;
        }

        public String getYsxm() {
            return ysxm;
        }

        public void setYsxm(String ysxm) {
            this.ysxm = ysxm;
        }
    }
}
