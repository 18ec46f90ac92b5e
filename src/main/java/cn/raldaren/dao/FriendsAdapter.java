/*
 * Adds sticky section headers and a fast-scroll section index to the friend-group list, splitting
 * rows by whether each group is the user's own. The constructor computes section start positions
 * once and then derives a letter for each section from them. For that reason getSectionIndices
 * must run before getSectionLetters. getHeaderId and getHeaderView read the flag straight from the
 * list, while the index methods use the precomputed arrays, which stay as built if the list
 * changes later.
 */
package cn.raldaren.dao;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.raldaren.R;
import cn.raldaren.model.FriendGroup;
import cn.raldaren.service.ImageLoaderService;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class FriendsAdapter extends BaseFriendsAdapter implements StickyListHeadersAdapter,
        SectionIndexer {

    /**
     * Start positions of each run of rows that share the same own-group flag, in ascending order.
     */
    private final int[] mSectionIndices;
    private final Character[] mSectionLetters;

    public FriendsAdapter(Context context, List<FriendGroup> friendGroups,
            ImageLoaderService imageLoaderService) {
        super(context, friendGroups, imageLoaderService);
        mSectionIndices = getSectionIndices();
        mSectionLetters = getSectionLetters();
    }

    private int[] getSectionIndices() {
        ArrayList<Integer> sectionIndices = new ArrayList<Integer>();
        // Row 0 always starts a section whatever its type, and every later row whose type differs
        // from the row before starts one. Flags [my, my, other, other] give sections [0, 2]
        // lettered [M, C]. An empty list gives no sections.
        if (!mFriendGroups.isEmpty()) {
            sectionIndices.add(0);
        }
        for (int i = 1; i < mFriendGroups.size(); i++) {
            if (mFriendGroups.get(i).isIsMy() != mFriendGroups.get(i - 1).isIsMy()) {
                sectionIndices.add(i);
            }
        }
        int[] sections = new int[sectionIndices.size()];
        for (int i = 0; i < sectionIndices.size(); i++) {
            sections[i] = sectionIndices.get(i);
        }
        return sections;
    }

    /**
     * Each section takes its letter from the flag of its first row: M for own groups and C for
     * others.
     */
    private Character[] getSectionLetters() {
        Character[] letters = new Character[mSectionIndices.length];
        for (int i = 0; i < mSectionIndices.length; i++) {
            letters[i] = mFriendGroups.get(mSectionIndices[i]).isIsMy() ? 'M' : 'C';
        }
        return letters;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = mInflater.inflate(R.layout.friends_header, parent, false);
            holder.text = convertView.findViewById(R.id.group_name);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        // The title is chosen from the row's own-group flag, the same flag that decides the header
        // id below.
        boolean isMy = mFriendGroups.get(position).isIsMy();
        holder.text.setText(isMy ? "我的健康圈" : "推荐的健康圈");
        return convertView;
    }

    @Override
    public long getHeaderId(int i) {
        // Own groups share header id 0 and all others share 1. The sticky list starts a new header
        // wherever consecutive ids differ, which matches the section starts computed above.
        return mFriendGroups.get(i).isIsMy() ? 0 : 1;
    }

    @Override
    public int getPositionForSection(int section) {
        // Out-of-range sections are clamped. With sections [0, 2], section 5 gives position 2 and
        // section -1 gives position 0. With no sections the answer is 0.
        if (mSectionIndices.length == 0) {
            return 0;
        }
        if (section >= mSectionIndices.length) {
            section = mSectionIndices.length - 1;
        } else if (section < 0) {
            section = 0;
        }
        return mSectionIndices[section];
    }

    @Override
    public int getSectionForPosition(int position) {
        // Returns the last section that starts at or before the position. With sections [0, 2],
        // position 1 maps to 0 and position 3 maps to 1.
        for (int i = 0; i < mSectionIndices.length; i++) {
            if (position < mSectionIndices[i]) {
                return i - 1;
            }
        }
        // Reached when the position lies in the last section. With no sections this returns -1.
        return mSectionIndices.length - 1;
    }

    @Override
    public Object[] getSections() {
        return mSectionLetters;
    }

    class HeaderViewHolder {
        TextView text;
    }
}
