/*
 * Stand-in for the app's server, which cannot be had (the README names it): a small working
 * replacement that runs in memory. These are its user heads: the hall login, ping, the user
 * info, the profile and privacy edits, the bindings, the usage reports and the account's end.
 */
package driftserver;

import org.json.JSONObject;

public class UserHeads {

    public static void register(Hall hall) {
        Store store = hall.store;

        // loginhall {token, uid, newbottleid} -> the own user (AppManager.parseUser with own
        // fields) and the unread state. A socket already logged in as this user is told to close.
        hall.register("loginhall", (c, data) -> {
            Store.User u = store.userByToken(data.getLong("uid"), data.getString("token"));
            if (u == null) {
                c.reply("loginhall", 1, "登录已失效,请重新登录");
                return;
            }
            Hall.Conn old = hall.online.get(u.uid);
            if (old != null && old != c) {
                old.reply("forceclose", new JSONObject());
                old.uid = 0;
            }
            c.uid = u.uid;
            hall.online.put(u.uid, c);
            store.refreshDay(u);
            JSONObject user = userJson(store, u, u.uid);
            user.put("notify_new_bottle_unread_num", hasNewBottle(store, u.uid, data.optLong("newbottleid")));
            c.reply("loginhall", user);
        });

        hall.register("ping", (c, data) -> c.reply("ping", ""));

        // getuserinfo {uid} -> the user as others see it, with focused and can_chat_private.
        hall.register("getuserinfo", (c, data) -> {
            Store.User u = store.users.get(data.getLong("uid"));
            if (u == null || u.deleted) {
                c.reply("getuserinfo", 1, "用户不存在");
                return;
            }
            JSONObject user = userJson(store, u, c.uid);
            user.put("focused", store.follows(c.uid, u.uid));
            user.put("can_chat_private", canChatPrivate(store, c.uid, u));
            c.reply("getuserinfo", user);
        });

        hall.register("modifynickname", (c, data) -> {
            String nickname = data.getString("nickname").trim();
            if (nickname.length() == 0 || nickname.length() > 16) {
                c.reply("modifynickname", 1, "昵称长度需为1到16个字");
                return;
            }
            c.user().nickname = nickname;
            c.reply("modifynickname", new JSONObject().put("nickname", nickname));
        });

        hall.register("modifysex", (c, data) -> {
            int sex = data.getInt("sex");
            if (sex < 0 || sex > 2) {
                c.reply("modifysex", 1, "性别无效");
                return;
            }
            c.user().sex = sex;
            c.reply("modifysex", new JSONObject().put("sex", sex));
        });

        // No reply is read for these three; the festival scenes (all but 0, as PopupChangeIsland
        // offers them) are for Pro only.
        hall.register("updateconstellation", (c, data) -> c.user().constellation = data.getString("constellation"));
        hall.register("updatehobby", (c, data) -> c.user().hobby = data.getString("hobby"));
        hall.register("select_scene_option", (c, data) -> {
            int option = data.getInt("scene_option");
            if (option != 0 && !c.user().isPro()) {
                c.reply("select_scene_option", 1, "开通Pro会员后才能选择");
                return;
            }
            c.user().sceneOption = option;
        });

        // updatefaceurl {faceurl (the object key just uploaded), timestamp} -> {faceurl} as a URL.
        hall.register("updatefaceurl", (c, data) -> {
            String key = data.getString("faceurl");
            if (!store.objects.containsKey(key)) {
                c.reply("updatefaceurl", 1, "头像上传失败,请重试");
                return;
            }
            c.user().imgurl = store.objectUrl(key);
            c.reply("updatefaceurl", new JSONObject().put("faceurl", c.user().imgurl));
        });

        hall.register("changechatprivatetype", (c, data) -> {
            int type = data.getInt("type");
            if (type < 0 || type > 2) {
                c.reply("changechatprivatetype", 1, "设置无效");
                return;
            }
            c.user().chatPrivateType = type;
            c.reply("changechatprivatetype", new JSONObject().put("type", type));
        });

        hall.register("changelocationprivatetype", (c, data) -> {
            int type = data.getInt("type");
            if (type < 0 || type > 1) {
                c.reply("changelocationprivatetype", 1, "设置无效");
                return;
            }
            c.user().locationPrivateType = type;
            c.reply("changelocationprivatetype", new JSONObject().put("type", type));
        });

        // select_sex_option {sex_option, type 0 drift / 1 voice fate}: boys or girls only for Pro.
        hall.register("select_sex_option", (c, data) -> {
            int option = data.getInt("sex_option");
            int type = data.getInt("type");
            if (option < 0 || option > 2 || type < 0 || type > 1) {
                c.reply("select_sex_option", 1, "设置无效");
                return;
            }
            if (option != 0 && !c.user().isPro()) {
                c.reply("select_sex_option", 1, "开通Pro会员后才能选择");
                return;
            }
            if (type == 0) {
                c.user().sexOptionDrift = option;
            } else {
                c.user().sexOptionVoiceFate = option;
            }
            c.reply("select_sex_option", new JSONObject().put("sex_option", option).put("type", type));
        });

        hall.register("updateregid", (c, data) -> {
            c.user().regId = data.getString("regid");
            c.user().regType = data.optInt("regtype");
        });

        hall.register("setusetime", (c, data) -> {
            c.user().useTime += data.getLong("usetime");
            c.user().channel = data.optString("channel", c.user().channel);
        });

        // report {id, content, type}: kept; no reply is read.
        hall.register("report", (c, data) -> {
            Store.Report r = new Store.Report();
            r.uid = c.uid;
            r.id = data.getLong("id");
            r.content = data.getString("content");
            r.type = data.getInt("type");
            r.createTime = Store.now();
            store.reports.add(r);
        });

        // bindqq {openid} -> {openid, code}: 0 bound to this account, 1 the openid has its own
        // account, which the app then logs into.
        hall.register("bindqq", (c, data) -> {
            String openid = data.getString("openid");
            Long owner = store.qqOpenids.get(openid);
            int code = 0;
            if (owner != null && owner != c.uid) {
                code = 1;
            } else {
                store.qqOpenids.remove(c.user().qqOpenid);
                c.user().qqOpenid = openid;
                store.qqOpenids.put(openid, c.uid);
            }
            c.reply("bindqq", new JSONObject().put("openid", openid).put("code", code));
        });

        hall.register("bindwechat", (c, data) -> {
            String openid = data.getString("openid");
            String unionid = data.optString("unionid");
            Long owner = store.wechatOpenids.get(openid);
            int code = 0;
            if (owner != null && owner != c.uid) {
                code = 1;
            } else {
                store.wechatOpenids.remove(c.user().wechatOpenid);
                c.user().wechatOpenid = openid;
                c.user().wechatUnionid = unionid;
                store.wechatOpenids.put(openid, c.uid);
            }
            c.reply("bindwechat", new JSONObject().put("openid", openid).put("unionid", unionid).put("code", code));
        });

        // getmobilecode {mobile}: a six-digit code for binding that number. No SMS goes out
        // here: the code is kept on the user, where the number's owner would read it. No reply
        // is read but an error.
        hall.register("getmobilecode", (c, data) -> {
            String mobile = data.getString("mobile");
            if (!mobile.matches("^1\\d{10}$")) {
                c.reply("getmobilecode", 1, "手机号无效");
                return;
            }
            c.user().codeTel = mobile;
            c.user().telCode = String.format("%06d", store.random.nextInt(1000000));
        });

        // bindmobile {mobile, code (the one getmobilecode sent to it)} -> {mobile, code}, as
        // bindqq.
        hall.register("bindmobile", (c, data) -> {
            String mobile = data.getString("mobile");
            if (!mobile.matches("^1\\d{10}$")) {
                c.reply("bindmobile", 1, "手机号无效");
                return;
            }
            if (!mobile.equals(c.user().codeTel) || !data.optString("code").equals(c.user().telCode)) {
                c.reply("bindmobile", 1, "验证码错误");
                return;
            }
            c.user().telCode = "";
            Long owner = store.phones.get(mobile);
            int code = 0;
            if (owner != null && owner != c.uid) {
                code = 1;
            } else {
                store.phones.remove(c.user().tel);
                c.user().tel = mobile;
                store.phones.put(mobile, c.uid);
            }
            c.reply("bindmobile", new JSONObject().put("mobile", mobile).put("code", code));
        });

        // deleteaccount {}: the account and its logins are gone, its bottles leave the sea.
        hall.register("deleteaccount", (c, data) -> {
            Store.User u = c.user();
            u.deleted = true;
            u.token = "";
            store.guests.remove(u.guestUuid);
            store.phones.remove(u.tel);
            store.qqOpenids.remove(u.qqOpenid);
            store.wechatOpenids.remove(u.wechatOpenid);
            store.seaBottles.values().removeIf(b -> b.uid == u.uid);
            c.reply("deleteaccount", new JSONObject());
            hall.online.remove(u.uid);
            c.uid = 0;
        });
    }

    /**
     * The user as AppManager.parseUser reads it. For the user himself (viewer == uid) the own
     * fields come too: tel, the day's counts, the options and Pro. Others see no location when
     * it is hidden.
     */
    public static JSONObject userJson(Store store, Store.User u, long viewer) throws Exception {
        boolean own = viewer == u.uid;
        boolean showLocation = own || u.locationPrivateType == 0;
        int bottleNum = 0;
        for (Store.Bottle b : store.bottles.values()) {
            if (b.uid == u.uid && !b.deleted) {
                bottleNum++;
            }
        }
        int topicFocusNum = 0;
        for (Store.TopicFocus t : store.topicFocuses) {
            if (t.uid == u.uid) {
                topicFocusNum++;
            }
        }
        int focusNum = 0;
        int focusedNum = 0;
        for (Store.Follow f : store.follows) {
            if (f.uid == u.uid) {
                focusNum++;
            }
            if (f.toUid == u.uid) {
                focusedNum++;
            }
        }
        JSONObject o = new JSONObject();
        o.put("uid", u.uid);
        o.put("sex", u.sex);
        o.put("imgurl", u.imgurl);
        o.put("nickname", u.nickname);
        o.put("birthday", u.birthday);
        o.put("bottlenum", bottleNum);
        o.put("lovenum", u.loveNum);
        o.put("praisenum", u.praiseNum);
        o.put("topic_focus_num", topicFocusNum);
        o.put("commentnum", u.commentNum);
        o.put("chat_info_num", store.hasChat(u.uid, 0));
        o.put("chat_drift_info_num", store.hasChat(u.uid, 1));
        o.put("chat_voicefate_info_num", store.hasChat(u.uid, 2));
        o.put("notify_love_num", u.notifyLoveNum);
        o.put("notify_comment_num", u.notifyCommentNum);
        o.put("notify_praise_num", u.notifyPraiseNum);
        o.put("notify_love_num_vf", u.notifyLoveNumVf);
        o.put("notify_love_unread_num", u.notifyLoveUnread);
        o.put("notify_comment_unread_num", u.notifyCommentUnread);
        o.put("notify_praise_unread_num", u.notifyPraiseUnread);
        o.put("notify_focused_unread_num", u.notifyFocusedUnread);
        o.put("notify_love_unread_num_vf", u.notifyLoveUnreadVf);
        // loginhall sets it from the newbottleid the app sends.
        o.put("notify_new_bottle_unread_num", false);
        o.put("focusednum", focusedNum);
        o.put("focusnum", focusNum);
        o.put("chat_private_type", u.chatPrivateType);
        o.put("has_black", store.hasBlack(u.uid));
        o.put("location_private_type", u.locationPrivateType);
        o.put("latitude", showLocation ? u.latitude : "");
        o.put("longitude", showLocation ? u.longitude : "");
        o.put("hobby", u.hobby);
        o.put("constellation", u.constellation);
        o.put("answernum", u.answerNum);
        o.put("open_id", u.wechatOpenid);
        o.put("open_id_qq", u.qqOpenid);
        o.put("reg_id", own ? u.regId : "");
        if (own) {
            o.put("tel", u.tel);
            o.put("throw_count", u.throwCount);
            o.put("pick_count", u.pickCount);
            o.put("publish_voice_count", u.publishVoiceCount);
            o.put("follow_voice_count", u.followVoiceCount);
            o.put("voicefate_picbg_count", u.voicefatePicbgCount);
            o.put("sex_option_drift", u.sexOptionDrift);
            o.put("sex_option_voice_fate", u.sexOptionVoiceFate);
            o.put("scene_option", u.sceneOption);
            o.put("pro_member", u.isPro());
            o.put("pro_product", u.proProduct);
            o.put("pro_member_create_at", u.proMemberCreateAt);
            o.put("pro_member_end_at", u.proMemberEndAt);
        }
        return o;
    }

    /**
     * A bottle of someone else on the island newer than the newest the app has seen.
     */
    public static boolean hasNewBottle(Store store, long uid, long newBottleId) {
        for (Store.Bottle b : store.bottles.values()) {
            if (b.uid != uid && !b.deleted && b.id > newBottleId && b.systemOpen == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 0 everyone, 1 people who follow u, 2 mutual follows; a block either way shuts it.
     */
    public static boolean canChatPrivate(Store store, long viewer, Store.User u) {
        if (store.blocked(viewer, u.uid)) {
            return false;
        }
        if (u.chatPrivateType == 1) {
            return store.follows(viewer, u.uid);
        }
        if (u.chatPrivateType == 2) {
            return store.follows(viewer, u.uid) && store.follows(u.uid, viewer);
        }
        return true;
    }
}
