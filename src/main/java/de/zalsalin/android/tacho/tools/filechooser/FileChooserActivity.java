/*
 * Lets the user browse the file system from the storage root and pick a file, handing its absolute
 * path back to the calling activity. fill rebuilds the list for one directory. onListItemClick
 * either calls fill again for a folder or the parent entry, or passes the chosen file to
 * onFileClick, which puts its path in the "mappath" extra, sets RESULT_OK and finishes. currentDir
 * holds the directory being shown.
 */
package de.zalsalin.android.tacho.tools.filechooser;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import de.zalsalin.android.tacho.R;
import de.zalsalin.android.tacho.tools.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileChooserActivity extends ListActivity {
	
	private File currentDir;
	private FileArrayAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			currentDir = Tools.getStorageRoot(this);
			fill(currentDir);
		}catch (Exception e) {
			Log.e("AndroidTacho",e.getMessage(),e);	
			Toast.makeText(this,"Exception: "+e.getMessage(),Toast.LENGTH_LONG).show();
		}
	}
	private void fill(File f){

		// If listFiles returns null, the loop below throws inside the try, the exception is
		// ignored and the listing stays empty.
		File[]dirs = f.listFiles();
		this.setTitle(getString(R.string.str_currentdir_)+f.getName());
		List<Option>dir = new ArrayList<Option>();
		List<Option>fls = new ArrayList<Option>();
		try{
			for(File ff: dirs){ 
				if(ff.isDirectory()){
					dir.add(new Option(ff.getName(),getString(R.string.str_folder),ff.getAbsolutePath()));
				}
				else{
					fls.add(new Option(ff.getName(),getString(R.string.str_filesize_)+ff.length(),ff.getAbsolutePath()));
				}
			}
		}catch(Exception e){

		}
		Collections.sort(dir);
		Collections.sort(fls);
		dir.addAll(fls);
		// The root "/" has an empty name, so it gets no ".." entry; for "/sdcard" the entry points
		// to "/".
		if(f.getName().length()!=0)
			dir.add(0,new Option("..",getString(R.string.str_parentdir),f.getParent()));
		adapter = new FileArrayAdapter(FileChooserActivity.this,R.layout.filechooser,dir);
		this.setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Option o = adapter.getItem(position);
		// Entries are told apart by their description text, so folders and ".." navigate and every
		// other entry counts as a file.
		if(o.getData().equalsIgnoreCase(getString(R.string.str_folder))||o.getData().equalsIgnoreCase(getString(R.string.str_parentdir))){
			String p = o.getPath();
			if(p!=null){
				currentDir = new File(p);
				fill(currentDir);
			}
		}
		else onFileClick(o);
	}
	private void onFileClick(Option o)
	{
		try{
			Intent data = new Intent();
			String path = o.getPath();
	        data.putExtra("mappath", path);
	        setResult(RESULT_OK, data);
	        finish();
		}catch (Exception e) {
			Log.e("AndroidTacho",e.getMessage(),e);	
			Toast.makeText(this,"Exception: "+e.getMessage(),Toast.LENGTH_LONG).show();
		}
	}
}
