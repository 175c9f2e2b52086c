/*
 * Runs a subclass's doBackground on a worker thread and relays its messages, progress, errors and
 * outcome back through an Android Handler to the thread that created the task. run sets the
 * status, posts a begin event, calls doBackground and maps its return code to a final status. It
 * then submits any follow-up task registered for that code, and the task removes itself from
 * TaskManager's running list. For a task in a Tasks group, message, error and exception events are
 * also forwarded to the group. The group's success hook fires only from the task whose success
 * completes the group.
 */
package com.tellafen.log.task;

import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

/**
 * 定义Task为基础的后台处理机制，将一系列后台处理的过程放置到Task之中
 * 派生类需要实现doBackground方法来定义后台的处理任务
 */
public abstract class Task implements Runnable {
    /**
     * Status moves from STATUS_NOT_SUBMIT to STATUS_NOT_BEGIN when TaskManager submits the task,
     * then to STATUS_DOING in run, then to one of the values 2 to 5.
     */
    public static final int STATUS_NOT_SUBMIT = -1;
    public static final int STATUS_NOT_BEGIN = 0;
    public static final int STATUS_DOING = 1;
    public static final int STATUS_SUCCESS = 2;
    public static final int STATUS_ERROR = 3;
    public static final int STATUS_EXCEPTION = 4;
    public static final int STATUS_CANCELED = 5;
    /**
     * doBackground returns one of these codes; run maps each to a status and uses it as the key
     * for the follow-up task. Any other value leaves the status at STATUS_DOING.
     */
    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_ERROR = 2;
    public static final int RESULT_CANCELED = 3;
    /**
     * Values of Message.what that the Handler switches on; they are only used inside this class.
     */
    private static final int ACTION_BEGIN = 0;
    private static final int ACTION_MESSAGE = 1;
    private static final int ACTION_SUCCESS = 2;
    private static final int ACTION_ERROR = 3;
    private static final int ACTION_EXCEPTION = 4;
    private static final int ACTION_PROGRESS = 5;
    private static final int ACTION_CANCEL = 6;
    /**
     * Volatile so a cancel from the UI thread is seen by the worker; cancel only sets this flag,
     * and nothing stops unless doBackground checks isCanceled.
     */
    private volatile boolean canceled = false;
    private String name;
    private int status = STATUS_NOT_SUBMIT;
    /**
     * Created on first use, maps a return code to the task submitted after it; guarded by this
     * task's lock.
     */
    private Map<Integer, Task> _nextTask = null;
    private Tasks group;
    /**
     * These hooks run on the Handler's thread, not the worker, so they may touch views; all are
     * empty by default.
     */
    protected void onBegin(){}
    protected void onMessage(String ContentText){}
    protected void onProgress(int Progress, int Count){}
    protected void onSuccess(){}
    protected void onError(int errorcode, String ContentText){}
    protected void onException(Exception ex){}
    protected void onCanceled(){}
    /**
     * 用于处理后台运行过程中回报的信息
     */
    private Handler _handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ACTION_BEGIN:
                    onBegin();
                    break;
                case ACTION_MESSAGE:
                    onMessage((String) msg.obj);
                    if(group!=null){
                        group.onMessage((String)msg.obj);
                    }
                    break;
                case ACTION_SUCCESS:
                    onSuccess();
                    // arg1 is the group-complete flag computed under the lock in run.
                    if(group!=null&&msg.arg1==1){//仅当任务组中全部的任务全部成功，才会调用任务组的成功函数（由最后成功的任务调用一次）
                        group.onSuccess();
                    }
                    break;
                case ACTION_ERROR:
                    // arg1 carries the error code given to publishError.
                    onError(msg.arg1, (String) msg.obj);
                    if(group!=null){
                        group.onError(msg.arg1, (String) msg.obj);
                    }
                    break;
                case ACTION_EXCEPTION:
                    onException((Exception) msg.obj);
                    if(group!=null){
                        group.onException((Exception) msg.obj);
                    }
                    break;
                case ACTION_PROGRESS:
                    onProgress(msg.arg1, msg.arg2);
                    break;
                case ACTION_CANCEL:
                    onCanceled();
                    break;
            }
        }
    };

    public Tasks getGroup() {
        return group;
    }

    public void setGroup(Tasks group) {
        this.group = group;
    }

    /**
     * 取消异步任务
     */
    public void cancel() {
        canceled = true;
    }

    public void restart() {
        canceled = false;
    }
    protected boolean isCanceled() {
        return canceled;
    }
    /**
     * These overloads fill different Message fields; obtainMessage takes a pooled Message instead
     * of allocating one each time.
     */
    private void sendMessage(int action, Object data) {
        Message msg = _handler.obtainMessage();
        msg.what = action;
        msg.obj = data;
        _handler.sendMessage(msg);
    }
    private void sendMessage(int action, int data1, Object data2) {
        Message msg = _handler.obtainMessage();
        msg.what = action;
        msg.arg1 = data1;
        msg.obj = data2;
        _handler.sendMessage(msg);
    }
    private void sendMessage(int action, int data1, int data2) {
        Message msg = _handler.obtainMessage();
        msg.what = action;
        msg.arg1 = data1;
        msg.arg2 = data2;
        _handler.sendMessage(msg);
    }
    private void sendMessage(int action) {
        Message msg = _handler.obtainMessage();
        msg.what = action;
        _handler.sendMessage(msg);
    }
    /**
     * Runs on the worker thread; it reports to the UI only through the publish methods.
     */
    protected abstract int doBackground() throws Exception;
    public void publishMessage(String ContentText){sendMessage(ACTION_MESSAGE, ContentText);}
    public void publishError(int errorcode, String ContentText){
        sendMessage(ACTION_ERROR, errorcode, ContentText);
    }
    public void publishProgress(int Progress, int Count) {
        sendMessage(ACTION_PROGRESS, Progress, Count);
    }
    public int getStatus() { return status; }
    public void setStatus(int currentStatus) { status = currentStatus; }
    /**
     * Any status other than the three pending ones counts as finished, including values outside
     * the defined set.
     */
    public boolean isFinished() {
        return status != STATUS_NOT_BEGIN && status != STATUS_DOING && status != STATUS_NOT_SUBMIT;
    }
    /**
     * A task that has been submitted but not yet started already counts as running.
     */
    public boolean isRunning() { return status == STATUS_NOT_BEGIN || status == STATUS_DOING; }
    public boolean isSubmited() {return status != STATUS_NOT_SUBMIT;}
    public boolean isSuccess(){return status == STATUS_SUCCESS;}
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    /**
     * A later call for the same code replaces the task set earlier.
     */
    public synchronized void setNextTask(int ret, Task task) {
        if (_nextTask == null) {
            _nextTask = new HashMap<Integer, Task>();
        }
        _nextTask.put(ret, task);
    }
    public synchronized void setNextTask(int[] rets, Task task) {
        if (_nextTask == null) {
            _nextTask = new HashMap<Integer, Task>();
        }
        for (int ret : rets) {
            _nextTask.put(ret, task);
        }
    }
    private synchronized void doNextTask(int ret) {
        if (_nextTask != null && _nextTask.containsKey(ret)) {
            //通过TaskManager提交，下一个任务由线程池执行
            TaskManager.getManager().submit(_nextTask.get(ret));
        }
    }
    @Override
    public void run() {
        status = STATUS_DOING;
        sendMessage(ACTION_BEGIN);
        try {
            int ret=doBackground();
            if(ret== RESULT_SUCCESS){
                // Locks the group, or this task when ungrouped, so setting success and checking
                // the whole group happen as one step. For example, when two grouped tasks finish
                // together, only the second to take the lock sees both successful and sends arg1
                // 1, so group.onSuccess runs once.
                synchronized (group != null ? group : this) {
                    status=STATUS_SUCCESS;
                    sendMessage(ACTION_SUCCESS, group != null && group.isSuccess() ? 1 : 0, null);
                }
            }else if(ret== RESULT_ERROR){
                // No error event is posted here; onError is reached only through publishError
                // called from doBackground.
                status=STATUS_ERROR;
            }else if(ret== RESULT_CANCELED){
                status=STATUS_CANCELED;
                sendMessage(ACTION_CANCEL);
            }
            // Runs for every return code, including unknown ones, but is skipped when doBackground
            // throws.
            doNextTask(ret);
        } catch (Exception ex) {
            // The exception path sets no follow-up task and still leaves the catch block to reach
            // the removal below.
            status = STATUS_EXCEPTION;
            sendMessage(ACTION_EXCEPTION, ex);
            ex.printStackTrace();
        }
        //当本Task执行完后，从运行时任务的列表中删除自身
        TaskManager.getManager().removeRunningTask(this);
    }
}
