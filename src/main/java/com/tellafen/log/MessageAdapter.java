/*
 * Binds a list of Message objects to rows of a message feed. Each row shows the author's head
 * image and name, the send time, HTML content with links that open on tap, a location label, an
 * optional photo and a nested list of replies. getView reuses rows through a MessageViewHolder
 * kept in the row's tag, so every visibility, text and listener is set again for each position.
 * Taps go to the hosting activity, which is cast to MessageListActivity for the photo, reply
 * button and reply-row actions. The list is held by reference, and addMore and remove change it in
 * place and then refresh the view.
 */
package com.tellafen.log;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellafen.log.controller.ContactController;
import com.tellafen.log.controller.ImageController;
import com.tellafen.log.server.entity.Contact;
import com.tellafen.log.server.entity.Message;
import com.tellafen.log.server.entity.Reply;
import com.tellafen.log.util.DateUtil;
import com.tellafen.log.util.StringUtil;

import java.util.List;

public class MessageAdapter extends BaseAdapter {
	private BaseActivity mActivity;
	private List<Message> messages;
	private ImageController controller;
	/**
	 * Id of the signed-in user, read from App once at construction. It is compared with message
	 * and reply author ids to pick the self label.
	 */
	private String userID;
	
	public MessageAdapter(BaseActivity activity, List<Message> messages) {
		this.mActivity = activity;
		this.messages = messages;
		this.controller = ImageController.getInstance(activity);
		App app = (App) activity.getApplicationContext();
		this.userID = app.getUserID();
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Message ids are strings parsed here, so an id that is not numeric throws
		// NumberFormatException.
		return Long.parseLong(messages.get(position).getId());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MessageViewHolder holder;
		// Child views are looked up only when a row is first inflated. A recycled row gets its
		// holder back from the tag.
		if (convertView == null) {
			LayoutInflater inflater = mActivity.getLayoutInflater();
			convertView = inflater.inflate(R.layout.message_list_item, null);
			holder = new MessageViewHolder();
			holder.headImage = (ImageView) convertView.findViewById(R.id.iv_head);
			holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
			holder.timeText = (TextView) convertView.findViewById(R.id.tv_time);
			holder.contentText = (TextView) convertView.findViewById(R.id.tv_content);
			holder.locationText = (TextView) convertView.findViewById(R.id.tv_location);
			holder.photoImage = (ImageView) convertView.findViewById(R.id.iv_photo);
			holder.replyImage = (ImageView) convertView.findViewById(R.id.iv_reply);
			holder.replyCount = (TextView) convertView.findViewById(R.id.tv_count);
			
			holder.replyButton = (Button) convertView.findViewById(R.id.bt_show_reply);
			holder.replyList = (LinearLayout) convertView.findViewById(R.id.ll_reply);
			
			convertView.setTag(holder);
		} else {
			holder = (MessageViewHolder) convertView.getTag();
		}
		final Message message = messages.get(position);
		// Setting the default first keeps a recycled row from keeping the previous message's head
		// image if displayHeadImage does not replace it at once.
		holder.headImage.setImageResource(R.drawable.icon_head); // set default head image
		controller.displayHeadImage(message.getUserID(), holder.headImage);
		
		holder.headImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.startSearch(message.getUserID(), message.getUserName());
			}
		});
		if(userID.equals(message.getUserID())){
			holder.nameText.setText("我");
		}else{
			holder.nameText.setText(message.getUserName());
		}
		// The pattern uses kk, which gives hours 1 to 24, so midnight prints as 24 rather than 00.
		holder.timeText.setText(DateUtil.formatSendDate("yyyy-MM-dd kk:mm:ss", message.getTime()));
		
		// logcontent
		Spanned spanned = Html.fromHtml(message.getContent().replace("\n", "<br>"));//解析html
		holder.contentText.setText(spanned);//内容显示
		holder.contentText.setMovementMethod(LinkMovementMethod.getInstance());//允许点击内容中的超链接
		// The cast relies on Html.fromHtml returning a Spannable object at runtime, and its
		// URLSpans are read from it below.
		Spannable spannable = (Spannable)spanned;

		int end = spanned.length();
		
		//get all url
		URLSpan[] urlSpans = spannable.getSpans(0, end, URLSpan.class);

		// The text is copied and every span is cleared, then only links are added back as
		// MyURLSpan. Other HTML styling such as bold is dropped, and link taps go through
		// startActivityForResult.
		SpannableStringBuilder  stylesBuilder = new SpannableStringBuilder(spanned);
		stylesBuilder.clearSpans();
		
		for(URLSpan url : urlSpans){
			MyURLSpan myURLSpan = new MyURLSpan(url.getURL());
			stylesBuilder.setSpan(myURLSpan, spannable.getSpanStart(url), spannable.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
		}
		holder.contentText.setText(stylesBuilder);
		// Long press copies the raw content, including HTML markup, not the rendered text.
		// Returning false leaves the event unconsumed.
		holder.contentText.setOnLongClickListener(new View.OnLongClickListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public boolean onLongClick(View v) {
				ClipboardManager clip = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
				clip.setText(message.getContent());
				Toast.makeText(mActivity, "内容已复制", Toast.LENGTH_LONG).show();
				return false;
			}
		});//long click to copy 
				
		// location
		holder.locationText.setVisibility(View.VISIBLE);
		// An empty or null address shows a fixed label instead.
		if (!StringUtil.isNullOrEmpty(message.getAddress())) {
			holder.locationText.setText(message.getAddress());
		} else {
			holder.locationText.setText("发布于PC端");
		}
		// image
		if (!StringUtil.isNullOrEmpty(message.getImageUrl())) {
			holder.photoImage.setVisibility(View.VISIBLE);
			this.controller.displayImage(message.getImageUrl(), holder.photoImage, R.drawable.image_default);
			holder.photoImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent it = new Intent(Intent.ACTION_VIEW);
					// The viewer opens the locally cached file for the image URL as a file Uri,
					// not the remote URL. setNoRefresh(true) is then set on the activity.
					Uri uri = Uri.fromFile(controller.getCacheFile(message.getImageUrl()));
					it.setDataAndType(uri, "image/*");
					mActivity.startActivity(it);
					((MessageListActivity)mActivity).setNoRefresh(true);// for no refresh
				}
			});
		} else {
			// Rows are recycled, so the photo must be hidden explicitly when this message has
			// none.
			holder.photoImage.setVisibility(View.GONE);
		}
		// location
		holder.locationText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The click does nothing when there is no address, so the fixed label never opens
				// the map. getLatlng is read only when an address exists.
				if (!StringUtil.isNullOrEmpty(message.getAddress())) {
				Intent intent = new Intent(mActivity, MapViewActivity.class);
				intent.putExtra("longitude", message.getLatlng().longitude);
				intent.putExtra("latitude", message.getLatlng().latitude);
				intent.putExtra("message", message.getAddress());
				mActivity.startActivityForResult(intent, Constants.REQUEST_SHOW_MAP);
				}
			}
		});
		// reply show and add
		holder.replyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MessageListActivity activity = (MessageListActivity) mActivity;
				// Null user id and name mean the reply targets the message itself, not another
				// reply's author.
				activity.showReplyLayout(message, null, null);
			}
		});
		
		List<Reply> replies = message.getReplies();
		// Reply rows are inflated fresh on every getView, so the old ones are cleared first or a
		// recycled row would pile them up.
		holder.replyList.removeAllViews();
		if (replies!=null && replies.size()>0) {
			holder.replyList.setVisibility(View.VISIBLE);
			holder.replyImage.setVisibility(View.VISIBLE);
			holder.replyCount.setVisibility(View.VISIBLE);
			holder.replyCount.setText(replies.size()+"");

			for (int i=0; i<replies.size(); i++) {
				final Reply reply = replies.get(i);
				LinearLayout replyLayout = (LinearLayout) this.mActivity.getLayoutInflater().inflate(R.layout.reply_item, null);
				TextView userName = (TextView) replyLayout.findViewById(R.id.tv_username);
				TextView replyContent = (TextView) replyLayout.findViewById(R.id.tv_reply_content);
				TextView replyTime = (TextView) replyLayout.findViewById(R.id.tv_reply_time);
				View divider = replyLayout.findViewById(R.id.divider);
				if(userID.equals(reply.getUserID())){
					userName.setText("我");
					try {
						Contact contact = ContactController.getInstance(this.mActivity).getContactById(userID);
						if(contact!=null){
							// Any occurrence of the user's own contact name inside the reply's
							// user name is swapped for the self label. For example, "Ann to Bob"
							// with contact name "Ann" becomes the label plus " to Bob". If the
							// lookup fails or returns null, the plain label set above stays.
							userName.setText(reply.getUserName().replace(contact.getUserName(), "我"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else{
					userName.setText(reply.getUserName());
				}
				replyContent.setText(reply.getContent());
				replyTime.setText(DateUtil.formatSendDate("yyyy-MM-dd kk:mm:ss", reply.getTime()));
				holder.replyList.addView(replyLayout);
				// Only the last reply hides its divider. With 3 replies, i=2 meets i >= 2.
				if (i>=replies.size()-1) {
					divider.setVisibility(View.GONE);
				} else {
					divider.setVisibility(View.VISIBLE);
				}
				replyLayout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// Tapping your own reply does nothing. For others, the reply layout
						// targets that author, with the contact name when found and null
						// otherwise, and also when the lookup throws.
						if(!userID.equals(reply.getUserID()))
						{
							MessageListActivity activity = (MessageListActivity) mActivity;
							try {
								Contact contact = ContactController.getInstance(mActivity).getContactById(reply.getUserID());
								if(contact!=null)
								{
									activity.showReplyLayout(message, reply.getUserID(), contact.getUserName());
								} else {
									activity.showReplyLayout(message, reply.getUserID(), null);
								}
							} catch (Exception e) {
								activity.showReplyLayout(message, reply.getUserID(), null);
								e.printStackTrace();
							}
						}
					}
				});
			}
		} else {
			holder.replyList.setVisibility(View.GONE);
			holder.replyImage.setVisibility(View.GONE);
			holder.replyCount.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	public List<Message> getMessages() {
		return messages;
	}

	/**
	 * No notifyDataSetChanged is called here, so the caller must refresh the list view itself.
	 */
	public void setMessages(List<Message> data) {
		this.messages = data;
	}

	/**
	 * The parameter shadows the field, and the new messages are appended to the list held by
	 * this.messages. Null input is ignored.
	 */
	public void addMore(List<Message> messages) {
		if (messages != null) {
			this.messages.addAll(messages);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * List.remove(int) removes by position, so id is an index into the list, not a message id.
	 */
	public void remove(int id) {
		if (messages != null) {
			messages.remove(id);
			notifyDataSetChanged();
		}
	}

	/**
	 * Replaces the link spans from Html.fromHtml so that opening a URL uses startActivityForResult
	 * with REQUEST_BROWSER on the hosting activity.
	 */
	private class MyURLSpan extends ClickableSpan {
		
		private String mUrl;
		
		MyURLSpan(String url){
			mUrl = url;
		}
	
		@Override
		public void onClick(View widget) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(mUrl));
			mActivity.startActivityForResult(intent,Constants.REQUEST_BROWSER);
		}
	}
	
	/**
	 * Caches the child views of one inflated row so they are not looked up again on reuse.
	 */
	static class MessageViewHolder {
		ImageView headImage;
		TextView nameText;
		TextView timeText;
		TextView contentText;
		TextView locationText;
		ImageView photoImage;
		ImageView replyImage;
		TextView replyCount;
		
		LinearLayout replyList;
		Button replyButton;
	}
}
