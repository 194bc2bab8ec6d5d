package com.elrerel.listeners;

import com.elrerel.defaultClasses.BaseObject;

import java.util.List;

public interface BaseHandlerDataChangedListener
{
	/**
	 * Called with a handler's object list after that list has changed.
	 */
	void objectArrayHasChanged(List<BaseObject> objects);
}
