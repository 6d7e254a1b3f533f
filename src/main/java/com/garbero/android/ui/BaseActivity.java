/*
 * Gives subclasses name-based access to layouts, view ids and strings through a ResourceManager
 * that onCreate builds and loads with the "ui" values. The by-name helpers therefore work only
 * after super.onCreate has run. The class also keeps the activity in front: whenever it pauses
 * without finishing, it starts its own intent again.
 */
package com.garbero.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garbero.android.resources.ResourceManager;

public abstract class BaseActivity extends Activity
{
	private ResourceManager resourceManager;
	
	public ResourceManager getResourceManager()
	{
		return resourceManager;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		resourceManager = new ResourceManager(this);
		resourceManager.loadValues("ui");
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// The check is skipped while the activity is finishing, because otherwise a closing
		// activity would start itself again. The intent is cloned so the activity's own
		// getIntent() is not altered by the flag changes.
		if (!isFinishing())
		{
			//after pause (but not finish), move the activity to front
			Intent intent = (Intent)getIntent().clone();
			
			// NEW_TASK is cleared so the relaunch stays in the current task. REORDER_TO_FRONT and
			// SINGLE_TOP bring the running instance forward instead of stacking a new one.
			intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			startActivity(intent);
		}
	}
	
	public void setContentView(String layoutName)
	{
		if (layoutName == null || layoutName.length() == 0)
			throw new IllegalArgumentException("Layout name must not be null or empty");
		
		View view = resourceManager.getLayoutView(layoutName);
		
		if (view == null)
			throw new IllegalArgumentException("Layout '" + layoutName + "' could not be found");
		
		setContentView(view);
	}
	
	public View findViewByName(String name)
	{
		View view = null;
		
		// A null or empty name, or a name that resolves to an id of 0 or less, gives null rather
		// than an exception.
		if (name != null && name.length() != 0)
		{
			int id = resourceManager.getId(name);
			
			if (id > 0)
			{
				view = findViewById(id);
			}
		}
		
		return view;
	}
	
	public View findViewByName(Dialog dialog, String name)
	{
		View view = null;
		
		if (name != null && name.length() != 0)
		{
			int id = resourceManager.getId(name);
			
			if (id > 0)
			{
				view = dialog.findViewById(id);
			}
		}
		
		return view;		
	}
	
	public boolean isViewNamed(View v, String name)
	{
		if (v == null)
			throw new IllegalArgumentException("View must not be null");
		
		if (name == null || name.length() == 0)
			throw new IllegalArgumentException("View name must not be null or empty");
		
		int id = resourceManager.getId(name);
		
		// An unknown name (id 0 or less) never matches, whatever id the view carries.
		return id <= 0 ? false : id == v.getId();
	}
	
	public String getString(String resId, Object... args)
	{
		return resourceManager.getString(resId, args);
	}
}
