/*
 * An inline reply bar that a caller attaches to a parent layout and then binds to a message.
 * Tapping the button with non-empty text submits a Task. On the UI thread, the Task first swaps
 * the bar for a line showing the reply after "我：". The worker then builds a ReplyRequest and sends
 * it through ServerManager as a message or log reply, depending on the message type. A toast then
 * reports success.
 */
package com.tellafen.log.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellafen.log.App;
import com.tellafen.log.Constants;
import com.tellafen.log.R;
import com.tellafen.log.server.ServerManager;
import com.tellafen.log.server.entity.Message;
import com.tellafen.log.server.request.ReplyRequest;
import com.tellafen.log.task.Task;
import com.tellafen.log.task.TaskManager;
import com.tellafen.log.util.StringUtil;

public class ReplyLayout extends LinearLayout{


	private EditText replyText;
	private Button replyButton;
	
	private LayoutInflater inflater;
	private Context mContext;
	private LinearLayout mParent;
	
	private Message mMessage;
	
	
	public ReplyLayout(Context context) {
		super(context);
		initView(context);
	}
	
	public ReplyLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initView(context);
	}
	

	private void initView(Context context) {

		mContext = context;
		if(inflater==null)
		{
			inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		}
		
		// Reuses the search_bar layout, whose ids et_search and bt_search serve as the reply field
		// and button.
		inflater.inflate(R.layout.search_bar, this);
		
		replyText = (EditText) findViewById(R.id.et_search);
		replyButton = (Button)findViewById(R.id.bt_search);
	}
	
	/**
	 * Must be called before a reply is sent, because onBegin removes this view from mParent and
	 * adds the reply line there.
	 */
	public void addToParent(LinearLayout parent)
	{
		mParent = parent;
		mParent.addView(this);
	}
	
	/**
	 * 设置要回复的消息，定义回复按钮点击事件的处理流程
	 */
	public void setReplyMessage(Message message)
	{
		// Each call replaces the button's click listener with one bound to the new message.
		mMessage = message;
		
		//设置回复按钮的点击事件处理流程，回复请求在后台任务中执行
		replyButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				String content = replyText.getText().toString();
				if(StringUtil.isNullOrEmpty(content))
				{
					Toast.makeText(mContext, "消息不能为空！", Toast.LENGTH_LONG).show();
				}else{
					// The Task is created inside the click handler on the UI thread, so its
					// Handler binds to the main Looper and the hooks below run there.
					TaskManager.getManager().submit(new Task() {
						@Override
						protected void onBegin() {
							super.onBegin();
							// Removing the bar detaches the EditText, but it keeps its text, which
							// doBackground reads again on the worker thread.
							mParent.removeView(ReplyLayout.this);
							
							TextView textView = (TextView) inflater.inflate(R.layout.reply_item, null);
							textView.setText("我：" + replyText.getText().toString());
							mParent.addView(textView);
						}
						@Override
						protected int doBackground() throws Exception {
							int type = mMessage.getType();
							ReplyRequest form = new ReplyRequest();
							form.setReplyid(mMessage.getId());
							form.setContent(replyText.getText().toString());
							App app = (App)mContext.getApplicationContext();
							form.setUserid(app.getUserID());
							
							if(type == Constants.TYPE_MESSAGE)
							{
								ServerManager.getManager(mContext).replyMessage(form);
							}else if(type == Constants.TYPE_LOG){
								ServerManager.getManager(mContext).replyLog(form);
							}
							
							return RESULT_SUCCESS;
						}

						@Override
						protected void onSuccess() {
							super.onSuccess();
							Toast.makeText(mContext, "消息回复成功！", Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		});
		
	}

}
