/*
 * Groups tasks so they can be submitted together and checked as one unit. Adding a task sets the
 * task's group reference, and Task.run uses it to forward events to the hooks below.
 */
package com.tellafen.log.task;

import java.util.ArrayList;
import java.util.List;

public class Tasks {
    private List<Task>tasks=new ArrayList<Task>();
    public Tasks(Task...ts){
        for(Task t:ts){
            addTask(t);
        }
    }
    public void addTask(Task t){
        tasks.add(t);
        // A task has one group reference, so adding it to a second group redirects its events
        // there while it stays in this list.
        t.setGroup(this);
    }

    /**
     * These hooks are package-private, so only subclasses inside com.tellafen.log.task can override
     * them.
     */
    void onSuccess(){}
    void onError(int errorcode, String ContentText){}
    void onException(Exception ex){}
    void onMessage(String contentText){}

    public List<Task> getTasks() {
        return tasks;
    }
    /**
     * Locks the group, the same lock Task.run takes for success. An empty group counts as
     * finished, and isSuccess below is true for it too.
     */
    public synchronized boolean isFinished(){
        for(Task t:tasks){
            if(!t.isFinished()){
                return false;
            }
        }
        return true;
    }
    public synchronized boolean isSuccess(){
        for(Task t:tasks){
            if(!t.isSuccess()){
                return false;
            }
        }
        return true;
    }
}
