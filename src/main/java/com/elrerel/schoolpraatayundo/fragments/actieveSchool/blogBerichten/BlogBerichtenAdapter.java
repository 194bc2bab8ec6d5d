/*
 * Builds list rows of two kinds: a blog post with title, group names and image, and a load-more
 * item. getView first sorts the item into the blogBerichtItem or meerLadenItem field.
 * getConvertView reads that field to reuse or inflate a row whose tag holder matches the kind, and
 * getView then fills that holder. Group names are looked up through a PushGroepenHandler for the
 * school ID SchoolPraatModel reports when the adapter is built. That handler is dropped when the
 * view is destroyed.
 */
package com.elrerel.schoolpraatayundo.fragments.actieveSchool.blogBerichten;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrerel.defaultClasses.BaseAdapterEigen;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.image.ImageManager;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.dataClasses.BlogBericht;
import com.elrerel.schoolpraatayundo.dataClasses.MeerLadenItem;
import com.elrerel.schoolpraatayundo.dataClasses.PushGroepen;
import com.elrerel.schoolpraatayundo.handlers.PushGroepenHandler;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;

public class BlogBerichtenAdapter extends BaseAdapterEigen
{
	private PushGroepenHandler pushGroepenHandler = Factory.getPushGroepenHandlerInstance(SchoolPraatModel.getSchoolID());
	/**
	 * Scratch state for the row being built; getView sets it before calling getConvertView, which
	 * depends on it.
	 */
	private BlogBericht blogBerichtItem;
	
	@Override
	public void viewHasBeenDestroyed()
	{
		// From here on, getGroepnaam skips every lookup and returns an empty string, so the group
		// label is hidden.
		pushGroepenHandler = null;
		super.viewHasBeenDestroyed();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		super.getView(position, convertView, parent);
		BlogBerichtView holder = null;
		MeerLadenItem.MeerLadenItemHolder errorHolder = null;
		
		// Both fields are reset so the previous row's item cannot leak into this one.
		blogBerichtItem = null;
		meerLadenItem = null;
		
		if (getItem(position) != null)
		{
			BaseObject item = getItem(position);
			Class<?> baseClass = item.getClass();
			if (baseClass.equals(BlogBericht.class))
			{
				blogBerichtItem = (BlogBericht) item;
			}
			else if (baseClass.equals(MeerLadenItem.class))
			{
				meerLadenItem = (MeerLadenItem) item;
			}
		}
		
		convertView = getConvertView(convertView, parent);

		// The holder kind is chosen by the tag's exact class; a tag of any other class leaves both
		// holders null and the row unfilled.
		Object tag = convertView.getTag();
		if (tag != null)
		{
    		Class<?> tagClazz = tag.getClass();
    		if (tagClazz.equals(BlogBerichtView.class))
    		{
    			holder = (BlogBerichtView) tag;
    		}
    		else if (tagClazz.equals(MeerLadenItem.MeerLadenItemHolder.class))
    		{
    			errorHolder = (MeerLadenItem.MeerLadenItemHolder) tag;
    		}
		}
		
		if (tag != null)
		{
			if (holder != null && blogBerichtItem != null)
			{
				holder.titel.setText(blogBerichtItem.getTitel());
				String groepnaam = getGroepnaam(blogBerichtItem.getGroepen());
				holder.groep.setText(groepnaam);
				
				// An empty group name removes the label from the layout instead of leaving blank
				// space.
				if (groepnaam != null && !groepnaam.isEmpty())
				{
					SchoolPraatModel.setViewVisible(holder.groep);
				}
				else
				{
					SchoolPraatModel.setViewInvisibleWithGone(holder.groep);
				}
				
				// The app image is loaded scaled to breedte by hoogte straight into the view.
				// Failing that, the main image shows the placeholder and queues its download. With
				// neither, only the placeholder is shown.
				if (blogBerichtItem.getHoofdafbeeldingApp() != null && !blogBerichtItem.getHoofdafbeeldingApp().equals(""))
				{
					ImageManager.fetchBitmapScaledThreaded(blogBerichtItem.getHoofdafbeeldingApp(), breedte, hoogte, false, holder.afbeelding);
				}
				else if (blogBerichtItem.getHoofdafbeelding() != null && !blogBerichtItem.getHoofdafbeelding().equals(""))
				{
					holder.afbeelding.setImageDrawable(placeholder);
					addDownload(blogBerichtItem.getDownloadHoofdafbeelding());
				}
				else
				{
					holder.afbeelding.setImageDrawable(placeholder);
				}
			}
			else if (meerLadenItem != null && errorHolder != null)
			{
				// Fills the load-more row with the meer_blogs_laden text.
				setMeerLadenItemData(errorHolder, R.string.meer_blogs_laden);
			}
		}
		
		return convertView;
	}

	private String getGroepnaam(String ids)
	{
		// Example: "3,x,0,7" skips "x" through the caught NumberFormatException and skips 0, then
		// looks up 3 and 7. If both exist the result is "A, B", and unknown IDs are dropped. An
		// empty string yields "".
		String[] idList = ids.split(",");
		StringBuilder builder = new StringBuilder(2 * 1024);
		
		for (String idStr : idList)
		{
			try
			{
				int id = Integer.parseInt(idStr);
				if (id > 0 && pushGroepenHandler != null)
				{
					PushGroepen groep = (PushGroepen) pushGroepenHandler.getObjectByID(id);
					if (groep != null)
					{
						if (builder.length() > 0)
						{
							builder.append(", ");
						}
						
						builder.append(groep.getNaam());
					}
				}
			}
			catch (NumberFormatException e)
			{
			}
		}
		
		return builder.toString();
	}

	private View getConvertView(View convertView, ViewGroup parent)
	{
		// A tagged view is replaced only when its tag does not fit the current item kind. An
		// untagged or null view is inflated for the item's kind, and with neither kind it is
		// returned unchanged.
		if (convertView != null && convertView.getTag() != null)
		{
			Object tag = convertView.getTag();
	    	if (blogBerichtItem != null && !tag.getClass().getSuperclass().equals(BlogBerichtView.class))
	    	{
	    		convertView = getBlogBerichtView(convertView, parent);
	    	}
	    	else if (meerLadenItem != null && !tag.getClass().equals(MeerLadenItem.MeerLadenItemHolder.class))
	    	{
	    		convertView = getMeerLadenItemView(convertView, parent);
	    	}
		}
		else
		{
			if (blogBerichtItem != null)
			{
				convertView = getBlogBerichtView(convertView, parent);
			}
			else if (meerLadenItem != null)
			{
				convertView = getMeerLadenItemView(convertView, parent);
			}
		}
		
		return convertView;
	}

	private View getBlogBerichtView(View convertView, ViewGroup parent)
	{
		if (convertView != null)
		{
			// The old tag is cleared and a new row is inflated; the recycled view itself is not
			// reused.
			convertView.setTag(null);
		}
		
		convertView = inflater.inflate(R.layout.listview_blog_bericht_item, parent, false);
		
		BlogBerichtView holder = new BlogBerichtView();
		holder.afbeelding = (ImageView) convertView.findViewById(R.id.Afbeelding);
		holder.titel = (TextView) convertView.findViewById(R.id.Titel);
		holder.groep = (TextView) convertView.findViewById(R.id.Groep);
		
		// The image area keeps its breedte by hoogte size before any bitmap arrives.
		holder.afbeelding.setMinimumWidth(breedte);
		holder.afbeelding.setMinimumHeight(hoogte);
		
		convertView.setTag(holder);
		
		return convertView;
	}
	
	/**
	 * Row holder stored as the view's tag, so getView can refill a recycled row without further
	 * findViewById calls.
	 */
	public final class BlogBerichtView
	{
		public ImageView afbeelding;
		public TextView titel;
		public TextView groep;
	}
}
