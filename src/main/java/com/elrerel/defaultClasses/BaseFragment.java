package com.elrerel.defaultClasses;

import static android.app.Activity.RESULT_OK;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.elrerel.image.ImageManager;
import com.elrerel.listeners.FragmentListener;
import com.elrerel.overlay.KnoppenOverlay;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BaseFragment extends Fragment implements FragmentHandler.FragmentHasLoadedListener {

    public static final int ACTIVITY_ONCREATE = 1;
    public static final int ACTIVITY_ONSTART = 2;
    public static final int ACTIVITY_ONRESUME = 3;
    public static final int ACTIVITY_ISRUNNING = 4;
    public static final int ACTIVITY_ONPAUSE = 5;
    public static final int ACTIVITY_ONSTOP = 6;
    public static final int ACTIVITY_ONDESTROY = 7;

    public static final int AnimateLeft = 1;
    public static final int AnimateRight = 2;

    private static final int FILE_EXPLORER = 13468;
    private static final int CAMERA_CAPTURE = 46813;
    private static final int FILE_EXPLORERPRIVATE = 4568;

    private static final int PERMISSIONS_REQUEST_CAMERA = 23465;
    private static final int PERMISSIONS_REQUEST_GETFILE = 13669;

    private static String currentRequestClass;
    private static String currentRequestPermissionClass;
    private static String currentPhotoPath;
    private static boolean selectedImageFromCamera = false;

    protected int animateDirection;
    protected int onCreateDirection = 0;

    private FragmentHandler fragmentHandler;

    protected LayoutInflater inflater;
    protected BaseFragment self;

    protected BaseActivity activity;
    protected FragmentListener fragmentListener;
    protected View rootView;
    protected boolean isCallActive;
    protected String fragmentId;
    protected String selectedImage;
    protected String selectedImageName;
    protected String selectedFile;
    protected String selectedFileName;
    protected String selectedFileExtension;
    protected boolean skipEntryAnimation;
    protected boolean skipLeaveAnimation;

    protected final int animateTime = 250;

    @Override
    public void fragmentHasLoaded() {

    }

    /**
     * Called when the back button is pressed in the activity.<br>
     * Passes the back action to the fragment handler of this fragment, if there is one.
     *
     * @return boolean, default true
     */
    public boolean backButtonPressedActivity() {
        // Without a child fragment handler, true is returned.
        if (fragmentHandler != null) {
            return fragmentHandler.backAction();
        }
        return true;
    }

    public int getActivityStatus() {
        if (activity != null) {
            return activity.getActivityStatus();
        }
        // Without an activity, the fragment reports itself as destroyed.
        return ACTIVITY_ONDESTROY;
    }

    public KnoppenOverlay getAlertView() {
        if (activity != null) {
            return activity.getAlertView();
        }
        return null;
    }

    public int getAnimateDirection() {
        return animateDirection;
    }

    public int getOnCreateDirection() {
        return onCreateDirection;
    }

    public Bundle getStoredBundle(int key) {
        return (fragmentListener != null) ? fragmentListener.getStoredBundle(key) : null;
    }

    /**
     * Returns true if the permission has been granted
     *
     * @return boolean
     */
    public boolean isPermissionGranted(String permission) {
        if (activity != null) {
            return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
        } else {
            return false;
        }
    }

    /**
     * Can be overridden, but make sure you call super.<br>
     * Note, some default variables will become available for derived classes:
     * <ul>
     * <li>activity</li>
     * <li>self</li>
     * <li>inflater</li>
     * </ul>
     */
    @Override
    public void onAttach(@NonNull Context context) {
        // onAttach casts the activity to BaseActivity, so every host activity must extend it.
        super.onAttach(context);

        // Store the activity
        activity = (BaseActivity) getActivity();

        // Set self reference
        self = this;

        // We need to set the inflater
        inflater = activity.getLayoutInflater();
    }

    @Override
    public void onActivityCreated(Bundle paramBundle) {
        super.onActivityCreated(paramBundle);

        // Do we have a root view and if so observe it for changes
        if (rootView != null) {
            // Width and height are only known after layout. The listener waits for the first
            // layout with a non-zero width.
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // We can continue if the view is not null and the width
                    // is bigger than 0
                    if ((rootView != null) && (rootView.getWidth() > 0)) {
                        // It is important to remove the listener to prevent
                        // multiple callbacks
                        ViewTreeObserver viewTreeObserver = rootView.getViewTreeObserver();
                        //noinspection deprecation
                        viewTreeObserver.removeGlobalOnLayoutListener(this);
                        // All right, we have the width and height, continu
                        viewWidthAndHeightAreNowAvailable();
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        // The pending request is matched by the static class name of the fragment that started it,
        // not by instance. Any live instance of the same class will take the result, and a result
        // for another class falls through to the child fragment handler.
        if ((currentRequestClass != null) && currentRequestClass.equals(getClass().getCanonicalName())
                && ((requestCode == CAMERA_CAPTURE) || (requestCode == FILE_EXPLORER) || (requestCode == FILE_EXPLORERPRIVATE))) {
            if (resultCode == RESULT_OK) {
                if (requestCode == CAMERA_CAPTURE) {
                    // currentPhotoPath is static, so the path set in createImageFile is still
                    // available here even if the fragment instance was recreated while the camera
                    // was open.
                    File file = new File(currentPhotoPath);
                    if (file.isFile()) {
                        // Passing true deletes the camera temp file once it has been copied into
                        // the cache directory.
                        setSelectedImage(file, true);
                    }

                } else if (requestCode == FILE_EXPLORER) {
                    getSelectedImageFromLibrary(data);

                } else {
                    getSelectedFileFromLibrary(data);
                }
            }
        } else {
            if (fragmentHandler != null) {
                // Results not claimed above are forwarded to child fragments before the default
                // handling.
                fragmentHandler.onActivityResult(requestCode, resultCode, data);
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // The exit slides out horizontally by the view's own width over 250 ms. Only AnimateRight
        // moves to the right; any other value moves to the left.
        if (!enter) {
            if (!skipLeaveAnimation) {
                View view = getView();
                if (view != null) {
                    if (animateDirection == AnimateLeft) {
                        TranslateAnimation translateAnimation = new TranslateAnimation(0,
                                -view.getWidth(), 0, 0);
                        translateAnimation.setDuration(250);
                        return translateAnimation;

                    } else if (animateDirection == AnimateRight) {
                        TranslateAnimation translateAnimation = new TranslateAnimation(0,
                                view.getWidth(), 0, 0);
                        translateAnimation.setDuration(250);
                        return translateAnimation;
                    } else {
                        TranslateAnimation translateAnimation = new TranslateAnimation(0,
                                -view.getWidth(), 0, 0);
                        translateAnimation.setDuration(250);
                        return translateAnimation;
                    }
                }
            }
        } else if (!skipEntryAnimation) {
            // The entry width comes from the listener's content frame when there is one, otherwise
            // from the root view. With width 0 the default animation is used.
            int widthContentFrame = 0;
            if (fragmentListener != null) {
                widthContentFrame = fragmentListener.getWidthContentFrame();
            } else if (rootView != null) {
                widthContentFrame = rootView.getWidth();
            }

            if (widthContentFrame > 0) {
                if (onCreateDirection == AnimateLeft) {
                    TranslateAnimation translateAnimation = new TranslateAnimation(-widthContentFrame,
                            0, 0, 0);
                    translateAnimation.setDuration(250);
                    // Fill is enabled so the view stays at its final position when the animation
                    // ends.
                    translateAnimation.setFillEnabled(true);
                    return translateAnimation;

                } else if (onCreateDirection == AnimateRight) {
                    TranslateAnimation translateAnimation = new TranslateAnimation(widthContentFrame,
                            0, 0, 0);
                    translateAnimation.setDuration(250);
                    translateAnimation.setFillEnabled(true);
                    return translateAnimation;
                } else {
                    // Unknown or zero directions enter from the left, the same as AnimateLeft.
                    TranslateAnimation translateAnimation = new TranslateAnimation(-widthContentFrame,
                            0, 0, 0);
                    translateAnimation.setDuration(250);
                    translateAnimation.setFillEnabled(true);
                    return translateAnimation;
                }
            }
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    protected OnClickListener onClickListenerBackAction = new OnClickListener() {
        @Override
        public void onClick(View view) {
            SchoolPraatModel.closeOnScreenKeyboard();
            if (activity != null) {
                activity.onBackPressed();
            }
        }
    };

    @Override
    public void onDestroyView() {
        // Child fragments are torn down before the references they may call back into are cleared.
        if (fragmentHandler != null) {
            fragmentHandler.onDestroy();
            fragmentHandler = null;
        }
        inflater = null;
        activity = null;
        fragmentListener = null;
        onClickListenerBackAction = null;
        stopClickActionsInBelowViewsOnTouchListener = null;
        self = null;
        selectedImage = null;
        selectedImageName = null;
        selectedFile = null;
        selectedFileName = null;
        // Drawables are unbound while rootView is still set, since it is nulled right after.
        if (rootView != null) {
            BaseModel.unbindDrawables(rootView);
        }
        rootView = null;
        // Cached copies of the selected file and image are deleted when the view goes away.
        deleteSelectedFile();
        deleteSelectedImage();
        super.onDestroyView();
    }

    @SuppressLint("ClickableViewAccessibility")
    protected OnTouchListener stopClickActionsInBelowViewsOnTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true consumes every touch, so views lying underneath receive no clicks.
            return true;
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Permission results are routed the same way as activity results. The static class name
        // set in startRequestPermission decides whether this fragment handles the result or passes
        // it to its child fragment handler.
        if ((currentRequestPermissionClass != null) && currentRequestPermissionClass.equals(getClass().getCanonicalName())) {
            if (requestCode == PERMISSIONS_REQUEST_CAMERA) {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Granting the camera code re-enters getImageFromCamera. That method checks
                    // the storage and camera permissions again, so a partial grant can lead to a
                    // second request.
                    getImageFromCamera();
                }
            } else if (requestCode == PERMISSIONS_REQUEST_GETFILE) {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    getFileFromDevice();
                }
            } else {
                // Any request code other than the two built-in ones goes to permissionsResult,
                // which subclasses override.
                permissionsResult(requestCode, permissions, grantResults);
            }
        } else {
            if (fragmentHandler != null) {
                // The result is passed down to child fragments first and then to the framework.
                fragmentHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onStart() {
        if (fragmentListener != null) {
            // The listener is told the fragment has loaded before the framework's onStart runs.
            fragmentListener.fragmentHasLoaded();
        }
        super.onStart();
    }

    /**
     * Called for a permission result requested by this fragment that is not handled by BaseFragment itself
     *
     * @param requestCode  int
     * @param permissions  String[]
     * @param grantResults int[]
     */
    protected void permissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

    }

    public void setAnimateDirection(int direction) {
        // onCreateDirection is fixed by the first non-zero direction and drives only the entry
        // animation. Later calls change only animateDirection, which drives the exit animation.
        if (onCreateDirection == 0) {
            onCreateDirection = direction;
        }
        animateDirection = direction;
    }

    public void setFragmentListener(FragmentListener fragmentListener) {
        this.fragmentListener = fragmentListener;
    }

    /**
     * Load the activity in the main (UI) thread
     *
     * @param intent Intent
     */
    @Override
    public void startActivity(Intent intent) {
        // Without an attached activity the call is dropped silently.
        if (activity != null) {
            activity.startActivityOnMainThread(intent);
        }
    }

    /**
     * Start a new Activity and return the result
     *
     * @param intent      Intent
     * @param requestCode int
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (activity != null) {
            activity.startActivityForResultOnMainThread(intent, requestCode);
        }
    }

    /**
     * Start a new Activity and return the result
     *
     * @param intent             Intent
     * @param requestCode        int
     * @param defaultOnMainTread boolean
     */
    public void startActivityForResult(Intent intent, int requestCode, boolean defaultOnMainTread) {
        if (activity != null) {
            activity.startActivityForResultOnMainThread(intent, requestCode, defaultOnMainTread);
        }
    }

    /**
     * Request a permission from the user<br>
     * Permission must be added as uses-permission in the manifest<br><br>
     * To check without showing a dialog, use <b>ContextCompat.checkSelfPermission</b><br><br>
     * If you don't catch the result in the calling fragment, it will be caught in BaseFragment and processed bij permissionResult from BaseFragment
     *
     * @param permission  String
     * @param requestCode int
     */
    public void startRequestPermission(String permission, int requestCode) {
        String[] permissions = new String[1];
        permissions[0] = permission;
        startRequestPermission(permissions, requestCode);
    }

    /**
     * Request permissions from the user<br>
     * Permissions must be added as uses-permission in the manifest<br><br>
     * To check without showing a dialog, use <b>ContextCompat.checkSelfPermission</b><br><br>
     * If you don't catch the result in the calling fragment, it will be caught in BaseFragment and processed bij permissionResult from BaseFragment
     *
     * @param permissions String[]
     * @param requestCode int
     */
    public void startRequestPermission(String[] permissions, int requestCode) {
        // Set before the request so the result is recognised as belonging to this fragment class.
        currentRequestPermissionClass = getClass().getCanonicalName();
        requestPermissions(permissions, requestCode);
    }

    /**
     * Set a different fragmentId if you want to load the same fragment (class) multiple times.
     *
     * @param id String, please think of an Id with length > 0
     */
    public void setFragmentId(String id) {
        this.fragmentId = id;
    }

    public String getFragmentId() {
        return this.fragmentId;
    }

    protected void backAction() {
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    protected void backActionOnFragmentHandlerThreadSafe() {
        if (fragmentListener != null) {
            fragmentListener.backActionOnFragmentHandlerThreadSafe();
        }
    }

    protected void backActionOnFragmentHandler() {
        if (fragmentListener != null) {
            fragmentListener.backActionOnFragmentHandler();
        }
    }

    protected void backActionThreadSafe() {
        // The activity is checked again inside the runnable because it may be cleared by
        // onDestroyView before the UI thread runs this.
        Runnable run = () -> {
            if (activity != null) {
                activity.onBackPressed();
            }
        };
        // Status values up to ACTIVITY_ISRUNNING cover create through running. Once the activity
        // is pausing or later, the back action is dropped instead of posted.
        if ((activity != null) && (activity.getActivityStatus() <= ACTIVITY_ISRUNNING)) {
            activity.runOnUiThread(run);
        }
    }

    protected View createView(int resource, LayoutInflater inflater, ViewGroup container) {
        // The inflated view is kept in rootView, which findViewById, the layout listener and
        // setContentFrameID all rely on.
        rootView = inflater.inflate(resource, container, false);
        return rootView;
    }

    protected void deleteSelectedFile() {
        // Only non-null, non-empty paths are deleted. Afterwards both the path and the name are
        // cleared.
        if (isSelectedFile()) {
            File file = new File(selectedFile);
            file.delete();
            selectedFile = null;
            selectedFileName = null;
        }
    }


    protected void deleteSelectedImage() {
        if (isSelectedImage()) {
            File file = new File(selectedImage);
            file.delete();
            selectedImage = null;
            selectedImageName = null;
        }
    }

    /**
     * Called after a file has been selected
     */
    protected void fileSelected() {
        BaseModel.log("onActivityResult -> fileSelected");
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T findViewById(int id) {
        if (rootView != null) {
            // The search covers only this fragment's rootView and returns null before createView
            // has run.
            return (T) rootView.findViewById(id);
        } else {
            return null;
        }
    }

    /**
     * A copy is always returned, so changes made for the next fragment never alter this fragment's
     * arguments.
     */
    protected Bundle getArgumentsForNextFragment() {
        Bundle bundle = getArguments();
        if (bundle == null) {
            bundle = new Bundle();
        }
        // Just always generate a new bundle. To access the getStoredBundle of this fragment, there is a separate method
        return new Bundle(bundle);
    }

    protected Bundle getCurrentFragmentBundle() {
        return (fragmentListener != null) ? fragmentListener.getCurrentFragmentBundle() : null;
    }

    /**
     * A bundle is stored after a tabfragment has a bundle
     *
     * @return int key
     */
    protected int getCurrentStoredBunleIndex() {
        return (fragmentListener != null) ? fragmentListener.getCurrentStoredBunleIndex() : 0;
    }

    /**
     * Returns the currently loaded fragment in the fragmenthandler. This is not neccesarily the same used in the last nextFragment.
     * Return null if none loaded
     *
     * @return BaseFragment
     */
    protected BaseFragment getCurrentlyLoadedFragment() {
        if (fragmentHandler != null) {
            return fragmentHandler.getCurrentlyLoadedFragment();
        } else {
            return null;
        }
    }

    /**
     * Allows the selection of any kind of file on the device.
     */
    protected void getFileFromDevice() {
        Intent fileChooseIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        fileChooseIntent.addCategory(Intent.CATEGORY_OPENABLE);
        // A wildcard MIME type with CATEGORY_OPENABLE lets any openable document be picked.
        fileChooseIntent.setType("*/*");

        if (activity != null) {
            // Keep the activity from finishing while the picker is shown
            activity.setStopTheFinishOfAnActiviy(true);
            // Set before starting the picker so that onActivityResult routes the result to this
            // fragment class.
            currentRequestClass = getClass().getCanonicalName();
            startActivityForResult(fileChooseIntent, FILE_EXPLORERPRIVATE);
        }
    }

    /**
     * Start the camera to take a photo.<br>
     * The photo is immediately stored to a cache file on the device. You can find it by get <b>selectedImage</b> after
     * a successful photo has been taken. The photo will <b>not</b> be stored in the photo libary from the user.
     */
    protected void getImageFromCamera() {
        // Create an intent to start the camera app
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Make sure we have and app to support it
        if ((activity != null) && (takePictureIntent.resolveActivity(activity.getPackageManager()) != null)) {
            // Create the location to where the image must be stored
            File photoFile = null;
            try {
                photoFile = createImageFile(true);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            //createImageFile shows the dialog in case there are no permissions to read/write to the file
            if (photoFile == null) {
                return;
            }

            // Camera permission is checked only after the target file exists, and a grant
            // re-enters this method.
            if (!isPermissionGranted(Manifest.permission.CAMERA)) {
                startRequestPermission(Manifest.permission.CAMERA, PERMISSIONS_REQUEST_CAMERA);
                return;
            }
            // The static flag records whether the last image came from the camera. It is reset by
            // getImageFromLibrary.
            selectedImageFromCamera = true;
            // Keep the activity from finishing while the camera is shown
            activity.setStopTheFinishOfAnActiviy(true);
            // The authority string must match the FileProvider declared in the manifest. Otherwise
            // getUriForFile throws.
            Uri photoURI = FileProvider.getUriForFile(activity, "com.elrerel.schoolpraatayundo.FileProvider", photoFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            // The camera app needs write access to the URI in order to store the photo into this
            // file.
            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            currentRequestClass = getClass().getCanonicalName();
            // The extra true argument is passed through to the activity's main-thread start
            // helper.
            startActivityForResult(takePictureIntent, CAMERA_CAPTURE, true);
        }
    }

    /**
     * Start a dialog to let the user select an image
     */
    protected void getImageFromLibrary() {
        Intent pickImage = new Intent(Intent.ACTION_PICK);
        if (pickImage.resolveActivity(activity.getPackageManager()) != null) {
            selectedImageFromCamera = false;
            // Keep the activity from finishing while the picker is shown
            activity.setStopTheFinishOfAnActiviy(true);
            pickImage.setType("image/*");
            // Recorded so the FILE_EXPLORER result is handled by this fragment class.
            currentRequestClass = getClass().getCanonicalName();
            startActivityForResult(pickImage, FILE_EXPLORER);
        }
    }

    /**
     * A static index is stored at selecting a tab in a tabfragment
     *
     * @return int index
     */
    protected int getLastSelectedIndex() {
        // Tab indexes are keyed by the simple class name, so every instance of one class shares
        // the same index.
        return (fragmentListener != null) ? fragmentListener.getLastSelectedIndex(getClass().getSimpleName()) : 0;
    }

    protected boolean hasFragmentLoadedInBacklog(Class<?> fragmentClass) {
        return (fragmentListener != null) && fragmentListener.hasFragmentLoadedInBacklog(fragmentClass);
    }

    protected boolean isFragmentMainFocusInFragmentHandler() {
        return (fragmentListener != null) && fragmentListener.isFragmentMainFocusInFragmentHandler(this);
    }

    /**
     * Called after an image has been selected
     */
    protected void imageSelected() {
        BaseModel.log("onActivityResult -> imageSelected");
    }

    protected boolean isSelectedFile() {
        return (selectedFile != null) && !selectedFile.isEmpty();
    }

    protected boolean isSelectedImage() {
        return (selectedImage != null) && !selectedImage.isEmpty();
    }

    /**
     * Loads a new fragment without adding to stack
     *
     * @param fragment Fragment class
     */
    protected void loadFragment(Class<?> fragment) {
        loadFragment((Bundle) null, fragment);
    }

    /**
     * Loads a new fragment with a bundle without adding to stack
     *
     * @param bundle   Bundle
     * @param fragment Fragment class
     */
    protected void loadFragment(Bundle bundle, Class<?> fragment) {
        if (fragmentHandler != null) {
            fragmentHandler.nextFragment(bundle, fragment);
        }
    }

    /**
     * Loads a new fragment
     *
     * @param fragment Fragment class
     */
    protected void nextFragment(Class<?> fragment) {
        nextFragment((Bundle) null, fragment);
    }

    /**
     * Loads a new fragment with a bundle
     *
     * @param bundle   Bundle
     * @param fragment Fragment class
     */
    protected void nextFragment(Bundle bundle, Class<?> fragment) {
        if (fragmentListener != null) {
            fragmentListener.nextFragment(bundle, fragment);
        }
    }

    /**
     * Removes all other fragments and loads a new fragment
     *
     * @param fragment Fragment class
     */
    protected void nextFragmentAndRemoveAllOtherFragments(Class<?> fragment) {
        nextFragmentAndRemoveAllOtherFragments((Bundle) null, fragment);
    }

    /**
     * Removes all other fragments and loads a new fragment with a bundle
     *
     * @param bundle   Bundle, default set to null if there is no bundle
     * @param fragment Fragment class
     */
    protected void nextFragmentAndRemoveAllOtherFragments(Bundle bundle, Class<?> fragment) {
        if (fragmentListener != null) {
            // Stored fragments are removed before the new one is loaded.
            fragmentListener.removeAllStoredFragments(this);
            fragmentListener.nextFragment(bundle, fragment);
        }
    }

    /**
     * Removes the current fragment and loads a new fragment
     *
     * @param fragment Fragment class
     */
    protected void nextFragmentAndRemoveSelf(Class<?> fragment) {
        nextFragmentAndRemoveSelf((Bundle) null, fragment);
    }

    /**
     * Removes the current fragment and loads a new fragment with a bundle
     *
     * @param bundle   Bundle, default set to null if there is no bundle
     * @param fragment Fragment class
     */
    protected void nextFragmentAndRemoveSelf(Bundle bundle, Class<?> fragment) {
        if (fragmentListener != null) {
            fragmentListener.nextFragmentAndRemoveSelf(bundle, fragment);
        }
    }

    /**
     * Loads the previous fragment
     *
     * @param fragment Fragment class
     */
    protected void previousFragment(Class<?> fragment) {
        previousFragment((Bundle) null, fragment);
    }

    /**
     * Loads the previous fragment with a bundle
     *
     * @param bundle   Bundle
     * @param fragment Fragment class
     */
    protected void previousFragment(Bundle bundle, Class<?> fragment) {
        if (fragmentListener != null) {
            fragmentListener.previousFragment(bundle, fragment);
        }
    }

    /**
     * Removes all other fragments and loads the previous fragment
     *
     * @param fragment Fragment class
     */
    protected void previousFragmentAndRemoveAllOtherFragments(Class<?> fragment) {
        previousFragmentAndRemoveAllOtherFragments((Bundle) null, fragment);
    }

    /**
     * Removes all other fragments and loads the previous fragment with a bundle
     *
     * @param bundle   Bundle
     * @param fragment Fragment class
     */
    protected void previousFragmentAndRemoveAllOtherFragments(Bundle bundle, Class<?> fragment) {
        if (fragmentListener != null) {
            fragmentListener.removeAllStoredFragments(this);
            fragmentListener.previousFragment(bundle, fragment);
        }
    }

    /**
     * Removes the current fragment and loads the previous fragment
     *
     * @param fragment Fragment class
     */
    protected void previousFragmentAndRemoveSelf(Class<?> fragment) {
        previousFragmentAndRemoveSelf((Bundle) null, fragment);
    }

    /**
     * Removes the current fragment and loads the previous fragment with a bundle
     *
     * @param bundle   Bundle, default set to null if there is no bundle
     * @param fragment Fragment class
     */
    protected void previousFragmentAndRemoveSelf(Bundle bundle, Class<?> fragment) {
        if (fragmentListener != null) {
            fragmentListener.previousFragmentAndRemoveSelf(bundle, fragment);
        }
    }

    protected void removeStoredFragmentsUntilFirstOccurenceOfFragment(BaseFragment calledFromFragment, Class<?> removeAllStoredFragmentsUntilFirstOccurenceOfFragment) {
        if (fragmentListener != null) {
            fragmentListener.removeStoredFragmentsUntilFirstOccurenceOfFragment(calledFromFragment, removeAllStoredFragmentsUntilFirstOccurenceOfFragment);
        }
    }

    /**
     * Removes all stored fragments from the given from fragment until the
     * first occurence of the given fragment. After removing all stored
     * fragments this fragment will call the backAction method
     *
     * @param calledFromFragment                         : Indicates the fragment where the method is called from
     * @param removeAllStoredFragmentsUntilFirstOccurenceOfFragment : Indications the fragment until where all stored fragments are being removed
     */
    protected void removeStoredFragmentsUntilFirstOccurenceOfFragmentAnddoBackAction(BaseFragment calledFromFragment, Class<?> removeAllStoredFragmentsUntilFirstOccurenceOfFragment) {
        removeStoredFragmentsUntilFirstOccurenceOfFragment(calledFromFragment, removeAllStoredFragmentsUntilFirstOccurenceOfFragment);
        // Stored fragments are trimmed first, so the back action lands on the remaining stack.
        backAction();
    }

    /**
     * Run code in the UI<br>
     *
     * @param runnable Runnable
     */
    protected void runOnUiThread(Runnable runnable) {
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }

    protected void setContentFrameID(int id) {
        // A non-positive id creates no handler, and all fragment-handler calls become no-ops.
        if (id > 0) {
            // Ready to continue, run the first fragment
            fragmentHandler = new FragmentHandler(id, this, rootView, getChildFragmentManager());
        }
    }

    protected void setCurrentFragmentBundle(Bundle bundle) {
        if (fragmentListener != null) {
            fragmentListener.setCurrentFragmentBundle(bundle);
        }
    }

    protected void setOnClickListener(int id, OnClickListener listener) {
        View view = findViewById(id);
        if (view != null) {
            setOnClickListener(view, listener);
        }
    }

    protected void setOnClickListener(View view, OnClickListener listener) {
        BaseModel.setOnClickListener(view, listener);
    }

    /**
     * A static index is stored at selecting a tab in a tabfragment
     *
     * @param index int
     */
    protected void setSelectedIndex(int index) {
        if (fragmentListener != null) {
            fragmentListener.setLastSelectedIndex(getClass().getSimpleName(), index);
        }
    }

    /**
     * A bundle is stored after a tabfragment has a bundle
     *
     * @param bundle A bundle
     * @param key    int key
     */
    protected void setStoredBundle(Bundle bundle, int key) {
        if (fragmentListener != null) {
            fragmentListener.setStoredBundle(bundle, key);
        }
    }

    protected void viewWidthAndHeightAreNowAvailable() {
        if (fragmentHandler != null) {
            fragmentHandler.viewWidthAndHeightAreNowAvailable();
        }
    }

    /**
     * Create a file name as a destination for a photo taken with the camera<br>
     * The file is immediately created in the files directory of the application<br>
     * onActivityResult will use this file when the picture is taken
     *
     * @param requestPermission boolean, also request the camera permission when storage permission is missing
     * @return File
     * @throws IOException Exception
     */
    private File createImageFile(boolean requestPermission) throws IOException {
        // Create an image file name
        Context context = SchoolPraatModel.getApplicationContext();
        if (context == null) {
            SchoolPraatModel.log("BaseFragment - createImageFile -> context == null");
            return null;
        }

        File storageDir;
        // Below API 33 the photo goes to app external storage and needs WRITE_EXTERNAL_STORAGE.
        // From 33 on, the cache directory needs no storage permission.
        if (Build.VERSION.SDK_INT < 33) {
            if (!isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (requestPermission) {
                    String[] permissions = new String[2];
                    permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                    permissions[1] = Manifest.permission.CAMERA;
                    // Storage and camera are requested together under PERMISSIONS_REQUEST_CAMERA,
                    // so a grant restarts getImageFromCamera through onRequestPermissionsResult.
                    startRequestPermission(permissions, PERMISSIONS_REQUEST_CAMERA);
                } else {
                    startRequestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSIONS_REQUEST_CAMERA);
                }
                // Returning null makes getImageFromCamera stop. The capture is resumed from the
                // permission result, not here.
                return null;
            }
            storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        } else {
            // From API 33 on the cache directory is used
            storageDir = context.getCacheDir();
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // A missing directory is created. If it is null or cannot be created, no file is made and
        // the caller aborts the capture.
        if ((storageDir == null) || (!storageDir.exists() && !storageDir.mkdirs())) {
            SchoolPraatModel.log("BaseFragment - createImageFile -> !storageDir.mkdirs()");
            if (storageDir != null) {
                SchoolPraatModel.log("BaseFragment - createImageFile -> storageDir: " + storageDir.getAbsolutePath());
            }
            return null;
        }
        // createTempFile adds its own unique suffix between the prefix and ".jpg", so two photos
        // taken in the same second still get different files.
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        // This must be stored before the camera starts, because onActivityResult reads it to
        // locate the captured photo.
        currentPhotoPath = image.getAbsolutePath();

        return image;
    }

    /**
     * Try to get selected file by intent<br>
     * The extension of the file name will be stored in selectedFileExtension
     *
     * @param data Intent
     */
    private void getSelectedFileFromLibrary(Intent data) {
        if (activity != null) {
            Uri selectedFile = data.getData();
            if ((selectedFile != null) && (selectedFile.getScheme() != null)) {
                if (selectedFile.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
                    // Get the display name
                    // The query, since it only applies to a single document, will only return
                    // one row. There's no need to filter, sort, or select fields, since we want
                    // all fields for one document.
                    Cursor cursor = activity.getContentResolver().query(selectedFile, null, null, null, null);
                    if (cursor != null) {
                        // A single-document query returns one row. DISPLAY_NAME is read from that
                        // first row.
                        cursor.moveToFirst();
                        // Note it's called "Display Name".  This is
                        // query of a field of document.
                        String fileNameWithExt = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                        setSelectedFile(selectedFile.toString(), fileNameWithExt);
                        // Always close the cursor when you're done with it.
                        cursor.close();
                    }
                } else if (selectedFile.getScheme().equals(ContentResolver.SCHEME_FILE)) {
                    // For file URIs the last path segment, which still includes its extension,
                    // serves as the name.
                    String filenameWithoutExt = selectedFile.getLastPathSegment();
                    setSelectedFile(selectedFile.toString(), filenameWithoutExt);
                }
            }
        }
    }

    /**
     * Try to get selected image by intent<br>
     * Also the path to the image is stored in selectedImage
     *
     * @param data Intent
     */
    private void getSelectedImageFromLibrary(Intent data) {
        if (activity != null) {
            Uri selectedFile = data.getData();
            if (selectedFile != null) {
                try {
                    // The query, since it only applies to a single document, will only return
                    // one row. There's no need to filter, sort, or select fields, since we want
                    // all fields for one document.
                    Cursor cursor = activity.getContentResolver().query(selectedFile, null, null, null, null);
                    if (cursor != null) {
                        cursor.moveToFirst();
                        // Note it's called "Display Name".  This is
                        // query of a field of document.
                        selectedImageName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                        // Always close the cursor when you're done with it.
                        cursor.close();
                    }

                    // The image bytes are copied from the stream even if no display name could be
                    // queried.
                    InputStream fs = activity.getContentResolver().openInputStream(selectedFile);
                    if (fs != null) {
                        setSelectedImage(fs);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void setSelectedFile(String uri, String fileNameWithoutExt) {
        // A null or empty URI is ignored, and fileSelected is not called.
        if ((uri != null) && !uri.isEmpty()) {
            // The copy gets a random name with no extension. The original name and extension are
            // kept separately in selectedFileName and selectedFileExtension.
            final String destinationFilename = BaseModel.getRandomUniqeID();
            String finalFile = BaseModel.getCacheDir() + "/" + destinationFilename;

            // Copy the file to a file with no extension name
            try {
                InputStream fs = null;
                // Content URIs are read through the ContentResolver. Anything else is treated as a
                // plain file path.
                if (uri.startsWith("content")) {
                    fs = activity.getContentResolver().openInputStream(Uri.parse(uri));
                } else {
                    Uri uriFile = Uri.parse(uri);
                    if ((uriFile != null) && (uriFile.getPath() != null)) {
                        fs = new FileInputStream(new File(uriFile.getPath()).getAbsolutePath());
                    }
                }
                if (fs != null) {
                    FileOutputStream os = new FileOutputStream(finalFile);
                    byte[] buffer = new byte[8192];
                    int length;
                    // read returns -1 at end of stream. Copying continues in 8192-byte chunks
                    // until then.
                    while ((length = fs.read(buffer)) >= 0) {
                        os.write(buffer, 0, length);
                    }
                    os.close();
                    fs.close();
                    // Only delete the file right before we change the selectedFile
                    deleteSelectedFile();
                    selectedFile = finalFile;
                    selectedFileName = fileNameWithoutExt;
                    selectedFileExtension = BaseModel.getFileExtension(fileNameWithoutExt, true);
                    fileSelected();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Copy the image to the cache dir and call imageSelected
     *
     * @param file        The selected image
     * @param deleteAfter boolean, delete the given file afterwards
     */
    private void setSelectedImage(File file, boolean deleteAfter) {
        // A missing file or a directory is ignored, and imageSelected is not called.
        if ((file != null) && file.isFile()) {
            try {
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                // Camera photos get a generated display name following the pattern
                // JPEG_yyyyMMdd_HHmmss.jpg. Library images take their name from the content
                // provider instead.
                selectedImageName = "JPEG_" + timeStamp + ".jpg";
                setSelectedImage(new FileInputStream(file));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // The source is deleted whether or not the copy succeeded.
            if (deleteAfter) {
                file.delete();
            }
        }
    }

    /**
     * Copy the image to the cache dir and call imageSelected
     *
     * @param fs The stream of the selected image
     */
    private void setSelectedImage(InputStream fs) {
        if (fs != null) {
            String destinationFilename = BaseModel.getRandomUniqeID();
            String finalFile = BaseModel.getCacheDir() + "/" + destinationFilename;

            // Copy the file to a file
            try {
                FileOutputStream os = new FileOutputStream(finalFile);
                byte[] buffer = new byte[8192];
                int length;
                while ((length = fs.read(buffer)) >= 0) {
                    os.write(buffer, 0, length);
                }
                os.close();
                fs.close();
                // Only delete the file right before we change the selectedImage
                deleteSelectedImage();
                selectedImage = finalFile;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The memory cache is cleared and imageSelected is called even when the copy threw. In
            // that case selectedImage still holds the previous value or null.
            ImageManager.clearMemoryCache();
            imageSelected();
        }
    }
}
