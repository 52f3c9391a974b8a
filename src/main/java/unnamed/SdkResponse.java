package unnamed;

/**
 * SDK 服务端的回应: {id, state{code, msg}, data}
 */
public final class SdkResponse extends JsonObject {
    public SdkResponse(String text) throws JsonException {
        super(text);
    }
}
