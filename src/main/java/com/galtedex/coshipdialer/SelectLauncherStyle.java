/*
 * Shows a grid of launcher styles: a built-in default entry at position 0, followed by one entry
 * per directory found under the style root on external storage. onCreate copies the directory
 * listing into the static rootFiles array, which StyleSwitcher reads by index, so grid position p
 * maps to rootFiles[p-1] and 0 means the default. Tapping an item opens StyleSwitcher with that
 * grid position. The current style is marked by comparing each entry's key with the "icon_path"
 * preference. The running instance is published statically on resume so StyleSwitcher can close
 * this screen after applying a style.
 */
package com.galtedex.coshipdialer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtedex.coshipdialer.utils.BaseActivity;
import com.galtedex.coshipdialer.utils.Snippet;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class SelectLauncherStyle extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
	/**
	 * Shared with StyleSwitcher, which resolves its position against this array. It stays null
	 * until onCreate here runs.
	 */
	public static File[] rootFiles = null;
	public static final String LAUNCHER_STYLE_ROOT_SDCARD = Environment.getExternalStorageDirectory()
			+ File.separator + "eCall" + File.separator + "eCallStyles" + File.separator;
	private LayoutInflater mLayoutInflater;
	private File[] rootFilesSdcard;
	public static SelectLauncherStyle mSelectLauncherStyle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launcher_style);
		mLayoutInflater = LayoutInflater.from(this);
		GridView mGridView = (GridView) findViewById(R.id.style_list);
		// The adapter reads rootFiles only when the grid asks for views on a later layout pass, so
		// filling the array below still takes effect.
		mGridView.setAdapter(new StyleAdapter());
		mGridView.setOnItemClickListener(this);
		// listFiles returns null when the folder is missing or unreadable. The count then stays 0
		// and rootFiles becomes an empty array, so the grid shows only the default entry.
		rootFilesSdcard = new File(LAUNCHER_STYLE_ROOT_SDCARD).listFiles();
		int allFileCount = 0;
		if (rootFilesSdcard != null && rootFilesSdcard.length > 0) {
			allFileCount += rootFilesSdcard.length;
		}
		rootFiles = new File[allFileCount];
		// Copies the listing one to one; for example, three style folders give a rootFiles of
		// length 3 and a grid of 4 cells.
		for (int i = 0; i < allFileCount; i++) {
			rootFiles[i] = rootFilesSdcard[i];
		}
		ImageView cancel = (ImageView) findViewById(R.id.cancel);
		cancel.setOnClickListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Read by StyleSwitcher to finish this list once a style has been applied.
		mSelectLauncherStyle=this;
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent styleIntent = new Intent(this, StyleSwitcher.class);
		// This is the grid index, not an array index: 0 is the default style and p > 0 is
		// rootFiles[p-1].
		styleIntent.putExtra("rootPathPosition", position);
		startActivity(styleIntent);
	}

	class StyleAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Reserves one extra cell at position 0 for the built-in default, so three folders
			// give four cells.
			return rootFiles == null ? 1 : rootFiles.length + 1;
		}

		@Override
		public Object getItem(int position) {
			return rootFiles == null ? null : rootFiles[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates only when no recycled view is offered, and caches the child views in a
			// Content tag so later binds skip findViewById.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.launcher_style_item, parent, false);
				Content mContent = new Content();
				convertView.setTag(mContent);
				mContent.mainImage = ((ImageView) convertView.findViewById(R.id.style_list_main));
				mContent.selectedImage = ((ImageView) convertView.findViewById(R.id.style_list_selected));
				mContent.styleName = ((TextView) convertView.findViewById(R.id.style_name));
			}
			Content mContent = (Content) convertView.getTag();
			File file = null;
			// Folder entries are shifted by one because of the default cell. The label comes from
			// the style's XML, falling back to the folder name. createFromPath gives null when
			// thumbnail.png is missing, which clears the image.
			if (position > 0) {
				file = rootFiles[position - 1];
				Snippet mSnippet = new Snippet();
				mSnippet.getStyleInfosFromXml(SelectLauncherStyle.this, file.getPath());
				mContent.styleName.setText(mSnippet.getStyleName() != null ? mSnippet.getStyleName() : file.getName());
				Drawable pathDrawable = Drawable.createFromPath(file.getPath() + "/thumbnail.png");
				mContent.mainImage.setImageDrawable(pathDrawable);
			} else {
				mContent.styleName.setText(R.string.default_style);
				mContent.mainImage.setImageResource(R.drawable.thumbnail);
			}
			// The key is "" for the default and path + "/" for a folder, the same form
			// StyleSwitcher writes to "icon_path", so exactly one cell can match.
			String rootPath="";
            if(file!=null){
            	rootPath=file.getPath()+"/";
            }
			SharedPreferences mSharedPreferences=PreferenceManager.getDefaultSharedPreferences(SelectLauncherStyle.this);
			String savedPath=mSharedPreferences.getString("icon_path", "");
			boolean selected=rootPath.equals(savedPath);
			mContent.selectedImage.setImageResource(selected ? R.drawable.style_select : R.drawable.style_unselect); 
			return convertView;
		}
	}

	/**
	 * View holder stored in each grid cell's tag.
	 */
	static class Content {
		public ImageView mainImage;
		public ImageView selectedImage;
		public TextView styleName;
	}

	@Override
	public void onClick(View v) {
		finish();
	}

}
