/*
 * Plain holder with public fields and defaults for one app entry: size, time, apk name, icon,
 * directory and three flags.
 */
package com.weldenia.data;

import android.graphics.drawable.Drawable;

public class AppInfo {
	public double size=0.0;
	public long time=0;
	public boolean isInstalled=false;
	public boolean isChecked=false;
	public boolean isArchived=false;
	public String apkname="";
	public Drawable icon=null;
	public String dir="";
	
}
