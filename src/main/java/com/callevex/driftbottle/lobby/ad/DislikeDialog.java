/*
 * Builds a custom ad "dislike" dialog on the ad SDK's TTDislikeDialogAbstract. The constructor
 * flattens the DislikeInfo filter words into a single-level list and keeps its personalization
 * prompt. onCreate binds that list to the TTDislikeListView through FilterWordAdapter and shows
 * the prompt text only when a prompt exists. Picking a reason dismisses the dialog and then passes
 * the FilterWord to the DislikeListener. Tapping the prompt notifies the PersonalizePromptListener
 * and then opens the SDK's prompt activity. Both listeners are optional and are checked for null
 * at click time.
 */
package com.callevex.driftbottle.lobby.ad;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.DislikeInfo;
import com.bytedance.sdk.openadsdk.FilterWord;
import com.bytedance.sdk.openadsdk.PersonalizationPrompt;
import com.bytedance.sdk.openadsdk.TTDislikeDialogAbstract;
import com.bytedance.sdk.openadsdk.dislike.TTDislikeListView;
import com.callevex.driftbottle.R;

import java.util.ArrayList;
import java.util.List;

public class DislikeDialog extends TTDislikeDialogAbstract {
    public final List<FilterWord> filterWords; // 不喜欢原因列表
    public final PersonalizationPrompt personalizationPrompt; // 个性化推荐
    public DislikeListener dislikeListener;
    public PersonalizePromptListener personalizeListener;

    public DislikeDialog(Context context, DislikeInfo dislikeInfo) {
        super(context);
        // flattenFilterWords always returns a new list, so this field is never null, even when the
        // SDK gives no words.
        this.filterWords = flattenFilterWords(dislikeInfo.getFilterWords());
        this.personalizationPrompt = dislikeInfo.getPersonalizationPrompt();
    }

    /**
     * 将带二级选项的列表展开为单层列表
     */
    public final List<FilterWord> flattenFilterWords(List<FilterWord> filterWords) {
        List<FilterWord> filterWordList = new ArrayList<>();
        if (filterWords != null) {
            for (FilterWord filterWord : filterWords) {
                if (filterWord.hasSecondOptions()) {
                    filterWordList.addAll(flattenFilterWords(filterWord.getOptions()));
                } else {
                    // 一级选项
                    filterWordList.add(filterWord);
                }
            }
        }
        return filterWordList;
    }

    public void setDislikeListener(DislikeListener dislikeListener) {
        this.dislikeListener = dislikeListener;
    }

    public void setPersonalizeListener(PersonalizePromptListener personalizeListener) {
        this.personalizeListener = personalizeListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TTDislikeListView customView = findViewById(R.id.lv_dislike_custom);
        customView.setAdapter(new FilterWordAdapter());
        customView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog closes before the listener runs, including when no listener is set.
                dismiss();
                if (dislikeListener != null) {
                    FilterWord filterWord = null;
                    try {
                        // A failed lookup or cast is swallowed, so the listener can receive null
                        // and must handle it.
                        filterWord = (FilterWord) parent.getAdapter().getItem(position);
                    } catch (Throwable ignore) {
                    }
                    dislikeListener.onFilterWordSelected(filterWord);
                }
            }
        });

        if (personalizationPrompt != null) {
            TextView personalizePromptView = findViewById(R.id.tv_personalize_prompt);
            personalizePromptView.setVisibility(View.VISIBLE);
            personalizePromptView.setText(personalizationPrompt.getName());
            personalizePromptView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (personalizeListener != null) {
                        personalizeListener.onPromptClick(personalizationPrompt);
                    }
                    // The prompt activity opens whether or not a listener was set.
                    startPersonalizePromptActivity();
                }
            });
        }
    }

    @Override
    public int[] getTTDislikeListViewIds() {
        // Tells the base class which view ids in the layout are dislike list views.
        return new int[]{R.id.lv_dislike_custom};
    }

    @Override
    public ViewGroup.LayoutParams getLayoutParams() {
        return null;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dlg_dislike_custom;
    }

    public class FilterWordAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return filterWords == null ? 0 : filterWords.size();
        }

        @Override
        public Object getItem(int position) {
            return filterWords == null ? null : filterWords.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FilterWord filterWord = (FilterWord) getItem(position);
            // A new TextView is built on every call and convertView is never reused; the padding
            // is 40 pixels on each side.
            TextView textView = new TextView(getContext());
            textView.setPadding(40, 40, 40, 40);
            textView.setTextColor(Color.BLACK);
            textView.setGravity(Gravity.CENTER);
            // Dereferences the item directly, so a null entry in filterWords would throw here.
            textView.setText(filterWord.getName());
            return textView;
        }
    }

    public interface DislikeListener {
        void onFilterWordSelected(FilterWord filterWord);
    }

    public interface PersonalizePromptListener {
        void onPromptClick(PersonalizationPrompt personalizationPrompt);
    }
}
