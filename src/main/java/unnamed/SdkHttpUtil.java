/*
 * Sends an SDK request as an encoded POST through NetUtil and turns the decoded reply into an
 * SdkResponse. It works either blocking or on a new thread via AsyncRequest.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class SdkHttpUtil {
    private static Logger log = Logger.forTag("SdkHttplUtil");

    /**
     * The listener is called on the new thread, not on the caller's thread.
     */
    public static void requestAsync(String url, String data, ResultListener cb) {
        new Thread(new AsyncRequest(url, data, cb)).start();
    }

    public static SdkResponse request(String url, String data) {

        SdkContext.prepare();
        String sdkhost = NetUtil.getSetting("Portal-Host", "sdk.portal.example");
        String path = url;

        if (url.startsWith("http://")) {
            int pathstart = path.indexOf("/", 7);
            sdkhost = url.substring(7, pathstart);
            path = url.substring(pathstart);
        }

        SdkResponse result = null;
        InputStream in = null;
        log.log(2, new StringBuffer("msg=req`url=").append(url).append("`data=").append(data).toString());
        try {
            in = NetUtil.postRequest(sdkhost, path, StringCodec.encode(data));
            // A null stream, or any exception while reading or decoding, leaves the result null.
            // The stream is read to the end in 1024-byte chunks before decoding.
            if (in != null) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] bytes = new byte[1024];
                int len;
                while ((len = in.read(bytes, 0, 1024)) != -1) {
                    output.write(bytes, 0, len);
                }
                result = new SdkResponse(StringCodec.decode(output.toByteArray()));
                log.log(2, new StringBuffer("msg=res`url=").append(url).append("`data=").append(result).toString());
            } else {
                log.log(2, new StringBuffer("msg=no response`url=").append(url).append("`data=").append(data).toString());
            }
        } catch (Exception e) {
            log.log(2, new StringBuffer("msg=err in network!`url=").append(url).append("`err=").append(e.toString()).toString());
        } finally {
            if (in != null)
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

        }

        return result;
    }
}
