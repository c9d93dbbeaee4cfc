/*
 * Binds TeamMember items to RecyclerView rows showing a round profile picture, the member's full
 * name, their answer and a leader label. The list passed in is used directly, not copied. Each
 * bind loads the picture with Glide from the member's base URL joined to its image path.
 */
package app.jalvedor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.mellazo.starteam.R;

import java.util.ArrayList;

public class TeamMemberAdapter extends RecyclerView.Adapter<TeamMemberAdapter.TeamMemberViewHolder> {

    private ArrayList<TeamMember> members;
    Context context;

    public TeamMemberAdapter(ArrayList<TeamMember> memberList, Context context) {
        this.members = memberList;
        this.context = context;
    }

    @Override
    public void onBindViewHolder(TeamMemberViewHolder holder, int position) {
        TeamMember member = members.get(position);

        String name = member.getLastName();
        // The first name is placed before the last name, e.g. first name "Ana" and last name
        // "Pop" give "Ana Pop".
        String fullName = member.getFirstName() + " " + name;
        String picture = member.getImagePath();
        // Plain concatenation with no separator added, e.g. base ".../img/" and path "a.png" give
        // ".../img/a.png".
        String fullImageUrl = member.getImageBaseUrl() + picture;
        boolean isTeamLeader = member.isLeader();
        String answer = member.getAnswer();


        // Glide loads asynchronously using the adapter's context, and its requests follow that
        // context's lifecycle.
        Glide.with(context)
                .asBitmap()
                .load(fullImageUrl)
                .circleCrop()
                .centerCrop()
                .into(holder.profileImage);

        holder.nameText.setText(fullName);
        holder.answerText.setText(answer);
        // The badge is set in both branches because a recycled row may still show it from a
        // leader.
        if(isTeamLeader) {
            holder.leaderBadge.setVisibility(View.VISIBLE);
        } else {
            holder.leaderBadge.setVisibility(View.GONE);
        }

    }

    @Override
    public TeamMemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_team_member, parent, false);
        return new TeamMemberViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    public class TeamMemberViewHolder extends RecyclerView.ViewHolder {
        ImageView profileImage;
        TextView nameText;
        TextView answerText;
        TextView leaderBadge; // Team Leader label

        public TeamMemberViewHolder(View view) {
            super(view);

            profileImage = view.findViewById(R.id.iv_adapterTeam_profilePicture);
            nameText = view.findViewById(R.id.tv_adapterTeam_name);
            answerText = view.findViewById(R.id.tv_adapterTeam_answer);
            leaderBadge = view.findViewById(R.id.tv_adapterTeam_teamLeader);

        }
    }
}
