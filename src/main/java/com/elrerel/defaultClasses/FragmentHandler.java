/*
 * Keeps a back stack of the screens shown in one content frame as two paired lists, holding the
 * fragment class and the argument Bundle of each entry, newest last. nextFragment and
 * previousFragment build a fragment by reflection in instantiateFragment, and loadFragment pushes
 * its class and bundle, then swaps it into the frame with a FragmentManager replace. backAction
 * pops the top entry, rebuilds the entry beneath it from its stored class and bundle, and loads it
 * again. Each created fragment gets this handler as its listener. Both constructors run setup
 * first; after onDestroy, loadFragment no longer changes the stack or the frame.
 */
package com.elrerel.defaultClasses;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.elrerel.listeners.FragmentListener;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Klasse voor het parsen van fragments in een lijst en het verwijderen
 * van fragments. Opgebouwd als een stack.
 */
public class FragmentHandler implements FragmentListener {

    /**
     * Classes of the stacked screens, oldest first; index i is kept paired with index i of
     * fragmentsLoadedStoredBundels, so every push, pop or removal touches both lists.
     */
    private ArrayList<Class<? extends BaseFragment>> fragmentsLoaded;
    /**
     * Argument bundle of each stacked screen; an entry can be null after removeStoredBundle, and
     * backAction hands the stored bundle to the rebuilt fragment.
     */
    private ArrayList<Bundle> fragmentsLoadedStoredBundels;
    private FrameLayout contentFrame;
    /**
     * After setup this holds the generated id given to the content frame, not necessarily the id
     * passed in.
     */
    private int contentFrameID;
    private FragmentHasLoadedListener fragmentHasLoadedListener;
    private View rootView;
    private FragmentManager fragmentManager;
    private BaseFragment currentlyLoadedFragment;
    /**
     * Id assigned in instantiateFragment; isFragmentMainFocusInFragmentHandler compares against it
     * rather than against fragment instances.
     */
    private String currentlyLoadedFragmentId;
    /**
     * Last selected index per simple class name; a missing name reads as 0, and backAction resets
     * the leaving screen's entry to 0.
     */
    private HashMap<String, Integer> selectedIndexes;
    /**
     * Stays 0 until viewWidthAndHeightAreNowAvailable runs.
     */
    private int widthContentFrame;


    public FragmentHandler (int contentFrameID, View rootView, FragmentManager fragmentManager)
    {
        // A null listener makes fragmentHasLoaded do nothing.
        setup(contentFrameID, null, rootView, fragmentManager);
    }

    public FragmentHandler (int contentFrameID, FragmentHasLoadedListener fragmentHasLoadedListener, View rootView, FragmentManager fragmentManager) {
        setup(contentFrameID, fragmentHasLoadedListener, rootView, fragmentManager);
    }

    /**
     * Ga een scherm terug
     *
     */
    public boolean backAction ()
    {
        // Je mag alleen teruggaan met knop indien er een scherm geladen is...
        if (fragmentsLoaded != null && fragmentsLoaded.size() > 1)
        {
            // Copied onto the restored fragment at the end; stays 0 when no fragment is loaded.
            int animateDirection = 0;
            boolean canGoOneBack = true;
            // Direction used to load the restored screen: 2 by default, 1 when the screen being
            // left was shown with 2. For example, after nextFragment the current screen has 2, so
            // going back loads with 1.
            int animationDirectionBackward = 2;

            if (currentlyLoadedFragment != null)
            {
                // The current fragment can veto; false leaves the stack and the frame untouched.
                canGoOneBack = currentlyLoadedFragment.backButtonPressedActivity();

                // Niet starten met achterwaartse animatie indien backNotAllowed.
                if (canGoOneBack)
                {
                    animateDirection = currentlyLoadedFragment.getAnimateDirection();

                    if (currentlyLoadedFragment.getAnimateDirection() == 2)
                    {
                        animationDirectionBackward = 1;
                    }

                    // Standaard, 0
                    setLastSelectedIndex(currentlyLoadedFragment.getClass().getSimpleName(), 0);
                }
            }

            if (canGoOneBack == true)
            {
                // Terugspringen met terugknop...
                BaseFragment tempFragment = null;

                if (fragmentsLoaded.size() == 1)
                {
                    // Dan kan je beter alleen die ene laatste verijderen.
                    tempFragment = instantiateFragment(fragmentsLoadedStoredBundels.remove(0), fragmentsLoaded.remove(0));
                } else {
                    // Both the top entry and the one beneath are popped because loadFragment
                    // pushes the rebuilt screen again. Trace: [A,B,C] loses C and B, B is rebuilt
                    // from its bundle, and loading it gives [A,B].
                    fragmentsLoaded.remove(fragmentsLoaded.size() - 1);
                    fragmentsLoadedStoredBundels.remove(fragmentsLoadedStoredBundels.size() - 1);
                    // Laadt eerst laatste scherm opnieuw in. Doe dit door laatste twee scherm te verwijderen
                    Bundle newBundle = fragmentsLoadedStoredBundels.remove(fragmentsLoadedStoredBundels.size() - 1);
                    tempFragment = instantiateFragment(newBundle, fragmentsLoaded.remove(fragmentsLoaded.size() - 1));
                }

                if (tempFragment != null)
                {
                    loadFragment(tempFragment, animationDirectionBackward);
                    // Overrides the direction loadFragment just set, so the restored screen
                    // carries the direction the left screen had.
                    tempFragment.setAnimateDirection(animateDirection);
                }
            }

            // False in this branch whether or not the fragment vetoed, telling the caller the
            // press was dealt with here.
            return false;
        }

        // return true, laat fragment in onbruik assistant een terugknop activeren.
        return (currentlyLoadedFragment != null) ? currentlyLoadedFragment.backButtonPressedActivity() : true;
    }

    @Override
    public void backActionOnFragmentHandlerThreadSafe() {

        BaseActivity activity = SchoolPraatModel.getActivity();
        // Skipped when there is no activity or its status is above 4; otherwise backAction runs on
        // the main thread, where fragment transactions are committed.
        if (activity != null && activity.getActivityStatus() <= 4)
        {
            // Main thread execution...
            activity.runOnUiThread(this::backAction);
        }
    }

    @Override
    public void backActionOnFragmentHandler() {
        backAction();
    }

    @Override
    public void fragmentHasLoaded() {
        if (fragmentHasLoadedListener != null) {
            fragmentHasLoadedListener.fragmentHasLoaded();
        }
    }

    public BaseFragment getCurrentlyLoadedFragment() {
        return currentlyLoadedFragment;
    }

    public String getCurrentlyLoadedFragmentId() {
        return currentlyLoadedFragmentId;
    }

    @Override
    public Bundle getCurrentFragmentBundle ()
    {
        // Needs a non-empty stack: on an empty list get(-1) throws IndexOutOfBoundsException.
        return fragmentsLoadedStoredBundels.get(fragmentsLoadedStoredBundels.size() - 1);
    }

    @Override
    public int getCurrentStoredBunleIndex ()
    {
        if (fragmentsLoadedStoredBundels != null)
        {
            // Returns 0 both for an empty stack and for a single entry, so callers cannot tell the
            // two apart from this value.
            return (fragmentsLoadedStoredBundels.size() -1 >= 0) ? fragmentsLoadedStoredBundels.size() - 1 : 0;
        } else {
            // Anders is bundle toch leeg...
            return 0;
        }
    }

    @Override
    public int getLastSelectedIndex (String className)
    {
        // Standaard 0
        return (selectedIndexes != null && selectedIndexes.containsKey(className)) ? selectedIndexes.get(className) : 0;
    }

    @Override
    public Bundle getStoredBundle(int index) {

        // An index out of range gives null, the same as a stored entry set to null.
        if (index < fragmentsLoadedStoredBundels.size() && index >= 0)
        {
            return fragmentsLoadedStoredBundels.get(index);
        } else {
            return null;
        }
    }

    @Override
    public int getWidthContentFrame() {
        return this.widthContentFrame;
    }

    @Override
    public boolean hasFragmentLoadedInBacklog(Class<?> typeClassOfFragmentChosen) {

        if (fragmentsLoaded != null && fragmentsLoaded.size() > 0)
        {
            // Scans from the top down and includes the current screen; matching uses exact class
            // equality, so a subclass does not count.
            for (int i = fragmentsLoaded.size(); i > 0; i--)
            {
                Class<?> loopedClass = fragmentsLoaded.get(i - 1);
                if (loopedClass.equals(typeClassOfFragmentChosen))
                {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean isFragmentMainFocusInFragmentHandler(BaseFragment fragmentListener) {

        if (currentlyLoadedFragmentId != null && fragmentListener != null)
        {
            return (currentlyLoadedFragmentId.equals(fragmentListener.getFragmentId())) ? true : false;
        } else {
            return false;
        }
    }

    @Override
    public void nextFragment(Bundle args, Class<?> fragmentClass)
    {
        // Ander scherm laden:
        if (currentlyLoadedFragment != null)
        {
            // The outgoing fragment is marked 1 and the incoming one gets 2 through loadFragment;
            // previousFragment uses the reverse pair.
            currentlyLoadedFragment.setAnimateDirection(1);
        }

        BaseFragment tempFragment = instantiateFragment(args, fragmentClass);
        loadFragment(tempFragment, 2);
    }

    @Override
    public void nextFragmentAndRemoveSelf(Bundle args, Class<?> fragmentClass) {

        // Popping first lets the new screen take the current one's place, so back skips it.
        // Example: [A,B] with C gives [A,C].
        removeCurrentFragment();
        nextFragment(args, fragmentClass);
    }

    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        if (currentlyLoadedFragment != null) {
            currentlyLoadedFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Handmatig ontkoppelen van alle referenties.
     */
    public void onDestroy ()
    {
        if (fragmentsLoaded != null)
        {
            // Lists are cleared and dropped; methods that check for null then return defaults.
            fragmentsLoaded.clear();
            fragmentsLoaded = null;
        }
        if (fragmentsLoadedStoredBundels != null)
        {
            fragmentsLoadedStoredBundels.clear();
            fragmentsLoadedStoredBundels = null;
        }
        if (selectedIndexes != null)
        {
            selectedIndexes.clear();
            selectedIndexes = null;
        }


        contentFrame = null;
        currentlyLoadedFragment = null;
        fragmentHasLoadedListener = null;
        // With fragmentManager null, loadFragment's guard fails and nothing is pushed or shown.
        fragmentManager = null;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (currentlyLoadedFragment != null) {
            currentlyLoadedFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void previousFragment(Bundle args, Class<?> fragmentClass)
    {
        if (currentlyLoadedFragment != null)
        {
            currentlyLoadedFragment.setAnimateDirection(2);
        }

        BaseFragment tempFragment = instantiateFragment(args, fragmentClass);
        loadFragment(tempFragment, 1);
    }

    @Override
    public void previousFragmentAndRemoveSelf(Bundle args, Class<?> fragmentClass) {
        removeCurrentFragment();
        previousFragment(args, fragmentClass);
    }

    @Override
    public void removeLastFragment (BaseFragment updateCurrentlyLoadedFragment)
    {
        if (fragmentsLoaded != null && fragmentsLoaded.size() >= 1)
        {
            // Lijsten synchroon houden
            fragmentsLoaded.remove(fragmentsLoaded.size() - 1);
            fragmentsLoadedStoredBundels.remove(fragmentsLoadedStoredBundels.size() - 1);

            // Removes two entries, the current one and the one below it. This matches how
            // backAction pops before it reloads. If only one entry exists, only that one is removed.
            if (fragmentsLoaded.size() >= 1)
            {
                fragmentsLoaded.remove(fragmentsLoaded.size() - 1);
                fragmentsLoadedStoredBundels.remove(fragmentsLoadedStoredBundels.size() - 1);
            }
        }

        if (updateCurrentlyLoadedFragment != null)
        {
            // Only the fragment reference changes; currentlyLoadedFragmentId keeps its previous
            // value.
            currentlyLoadedFragment = updateCurrentlyLoadedFragment;
        }
    }

    // Vervangt de bundle op de index door null
    public void removeStoredBundle(int index) {

        if (fragmentsLoadedStoredBundels != null && index < fragmentsLoadedStoredBundels.size() && index >= 0)
        {
            // Removing and re-adding at the same index keeps the list length, so the bundles stay
            // paired with fragmentsLoaded.
            fragmentsLoadedStoredBundels.remove(index);
            fragmentsLoadedStoredBundels.add(index, null);
        }
    }

    @Override
    public void removeStoredFragmentsUntilFirstOccurenceOfFragment(BaseFragment updateCurrentlyLoadedFragment, Class<?> typeClassOfFragmentChosen) {

        if (fragmentsLoaded != null && fragmentsLoaded.size() > 0 && fragmentsLoadedStoredBundels != null)
        {
            // Walks down from the top, dropping entries whose class is neither the target nor the
            // class of updateCurrentlyLoadedFragment, and stops at the first target match.
            // Example: [A,B,C,D] with current D and target B keeps D, drops C, stops at B and
            // gives [A,B,D]. Removing at i-1 while counting down leaves the indices still to visit
            // unchanged. updateCurrentlyLoadedFragment must be non-null once a non-target entry is
            // reached, since its getClass is called.
            for (int i = fragmentsLoaded.size(); i > 0; i--)
            {
                Class<?> loopedClass = fragmentsLoaded.get(i - 1);
                if (loopedClass.equals(typeClassOfFragmentChosen))
                {
                    // Ga niet verder met verwijderen
                    break;
                } else if (loopedClass.equals(updateCurrentlyLoadedFragment.getClass()) == false)
                {
                    fragmentsLoaded.remove(i -1);
                    fragmentsLoadedStoredBundels.remove(i - 1);
                }
            }
        }
    }

    @Override
    public void removeAllStoredFragments(BaseFragment updateCurrentlyLoadedFragment)
    {
        if (fragmentsLoaded != null)
        {
            fragmentsLoaded.clear();
        }
        fragmentsLoadedStoredBundels.clear();

        if (updateCurrentlyLoadedFragment != null)
        {
            // Like removeLastFragment, only the fragment reference is replaced, not its id.
            currentlyLoadedFragment = updateCurrentlyLoadedFragment;
        }
    }

    @Override
    public void setCurrentFragmentBundle(Bundle newBundle)
    {
        if (fragmentsLoadedStoredBundels != null)
        {
            // Replaces only the top bundle; on an empty list set(-1) throws.
            fragmentsLoadedStoredBundels.set(fragmentsLoadedStoredBundels.size() -1, newBundle);
        }
    }

    @Override
    public void setLastSelectedIndex (String className, int index)
    {
        if (selectedIndexes != null)
        {
            // Does nothing after onDestroy has dropped the map.
            selectedIndexes.put(className, index);
        }
    }

    @Override
    public void setStoredBundle(Bundle newBundle, int index) {
        if (fragmentsLoadedStoredBundels != null && index < fragmentsLoadedStoredBundels.size() && index >= 0)
        {
            fragmentsLoadedStoredBundels.set(index, newBundle);
        }

    }

    public void viewWidthAndHeightAreNowAvailable ()
    {
        if (rootView != null && contentFrame != null)
        {
            // A view's getWidth is 0 before layout, which is why this is read in a separate call
            // made once sizes exist.
            widthContentFrame = contentFrame.getWidth();
        }
    }


    //----------------------------------------------------
    // public (hulp)functies fragmentHandler...
    //----------------------------------------------------
    public int getContentFrameID ()
    {
        return contentFrameID;
    }


    //----------------------------------------------------
    // Private / helper functies FragmentHandler...
    //----------------------------------------------------
    private BaseFragment instantiateFragment (Bundle bundle, Class<?> fragmentClass)
    {
        BaseFragment tempFragment = null;

        Constructor<?> constructor = null;
        try
        {
            // Only a public no-argument constructor is used; arguments reach the fragment through
            // setArguments instead.
            constructor = fragmentClass.getConstructor();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        if (constructor != null) {

            try
            {
                // Any failure here or above is printed and null is returned; loadFragment ignores
                // null, and backAction checks for it.
                tempFragment = (BaseFragment)constructor.newInstance();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

            if (tempFragment != null) {

                tempFragment.setFragmentListener(this);
                // Each instance gets a new id, so a screen rebuilt by backAction does not keep the
                // id of the instance it replaces.
                tempFragment.setFragmentId(BaseModel.getRandomUniqeID());
                tempFragment.setArguments(bundle);
            }
        }

        return tempFragment;
    }

    // animationDirection 1: previous, 2: next
    private void loadFragment (BaseFragment newFragment, int animationDirection)
    {
        // Runs before the guard, so the keyboard is closed even when nothing is loaded.
        BaseModel.closeOnScreenKeyboard();

        // Alleen laden als het contentframe nog in de rootview zit
        if (rootView != null && fragmentManager != null && newFragment != null && rootView.findViewById(contentFrameID) != null)
        {
            try {

                // The stacks and current fragment are updated before the transaction commits, so
                // an IllegalStateException from commit leaves them updated.
                fragmentsLoaded.add(newFragment.getClass());
                fragmentsLoadedStoredBundels.add(newFragment.getArguments());
                currentlyLoadedFragment = newFragment;
                currentlyLoadedFragmentId = newFragment.getFragmentId();

                newFragment.setAnimateDirection(animationDirection);

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // Replace removes whatever fragment the frame holds, so only the top of the stack
                // exists as a live fragment.
                fragmentTransaction.replace(contentFrameID, newFragment);
                fragmentTransaction.commit();
            } catch (IllegalStateException exception){
                exception.printStackTrace();
            }
        }
    }

   private void setup (int contentFrameID, FragmentHasLoadedListener fragmentHasLoadedListener, View rootView, FragmentManager fragmentManager)
    {
        this.contentFrameID = contentFrameID;
        this.fragmentHasLoadedListener = fragmentHasLoadedListener;
        this.rootView = rootView;
        this.fragmentManager = fragmentManager;

        // Every setup starts with empty stacks and an empty index map.
        fragmentsLoaded = new ArrayList<>();
        fragmentsLoadedStoredBundels = new ArrayList<>();
        selectedIndexes = new HashMap<>();

        // Contentframe referentie is nuttig
        if (this.rootView != null && contentFrame == null && contentFrameID > 0)
        {
            contentFrame = rootView.findViewById(contentFrameID);
            if (contentFrame != null)
            {
                // Frame krijgt een nieuw, uniek id voor de replace van fragments.
                int generatedFrameLayoutViewId = SchoolPraatModel.generateViewId();
                // The frame's id is swapped for a generated one and contentFrameID follows it, so
                // the findViewById guard and replace in loadFragment use the new id. If the frame
                // is not found, or the id is not positive, the given id is kept.
                contentFrame.setId(generatedFrameLayoutViewId);

                // Als alles in orde is gebruiken waarop je kan rekenen
                this.contentFrameID = generatedFrameLayoutViewId;
            }
        }
    }

    private void removeCurrentFragment ()
    {
       if (fragmentsLoaded != null && fragmentsLoaded.size() >= 1)
       {
           // Pops one paired entry; an empty stack is left unchanged.
           fragmentsLoaded.remove(fragmentsLoaded.size() - 1);
           fragmentsLoadedStoredBundels.remove(fragmentsLoadedStoredBundels.size() - 1);
       }
    }


    //----------------------------------------------------
    // FragmentLoadedListener-interface van FragmentHandler...
    //----------------------------------------------------
    public interface FragmentHasLoadedListener
    {
        /**
         * Called from fragmentHasLoaded when a listener was passed to the constructor.
         */
        void fragmentHasLoaded ();
    }


}
