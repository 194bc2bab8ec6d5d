package com.elrerel.listeners;

import android.os.Bundle;

import com.elrerel.defaultClasses.BaseFragment;

/**
 * Navigation between fragments, implemented by the FragmentHandler.
 */
public interface FragmentListener
{
	/**
	 * Thread-safe counterpart of backActionOnFragmentHandler.
	 */
	void backActionOnFragmentHandlerThreadSafe();

	void backActionOnFragmentHandler();

	void fragmentHasLoaded();

	Bundle getCurrentFragmentBundle();

	int getCurrentStoredBunleIndex();

	int getLastSelectedIndex(String className);

	/**
	 * index is a stored bundle position, as given by getCurrentStoredBunleIndex.
	 */
	Bundle getStoredBundle(int index);

	int getWidthContentFrame();

	boolean hasFragmentLoadedInBacklog(Class<?> typeClassOfFragmentChosen);

	boolean isFragmentMainFocusInFragmentHandler(BaseFragment fragment);

	void nextFragment(Bundle args, Class<?> fragmentClass);

	/**
	 * Like nextFragment, but the calling fragment is removed.
	 */
	void nextFragmentAndRemoveSelf(Bundle args, Class<?> fragmentClass);

	void previousFragment(Bundle args, Class<?> fragmentClass);

	void previousFragmentAndRemoveSelf(Bundle args, Class<?> fragmentClass);

	void removeLastFragment(BaseFragment updateCurrentlyLoadedFragment);

	/**
	 * Removes stored fragments until the first one of the given class.
	 */
	void removeStoredFragmentsUntilFirstOccurenceOfFragment(BaseFragment updateCurrentlyLoadedFragment, Class<?> typeClassOfFragmentChosen);

	void removeAllStoredFragments(BaseFragment updateCurrentlyLoadedFragment);

	void setCurrentFragmentBundle(Bundle newBundle);

	void setLastSelectedIndex(String className, int index);

	void setStoredBundle(Bundle newBundle, int index);
}
