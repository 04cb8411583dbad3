/*
 * Grid adapter that shows installed apps with a star toggle and launches them. getView binds each
 * row from the shared apps list and attaches listeners to it. A tap on the name or icon opens the
 * app with the fullscreen stack id, and a long press opens it in a bounded window with the
 * freeform stack id. A star tap flips the favorite flag, writes the favorites to shared
 * preferences, re-sorts the list in place with favorites first and sets a fresh adapter over the
 * same list on MainActivity.gridView.
 */
package net.veldeza.fullmirror;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Launcher extends BaseAdapter {
    /**
     * Stack ids passed to setLaunchStackId by startFullscreen and startSmallWindow respectively.
     */
    private static final int FULLSCREEN_STACK_ID = 1;
    private static final int FREEFORM_STACK_ID = 2;
    /**
     * Used both as the preferences file name and as the key of the string set inside it.
     */
    private static final String FAVORITES = "FAVORITES";

    private LayoutInflater inflater;
    private Context context;
    /**
     * Shared by reference with the caller and with each adapter updateGrid creates, so sorting and
     * favorite flips change it in place.
     */
    private List<App> apps;
  
    // Constructor 
    public Launcher(Context c, List<App> al)
    {
        context = c;
        apps = al;
        inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Collects the package names of apps marked favorite; the set drops duplicates, and an empty
     * list gives an empty set.
     */
    private Set<String> getFavoriteSet(List<App> apps){
       Set<String> temp = new HashSet<>();
       for(App app : apps){
          if(app.favorite){
             temp.add(app.packagename);
          }
       }

       return temp;
    }
    
    private void saveFavorites(List<App> apps){
       SharedPreferences settings = context.getSharedPreferences(FAVORITES, Context.MODE_PRIVATE);
       SharedPreferences.Editor editor = settings.edit();
            
       editor.putStringSet(FAVORITES, getFavoriteSet(apps));
            
       // commit writes synchronously on the calling thread, so the set is stored before updateGrid
       // re-sorts.
       editor.commit();
    }
    
    private void updateGrid(){
       // Orders favorites before non-favorites, then by appname within each group; e.g. a favorite
       // "Zip" sorts before a non-favorite "Alarm", and "Alarm" before "Maps" when both share the
       // same flag. compareTo is case-sensitive, so uppercase names sort before lowercase ones.
       Collections.sort(apps,new Comparator<App>() {
           @Override
           public int compare(App p1, App p2) {
              if(p1.favorite && !p2.favorite){
                 return -1;
              }
              else if(!p1.favorite && p2.favorite){
                 return 1;
              }
              else{
                  return p1.appname.compareTo(p2.appname);
              }
           }
       });

       // A new adapter over the same list is installed so the grid rebinds every row in the new
       // order.
       Launcher adapter = new Launcher(context,apps);
       MainActivity.gridView.setAdapter(adapter);
    }

    private void startFullscreen(Intent intent){
       ActivityOptions options = ActivityOptions.makeBasic();

       // setLaunchStackId is a hidden API, so it is called via reflection
       try{
          // If the lookup or invoke throws, the exception is swallowed, closeLauncher is skipped
          // and the app still starts with basic options.
          Method method = ActivityOptions.class.getMethod("setLaunchStackId", int.class);
          method.invoke(options, FULLSCREEN_STACK_ID);
          MainActivity.closeLauncher();
       }
       catch(Exception e){
       }

       context.startActivity(intent, options.toBundle());
    }

    private void startSmallWindow(Intent intent){
       // Bounds are derived from MainActivity.width; e.g. a width of 1000 gives left -1000, top
       // 900, right 50, bottom 1100.
       Rect bounds = new Rect(-1000,MainActivity.width-100,50,MainActivity.width+100);
       ActivityOptions options = ActivityOptions.makeBasic();
       // NEW_TASK together with MULTIPLE_TASK starts a separate task even if the app is already
       // running; LAUNCH_ADJACENT asks for placement next to the current activity.
       intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

       try{
          Method method = ActivityOptions.class.getMethod("setLaunchStackId", int.class);
          method.invoke(options, FREEFORM_STACK_ID);
       }
       catch(Exception e){
       }
       // setLaunchBounds returns the same options object, so the stack id and the bounds end up in
       // one bundle.
       context.startActivity(intent, options.setLaunchBounds(bounds).toBundle());
    }

    @Override
    public int getCount() {
      // A null list counts as empty.
      if(apps!=null){
         return apps.size();
      }
      else{
         return 0;
      }
    }
  
    @Override
    public Object getItem(int aItem) { 
       return null;
    }
  
    @Override
    public long getItemId(int aItem) {
       // Ids are simply positions, so they change after updateGrid re-sorts.
       return aItem;
    }

    /**
     * Cached child views kept in the row's tag so recycled rows skip findViewById.
     */
    private class ViewHolder{
       TextView appname;
       ImageView icon;
       ImageView star;
    }
  
    @Override
    public View getView(final int position, View aView, ViewGroup viewGroup) {  
      ViewHolder holder;

      // A null aView means a new row must be inflated; otherwise the recycled row's holder is
      // reused.
      if(aView==null){
         holder = new ViewHolder();
         if(apps.size()>0){
            aView = inflater.inflate(R.layout.grid,null);
            holder.appname = (TextView) aView.findViewById(R.id.appname);
            holder.icon = (ImageView) aView.findViewById(R.id.appicon);
            holder.star = (ImageView) aView.findViewById(R.id.star);

            aView.setTag(holder);
         }
      }
      else{
         holder = (ViewHolder)aView.getTag();
      }

      // Every bind resets the text, icon and star, since recycled rows still show the previous
      // app.
      holder.appname.setText(apps.get(position).appname);
      holder.icon.setImageDrawable(apps.get(position).appicon);
      if(apps.get(position).favorite){
         holder.star.setImageDrawable(context.getDrawable(R.drawable.ic_star)); //set color highlighted
      }
      else{
         holder.star.setImageDrawable(context.getDrawable(R.drawable.ic_star_border)); 
      }

      final ViewHolder finalHolder = holder;
      // Listeners are replaced on each bind and read apps.get(position) at click time, so they act
      // on whatever app sits at that index then.
      holder.star.setOnClickListener(new View.OnClickListener(){
          @Override public void onClick(View view) {
             if(apps.get(position).favorite){
                apps.get(position).favorite = false;
                finalHolder.star.setImageDrawable(context.getDrawable(R.drawable.ic_star_border));
             }
             else{
                apps.get(position).favorite = true;
                finalHolder.star.setImageDrawable(context.getDrawable(R.drawable.ic_star));
             }
             // Persist first, then re-sort and rebind, so the stored favorites match the flags
             // shown.
             saveFavorites(apps);
             updateGrid();
          }
       });
      // A tap on the name or icon launches fullscreen; any exception from the intent lookup or the
      // launch is caught.
      holder.appname.setOnClickListener(new View.OnClickListener(){
          @Override public void onClick(View view) {
             try{
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(apps.get(position).packagename);
                startFullscreen(intent);
             }
             catch(Exception e){
             }
          }
       });
      holder.icon.setOnClickListener(new View.OnClickListener(){
          @Override public void onClick(View view) {
             try{
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(apps.get(position).packagename);
                startFullscreen(intent);
             }
             catch(Exception e){
             }
          }
       });
      // Returning true consumes the long press so the tap listener does not also fire.
      holder.appname.setOnLongClickListener(new View.OnLongClickListener(){
          @Override public boolean onLongClick(View view) {
             try{
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(apps.get(position).packagename);
                startSmallWindow(intent);
             }
             catch(Exception e){
             }

             return true;
          }
       });
      holder.icon.setOnLongClickListener(new View.OnLongClickListener(){
          @Override public boolean onLongClick(View view) {
             try{
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(apps.get(position).packagename);
                startSmallWindow(intent);
             }
             catch(Exception e){
             }

             return true;
          }
       });

      return aView;    
    } 
  
}
