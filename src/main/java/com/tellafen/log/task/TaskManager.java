/*
 * Process-wide singleton that starts tasks on a cached thread pool or on a new thread. It keeps a
 * list of submitted tasks so they can be found by name. Each submit path sets the task to
 * STATUS_NOT_BEGIN and records it before execution. Task.run removes the task from the list when
 * it ends.
 */
package com.tellafen.log.task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskManager {
    private static TaskManager manager = new TaskManager();
    private ExecutorService executorService;
    /**
     * Guarded by this manager's lock; the contains check in addRunningTask keeps each task in the
     * list at most once.
     */
    private List<Task>runningTasks=new ArrayList<Task>();
    /**
     * 私有化构造函数，实现单例模式
     */
    private TaskManager() {
        // A cached pool reuses idle threads and creates new ones on demand with no fixed upper
        // limit.
        executorService = Executors.newCachedThreadPool();
    }

    /**
     * 保存运行时的任务，以便于查找
     */
    private synchronized void addRunningTask(Task task){
        if(!runningTasks.contains(task)){
            runningTasks.add(task);
        }
    }
    /**
     * 当一个任务运行完毕时，调用此方法
     */
    synchronized void removeRunningTask(Task task){
        runningTasks.remove(task);
    }

    /**
     * 运行异步任务进行后台处理
     */
    public void submit(Task task) {
        // The status is set before execution so isRunning is already true when this returns;
        // submitting the same object twice queues two runs of it.
        task.setStatus(Task.STATUS_NOT_BEGIN);
        addRunningTask(task);
        executorService.submit(task);
    }
    public void submit(Task task, boolean isPool) {
        task.setStatus(Task.STATUS_NOT_BEGIN);
        addRunningTask(task);
        //为了减少频繁的创建线程，可以使用带线程池的方式执行异步
        if (isPool) {
            executorService.submit(task);
        }else {
            //不使用线程池时，开启一个新的线程来执行
            (new Thread(task)).start();
        }
    }
    public void trySubmitIfNotRunning(Task task){
        // Skips tasks whose status is NOT_BEGIN or DOING; finished or never-submitted tasks are
        // submitted again.
        if(!task.isRunning()) {
            addRunningTask(task);
            submit(task);
        }
    }
    /**
     * Every member goes to the pool at once and runs concurrently, with no ordering between them.
     */
    public void submit(Tasks tasks){
        List<Task> ts=tasks.getTasks();
        for(Task t:ts){
            t.setStatus(Task.STATUS_NOT_BEGIN);
            addRunningTask(t);
            executorService.submit(t);
        }
    }
    /**
     * Returns the first match in submission order, or null when there is no match.
     */
    public synchronized Task findRunningTask(String taskname){
        for(Task t:runningTasks){
            if(t.getName()!=null&&t.getName().equals(taskname)){
                return t;
            }
        }
        return null;
    }
    public static TaskManager getManager() {
        return manager;
    }
}
