package cn.raldaren.model;

/**
 * 服务器返回的统一结构 {"statusCode":1,"message":"..","data":..}。
 * data is kept as text: an object or array arrives as its JSON text, for the caller to parse.
 */
public class ValidateResult {

    private int statusCode;
    private String message;
    private String data;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
