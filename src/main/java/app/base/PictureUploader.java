/*
 * Starts image uploads to object storage and sends each finished upload on to the feature that
 * asked for it. Each upload method decodes the file to get its size and builds an UploadTask whose
 * type selects the later handler. It derives a storage key from the user's uid and a timestamp,
 * then passes the task to ServerLoginApi.uploadImageWithCallback; the result comes back through
 * onUploadSuccess or onUploadFailure. Record-picture batches keep their context in instance
 * fields, which onUploadSuccess reads once the last picture of the batch is done. Chat uploads
 * also compute a display size from the current window through scaleSize.
 */
package app.base;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;

import app.model.Record;
import app.model.Tip;
import app.model2.LocationInfo;
import app.session.SessionManager;
import app.session.login.ServerLoginApi;
import app.storage.ToastUtil;
import app.util.file.VoiceRecorder;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton reached through instance or getInstance, so its queues and batch fields
 * are shared by every caller and by the upload callbacks.
 */
public class PictureUploader {

	public static final PictureUploader instance = new PictureUploader();

    /**
     * Tasks move from pendingTasks to uploadingTasks on the upload thread, and to the front of
     * finishedTasks on success; a failure only removes the task from uploadingTasks.
     */
    public LinkedList<UploadTask> pendingTasks;
    public LinkedList<UploadTask> uploadingTasks;
    public Thread uploadThread = null;
    public LinkedList<UploadTask> finishedTasks;
    public List<Tip> recordPictures;
    /**
     * Number of record pictures finished in the current batch; uploadRecordPictures resets it and
     * onUploadSuccess compares it with the batch size.
     */
    public int uploadedCount = 0;
    /**
     * recordId through pageCount hold the latest batch's arguments so throwBottle can receive them
     * after the last picture succeeds; each new batch overwrites them.
     */
    public String recordId;
    public TagManager.CurrentTag recordInfo;
    public String recordSource;
    public int pageIndex;
    public int pageSize;
    public int pageCount;

    /**
     * Type 1 chat upload whose itemId is read only by the chatMode 2 branch of onUploadSuccess.
     * path must name a file BitmapFactory can decode, because decodeFile returns null otherwise
     * and getWidth is called on the result.
     */
    public UploadTask uploadChatPictureWithItem(long fateId, String fileName, long itemId, String path, int destId) {
        Bitmap bmp = BitmapFactory.decodeFile(path);
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        Size scaled = scaleSize(new Size(width, height));

        LocationInfo info = AppManager.getInstance().getCurrentUser();
        // The unscaled size is kept next to the scaled one because the chat send calls in
        // onUploadSuccess take both.
        UploadTask task = new UploadTask(1, 0, path, new Size(width, height), scaled);
        task.extraText = fileName;
        task.bottleId = fateId;
        task.itemId = itemId;
        // The key hashes the user's uid, the destination id and the task's creation time, so
        // two pictures sent in different milliseconds get different keys.
        String key = "driftbottle/chat_picture/" + ToastUtil.hashKey(info.getUid() + "_" + destId + "_" + task.createTime) + ".jpg";
        Log.d("PictureMgr", "start upload to oss, type = " + task.type + ", path = " + task.path);
        // Single uploads pass a batch size of 1.
        ServerLoginApi.uploadImageWithCallback(key, task, 1);
        return task;
    }

    /**
     * Type 4 upload; rank, fateId and type are stored on the task and handed to
     * VoiceRecorder.sendRecording after success. The key has no destination id, so it varies only
     * with uid and creation time.
     */
    public UploadTask uploadVoiceFateBackground(int rank, long fateId, String path, int type) {
        Bitmap bmp = BitmapFactory.decodeFile(path);
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        Size scaled = scaleSize(new Size(width, height));

        LocationInfo info = AppManager.getInstance().getCurrentUser();
        UploadTask task = new UploadTask(4, 0, path, new Size(width, height), scaled);
        task.rank = rank;
        task.fateId = fateId;
        task.fateType = type;
        String key = "driftbottle/voicefate_bg_picture/" + ToastUtil.hashKey(info.getUid() + "_" + task.createTime) + ".jpg";
        Log.d("PictureMgr", "start upload to oss, type = " + task.type + ", path = " + task.path);
        ServerLoginApi.uploadImageWithCallback(key, task, 1);
        return task;
    }

    /**
     * Plain width and height pair; code in the outer class reads the private fields directly, as
     * scaleSize does.
     */
    public static class Size {

        private int width;
        private int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getHeight() {
            return height;
        }

        public int getWidth2() {
            return width;
        }
    }

    public PictureUploader() {
        pendingTasks = new LinkedList<>();
        uploadingTasks = new LinkedList<>();
        finishedTasks = new LinkedList<>();
        recordPictures = new ArrayList<>();
    }

    public static PictureUploader getInstance() {
        return instance;
    }

	/**
	 * Type 0 profile picture upload. The file is not decoded here, so both sizes are zero; on
	 * success the URL goes to the session as updatefaceurl.
	 */
	public void uploadHeadPicture(String path) {
	    UploadTask task = new UploadTask(0, 0, path, new Size(0, 0), new Size(0, 0));
        String baseUrl = "driftbottle/head/";
        LocationInfo currentUser = AppManager.getInstance().getCurrentUser();
        String key = baseUrl + ToastUtil.hashKey(currentUser.getUid() + "_" + task.createTime) + ".jpg";
        Log.d("PictureMgr", "start upload to oss, type = " + task.type + ", path = " + task.path);
        ServerLoginApi.uploadImageWithCallback(key, task, 1);
	}

    /**
     * Uploads a batch of record pictures and, once the last one succeeds, throws the bottle with
     * them. One timestamp serves the whole batch, so keys differ only by index. Example: three
     * pictures give keys hashed from T_0, T_1 and T_2, each task carries a batch size of 3, and
     * the third success calls throwBottle. With an empty list nothing is uploaded and throwBottle
     * is not reached from here.
     */
    public void uploadRecordPictures(List<LocalMedia> paths, String recordId, TagManager.CurrentTag info, String source, int pageIndex, int pageSize, int pageCount) {
        // The count and the Tip list are reset for each call, so they only describe the latest
        // batch.
        uploadedCount = 0;
        this.recordId = recordId;
        this.recordInfo = info;
        recordPictures.clear();
        this.recordSource = source;
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
        this.pageCount = pageCount;
        String baseUrl = "driftbottle/record_picture/";
        long timestamp = System.currentTimeMillis();
        long userId = AppManager.getInstance().getCurrentUser().getUid();
        for (int i = 0; i < paths.size(); i++) {
            LocalMedia item = paths.get(i);
            String key = baseUrl + userId + "/" + ToastUtil.hashKey(timestamp + "_" + i) + ".jpg";
            String path = item.getPath();
            Bitmap bmp = BitmapFactory.decodeFile(path);
            int width = bmp.getWidth();
            int height = bmp.getHeight();

            // Record pictures are not scaled, so scaledSize is zero; paths.size() travels with the
            // call so each success can compare against the batch size.
            ServerLoginApi.uploadImageWithCallback(key, new UploadTask(2, 0, path, new Size(width, height), new Size(0, 0)), paths.size());
            // Tips are added in index order with the same key the upload uses; this is the list
            // throwBottle receives.
            recordPictures.add(new Tip(i, key, width, height));
        }
    }

    /**
     * Same as uploadChatPictureWithItem, but it stores targetId, which the chatMode 1 branch of
     * onUploadSuccess passes to DriftBottleManager.sendMsg.
     */
    public UploadTask uploadChatPictureWithTarget(long bottleId, String fileName, long targetId, String path, int destId) {
        Bitmap bmp = BitmapFactory.decodeFile(path);
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        Size scaled = scaleSize(new Size(width, height));

        LocationInfo info = AppManager.getInstance().getCurrentUser();
        UploadTask task = new UploadTask(1, 0, path, new Size(width, height), scaled);
        task.extraText = fileName;
        task.bottleId = bottleId;
        task.targetId = targetId;
        String key = "driftbottle/chat_picture/" + ToastUtil.hashKey(info.getUid() + "_" + destId + "_" + task.createTime) + ".jpg";
        Log.d("PictureMgr", "start upload to oss, type = " + task.type + ", path = " + task.path);
        ServerLoginApi.uploadImageWithCallback(key, task, 1);
        return task;
    }

    /**
     * Type 1 upload without a target or item id, so those task fields stay 0.
     */
    public UploadTask uploadChatPicture(long bottleId, String fileName, String path, int destId) {
        Bitmap bmp = BitmapFactory.decodeFile(path);
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        Size scaled = scaleSize(new Size(width, height));

        LocationInfo info = AppManager.getInstance().getCurrentUser();
        UploadTask task = new UploadTask(1, 0, path, new Size(width, height), scaled);
        task.extraText = fileName;
        task.bottleId = bottleId;
        String key = "driftbottle/chat_picture/" + ToastUtil.hashKey(info.getUid() + "_" + destId + "_" + task.createTime) + ".jpg";
        Log.d("PictureMgr", "start upload to oss, type = " + task.type + ", path = " + task.path);
        ServerLoginApi.uploadImageWithCallback(key, task, 1);
        return task;
    }

    /**
     * Uses type 3, so success goes to KefuChatManager even though the key shares the chat_picture
     * prefix; the key hashes only the uid and the creation time.
     */
    public UploadTask uploadBottlePicture(long bottleId, String fileName, String path) {
        Bitmap bmp = BitmapFactory.decodeFile(path);
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        Size scaled = scaleSize(new Size(width, height));

        LocationInfo info = AppManager.getInstance().getCurrentUser();
        UploadTask task = new UploadTask(3, 0, path, new Size(width, height), scaled);
        task.extraText = fileName;
        task.bottleId = bottleId;
        String key = "driftbottle/chat_picture/" + ToastUtil.hashKey(info.getUid() + "_" + task.createTime) + ".jpg";
        Log.d("PictureMgr", "start upload to oss, type = " + task.type + ", path = " + task.path);
        ServerLoginApi.uploadImageWithCallback(key, task, 1);
        return task;
    }

    /**
     * Empties only the three task queues; the batch fields and recordPictures stay until the next
     * uploadRecordPictures.
     */
    public void clearTasks() {
        pendingTasks.clear();
        uploadingTasks.clear();
        finishedTasks.clear();
    }

    /**
     * Takes the newest pending task and puts it at the front of uploadingTasks. The loop has no
     * exit, so the thread lives as long as the process: one thread serves every login, and it
     * rests between looks so as not to hold a core.
     */
    public void startUploadThread() {
        // Once a thread has been stored, later calls return here and start no second loop.
        if (uploadThread != null) {
            return;
        }

        uploadThread = new Thread(() -> {

            while (true) {

                if (pendingTasks != null && pendingTasks.size() > 0) {

                    UploadTask task = pendingTasks.removeLast();
                    uploadingTasks.addFirst(task);

                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // Interrupting is the only way out of the loop; uploadThread keeps its
                    // reference afterwards, so a later startUploadThread call does not start a new
                    // loop.
                    return;
                }

            }

        });
        uploadThread.start();

    }

    /**
     * type:
     * 0 = head picture
     * 1 = drift bottle chat message
     * 2 = record picture
     * 3 = service chat message
     * 4 = voice fate background
     */
    public void onUploadFailure(String key, UploadTask task) {
        // Not synchronized, unlike onUploadSuccess; the chat handlers below receive the failed
        // task object itself.
        uploadingTasks.remove(task);
        if (task.type == 0) {

            ToastUtil.showToast("头像更新失败, 请重试", false);

        } else if (task.type == 1) {

            ChatManager.getInstance().onMessageStatusChanged(task);

        } else if (task.type == 2) {

            // A failed record picture leaves uploadedCount unchanged, so that batch's count cannot
            // reach its total and throwBottle is not called for it.
            IslandManager.getInstance().refreshRecordFragments(2);

        } else if (task.type == 3) {

            KefuChatManager.getInstance().markSendFailed(task);

        } else if (task.type == 4) {
            VoiceFateManager.getInstance().refreshPublishView();

        }

        Log.d("PictureMgr", "upload to oss failure, type = " + task.type + ", path = " + task.path);
    }

    /**
     * totalCount is read only for type 2. Each upload's own thread calls it, and a batch's
     * uploads often end together, so the count is taken under the lock.
     */
    public synchronized void onUploadSuccess(String previewUrl, UploadTask task, int totalCount) {

        try {

            Log.d("PictureMgr", "upload to oss ok, type = " + task.type + ", path = " + task.path);
            // upload server
            Log.d("PictureMgr", "start upload to server");
            // The task is moved to finishedTasks before dispatching, so it counts as finished even
            // when a branch below returns early.
            uploadingTasks.remove(task);
            finishedTasks.addFirst(task);

            // send server
            if (task.type == 0) { // faceurl

                // Only this branch can throw JSONException, which the catch logs and does not
                // rethrow.
                JSONObject data = new JSONObject();
                data.put("faceurl", previewUrl);
                data.put("timestamp", task.createTime);
                SessionManager.getInstance().sendMessage("updatefaceurl", data.toString());

            } else if (task.type == 1) { // chat message

                // ToastUtil.chatMode selects which manager owns task.bottleId; any other chatMode
                // value sends nothing.
                if (ToastUtil.chatMode == 0) {
                    Record record = ChatManager.getInstance().findChatById(task.bottleId);
                    // A missing chat, or one with ownerId 0, has no receiver, so the picture
                    // message is dropped after a toast.
                    if (record == null || record.ownerId == 0) {
                        ToastUtil.showToast("数据错误", false);
                        return;
                    }

                    ChatManager.getInstance().sendMessage(task.bottleId, task.extraText, record.ownerId, 1, previewUrl, task.originalSize, task.scaledSize);

                } else if (ToastUtil.chatMode == 1) {
                    Record record = DriftBottleManager.getInstance().getBottleByChatId(task.bottleId);
                    long receiverId;
                    // Without a stored record, the receiver falls back to the author of
                    // DriftManager's current bottle.
                    if (record == null) {
                        receiverId = DriftManager.getInstance().getCurrentBottle().getAuthorId();
                    } else {
                        receiverId = record.ownerId;
                    }
                    // A missing record counts as an error only when DriftBottleManager's mode is
                    // 1; in other modes the fallback receiver is used.
                    if ((record == null || record.ownerId == 0) && DriftBottleManager.getInstance().getMode() == 1) {
                        ToastUtil.showToast("数据错误", false);
                        return;
                    }

                    DriftBottleManager.getInstance().sendMsg(task.bottleId, task.extraText, task.targetId, receiverId, 1, previewUrl, task.originalSize, task.scaledSize);

                } else if (ToastUtil.chatMode == 2) {
                    Record record = VoiceFateManager2.getInstance().findSession(task.bottleId);
                    if (record == null || record.ownerId == 0) {
                        ToastUtil.showToast("数据错误", false);
                        return;
                    }

                    long receiverId = record.ownerId;
                    VoiceFateManager2.getInstance().sendMessage(task.bottleId, task.extraText, task.itemId, receiverId, 1, previewUrl, task.originalSize, task.scaledSize);
                }

            } else if (task.type == 2) { // record pictures

                // Example: with totalCount 3, the first two successes only count, and the third
                // makes uploadedCount equal 3, which calls throwBottle with the fields stored by
                // uploadRecordPictures.
                uploadedCount += 1;
                if (uploadedCount == totalCount) {
                    IslandManager.getInstance().throwBottle(recordId, recordPictures, recordInfo, recordSource, pageIndex, pageSize, pageCount);
                }

            } else if (task.type == 3) { // service chat message

                KefuChatManager.getInstance().sendMessage(task.bottleId, task.extraText, 1, previewUrl, task.originalSize, task.scaledSize);

            } else if (task.type == 4) {
                VoiceRecorder.getInstance().sendRecording(task.rank, task.fateId, previewUrl, task.fateType);
            }
        } catch (JSONException e) {

            e.printStackTrace();
        }

    }

    /**
     * Fits a picture into a square box whose side is 0.7714286 of the root view's width, keeping
     * the aspect ratio. Example with a root width of 1080: the side is (int)(1080 × 0.7714286) =
     * 833. A 1000×2000 picture (ratio 0.5) gives 416×833, because the compound assignment
     * truncates 416.5. A 2000×1000 picture gives 833×416, and a square one gives 833×833. It needs
     * a current activity whose root view has been laid out.
     */
    public Size scaleSize(Size size) {

        Activity activity = ActivityHolder.getInstance().getActivity();
        View rootView = activity.getWindow().getDecorView().getRootView();
        int rootWidth = rootView.getWidth();
        float ratio = (float)size.width / (float)size.height;
        int maxWidth = (int) (rootWidth * 0.7714286F);
        int maxHeight = maxWidth;
        if (ratio < 1) {
            maxHeight = maxWidth;
            maxWidth *= ratio;
        } else {
            maxHeight = (int) (maxWidth / ratio);
        }
        return new Size(maxWidth, maxHeight);

    }

    /**
     * Serializable holder that pairs a count with a list of picture strings.
     */
    public static class PictureSet implements Serializable {
        public int count;
        public List<String> pictures;

        public PictureSet(int count, List<String> pictures) {
            this.count = count;
            this.pictures = pictures;
        }
    }

    /**
     * Not static, so each task is created through a PictureUploader instance; type picks the
     * handler in onUploadSuccess and onUploadFailure, and createTime feeds the storage keys.
     */
    public class UploadTask {

        public int type; // 0 = faceurl, 1 = chat message, 2 = record picture
        public String path;
        public long createTime;
        private int rank;
        public long fateId;
        private int fateType;
        public Size originalSize;
        public String extraText; // 可能是文件名 可能是聊天文本
        public long bottleId;
        public long targetId;
        public long itemId;
        public Size scaledSize; // 聊天图片的大小

        /**
         * rank starts at 0 and only type 4 uploads overwrite it; createTime is taken in
         * milliseconds at construction.
         */
        public UploadTask(int type, int flags, String path, Size originalSize, Size scaledSize) {
            rank = 0;
            this.path = path;
            this.type = type;
            createTime = System.currentTimeMillis();
            this.originalSize = originalSize;
            this.scaledSize = scaledSize;
        }

        public String getPath() {
            return path;
        }
    }
}
