/*
 * Edits the current user's profile as returned by AppManager.getCurrentUser(): nickname, sex,
 * constellation, hobbies, address and avatar. onCreateView fills the views and wires each tap.
 * Taps open an avatar preview, a crop-and-compress picker whose result goes to PictureUploader,
 * the name and hobby fragments pushed onto the back stack, and wheel pickers that write sex and
 * constellation through AppManager. The zodiacs and genders lists are filled in onCreateView and
 * cleared in onDestroyView, so the pickers work only while the view exists. refreshProfile and
 * refreshNickname repaint parts of the view after outside changes. Closing the view rebinds the
 * fragment tagged "user_my_info_frag" and calls activity.onMineInfoClosed().
 */
package app.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.fragment.app.FragmentTransaction;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.luck.picture.lib.PictureSelectionModel;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.style.PictureSelectorUIStyle;
import app.AppConfig;
import app.base.ActivityHolder;
import app.base.DriftInputFragment;
import app.base.PictureUploader;
import app.base.AppManager;
import app.model2.LocationInfo;
import app.storage.LocationHelper;
import app.storage.ToastUtil;

import com.callevex.driftbottle.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MineInfoFragment extends DriftInputFragment {
    public ImageView avatarView;
    public static final String TAG = MineInfoFragment.class.getSimpleName();
    public String logTag = "MineInfoFragment";
    /**
     * Holds the twelve constellation names in the order they are added, so the picker's options1
     * index reads the chosen name directly.
     */
    public ArrayList<String> zodiacs = new ArrayList<>();
    /**
     * Index 0 is "男" and index 1 is "女". showGenderPicker sends options1 + 1, which gives the sex
     * codes 1 and 2 that onCreateView checks.
     */
    public ArrayList<String> genders = new ArrayList<>();


    public static String getClassTag() {
        return TAG;
    }

    public static class AvatarCallback implements OnResultCallbackListener<com.luck.picture.lib.entity.LocalMedia> {

        /**
         * A weak reference, so a picker result that arrives after the view is gone skips only the
         * image load. The path is still stored and uploaded.
         */
        public WeakReference<ImageView> imageRef;

        public AvatarCallback(ImageView imageView) {
            imageRef= new WeakReference<>(imageView);
        }

        @Override
        public void onCancel() {
            // Cancelling stores nothing and uploads nothing.
            Log.i(getClassTag(), "PictureSelector Cancel");
        }


        /**
         * Only the last item's compressed path is kept. An empty result leaves the path as
         * "", and that empty path is still stored and uploaded below.
         */
        @Override
        public void onResult(List<com.luck.picture.lib.entity.LocalMedia> result) {
            String path = "";
            for (com.luck.picture.lib.entity.LocalMedia media : result) {
                Log.i(getClassTag(), "是否压缩:" + media.isCompressed());
                Log.i(getClassTag(), "压缩:" + media.getCompressPath());
                Log.i(getClassTag(), "原图:" + media.getPath());
                Log.i(getClassTag(), "绝对路径:" + media.getRealPath());
                Log.i(getClassTag(), "是否裁剪:" + media.isCut());
                Log.i(getClassTag(), "裁剪:" + media.getCutPath());
                Log.i(getClassTag(), "是否开启原图:" + media.isOriginal());
                Log.i(getClassTag(), "原图路径:" + media.getOriginalPath());
                Log.i(getClassTag(), "Android Q 特有Path:" + media.getAndroidQToPath());
                Log.i(getClassTag(), "Size: " + media.getSize());
                path = media.getCompressPath();
                Log.i("MMM", "onResult: " + media.toString());
            }

            // Glide draws the picked file with island_head as the placeholder while loading.
            if (imageRef.get() != null)
            {
                ((com.bumptech.glide.RequestBuilder) com.bumptech.glide.Glide.with(imageRef.get().getContext()).load(path).placeholder(R.mipmap.island_head)).into(imageRef.get());
            }

            // Stores the path on the current user before the upload starts, so readers of the
            // avatar path see the new file at once.
            AppManager.getInstance().getCurrentUser().setAvatarPath(path);

            PictureUploader.getInstance().uploadHeadPicture(path);
        }
    }
    /**
     * Picks one image (selection mode 1) and returns on the first tap. The image is compressed at
     * quality 80 and cropped freely under a circular dimmed layer. The callback is bound to
     * avatarView, which onCreateView assigns, so this must run after onCreateView.
     */
    public void showAvatarPicker()
    {
        PictureSelectionModel selectionModel = PictureSelector.create(this).openGallery(com.luck.picture.lib.config.PictureMimeType.ofImage());
        selectionModel.imageEngine(AppConfig.getImageEngine());
        selectionModel.setPictureUIStyle(PictureSelectorUIStyle.ofSelectTotalStyle());
        selectionModel.selectionMode(1);
        selectionModel.isSingleDirectReturn(true);
        selectionModel.isCompress(true);
        selectionModel.compressQuality(80);
        selectionModel.isEnableCrop(true);
        selectionModel.freeStyleCropEnabled(true);
        selectionModel.circleDimmedLayer(true);
        selectionModel.isDragFrame(true);
        selectionModel.forResult(new AvatarCallback(this.avatarView));
    }

    /**
     * Shows the settinglayout overlay. The first button hides it and stops the imageView110
     * animation. The second hides it and opens the system location settings with request code 302
     * through the activity, so the result arrives at the activity and not at this fragment.
     */
    public void setupSettingsPanel()
    {
        ConstraintLayout layout = rootView.findViewById(R.id.settinglayout);
        layout.setVisibility(View.VISIBLE);

        ImageView imageView = rootView.findViewById(R.id.imageView62);
        imageView.setOnClickListener(v -> {

            layout.setVisibility(View.INVISIBLE);

            ImageView loadingImage = rootView.findViewById(R.id.imageView110);
            loadingImage.clearAnimation();
        });

        ImageView openSettingsLocation = rootView.findViewById(R.id.imageView63);
        openSettingsLocation.setOnClickListener(v -> {
            layout.setVisibility(View.INVISIBLE);
            Intent i = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS );
            activity.startActivityForResult(i, 302);
        });
    }

    /**
     * Re-reads nickname and hobbies from the current user. This method does not hop threads, so it
     * must be called on the UI thread.
     */
    public void refreshProfile()
    {
        LocationInfo userInfo = AppManager.getInstance().getCurrentUser();
        TextView textview = rootView.findViewById(R.id.textView46);
        textview.setText(userInfo.getNickname());

        String[] hobbies = AppManager.getInstance().getHobbyNames(userInfo.getStreet());
        String str = "";

        // Join the hobby names with " | " separators
        for (int i = 0; i < hobbies.length; i++) {
            if (hobbies[i] != null && hobbies[i].length() > 0)
                str += hobbies[i];
            // A separator is added only when the next name is non-empty. Example: {"A", "", "C"}
            // gives "A" at i=0, nothing and then " | " at i=1, and "C" at i=2, so the result is "A
            // | C".
            if (i != hobbies.length - 1) {
                if (hobbies[i + 1] != null && hobbies[i + 1].length() > 0)
                    str += " | ";
            }
        }
        // When every name is empty, textView17 keeps whatever text it already had.
        if (str.length() > 0) {
            TextView hobbiesTextView = rootView.findViewById(R.id.textView17);
            hobbiesTextView.setText(str);

            hobbiesTextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        }
    }

    public void stopAvatarAnimation()
    {
        ImageView img = rootView.findViewById(R.id.imageView110);
        // The animation is cleared only when LocationHelper.requestLocation returns true.
        if (LocationHelper.requestLocation(activity, img)) {
            img.clearAnimation();
        }
    }

    public void refreshNickname()
    {
        // Despite its name, this method repaints the address. It posts to the UI thread, so it can
        // be called from any thread.
        activity.runOnUiThread(() -> {
            String address = AppManager.getInstance().getCurrentUser().getAddress();
            // An empty address leaves the address text, the animation and the textView20 label
            // unchanged.
            if (address.length() > 0)
            {
                TextView addressView = rootView.findViewById(R.id.textView19);
                addressView.setText(address);
                addressView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

                ImageView img = rootView.findViewById(R.id.imageView110);
                img.clearAnimation();

                TextView locationTextView = rootView.findViewById(R.id.textView20);
                locationTextView.setVisibility(View.INVISIBLE);
            }
        });
    }

    public void showZodiacPicker()
    {
        OptionsPickerBuilder btnListener = new OptionsPickerBuilder(activity, (options1, option2, options3, v) -> {
            TextView textview = rootView.findViewById(R.id.textView52);
            // options1 indexes zodiacs. The name is shown bold and sent to
            // AppManager.updateConstellation.
            String item = zodiacs.get(options1);
            textview.setText(item);
            textview.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

            AppManager.getInstance().updateConstellation(item);
        });
        btnListener.setSubmitText("确定");
        btnListener.setCancelText("取消");
        btnListener.setCyclic(false, false, false);
        OptionsPickerView wheelOptions = btnListener.build();

        wheelOptions.setPicker(zodiacs);
        wheelOptions.show();
    }

    public void openHobbyFragment()
    {
        // Uses add and not replace, so this view stays under HobbyFragment and the back key
        // returns to it.
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.add(ActivityHolder.getInstance().getActivity().getContainerId(), new HobbyFragment(), "frag_modify_hobby");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(logTag, "onActivityCreated: ");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(logTag, "onAttach: ");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(logTag, "onCreate: ");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_mine_info, container, false);
        // Takes the activity from ActivityHolder, not from the fragment host. Later methods and
        // onDestroyView use this field.
        activity = ActivityHolder.getInstance().getActivity();

        rootView.findViewById(R.id.imageView21).setOnClickListener(v -> {
            closePublishFragment();
        });

        LocationInfo userInfo = AppManager.getInstance().getCurrentUser();
        // avatarView must be set here before showAvatarPicker passes it to AvatarCallback.
        avatarView = rootView.findViewById(R.id.img_toux);
        // Previews the current avatar from userInfo.getFaceUrl(), using the user object read once
        // when the view was created.
        avatarView.setOnClickListener(v-> {

            List<com.luck.picture.lib.entity.LocalMedia> medias = new ArrayList<>();
            com.luck.picture.lib.entity.LocalMedia m = new com.luck.picture.lib.entity.LocalMedia();
            m.setPath(userInfo.getFaceUrl());
            medias.add(m);

            // Opens a full-screen preview at index 0 of a one-item list, with downloading turned
            // off.
            PictureSelectionModel selectionModel = PictureSelector.create(ActivityHolder.getInstance().getActivity()).themeStyle(R.style.picture_default_style);
            selectionModel.setRequestedOrientation(-1);
            selectionModel.isNotPreviewDownload(true);
            selectionModel.imageEngine(AppConfig.getImageEngine());
            selectionModel.openExternalPreview(0, medias);
        });

        // ToastUtil.loadAvatar fills avatarView with the current avatar image.
        ToastUtil.loadAvatar(avatarView);

        ImageView fresh = rootView.findViewById(R.id.imageView100);
        fresh.setOnClickListener(v -> {
            showAvatarPicker();
        });

        TextView textview = rootView.findViewById(R.id.textView46);
        textview.setText(userInfo.getNickname());

        TextView genderText = rootView.findViewById(R.id.textView50);
        // Only codes 1 and 2 set the gender text. Any other value leaves the layout's default
        // text.
        if (userInfo.getSex() == 1) {
            genderText.setText("男");
            genderText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        }
        else if (userInfo.getSex() == 2) {
            genderText.setText("女");
            genderText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        }

        textview.setOnClickListener(v->{
            openNameFragment();
        });

        ImageView textImage = rootView.findViewById(R.id.imageView102);
        textImage.setOnClickListener(v->{
            openNameFragment();
        });

        genderText.setOnClickListener(v->{
            // Reads sex from AppManager at tap time, not from the userInfo captured earlier.
            if (AppManager.getInstance().getCurrentUser().getSex() > 0) return;
            showGenderPicker();
        });
        ImageView genderImage = rootView.findViewById(R.id.imageView104);
        genderImage.setVisibility(View.VISIBLE);
        // Any positive code hides the edit arrow, and the genderText listener then ignores taps,
        // so the picker cannot be opened from the text.
        if (userInfo.getSex() > 0)
        {
            // 已经选取过性别了，不可修改
            genderImage.setVisibility(View.INVISIBLE);
        }

        // This listener has no sex check. The arrow is hidden when sex is positive, and
        // showGenderPicker hides it after a pick.
        genderImage.setOnClickListener(v->{
            showGenderPicker();
        });
        // Filled on each onCreateView and cleared in onDestroyView, so re-creating the view does
        // not duplicate entries.
        genders.add("男");
        genders.add("女");

        // textview now points at the constellation label. The country-code check below writes to
        // this label too.
        textview = rootView.findViewById(R.id.textView52);
        textview.setOnClickListener(v -> {
            showZodiacPicker();
        });
        ImageView starImage = rootView.findViewById(R.id.imageView106);
        starImage.setOnClickListener(v->{
            showZodiacPicker();
        });

        // When getCountryCode() is non-empty, its value is shown on the constellation label.
        String str = userInfo.getCountryCode();
        if (str.length() > 0) {
            textview.setText(str);
            textview.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        }

        zodiacs.add("水瓶座");
        zodiacs.add("双鱼座");
        zodiacs.add("白羊座");
        zodiacs.add("金牛座");
        zodiacs.add("双子座");
        zodiacs.add("巨蟹座");
        zodiacs.add("狮子座");
        zodiacs.add("处女座");
        zodiacs.add("天秤座");
        zodiacs.add("天蝎座");
        zodiacs.add("射手座");
        zodiacs.add("摩羯座");

        ImageView bugelImage = rootView.findViewById(R.id.imageView108);
        bugelImage.setOnClickListener(v->{
            openHobbyFragment();
        });

        // Uses the same joining rule as refreshProfile, so "A", "", "C" becomes "A | C".
        String[] hobbies = AppManager.getInstance().getHobbyNames(userInfo.getStreet());
        str = "";

        for (int i = 0; i < hobbies.length; i++) {
            if (hobbies[i] != null && hobbies[i].length() > 0)
                str += hobbies[i];
            if (i != hobbies.length - 1) {
                if (hobbies[i + 1] != null && hobbies[i + 1].length() > 0)
                    str += " | ";
            }
        }
        if (str.length() > 0) {
            TextView hobbiesTextView = rootView.findViewById(R.id.textView17);
            hobbiesTextView.setText(str);

            hobbiesTextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        }

        String address = AppManager.getInstance().getCurrentUser().getAddress();
        if (address.length() > 0)
        {
            TextView addressView = rootView.findViewById(R.id.textView19);
            addressView.setText(address);
            addressView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        }

        ImageView img = rootView.findViewById(R.id.imageView110);
        img.setOnClickListener(v-> {

            // Taps are ignored unless ToastUtil.isLoggedIn() returns true.
            if (!ToastUtil.isLoggedIn()) return;

            // Clears the animation only when requestLocation returns true, as stopAvatarAnimation
            // does.
            if (LocationHelper.requestLocation(activity, img)) {
                img.clearAnimation();
            }
        });

        ConstraintLayout layout = rootView.findViewById(R.id.settinglayout);
        // The overlay starts hidden, and only setupSettingsPanel shows it.
        layout.setVisibility(View.INVISIBLE);

        // Reminder dot while no sex has been chosen yet
        ImageView dotImage = rootView.findViewById(R.id.img_dot_sex);
        dotImage.setVisibility(View.INVISIBLE);
        // The dot follows AppManager.getSex(), while the edit arrow above follows
        // userInfo.getSex().
        if (AppManager.getInstance().getSex() == 0)
        {
            dotImage.setVisibility(View.VISIBLE);
        }

        Log.d(logTag, "onCreateView: ");

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(logTag, "onDestroy: ");
    }

    @Override
    public void onDestroyView() {
        // Clearing both lists here lets the next onCreateView refill them from empty.
        zodiacs.clear();
        genders.clear();
        // Rebinds the fragment tagged "user_my_info_frag" so it shows the edits made here. If that
        // fragment is absent, nothing is rebound.
        UserInfoFragment f = (UserInfoFragment) activity.getSupportFragmentManager().findFragmentByTag("user_my_info_frag");
        if (f != null)
        {
            f.bindUserInfo();
        }

        // Runs before super.onDestroyView, while this fragment's views and its activity field are
        // still in place.
        activity.onMineInfoClosed();
        super.onDestroyView();

        Log.d(logTag, "onDestroyView: ");
    }

    @Override
    public void onDetach() {
        Log.d(logTag, "onDetach: ");
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(logTag, "onPause: ");
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(logTag, "onResume: ");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(logTag, "onStart: ");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(logTag, "onStop: ");
    }

    //跳转到修改名字界面
    public void openNameFragment()
    {
        // Adds ModifyNameFragment over this view on the back stack. When its view is destroyed, it
        // calls refreshProfile on the fragment tagged "mine_frag".
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.add(ActivityHolder.getInstance().getActivity().getContainerId(), new ModifyNameFragment(), "frag_modify_name");
        ft.addToBackStack(null);
        ft.commit();
    }

    //选择性别界面
    public void showGenderPicker()
    {
        // On confirm, the label shows the chosen name and both the edit arrow and the reminder dot
        // are hidden.
        OptionsPickerBuilder btnListener = new OptionsPickerBuilder(activity, (options1, option2, options3, v) -> {

            TextView textview = rootView.findViewById(R.id.textView50);
            String item = genders.get(options1);
            textview.setText(item);
            textview.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

            ImageView genderImage = rootView.findViewById(R.id.imageView104);
            genderImage.setVisibility(View.INVISIBLE);

            ImageView dotImage = rootView.findViewById(R.id.img_dot_sex);
            dotImage.setVisibility(View.INVISIBLE);

            // Converts the index to the sex code. Example: picking "女" gives index 1, so
            // modifySex(2) is called.
            AppManager.getInstance().modifySex(options1 + 1);
        });
        btnListener.setSubmitText("确定");
        btnListener.setCancelText("取消");
        btnListener.setCyclic(false, false, false);
        OptionsPickerView wheelOptions = btnListener.build();
        wheelOptions.setPicker(genders);
        wheelOptions.show();
    }
}
