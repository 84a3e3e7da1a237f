/*
 * Stand-in for the app's server, which cannot be had (the README names it): a small working
 * replacement that runs in memory. These are its billing heads: an order for Pro through Alipay
 * or WeChat, and the store rating prompt. It is a billing stand-in: no Alipay or WeChat account
 * stands behind the orders, nothing is ever paid, and paysucceed is never sent.
 */
package driftserver;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PayHeads {
    // The Pro plans as the Pro page offers them (month = the plan index): price in yuan, months.
    public static final int[] PLAN_PRICES = {26, 68, 98};
    public static final int[] PLAN_MONTHS = {1, 3, 12};

    // Made-up merchant numbers: no real Alipay app or WeChat merchant stands behind them.
    public static final String ALIPAY_APP_ID = "2021000000000000";
    public static final String WECHAT_PARTNER_ID = "1900000000";
    public static final String WECHAT_KEY = "00000000000000000000000000000000";

    /**
     * 订单: always unpaid here.
     */
    public static class Order {
        public long id;
        public long uid;
        public String provider = ""; // alipay, wechat
        public String outTradeNo = "";
        public int plan;
        public int totalFen;
        public long createTime;
        public boolean paid = false;
    }

    /**
     * The group's state, one per hall.
     */
    public static class State {
        public List<Order> orders = new ArrayList<>();
        // The user's answer to the rating prompt (clickgoshopmarket type: 1 store, 2 support,
        // 0 close) and its channel.
        public Map<Long, Integer> shopMarketClicks = new HashMap<>();
        public Map<Long, String> shopMarketChannels = new HashMap<>();
    }

    public static void register(Hall hall) {
        Store store = hall.store;
        State state = new State();
        hall.pay = state;

        // payalipay {total (yuan), month (plan index)} -> {order_info}: the order string the
        // Alipay SDK (PayTask.payV2) takes.
        hall.register("payalipay", (c, data) -> {
            Order o = newOrder(store, state, c.uid, "alipay", data.getInt("month"), data.getInt("total") * 100);
            if (o == null) {
                c.reply("payalipay", 1, "订单金额有误");
                return;
            }
            JSONObject biz = new JSONObject();
            biz.put("out_trade_no", o.outTradeNo);
            biz.put("total_amount", String.format("%d.%02d", o.totalFen / 100, o.totalFen % 100));
            biz.put("subject", "Pro会员" + PLAN_MONTHS[o.plan] + "个月");
            biz.put("product_code", "QUICK_MSECURITY_PAY");
            biz.put("timeout_express", "30m");
            Map<String, String> params = new TreeMap<>();
            params.put("app_id", ALIPAY_APP_ID);
            params.put("biz_content", biz.toString());
            params.put("charset", "utf-8");
            params.put("format", "JSON");
            params.put("method", "alipay.trade.app.pay");
            params.put("sign_type", "RSA2");
            params.put("timestamp", Store.formatTime(System.currentTimeMillis()));
            params.put("version", "1.0");
            // A stand-in signature over the parameters; no Alipay key signs it.
            String sign = Base64.getEncoder().encodeToString(digest("SHA-256", join(params, false)));
            StringBuilder orderInfo = new StringBuilder(join(params, true));
            orderInfo.append("&sign=").append(URLEncoder.encode(sign, StandardCharsets.UTF_8));
            c.reply("payalipay", new JSONObject().put("order_info", orderInfo.toString()));
        });

        // paywechat {total (fen), month (plan index)} -> {prepayId, partnerId, timeStamp,
        // nonceStr, package, sign}: the fields of the WeChat SDK's PayReq, signed as WeChat app
        // payments are (MD5 over the sorted fields and the key), with a made-up key.
        hall.register("paywechat", (c, data) -> {
            Order o = newOrder(store, state, c.uid, "wechat", data.getInt("month"), data.getInt("total"));
            if (o == null) {
                c.reply("paywechat", 1, "订单金额有误");
                return;
            }
            Map<String, String> params = new TreeMap<>();
            params.put("appid", store.wxAppId);
            params.put("partnerid", WECHAT_PARTNER_ID);
            params.put("prepayid", "wx" + o.outTradeNo);
            params.put("package", "Sign=WXPay");
            params.put("noncestr", store.newToken());
            params.put("timestamp", String.valueOf(Store.now()));
            String sign = hex(digest("MD5", join(params, false) + "&key=" + WECHAT_KEY)).toUpperCase();
            JSONObject r = new JSONObject();
            r.put("prepayId", params.get("prepayid"));
            r.put("partnerId", params.get("partnerid"));
            r.put("timeStamp", params.get("timestamp"));
            r.put("nonceStr", params.get("noncestr"));
            r.put("package", params.get("package"));
            r.put("sign", sign);
            c.reply("paywechat", r);
        });

        // clickgoshopmarket {type, channel}: the user's answer to the rating prompt. No reply is
        // read.
        hall.register("clickgoshopmarket", (c, data) -> {
            state.shopMarketClicks.put(c.uid, data.getInt("type"));
            state.shopMarketChannels.put(c.uid, data.optString("channel"));
        });

        // getgoshopmarket {channel}: any non-empty answer makes the app show the rating prompt,
        // so "" once the user has answered it.
        hall.register("getgoshopmarket", (c, data) -> {
            if (state.shopMarketClicks.containsKey(c.uid)) {
                c.reply("getgoshopmarket", "");
                return;
            }
            c.reply("getgoshopmarket", new JSONObject().put("channel", data.optString("channel")));
        });
    }

    /**
     * An unpaid order for the plan, or null when the amount is not the plan's price.
     */
    public static Order newOrder(Store store, State state, long uid, String provider, int plan, int totalFen) {
        if (plan < 0 || plan >= PLAN_PRICES.length || totalFen != PLAN_PRICES[plan] * 100) {
            return null;
        }
        Order o = new Order();
        o.id = store.newId();
        o.uid = uid;
        o.provider = provider;
        o.plan = plan;
        o.totalFen = totalFen;
        o.createTime = Store.now();
        o.outTradeNo = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + o.id;
        state.orders.add(o);
        return o;
    }

    public static String join(Map<String, String> params, boolean encode) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(e.getKey()).append('=').append(encode ? URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8) : e.getValue());
        }
        return sb.toString();
    }

    public static byte[] digest(String algorithm, String text) throws Exception {
        return MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
