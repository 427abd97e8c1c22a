/*
 * Builds an about screen whose buttons open social pages, a website, the store listing or a beta
 * community page, and share the app. onCreateView reads the join_beta flag into mBeta, fills the
 * logo from the package's own application info and routes its five buttons to onClick, which
 * dispatches on the view id. mBeta is set there before any click, so the rate label and the rate
 * action agree on beta versus store. The static show method creates AboutDialogFragment, whose
 * onCreateDialog passes the activity and path to buildDialog to show a web page in a dialog.
 * openContent maps a string to a store page, an email, a link, a file dialog, an activity class or
 * a named action.
 */
package com.mivavan.about.frament;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mivavan.about.Intents;
import com.mivavan.about.R;

public class FragmentAboutUs extends Fragment implements View.OnClickListener{
	/**
	 * Read from resources in onCreateView; when true the rate button leads to the beta group
	 * instead of the store listing.
	 */
	private boolean mBeta;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mBeta = getResources().getBoolean(R.bool.join_beta);
		View root = inflater.inflate(R.layout.lib_fragment_about, container, false);
        try {
			//try to auto fill logo
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            ImageView logoImageView = (ImageView) root.findViewById(R.id.lib_logo);
            // The application's logo is preferred; if none is declared (0) the launcher icon is
            // used, and if that is 0 too the layout's own image stays.
            int logoRes = packageInfo.applicationInfo.logo != 0 ? packageInfo.applicationInfo.logo : packageInfo.applicationInfo.icon;
            if (logoRes != 0) {
                logoImageView.setImageResource(logoRes);
            }

        } catch (PackageManager.NameNotFoundException e) {
            // A missing package only leaves the default logo; the buttons below are still wired.
            e.printStackTrace();
        }

		root.findViewById(R.id.action_share).setOnClickListener(this);
        root.findViewById(R.id.action_website).setOnClickListener(this);
		TextView rateView = (TextView) root.findViewById(R.id.action_rate);
		rateView.setOnClickListener(this);
		// Only the label changes here; onClick checks mBeta again to choose the target.
		if (mBeta){
			rateView.setText(R.string.beta_group);
		}

        root.findViewById(R.id.btn_social_facebook).setOnClickListener(this);
        root.findViewById(R.id.btn_social_twitter).setOnClickListener(this);
        return root;
	}

    @Override
    public void onClick(View v) {
    	// Each branch returns once handled, so the id checks act as one dispatch; an unmatched id
    	// does nothing.
    	if (v.getId() == R.id.btn_social_twitter){
    		Intents.openUrl(getActivity(), R.string.twitter_url);
    		return;
    	}

        if (v.getId() == R.id.btn_social_facebook){
            Intents.openUrl(getActivity(), R.string.facebook_url);
            return;
        }
    	if (v.getId() == R.id.action_rate){
			if (mBeta){
				Intents.openUrl(getActivity(), R.string.community_url);
			}
			else {
	            Intents.startMarketAppActivity(getActivity());
			}
    		return;
    	}


        if (v.getId() == R.id.action_share) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");

            // The store link is built from the pattern and this package name, the app name comes
            // from the application label, and both are placed into the share message.
            String marketUrl = getString(R.string.common_market_app_pattern, getActivity().getPackageName());
            CharSequence appName = getActivity().getApplicationInfo().loadLabel(getActivity().getPackageManager());
            String info = getString(R.string.share_app_msg, appName, marketUrl);

            sendIntent.putExtra(Intent.EXTRA_SUBJECT, appName);
            sendIntent.putExtra(Intent.EXTRA_TEXT, info);

            // The same text goes on the clipboard before the chooser opens, so it can still be
            // pasted if the user cancels the share.
            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(appName, info);
            clipboard.setPrimaryClip(clip);

            // A chooser lets the user pick the target app each time.
            Intent chooserIntent = Intent.createChooser(sendIntent, getString(R.string.share));
            startActivity(chooserIntent);
            return;
        }

    	if (v.getId() == R.id.action_website) {
    		Intents.openUrl(getActivity(), R.string.website_url);
            return;
    	}

    	if (v.getId() == R.id.image_mivavan) {
    		openContent("http://m.vendor.example/?" + getActivity().getPackageName());
    		return;
    	}
    }

    public static void show(final Activity act, String file){
    	Log.e("show", file);
    	FragmentManager fm = act.getFragmentManager();
    	AboutDialogFragment dialogFragment = new AboutDialogFragment(act, file);
    	dialogFragment.show(fm, "dialog");
    }
    
	/**
	 * Lint is suppressed because this fragment also has a constructor with parameters. The path is
	 * kept in the arguments too, so the system can restore the dialog through the empty one.
	 */
	@SuppressLint("ValidFragment")
	public static class AboutDialogFragment extends DialogFragment{
    	/**
    	 * Set by the two-argument constructor; after the system recreates the dialog both are null
    	 * until onCreateDialog restores them.
    	 */
    	private String file;
    	private Activity activity;

		public AboutDialogFragment() {
		}

		public AboutDialogFragment(Activity act, String file) {
			super();
			this.activity = act;
			this.file = file;
			Bundle args = new Bundle();
			args.putString("file", file);
			setArguments(args);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// A null activity means the empty constructor ran, so the activity comes from the
			// attached host and the path from the saved arguments.
			if (activity == null) {
				// restored by the system through the empty constructor
				activity = getActivity();
				file = getArguments().getString("file");
			}
			return buildDialog(activity, file);
		}
	}
    
    /**
     * Inflates the web view layout, starts loading the given address and wraps it in an alert
     * dialog whose only button dismisses it; the caller shows the returned dialog.
     */
    static Dialog buildDialog(Activity act, String file){
	    AlertDialog.Builder builder = new AlertDialog.Builder(act);
	    LayoutInflater inflater = act.getLayoutInflater();
	    // Inflate and set the layout for the dialog
	    // Pass null as the parent view because its going in the dialog layout
	    View dialogLayout = inflater.inflate(R.layout.lib_webview_dialog, null);
	    WebView webView = (WebView) dialogLayout.findViewById(R.id.webView1);
	    Log.e("buildDialog", file);
	    webView.loadUrl(file);
	    builder.setView(dialogLayout)
	            // Add action buttons
	            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int id) {
	                   dialog.dismiss();
	                }
	            });      
	    return builder.create();
	}
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("test", "activity: " + requestCode + "/" + resultCode);
	}
	    
    private void openContent(final String content){
        if (content.equalsIgnoreCase(getActivity().getString(R.string.common_market_app_pattern))) {
            Intents.startMarketAppActivity(getActivity(), getActivity().getPackageName());
        } else if (content.equalsIgnoreCase(getActivity().getString(R.string.feedback_email))) {                               //email
            Intents.startEmailIntent(getActivity(), getString(R.string.feedback_email),
                    getString(R.string.app_name) + " - Ask question", "");
        } else if (content.contains("http://") || content.contains("https://")) { //link
            Intents.openUrl(getActivity(), content);
        } else if (content.contains("file://")){
        	show(getActivity(), content);
        } else if (!content.startsWith("action:")){ //go to class
            try {
                Intents.startActivity(getActivity(), Class.forName(content));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        } else { //action?
            // Removing the prefix gives the action name, e.g. action:this_app becomes this_app and
            // opens this app's store page; feedback and unknown names do nothing.
            String name = content.replace("action:", "");
            if ("feedback".equals(name)) {
                //nothing to do for feedback
            } else if ("our_apps".equals(name)) {
                //go to our store
                Intents.openMivaVanStore(getActivity());
            } else if ("this_app".equals(name)) {
                //go to market view
                Intents.startMarketAppActivity(getActivity(), getActivity().getPackageName());
            }

        }
    }
}
