/*
 * Supplies an adapter view with buttons, each showing a text and an optional icon on its left.
 * Data arrives only through updateData, which replaces both lists together and triggers a refresh.
 * getView reads the icon and the text at the same position, so the two lists must line up index by
 * index.
 */
package com.nordanix.plugins.aads.video;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import java.util.List;

public class ListAdapterWithIcon extends BaseAdapter
{
   /**
    * Drawable resource ids, parallel to mStrings; a null or 0 entry means the button gets no icon.
    */
   private List<Integer> mIcons;
   private final Context mContext;
   private final int mItemResource;
   private List<CharSequence> mStrings;

   public ListAdapterWithIcon(final Context context, final int itemResource)
   {
      mContext = context;
      mItemResource = itemResource;
   }

   @Override
   public int getCount()
   {
      // The count comes from the string list alone, so it is 0 until the first updateData.
      return mStrings != null ? mStrings.size() : 0;
   }

   @Override
   public Object getItem(final int position)
   {
      return null;
   }

   @Override
   public long getItemId(final int position)
   {
      return position;
   }

   @Override
   public View getView(final int position, final View convertView, final ViewGroup parent)
   {
      View view = convertView;
      if (view == null)
      {
         view = LayoutInflater.from(mContext).inflate(mItemResource, null);
      }

      Drawable icon = null;
      final Integer iconId = mIcons.get(position);
      if (iconId != null && iconId != 0)
      {
         icon = mContext.getResources().getDrawable(iconId);
         icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
      }

      // The item layout's root view must be a Button, since the inflated or recycled view is cast
      // directly.
      final Button button = (Button)view;
      button.setCompoundDrawables(icon, null, null, null);
      button.setText(mStrings.get(position));

      return button;
   }

   public void updateData(final List<Integer> icons, final List<CharSequence> strings)
   {
      mIcons = icons;
      mStrings = strings;
      // notifyDataSetChanged makes the attached view query getCount and getView again with the new
      // lists.
      notifyDataSetChanged();
   }
}
