/*
 * Base background task whose work and completion hooks do nothing until a subclass overrides them.
 * From Honeycomb on, startTask runs it on the shared thread pool so that instances run in
 * parallel; on older versions it uses plain execute.
 */
package galrolor.renlalor.renlalor.utils;

import android.os.AsyncTask;

public class FLAsyncTask extends AsyncTask<Void, Void, Void>{

    public <T> void startTask()
    {
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
        }else{
            execute();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
    }
}
