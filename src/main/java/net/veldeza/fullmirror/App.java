/*
 * Plain data holder for one launchable app: its label, icon, favorite flag and package name, all
 * set by the constructor.
 */
package net.veldeza.fullmirror;

import android.graphics.drawable.Drawable;

public class App {
    public String appname;
    public Drawable appicon;
    public boolean favorite;
    public String packagename;
    
    public App(String appname, Drawable appicon, boolean favorite, String packagename){
       this.appname = appname;
       this.appicon = appicon;
       this.favorite = favorite;
       this.packagename = packagename;
    }

}
