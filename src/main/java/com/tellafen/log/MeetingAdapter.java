/*
 * Binds meeting notices to list rows: each row shows the poster's avatar, name, time, content,
 * location, attendee text, an optional photo, sign-in and leave counts, and the meeting's replies,
 * with one inflated row per reply. Rows are recycled through a view holder kept in the row's tag,
 * so every field, visibility and listener is set again on each bind. The list is held by reference
 * and shared with the hosting MeetingListActivity, which changes it and calls
 * notifyDataSetChanged. The sign-in and leave buttons call back into that activity.
 */
package com.tellafen.log;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellafen.log.controller.ContactController;
import com.tellafen.log.controller.ImageController;
import com.tellafen.log.server.entity.Contact;
import com.tellafen.log.server.entity.Message;
import com.tellafen.log.server.entity.Reply;
import com.tellafen.log.util.DateUtil;
import com.tellafen.log.util.StringUtil;

import java.util.List;

public class MeetingAdapter extends BaseAdapter {
	
	private ImageController controller;
	private BaseActivity mActivity;
	private List<Message> meetings;
	/**
	 * Current user's ID, read once at construction; rows and replies by this user show "我" (me) in
	 * place of the name.
	 */
	private String userID;
	
	public MeetingAdapter(BaseActivity activity, List<Message> meetings) {
		mActivity = activity;
		this.meetings = meetings;
		controller = ImageController.getInstance(activity);
		App app = (App) activity.getApplicationContext();
		userID = app.getUserID();
	}

	@Override
	public int getCount() {
		return meetings.size();
	}

	@Override
	public Object getItem(int position) {
		return meetings.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The meeting's string ID is parsed as a long, so every ID must be a decimal number string
		// or parseLong throws.
		return Long.parseLong(meetings.get(position).getId());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MessageViewHolder holder;
		// A null convertView means there is no row to recycle, so one is inflated and its child
		// views are looked up once and stored in a holder on the tag; later binds reuse the holder
		// instead of calling findViewById.
		if(convertView == null) {
			convertView = mActivity.getLayoutInflater().inflate(R.layout.meeting_list_item, null);
			holder = new MessageViewHolder();
			holder.headImage = (ImageView) convertView.findViewById(R.id.iv_head);
			holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
			holder.timeText = (TextView) convertView.findViewById(R.id.tv_time);
			holder.contentText = (TextView) convertView.findViewById(R.id.tv_content);
			holder.locationText = (TextView) convertView.findViewById(R.id.tv_location);
			
			holder.photoImage = (ImageView) convertView.findViewById(R.id.iv_photo);
			holder.replyImage = (ImageView) convertView.findViewById(R.id.iv_reply);
			holder.replyCount = (TextView) convertView.findViewById(R.id.tv_count);
			holder.replyCount2 = (TextView) convertView.findViewById(R.id.tv_count2);
			holder.replyButton = (Button) convertView.findViewById(R.id.bt_show_reply);
			holder.replyList = (LinearLayout) convertView.findViewById(R.id.ll_reply);
			// The sign-in button's label "签到" (sign in) is set only when the row is created;
			// recycled rows keep it.
			holder.replyButton.setText("签到");
			holder.absentButton = (Button) convertView.findViewById(R.id.bt_show_absent);
			
			holder.meeting_man = (TextView) convertView.findViewById(R.id.tv_meeting_man);
			convertView.setTag(holder);
		} else {
			holder = (MessageViewHolder) convertView.getTag();
		}

		final Message meeting = meetings.get(position);
		// Resetting to the default head icon before the asynchronous load keeps a recycled row
		// from briefly showing the previous meeting's avatar.
		holder.headImage.setImageResource(R.drawable.icon_head);
		controller.displayHeadImage(meeting.getUserID(), holder.headImage);
		holder.headImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the avatar filters the list to that poster through the activity's
				// startSearch.
				mActivity.startSearch(meeting.getUserID(), meeting.getUserName());
			}
		});
		
		if(userID.equals(meeting.getUserID())) {
			holder.nameText.setText("我");
		} else {
			holder.nameText.setText(meeting.getUserName());
		}
		
		holder.timeText.setText(DateUtil.formatSendDate("yyyy-MM-dd kk:mm:ss", meeting.getTime()));
		holder.contentText.setText(meeting.getContent());
		
		// Visibility is set on every bind because a recycled row may carry state from another
		// meeting.
		holder.locationText.setVisibility(View.VISIBLE);
		holder.meeting_man.setVisibility(View.VISIBLE);
		holder.meeting_man.setText(meeting.getMeetingman());
		if(!StringUtil.isNullOrEmpty(meeting.getAddress())) {
			holder.locationText.setText(meeting.getAddress());
		} else {
			// With no address, the location line reads "发布于PC端" (posted from PC).
			holder.locationText.setText("发布于PC端");
		}
		if(!StringUtil.isNullOrEmpty(meeting.getImageUrl())) {
			holder.photoImage.setVisibility(View.VISIBLE);
			controller.displayImage(meeting.getImageUrl(), holder.photoImage, R.drawable.image_default);
		} else {
			holder.photoImage.setVisibility(View.GONE);
		}
		holder.replyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				// The cast requires the adapter to be hosted by a MeetingListActivity; both
				// buttons pass a null reply target and name.
				MeetingListActivity activity = (MeetingListActivity) mActivity;
				activity.meetingSign(meeting, null, null);
			}
		});
		holder.absentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				MeetingListActivity activity = (MeetingListActivity) mActivity;
				activity.absentSign(meeting, null, null);
			}
		});
		
		final List<Reply> replies = meeting.getReplies();
		// Reply rows left over from a recycled row are cleared before this meeting's replies are
		// added.
		holder.replyList.removeAllViews();
		holder.replyCount.setVisibility(View.VISIBLE);
		// Counts get the suffix "人" (persons), so a sign count of 3 shows as "3人".
		holder.replyCount.setText(meeting.getSigncount()+"人");
		holder.replyCount2.setVisibility(View.VISIBLE);
		holder.replyCount2.setText(meeting.getLeavecount()+"人");
		
		if(replies != null && replies.size() > 0) {
			holder.replyList.setVisibility(View.VISIBLE);
			holder.replyImage.setVisibility(View.VISIBLE);
			for(int i = 0; i < replies.size(); i++) {
				Reply reply = replies.get(i);
				LinearLayout replyLayout = (LinearLayout) mActivity.getLayoutInflater().inflate(R.layout.reply_item, null);
				TextView userNameText = (TextView) replyLayout.findViewById(R.id.tv_username);
				TextView contentText = (TextView) replyLayout.findViewById(R.id.tv_reply_content);
				TextView timeText = (TextView) replyLayout.findViewById(R.id.tv_reply_time);
				View divider = replyLayout.findViewById(R.id.divider);
				
				if(userID.equals(reply.getUserID())) {
					userNameText.setText("我");
					try {
						// For the user's own replies, the contact record for this user supplies
						// the display name, and each occurrence of it in the reply's user name is
						// replaced with "我". If the record is missing or the lookup throws, the
						// label stays "我".
						Contact replyUser = ContactController.getInstance(mActivity).getContactById(userID);
						if(replyUser != null) {
							userNameText.setText(reply.getUserName().replace(replyUser.getUserName(), "我"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					userNameText.setText(reply.getUserName());
				}
				
				contentText.setText(reply.getContent());
				timeText.setText(DateUtil.formatSendDate("yyyy-MM-dd kk:mm:ss", reply.getTime()));
				holder.replyList.addView(replyLayout);
				// Only the last reply hides its divider: with 3 replies, i = 2 satisfies 2 >= 2.
				if(i >= replies.size() - 1) {
					divider.setVisibility(View.GONE);
				} else {
					divider.setVisibility(View.VISIBLE);
				}
			}
		} else {
			holder.replyList.setVisibility(View.GONE);
			holder.replyImage.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	public List<Message> getMessages() {
		return meetings;
	}
	
	/**
	 * Swaps the list reference without notifying, so the caller must call notifyDataSetChanged.
	 */
	public void setMessages(List<Message> meetings) {
		this.meetings = meetings;
	}

	/**
	 * Appends to the current list, so this.meetings must be non-null; a null argument does
	 * nothing.
	 */
	public void addMore(List<Message> meetings) {
		if(meetings != null) {
			this.meetings.addAll(meetings);
			notifyDataSetChanged();
		}
	}

	/**
	 * removeId is a position in the list, not a meeting ID.
	 */
	public void remove(int removeId) {
		if(meetings != null) {
			meetings.remove(removeId);
			notifyDataSetChanged();
		}
	}
	
	static class MessageViewHolder {
		ImageView headImage;
		TextView nameText;
		TextView timeText;
		TextView contentText;
		TextView locationText;
		ImageView photoImage;
		
		ImageView replyImage;
		TextView replyCount;
		TextView replyCount2;
		Button replyButton;
		Button absentButton;
		LinearLayout replyList;
		TextView meeting_man;
	}
}
