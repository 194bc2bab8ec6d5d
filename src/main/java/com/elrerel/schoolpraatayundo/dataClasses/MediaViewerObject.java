/*
 * Bundles what a viewer needs for one entry: a file location, an identifier of any type, deelTitel
 * and deelDescription texts, a YouTube link and optional text. There are no setters, so the values
 * stay as set at construction. getObjectID returns the given identifier.
 */
package com.elrerel.schoolpraatayundo.dataClasses;

import com.elrerel.defaultClasses.BaseObject;

import java.lang.reflect.Method;
import java.util.HashMap;

public class MediaViewerObject extends BaseObject
{
	private String deelTitel, deelDescription, fileLocation, youtubeLink, text;
	private Object ID;

	
	/**
	 * Neither constructor calls a BaseObject constructor explicitly, so the base no-argument
	 * constructor runs.
	 */
	public MediaViewerObject (String fileLocation, Object identifier, String deelTitel, String deelDescription, String youtubeLink, String text)
	{
		this.fileLocation = fileLocation;
		this.ID = identifier;
		this.text = text;
		this.deelTitel = deelTitel;
		this.deelDescription = deelDescription;
		this.youtubeLink = youtubeLink;
	}
	
	/**
	 * Leaves text null, so getText returns null for objects built this way.
	 */
	public MediaViewerObject (String fileLocation, Object identifier, String deelTitel, String deelDescription, String youtubeLink)
	{
		this.fileLocation = fileLocation;
		this.ID = identifier;
		this.deelTitel = deelTitel;
		this.deelDescription = deelDescription;
		this.youtubeLink = youtubeLink;
	}
	
	
	public String getDeelTitel ()
	{
		return deelTitel;
	}
	
	
	public String getDeelDescription ()
	{
		return deelDescription;
	}
	
	
	
	public String getFileLocation ()
	{
		return fileLocation;
	}
	
	
	/**
	 * Overrides the base method to return the identifier passed to the constructor, which may be
	 * of any type.
	 */
	@Override
	public Object getObjectID ()
	{
		return ID;
	}
	
	
	public String getText ()
	{
		return text;
	}
	
	
	public String getYoutubeLink ()
	{
		return youtubeLink;
	}
	
	
	private static final HashMap<String, Method> methodCache = new HashMap<String, Method>(48);
	
	
	/**
	 * Static map shared by all instances of this class.
	 */
	@Override
	protected void addMethodToCache (String methodName, Method method)
	{
		if (methodCache != null)
		{
			methodCache.put(methodName, method);
		}
	}
	
	
	@Override
	protected Method getMethodViaCache (String methodName)
	{
		if (methodCache != null)
		{
			return methodCache.get(methodName);
		}
		return null;
	}
}
