/*
 * Stand-in for the app's server, which cannot be had (the README names it): a small working
 * replacement that runs in memory. These are its sea heads: throwing a drift bottle, picking
 * one of someone else's, and throwing a picked one back.
 */
package driftserver;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class BottleHeads {

    public static void register(Hall hall) {
        Store store = hall.store;

        // driftbottle {msg | voice_url (object key), msglen, msgtype 0 text / 1 voice, clientid}
        // -> {bottleid, clientid, time}. Each throw spends one of the day's throw_count.
        hall.register("driftbottle", (c, data) -> {
            Store.User u = c.user();
            store.refreshDay(u);
            if (u.throwCount <= 0) {
                c.reply("driftbottle", 1, "今日扔瓶次数已用完");
                return;
            }
            Store.SeaBottle b = new Store.SeaBottle();
            b.msgType = data.getInt("msgtype");
            if (b.msgType == 0) {
                b.msg = data.getString("msg");
                if (b.msg.trim().length() == 0) {
                    c.reply("driftbottle", 1, "不能发布空白信息");
                    return;
                }
            } else if (b.msgType == 1) {
                b.voiceUrl = data.getString("voice_url");
            } else {
                c.reply("driftbottle", 1, "瓶子类型无效");
                return;
            }
            u.throwCount--;
            b.id = store.newId();
            b.uid = u.uid;
            b.clientId = data.getString("clientid");
            b.msgLen = data.getInt("msglen");
            b.createTime = Store.now();
            store.seaBottles.put(b.id, b);
            c.reply("driftbottle", new JSONObject().put("bottleid", b.id).put("clientid", b.clientId).put("time", b.createTime));
        });

        // getdriftbottle {} -> a floating bottle of someone else that this user has not picked
        // before, of the sex he chose (sex_option_drift), with its thrower and the URL of its voice;
        // "" when the sea has none for him (DriftManager.onBottleReceived). Each pick spends one
        // of pick_count.
        hall.register("getdriftbottle", (c, data) -> {
            Store.User u = c.user();
            store.refreshDay(u);
            if (u.pickCount <= 0) {
                c.reply("getdriftbottle", 1, "今日次数已用完");
                return;
            }
            u.pickCount--;
            List<Store.SeaBottle> found = new ArrayList<>();
            for (Store.SeaBottle b : store.seaBottles.values()) {
                Store.User owner = store.users.get(b.uid);
                if (b.uid == u.uid || b.pickerUid != 0 || b.pickedBy.contains(u.uid) || store.blocked(u.uid, b.uid)) {
                    continue;
                }
                if (u.sexOptionDrift != 0 && owner.sex != u.sexOptionDrift) {
                    continue;
                }
                found.add(b);
            }
            if (found.size() == 0) {
                c.reply("getdriftbottle", "");
                return;
            }
            Store.SeaBottle b = found.get(store.random.nextInt(found.size()));
            b.pickerUid = u.uid;
            b.pickedBy.add(u.uid);
            Store.User owner = store.users.get(b.uid);
            JSONObject o = new JSONObject();
            o.put("bottleid", b.id);
            o.put("uid", owner.uid);
            o.put("nickname", owner.nickname);
            o.put("faceurl", owner.imgurl);
            o.put("msg", b.msg);
            o.put("voice_url", store.objectUrl(b.voiceUrl));
            o.put("msg_type", b.msgType);
            o.put("msglen", b.msgLen);
            o.put("create_time", b.createTime);
            c.reply("getdriftbottle", o);
        });

        // backdriftbottle {bottleid}: the picker throws it back; it floats again. No reply is read.
        hall.register("backdriftbottle", (c, data) -> {
            Store.SeaBottle b = store.seaBottles.get(data.getLong("bottleid"));
            if (b != null && b.pickerUid == c.uid) {
                b.pickerUid = 0;
            }
        });
    }
}
