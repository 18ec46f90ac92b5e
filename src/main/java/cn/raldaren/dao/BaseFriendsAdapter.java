/*
 * Shows a list of friend groups as rows, each with an avatar, a name, a description and an
 * unread-message badge. getView inflates a new row only when no recycled view is offered, keeps
 * the row's child views in a ViewHolder stored as its tag, and then fills them from the
 * FriendGroup at that position. Avatars load through the injected image service from a URL built
 * on the server base. The badge reads the RongIM unread count for the group's conversation.
 */
package cn.raldaren.dao;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.raldaren.R;
import cn.raldaren.http.IHealthClient;
import cn.raldaren.log.Logger;
import cn.raldaren.model.FriendGroup;
import cn.raldaren.service.ImageLoaderService;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;

import java.util.List;

public class BaseFriendsAdapter extends BaseAdapter {

    public final Context mContext;
    /**
     * The list is held by reference and not copied, so getCount, getItem and getView read its
     * current contents.
     */
    public final List<FriendGroup> mFriendGroups;
    private final ImageLoaderService mImageLoaderService;
    public final LayoutInflater mInflater;

    public BaseFriendsAdapter(Context context, List<FriendGroup> friendGroups,
            ImageLoaderService imageLoaderService) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mFriendGroups = friendGroups;
        mImageLoaderService = imageLoaderService;
    }

    @Override
    public int getCount() {
        return mFriendGroups.size();
    }

    @Override
    public Object getItem(int position) {
        return mFriendGroups.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means no row is free for reuse; otherwise the holder attached at
        // inflation comes back from the tag, which avoids calling findViewById on every bind.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.circle_list_item, parent, false);
            holder.imageView = convertView.findViewById(R.id.friend_circle_iv);
            holder.nameView = convertView.findViewById(R.id.message_title);
            holder.descriptionView = convertView.findViewById(R.id.message_description);
            holder.numberMessageView = convertView.findViewById(R.id.number_of_unread_message);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        setFriendCircleAvatar(holder.imageView, position);
        holder.nameView.setText(mFriendGroups.get(position).getName());
        holder.descriptionView.setText(mFriendGroups.get(position).getDescription());
        // Only groups the user belongs to can show a badge. Every other branch sets the badge
        // invisible, so each path decides its visibility.
        if (mFriendGroups.get(position).isIsMy()) {
            if (RongIM.getInstance() == null) {
                holder.numberMessageView.setVisibility(View.INVISIBLE);
                return convertView;
            }
            // The count is looked up under the GROUP conversation type, keyed by the group id as a
            // string.
            int number = RongIM.getInstance().getUnreadCount(Conversation.ConversationType.GROUP,
                    String.valueOf(mFriendGroups.get(position).getId()));
            if (number < 1) {
                // a recycled row may still show another group's count
                holder.numberMessageView.setVisibility(View.INVISIBLE);
                return convertView;
            }
            // Counts from 1 to 99 show as digits and larger ones are capped: 7 shows "7" and 150
            // shows "99+".
            if (number < 100) {
                holder.numberMessageView.setText(number + "");
            } else {
                holder.numberMessageView.setText("99+");
            }
            holder.numberMessageView.setVisibility(View.VISIBLE);
        } else {
            holder.numberMessageView.setVisibility(View.INVISIBLE);
        }
        // Logging is reached only on paths that don't return early, so a member group whose badge
        // is hidden is not logged.
        Logger.getObjLogger(this).method("getView").debug(mFriendGroups.get(position).isIsMy());
        return convertView;
    }

    /**
     * 给朋友设置头像
     *
     * @param imageView
     * @param position
     */
    private void setFriendCircleAvatar(ImageView imageView, int position) {
        // The URL is the server base, then "upload/avatar/", then the group's photo path. The
        // friend_circle_avatar drawable goes to the options builder, and no loading listener is
        // passed.
        String imgUrl = IHealthClient.getBaseUrlWithoutMobileapi() + "upload/avatar/" + mFriendGroups.get(position).getPhotoPath();
        mImageLoaderService.displayImage(imgUrl, imageView,
                mImageLoaderService.defaultDisplayImageOptionsBuilder(R.drawable.friend_circle_avatar),
                null);
    }

    /**
     * Caches one row's child views so a recycled row can be rebound without looking them up again.
     */
    class ViewHolder {
        ImageView imageView;
        TextView nameView;
        TextView descriptionView;
        TextView numberMessageView;
    }
}
