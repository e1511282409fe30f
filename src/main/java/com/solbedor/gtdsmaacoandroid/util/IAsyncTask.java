/*
 * Callbacks that AsynchronousTask calls around one background job; an exception thrown by
 * doInBackground goes to onException instead of either onPostExecute method.
 */
package com.solbedor.gtdsmaacoandroid.util;

public interface IAsyncTask {

    public String getMsg(Integer taskId);

    public void onPreExecute(Integer taskId);

    public void doInBackground(Integer taskId) throws Exception;

    public void onProgressUpdate(Integer taskId);

    public void onPostExecute(Integer taskId);

    public void onPostExecute_NextTask(Integer taskId);

    public void onException(Exception e, Integer taskId);

}
