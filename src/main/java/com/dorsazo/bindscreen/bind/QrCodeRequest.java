/*
 * Requests a QR code URL for one screen through NetCore's get_wxapp_qrcode API. doExecute
 * delegates to call, which builds the JSON body, reads qrcode_url from the response with a
 * fallback message, and returns it as a String; any failure is rethrown unchanged.
 */
package com.dorsazo.bindscreen.bind;

import com.dorsazo.netcore.ApiCall;
import com.dorsazo.netcore.NetCore;
import com.dorsazo.netcore.RequestType;
import com.dorsazo.netcore.ResponseParser;
import com.dorsazo.player.playback.ScreenManager;

import org.json.JSONObject;

public class QrCodeRequest extends ApiCall {

    private long screenId;


    public QrCodeRequest(long screenId) {
        super("get_wxapp_qrcode");
        this.screenId = screenId;
    }

    @Override
    protected Object doExecute(NetCore core) {
        return call(core);
    }

    protected String call(NetCore core) {
        try {
            JSONObject requestBody = new JSONObject();
            ScreenManager.getInstance().getDid();

            requestBody.put("app_id", "YOUR_WECHAT_APP_ID");
            requestBody.put("screen_id", screenId);
            // params carries the same screen id as a decimal string, e.g. 42 becomes "42".
            requestBody.put("params", String.valueOf(screenId));

            ResponseParser parser = new ResponseParser.JsonResultParser() {
                @Override
                protected Object parse(JSONObject data) {
                    return parseResult(data);
                }

                protected String parseResult(JSONObject data) {
                    // A missing data object and a missing qrcode_url both yield the same fixed
                    // fallback text instead of an error.
                    if (data == null) {
                        return "出现了点意外,玩命重试中";
                    } else {
                        return data.optString("qrcode_url", "出现了点意外,玩命重试中");
                    }
                }
            };
            return (String) core.callApi("GC", "/mall/api/json",
                    "get_wxapp_qrcode", requestBody.toString(), parser, RequestType.DEFAULT);
        } catch (Throwable e) {
            // Rethrows the original Throwable, checked or not, without wrapping it; sneakyThrow
            // itself throws, so its return value is never produced.
            throw sneakyThrow(e);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
