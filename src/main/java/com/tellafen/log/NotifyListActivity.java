/*
 * Lists the stored reminders from NotifyDB and reloads them on every resume, so edits made in
 * NotifyWriteActivity show up on return. The right button opens NotifyWriteActivity empty, and
 * tapping a row opens it with that reminder's id. The adapter reads the notifys field directly, so
 * replacing the list and calling notifyDataSetChanged is enough to refresh it. A delete asks for
 * confirmation, removes the row from the database and the list, and broadcasts
 * "com.tellafen.log.notify".
 */
package com.tellafen.log;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellafen.log.db.DBException;
import com.tellafen.log.db.NotifyDB;
import com.tellafen.log.server.entity.Notify;
import com.tellafen.log.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class NotifyListActivity extends BaseActivity {
    
    private ListView notifyList;
    /**
     * Starts empty so the adapter has a list to read if the first database load fails.
     */
    private List<Notify> notifys = new ArrayList<Notify>();
    private NotifyAdapter notifyAdapter;

    @Override
    protected void initLayout() {
        super.initLayout();
        setContentView(R.layout.notify_list);
        notifyList = (ListView) findViewById(R.id.lv_notify);
        emptyLayout = (RelativeLayout) findViewById(R.id.empty_layout);
        emptyImage = (ImageView) findViewById(R.id.iv_empty);
        emptyText = (TextView) findViewById(R.id.tv_empty);

        initTitle("定时提醒", R.drawable.btn_add_selector);
        // The empty view is set up here; onResume chooses between it and the list.
        initEmptyView(R.drawable.notify_empty, "点击+号，添加提醒", true);
        
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // On a DBException, notifys keeps its previous contents, which are empty on the first
            // resume.
            notifys = NotifyDB.getAll(mApplication.getDataBase());
        } catch (DBException e) {
            e.printStackTrace();
        }
        // The adapter and click listener are created on the first resume only; later resumes just
        // tell the adapter that notifys was replaced.
        if (notifyAdapter == null) {
            notifyAdapter = new NotifyAdapter();
            notifyList.setAdapter(notifyAdapter);
            notifyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    // getItemId returns the database id, so the edit screen receives the stored
                    // reminder id rather than the row position.
                    long notifyId = notifyAdapter.getItemId(position);
                    Intent intent = new Intent(mContext, NotifyWriteActivity.class);
                    intent.putExtra("notifyId", notifyId);
                    startActivity(intent);
                }
            });
        } else {
            notifyAdapter.notifyDataSetChanged();
        }
        // A null or empty result shows the empty view instead of the list.
        if (notifys != null && notifys.size() > 0) {
            showList();
        } else {
            showEmptyView();
        }
    }
    
    @Override
    protected void showList() {
        notifyList.setVisibility(View.VISIBLE);
        emptyLayout.setVisibility(View.GONE);
    }

    @Override
    protected void showEmptyView() {
        notifyList.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.VISIBLE);
    }
    
    @Override
    public void onRightBtnClicked() {
        Intent intent = new Intent(mContext, NotifyWriteActivity.class);
        startActivity(intent);
    }
    
    /**
     * Caches a row's child views in the row's tag, so recycled rows skip the findViewById calls.
     */
    static class NotifyViewHolder {
        TextView timeText;
        TextView dateText;
        TextView contentText;
        ImageView deleteImage;
    }
    
    public class NotifyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return notifys.size();
        }

        @Override
        public Object getItem(int position) {
            return notifys.get(position);
        }

        @Override
        public long getItemId(int position) {
            return notifys.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NotifyViewHolder holder;
            // A null convertView means no row can be recycled, so a new one is inflated and its
            // holder is attached. Otherwise the holder stored in the tag is reused.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.notify_list_item, null);
                holder = new NotifyViewHolder();
                holder.timeText = (TextView) convertView.findViewById(R.id.tv_time);
                holder.dateText = (TextView) convertView.findViewById(R.id.tv_date);
                holder.contentText = (TextView) convertView.findViewById(R.id.tv_content);
                holder.deleteImage = (ImageView) convertView.findViewById(R.id.iv_delete);
                convertView.setTag(holder);
            } else {
                holder = (NotifyViewHolder) convertView.getTag();
            }
            // Position and item are captured as finals for the delete listener, which runs later
            // on a tap.
            final int index = position;
            final Notify notify = notifys.get(position);
            holder.timeText.setText(notify.getTime());
            // For repeating reminders the date holds comma-separated weekday numbers. "1,3"
            // becomes getWeekStr(1), two spaces, getWeekStr(3), two spaces. Other reminders show
            // the stored date text as it is.
            if (notify.getRepeat() == 1) {
                StringBuffer sBuffer = new StringBuffer();
                String[] dayArray = notify.getDate().split(",");
                for (String day : dayArray) {
                    String weekStr = DateUtil.getWeekStr(Integer.parseInt(day));
                    sBuffer.append(weekStr).append("  ");
                }
                holder.dateText.setText(sBuffer.toString());
            } else {
                holder.dateText.setText(notify.getDate());
            }
            holder.contentText.setText(notify.getContent());
            holder.deleteImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setMessage("您确定要删除这条提醒吗？");
                    builder.setTitle("提示");
                    builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // The list row is removed and the broadcast sent only if the
                                // database delete succeeds. On DBException the list stays as it
                                // was, and the dialog is dismissed either way.
                                NotifyDB.delete(mApplication.getDataBase(), notify.getId());
                                notifys.remove(index);
                                notifyAdapter.notifyDataSetChanged();
                                // The broadcast tells receivers of "com.tellafen.log.notify" that
                                // the stored reminders changed.
                                sendBroadcast(new Intent("com.tellafen.log.notify"));
                            } catch (DBException e) {
                                e.printStackTrace();
                            }
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            });
            
            return convertView;
        }
        
    }

}
