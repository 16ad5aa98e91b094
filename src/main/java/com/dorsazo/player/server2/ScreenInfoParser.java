/*
 * Converts a server screen-info response into a ScreenInfo2. parse reads only the first object of
 * the "data" array. From its nested objects it derives orientation, hardware level, shop data and
 * optional integration configs, using defaults or empty placeholder configs where parts are
 * absent. It then fetches the environment name and device id from NetCore with blocking calls
 * before building the result. A missing or empty data array yields null rather than an exception.
 */
package com.dorsazo.player.server2;

import android.text.TextUtils;

import ashy.earl.common.json.JsonUtils;
import com.dorsazo.netcore.ApiException;
import com.dorsazo.netcore.NetCore;
import com.dorsazo.player.core.model.ScreenInfo2;
import com.dorsazo.player.core.model.ScreenInfo2.CallConfig;
import com.dorsazo.player.core.model.ScreenInfo2.CallService;
import com.dorsazo.player.core.model.ScreenInfo2.QdmConfig;
import com.dorsazo.player.core.model.ScreenInfo2.QxtConfig;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScreenInfoParser {

    /**
     * Returns null for a null root, a missing or empty "data" array, or a first element that is
     * not an object.
     */
    private static JSONObject getFirstData(JSONObject rootRspJson) {
        if (rootRspJson == null) {
            return null;
        }
        JSONArray dataArray = rootRspJson.optJSONArray("data");
        if (dataArray == null || dataArray.length() == 0) {
            return null;
        }
        return dataArray.optJSONObject(0);
    }

    public static ScreenInfo2 parse(JSONObject rootRspJson) throws ApiException {
        JSONObject firstData = getFirstData(rootRspJson);
        if (firstData == null) {
            return null;
        }
        int status = ScreenInfo2.parseBindState(firstData.optString("status"));
        JSONObject displayJson = firstData.optJSONObject("display");
        // Defaults used when "display" is absent: orientation 1, rotation supported and auto start
        // on.
        int orientation = 1;
        boolean isSupportRotate = true;
        boolean autoStartup = true;
        if (displayJson != null) {
            boolean vertical = "vertical".equals(displayJson.optString("v_or_h"));
            // optInt returns 0 for a missing key, so these flags are true only for an explicit 1.
            boolean reversed = (displayJson.optInt("reverse_rotate") == 1);
            autoStartup = (displayJson.optInt("automatic_start") == 1);
            // horizontal: 1 (reversed 3), vertical: 2 (reversed 4)
            orientation = vertical ? (reversed ? 4 : 2) : (reversed ? 3 : 1);
            isSupportRotate = (displayJson.optInt("physical_rotate") == 1);
        }
        // Server level 2..5 maps to 1..4, anything else falls back to 2
        int hardLevel = 2;
        JSONObject hardInfoJson = firstData.optJSONObject("hardware_info");
        if (hardInfoJson != null) {
            // A missing level reads as 0, which no case matches, so hardLevel keeps its default of
            // 2.
            int level = hardInfoJson.optInt("level", 0);
            switch (level) {
                case 2: {
                    hardLevel = 1;
                    break;
                }
                case 3: {
                    hardLevel = 2;
                    break;
                }
                case 4: {
                    hardLevel = 3;
                    break;
                }
                case 5: {
                    hardLevel = 4;
                    break;
                }
            }
        }
        JSONObject ownerShop = firstData.optJSONObject("owner_shop");
        JSONObject deployInfoJson = firstData.optJSONObject("deploy_info");

        // qdm settings are used only when owner_shop, its qdm_config_dict and all three URLs are
        // present. optString gives "" for a missing key, so an absent URL fails the empty check.
        final QdmConfig qdmConfig;
        JSONObject qdmConfigDict = null;
        if (ownerShop == null) {
            qdmConfig = null;
        } else {
            qdmConfigDict = ownerShop.optJSONObject("qdm_config_dict");
            if (qdmConfigDict == null) {
                qdmConfig = null;
            } else {
                String qdmUrl = qdmConfigDict.optString("qdm_url");
                String qdmUrl1 = qdmConfigDict.optString("qdm_url_1");
                String qdmUrl2 = qdmConfigDict.optString("qdm_url_2");
                if (TextUtils.isEmpty(qdmUrl) || TextUtils.isEmpty(qdmUrl1) || TextUtils.isEmpty(qdmUrl2)) {
                    qdmConfig = null;
                } else {
                    qdmConfig = new QdmConfig(qdmUrl, qdmUrl1, qdmUrl2);
                }
            }
        }
        // The same rule applies to qxt: both token and sn must be non-empty.
        final QxtConfig qxtConfig;
        String qxtSn = null, qxtToken = null;
        if (ownerShop == null) {
            qxtConfig = null;
        } else {
            JSONObject qxtConfigDict = ownerShop.optJSONObject("qxt_config_dict");
            if (qxtConfigDict == null) {
                qxtConfig = null;
            } else {
                qxtToken = qxtConfigDict.optString("qxt_token");
                qxtSn = qxtConfigDict.optString("qxt_sn");
                if (TextUtils.isEmpty(qxtToken) || TextUtils.isEmpty(qxtSn)) {
                    qxtConfig = null;
                } else {
                    qxtConfig = new QxtConfig(qxtToken, qxtSn);
                }
            }
        }
        // Later code always receives non-null qdm and qxt configs; a missing one becomes an
        // instance holding empty strings.
        QxtConfig finalQxtConfig = qxtConfig == null ? new QxtConfig("", "") : qxtConfig;
        QdmConfig finalQdmConfig = qdmConfig == null ? new QdmConfig("", "", "") : qdmConfig;

        // isNull rejects an explicit JSON null, and the flag is true only when call_number is 1.
        boolean serviceCallNumberEnable = deployInfoJson != null && !deployInfoJson.isNull("call_number") && deployInfoJson.optInt("call_number") == 1;

        // Without owner_shop, the shop id stays 0 and the name stays null.
        long shopId = 0;
        String shopName = null;
        final CallConfig callConfig;
        // A call config needs a non-empty partner_config holding rq_dict.call_num. store_id is
        // read from partner_config itself, and rq_interval defaults to 1.
        if (ownerShop == null) {
            callConfig = null;
        } else {
            shopId = ownerShop.optLong("shop_id");
            shopName = ownerShop.optString("shop_name");
            JSONObject partnerConfigJson = ownerShop.optJSONObject("partner_config");
            if (partnerConfigJson == null) {
                callConfig = null;
            } else if (partnerConfigJson.length() <= 0) {
                callConfig = null;
            } else {
                JSONObject partnerRequestConfigJson = partnerConfigJson.optJSONObject("rq_dict");
                if (partnerRequestConfigJson == null) {
                    callConfig = null;
                } else {
                    JSONObject callRequestConfigJson = partnerRequestConfigJson.optJSONObject("call_num");
                    if (callRequestConfigJson == null) {
                        callConfig = null;
                    } else {
                        int interval = callRequestConfigJson.optInt("rq_interval", 1);
                        List<String> urls = JsonUtils.toStringList(callRequestConfigJson.optJSONArray("rq_url_list"));
                        String storeId = partnerConfigJson.optString("store_id");
                        callConfig = new CallConfig(serviceCallNumberEnable, interval, urls, storeId);
                    }
                }
            }
        }
        // The fallback keeps the call-number flag but has interval 0 and no URLs or store id.
        CallConfig finalCallConfig = callConfig == null ? new CallConfig(serviceCallNumberEnable, 0, null, null) : callConfig;

        // Unlike the other configs, callService stays null when deploy_info is missing.
        final CallService callService;
        if (deployInfoJson == null) {
            callService = null;
        } else {
            boolean enable = deployInfoJson.optInt("call_service", 0) == 1;
            String url = deployInfoJson.optString("call_service_url");
            String duration = deployInfoJson.optString("call_service_duration");
            callService = new CallService(enable, url, duration);
        }

        NetCore core = NetCore.getNetCore();
        // Both NetCore lookups wait up to 5000 ms. The environment name comes from the first entry
        // of the environment list.
        String nameEn = core.getEnvInfo(5000L).getEnvList().get(0).getNameEn();

        String did = core.getClientInfo(5000L).getDid();

        return new ScreenInfo2(
                firstData.optString("screen_name"),
                firstData.optLong("screen_id"),
                firstData.optString("screen_label"),
                firstData.optString("screen_key"),
                firstData.optLong("bind_user_id"),
                did,
                firstData.optLong("device_uid"),
                orientation,
                isSupportRotate,
                hardLevel,
                shopId,
                shopName,
                ScreenInfo2.parsePlayState(firstData.optString("play_status")),
                ScreenInfo2.parseLinkmoveState(firstData.optString("sg_status")),
                firstData.optString("identified_tm"),
                autoStartup,
                nameEn,
                status,
                finalCallConfig,
                callService,
                finalQdmConfig,
                finalQxtConfig
        );
    }
}
