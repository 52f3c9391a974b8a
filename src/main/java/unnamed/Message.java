package unnamed;

/**
 * Message with code, message, and data.
 */
public final class Message {

    /**
     * Request id from a response; stays 0 for messages built locally.
     */
    public long id = 0;

    public boolean success;

    /**
     * Code from error code.
     */
    public int code;

    /**
     * Error message.
     */
    public String message = null;

    /**
     * Data, or null.
     */
    public Object data = null;

    /**
     * Structure constructor.
     * 
     * @param success
     *            success status,
     * @param message
     *            the data mesage,
     * @param code
     *            the error code,
     * @param data
     *            the data carried,
     */
    public Message(boolean success, String message, int code, Object data) {
        this.success = success;
        this.message = message;
        this.code = code;
        this.data = data;
    }

    /**
     * Anonymous constructor.
     */

    public Message() {
    }

    /**
     * Create a success message with custom data.
     * 
     * @param data
     *            data carried
     * @return success message
     */
    public static Message success(Object data) {
        // Success always has code 0 and an empty message.
        return new Message(true, "", 0, data);
    }

    /** 同 success */
    public static Message ok(Object data) {
        return success(data);
    }

    /** 转向: ConditionalHandler 把结果改交给 SDK 的充值入口 */
    public boolean redirect = false;

    /** 失败, 没有数据 */
    public static Message fail() {
        // Code 1 is shared with paramError(), so the code alone does not tell them apart.
        return new Message(false, "", 1, null);
    }

    /** 请求参数编码出错 (SdkRequestBuilder) */
    public static Message create() {
        return paramError();
    }

    /**
     * Create a param-error message.
     * 
     * @return param error message
     */
    public static Message paramError() {
        return new Message(false, "参数编码出错", 1, null);
    }

    /**
     * Create invalid param message.
     * 
     * @return invalid param message
     */
    public static Message invalidParam() {
        return new Message(false, "参数非法", 2, null);
    }

    public static Message notInitialized() {
        return new Message(false, "游戏SDK尚未初始化", 2, null);
    }

    public static Message networkError() {
        return new Message(false, "网络错误，请稍候重试", 3, null);
    }

    /**
     * Create messages from JsonObject, used for network responses.
     * 
     * @param json
     *            json data with "state", "id" and "data" entries
     */
    public Message(JsonObject json) {
        // null object protection
        if (json == null) {
            // Same code 3 as networkError(), with a different text.
            this.message = "网络连接错误,请稍候再试";
            this.code = 3;
            this.success = false;
            this.data = null;
            return;
        }
        try {
            JsonObject state = json.getJsonObject("state");
            // get code invoked
            int code = state.getInt("code");
            this.message = StrUtil.passThrough(state.getString("msg"));
            // The server's success code 1 is mapped to 0, matching success(); any other server
            // code is kept as the failure code.
            if (code == 1) {
                this.code = 0; // do not use error-values, this is already OK
                this.success = true;
            } else {
                this.code = code;
                this.success = false;
            }
            this.id = json.getLong("id");
            // data holds whatever value the JSON has, not necessarily an object.
            this.data = json.get("data");
        } catch (JsonException e) {
            // Code -1 marks a response that could not be read; id keeps any value read before the
            // exception.
            this.data = null;
            this.message = "网络错误";
            this.code = -1;
            this.success = false;

        }
    }
}
