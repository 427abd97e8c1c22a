/*
 * Runs shell commands as root on a background thread, optionally behind a progress dialog. In
 * place of a result it returns an error message when the shell step throws.
 */
package com.belrolia.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.belrolia.librarywidget.R$string;

import com.stericson.RootShell.execution.Shell;

import com.stericson.RootShell.execution.Command;

public class RootTaskExecution extends AsyncTask<String, Void, String> {

  private ProgressDialog mProgress;
  private Context mContext;
  private boolean mShowError;
  private boolean mShowProgressDialog = false;

  private int mTitleRes;

  public RootTaskExecution(Context context) {
    mContext = context;
    mShowError = false;
  }

  @Override
  protected String doInBackground(String... commands) {
    try {
      // All commands are passed together in one Command with id 0, in the order given.
      Command command = new Command(0, commands);
      Shell shell = Shell.getShell(true);
      shell.add(command);
    } catch (Throwable e) {
      // The message is shown in onPostExecute only when mShowError is set; a null return means
      // success.
      return mContext.getString(R$string.fail_to_run_root_cmd);
    }
    return null;
  }

  @Override
  protected void onPostExecute(String result) {
    if (mProgress != null && mProgress.isShowing()) {
      mProgress.dismiss();
    }

    if (mShowError && !TextUtils.isEmpty(result))
      Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    if (mShowProgressDialog) {
      mProgress = ProgressDialog.show(mContext, mContext.getString(mTitleRes), null);
    }
  }
}
