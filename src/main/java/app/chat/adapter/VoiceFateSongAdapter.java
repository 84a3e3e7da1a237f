/*
 * Lists songs held as Token objects, each with its title and author. A tap hands the chosen song
 * and its list position to VoiceFateManager, then calls closePublishFragment on the fragment
 * registered under "voice_fate_select_frag". If that fragment is not found, the tap changes
 * nothing.
 */
package app.chat.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.base.ActivityHolder;
import app.base.DriftInputFragment;
import app.base.VoiceFateManager;
import app.model2.Token;
import app.ui.fragment.VoiceFateFragment;

import com.callevex.driftbottle.R;

import java.util.List;

public class VoiceFateSongAdapter extends RecyclerView.Adapter<VoiceFateSongAdapter.VoiceFateSongHolder> {
    public List<Token> songs = null;

    public VoiceFateSongAdapter(List<Token> list) {
        this.songs = list;
    }

    @Override
    public VoiceFateSongHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_voice_fate_song, viewGroup, false);
        VoiceFateSongHolder tagHolder = new VoiceFateSongHolder(inflate);

        return tagHolder;
    }

    @Override
    public void onBindViewHolder(VoiceFateSongHolder holder, int position) {
        // Declared final so the listener below keeps this token for the row.
        final Token token = this.songs.get(position);
        holder.titleView.setText(token.title);
        // The author line is token.author with a dash in front, e.g. "x" shows as "-x".
        holder.authorView.setText("-" + token.author);

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is recorded only when this fragment exists, so the manager update
                // and the close always happen together.
                DriftInputFragment r = (VoiceFateFragment)ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("voice_fate_select_frag");
                if(r != null) {
                    // The position passed is the index at bind time, captured along with the
                    // token.
                    VoiceFateManager.getInstance().setSelectedSong(token, position);
                    r.closePublishFragment();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // There is no null check here, so songs must be non-null.
        return this.songs.size();
    }

    public static class VoiceFateSongHolder extends RecyclerView.ViewHolder {
        public TextView titleView = null;
        public TextView authorView = null;
        public View rootView = null;

        public VoiceFateSongHolder(View v) {
            super(v);

            this.titleView = (TextView) v.findViewById(R.id.txtSongTitle);
            this.authorView = (TextView) v.findViewById(R.id.txtSongAuthor);
            this.rootView = v;
        }
    }
}
