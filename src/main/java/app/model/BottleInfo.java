/*
 * Holds one bottle's display data, built by one of four constructors. One takes a message only;
 * the other three take an id. Each id-based constructor resolves location the same way: from the
 * current user for type 1, otherwise through ChatManager or DriftBottleManager, chosen by the
 * global ToastUtil.chatMode. Fields that a constructor does not set keep their defaults: "" for
 * the initialised strings, 0 or false for primitives, and null for the sizes.
 */
package app.model;

import app.base.ChatManager;
import app.base.DriftBottleManager;
import app.base.PictureUploader;
import app.base.AppManager;
import app.storage.ToastUtil;

public class BottleInfo {
    public long bottleId;
    public int type;
    public int kind;
    public int state;
    public int status;
    public long time;
    /**
     * The strings start as "" rather than null, so a constructor that skips them still yields
     * empty text.
     */
    public String name = "";

    public String content = "";
    public String summary = "";
    public String location = "";
    public String avatarUrl = "";
    public int level = 0;
    /**
     * sender and receiver are set only by the constructor that takes content; the others leave
     * them null.
     */
    public PictureUploader.Size sender;
    public PictureUploader.Size receiver;
    public boolean anonymous;
    public String remark = "";
    public long replyTime;
    public long likeCount;
    public boolean isRead;

    /**
     * Only remark and isRead are set, so ids and codes stay 0, location stays "", and no manager
     * is consulted.
     */
    public BottleInfo(String msg){
        remark = msg;
        isRead = true;
    }

    /**
     * For type 1 the location is the current user's address. Otherwise it comes from the record
     * with this id: from ChatManager when chatMode is 0, or from DriftBottleManager when it is
     * 1. Any other mode, or no match, leaves location as "".
     */
    public BottleInfo(long id, String name, int type, int state, long time, int kind, int status){
        this.bottleId = id;
        this.name = name;
        this.type = type;
        this.state = state;
        this.time = time;
        this.kind = kind;
        this.status = status;

        // 类型1取当前用户地址，其余按存储模式查找对应记录的地址
        if(this.type == 1){
            // getAddress is called directly on the current user, so a current user must exist
            // whenever a type 1 bottle is built.
            this.location = AppManager.getInstance().getCurrentUser().getAddress();
        }
        else {
            // chatMode is read at construction, so changing it later does not affect objects
            // already built.
            if(ToastUtil.chatMode == 0) {
                Record chat = ChatManager.getInstance().findChatById(id);
                if (chat != null) {
                    this.location = chat.address;
                }
            }
            else if(ToastUtil.chatMode == 1){
                Record bottle = DriftBottleManager.getInstance().getBottleByChatId(id);
                if(bottle != null){
                    this.location = bottle.address;
                }
            }
        }
    }

    public BottleInfo(long id, int type, int state, String content, long time, int kind, PictureUploader.Size sender, PictureUploader.Size receiver, int status){
        this.bottleId = id;
        this.type = type;
        this.state = state;

        // The text passed as content is stored in summary, while content itself stays "".
        this.summary = content;
        this.time = time;
        this.kind = kind;
        this.sender = sender;
        this.receiver = receiver;
        this.status = status;

        // Location is resolved the same way as in the constructor that takes a name.
        if(this.type == 1){
            this.location = AppManager.getInstance().getCurrentUser().getAddress();
        }
        else {
            if(ToastUtil.chatMode == 0) {
                Record chat = ChatManager.getInstance().findChatById(id);
                if (chat != null) {
                    this.location = chat.address;
                }
            }
            else if(ToastUtil.chatMode == 1){
                Record bottle = DriftBottleManager.getInstance().getBottleByChatId(id);
                if(bottle != null){
                    this.location = bottle.address;
                }
            }
        }
    }

    public BottleInfo(long id, String avatar, int level, int type, int state, long time, int kind, int status){
        this.bottleId = id;
        // avatarUrl and level are set only here; the other constructors leave them as "" and 0.
        this.avatarUrl = avatar;
        this.level = level;
        this.type = type;
        this.state = state;
        this.time = time;
        this.kind = kind;
        this.status = status;

        // Location is resolved the same way as in the other id-based constructors.
        if(this.type == 1){
            this.location = AppManager.getInstance().getCurrentUser().getAddress();
        }
        else {
            if(ToastUtil.chatMode == 0) {
                Record chat = ChatManager.getInstance().findChatById(id);
                if (chat != null) {
                    this.location = chat.address;
                }
            }
            else if(ToastUtil.chatMode == 1){
                Record bottle = DriftBottleManager.getInstance().getBottleByChatId(id);
                if(bottle != null){
                    this.location = bottle.address;
                }
            }
        }
    }
}
