/*
 * Shows a landscape list for browsing folders, starting at the path saved in preferences. Each
 * fill() rebuilds the list from one directory. When the folder holds MP3 files, a "play this
 * folder" row comes first, then "..", the sorted subfolders, and then the MP3 files returned by
 * Data.findMp3Files. Choosing a file or the play row saves the folder, position and playback flags
 * to default preferences, starts playback through Data, and closes the screen.
 */
package com.lantevo.scasmartcarassistant;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MP3Playlist extends ListActivity{
	
	private File currentDir;
	private MP3ArrayAdapter adapter;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Falls back to the external storage root when no folder has been saved yet.
		String mp3PlaylistPath = sharedPreferences.getString("mp3PlaylistPath", Environment.getExternalStorageDirectory().toString());

		currentDir = new File(mp3PlaylistPath);
		fill(currentDir);
	}

	private void fill(File f)
	{
		// listFiles returns null for an unreadable path. The loop below then throws, the exception
		// is swallowed, and the list keeps only the MP3 files.
		File[]dirs = f.listFiles();
		this.setTitle(getString(R.string.CurrentDir) + f.getName());
		List<MP3FileItem> dir = new ArrayList<MP3FileItem>();

		List<MP3FileItem> fls = Data.findMp3Files(f.toString());

		try{
			for(File ff: dirs)
			{
				if(ff.isDirectory())
				{
					dir.add(new MP3FileItem(ff.getName(), ff.getAbsolutePath(), "directory_icon", 0));					
				}
			}
		}catch(Exception e){

		}

		// Only the folders are sorted, by case-insensitive name; the MP3 files keep the order
		// Data.findMp3Files gave them.
		Collections.sort(dir);
		dir.addAll(fls);

		// At "/" there is no up row. Both later inserts go to index 0, so the play row ends up
		// above "..".
		if(!f.getPath().equalsIgnoreCase("/"))
		{
			dir.add(0,new MP3FileItem("..",f.getParent(),"directory_up", 0));
			if (fls.size() != 0)
				dir.add(0,new MP3FileItem(getString(R.string.playThisFolder), f.getAbsolutePath(), "directory_icon", 0));			
		}
		adapter = new MP3ArrayAdapter(this,R.layout.file_view,dir);
		this.setListAdapter(adapter);	
	}
	
	@SuppressWarnings("unused")
	private boolean directoryHasMp3Files(File directory) {
        File[] dirs = directory.listFiles();
        for (File f : dirs) {
			if((!f.isDirectory() && f.getName().endsWith(".mp3")) || (f.isDirectory() && directoryHasMp3Files(f)))
			return true;
        }
        return false;
	}	


	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		MP3FileItem o = adapter.getItem(position);
		// The play row is recognised by its label before the icon check, because it also carries
		// the directory_icon key.
		if (o.getName().equals(getString(R.string.playThisFolder)))
			onFolderClick(o);
		else if(o.getImage().equalsIgnoreCase("directory_icon")||o.getImage().equalsIgnoreCase("directory_up"))
		{
			// At a path with no parent, getParent returns null and new File(null) throws
			// NullPointerException; the current folder is then shown again.
			try{
				File newDir = new File(o.getAbsolutePath());
				currentDir = newDir;
				fill(currentDir);
			}catch(NullPointerException e){
				fill(currentDir);
			}
		}
		else
		{
			onFileClick(o);
		}
	}

	private void onFileClick(MP3FileItem o)
	{		
		// Saving the folder makes the next launch reopen here. The playlist is set before playback
		// starts.
		savePreferences("mp3PlaylistPath", currentDir.toString());
		Data.setCurrentPlaylist(currentDir.toString());
		Data.playMp3(o, 0, loadVolume());
		// Stores the position carried by the chosen item.
		savePreferences("mp3Pos", o.getPosition());
		savePreferences("playMP3", true);
		savePreferences("playRadio", false);		
		finish();
	}
	
	private void onFolderClick(MP3FileItem o)	{
		savePreferences("mp3PlaylistPath", currentDir.toString());
		Data.setCurrentPlaylist(currentDir.toString());
		Data.playMp3(0, 0, loadVolume());
		savePreferences("mp3Pos", 0);
		savePreferences("playMP3", true);
		savePreferences("playRadio", false);		
		finish();
	}

	private int loadVolume() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to 100 when no volume has been saved.
		int volume = sharedPreferences.getInt("volume", 100);
		return volume;
	}

	
    private void savePreferences(String key, String value) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(key, value);
		// Each call gets its own editor and commits it right away, so the four saves in a click
		// are four separate writes.
		editor.commit();
    } 
    
    private void savePreferences(String key, int value) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(key, value);
		editor.commit();
    }
    
    private void savePreferences(String key, boolean value) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
    }    
    
}
