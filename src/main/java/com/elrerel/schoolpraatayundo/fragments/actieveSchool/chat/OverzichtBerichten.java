/*
 * Shows the messages of one chat conversation and lets the user type a message, attach one image
 * or one office/PDF document, send it, delete their own messages and leave the conversation.
 * onActivityCreated binds the views, then setData loads the conversation from the
 * "chat_gesprek_id" argument, fills the header and adapter, and starts a background thread that
 * creates the message handler, loads the list, fetches from the server and schedules polling every
 * 30 seconds. Server results arrive in handlerListener, which refreshes the list on the UI thread
 * and clears the input after a send. Upload progress is summed into totalProgress and shown
 * through progressRunnable, and seen-message numbers are saved locally and sent to the server at
 * most once per 15 seconds. onDestroyView stops polling, removes listeners, sends any pending seen
 * update and drops all references.
 */
package com.elrerel.schoolpraatayundo.fragments.actieveSchool.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elrerel.defaultClasses.Factory;
import com.elrerel.image.ImageManager;
import com.elrerel.listeners.HandlerListener;
import com.elrerel.listeners.UploadListener;
import com.elrerel.overlay.KnoppenOverlay;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.SchoolActivity;
import com.elrerel.schoolpraatayundo.dataClasses.ChatGesprek;
import com.elrerel.schoolpraatayundo.dataClasses.ChatGesprekBericht;
import com.elrerel.schoolpraatayundo.handlers.ChatGesprekBerichtHandler;
import com.elrerel.schoolpraatayundo.handlers.ChatGesprekHandler;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatFragmentOAuth;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;
import com.elrerel.upload.Upload;
import com.elrerel.upload.UploadHandler;

import java.io.File;

/**
 * Uses fields such as activity, school, scholenAccounts, rootView, isCallActive,
 * pollingAlowedToRun and the selectedFile/selectedImage set, which are not declared here and so
 * come from SchoolPraatFragmentOAuth.
 */
public class OverzichtBerichten extends SchoolPraatFragmentOAuth
{
   private OverzichtBerichtenAdapter adapter;
   /**
    * hoogsteDoorloopNummerRunnableIsWaitingToRun allows only one delayed seen update to be queued,
    * isReceiverRegistered stops a double register or unregister, serverCallHappend records that
    * any create/get/delete reply came back, setLoaderInvisible lets onResume hide the loader
    * again, and runnableIsWaitingToRun merges progress updates.
    */
   private boolean                   hoogsteDoorloopNummerRunnableIsWaitingToRun, isReceiverRegistered, serverCallHappend, setLoaderInvisible, runnableIsWaitingToRun;
   private ChatGesprek               chatGesprek;
   /**
    * nieuwChatGesprekBericht is the message being sent; its getBestandApp value is matched against
    * upload identifiers. longPressChatGesprekBericht holds the message picked by a long press
    * until a popup button is chosen.
    */
   private ChatGesprekBericht        nieuwChatGesprekBericht, longPressChatGesprekBericht;
   private ChatGesprekBerichtHandler chatGesprekBerichtHandler;
   private ChatGesprekHandler        chatGesprekHandler;
   /**
    * Upload percentage, built up from progress callbacks and set back to 0 by
    * resetProgressBarProgress.
    */
   private float                     totalProgress;
   /**
    * Target size of the attachment preview bitmap; setData sets both to 150 dp.
    */
   private int                       afbeeldingBreedte, afbeeldingHoogte;
   private LocalBroadcastManager     broadcastManager;
   private EditText                  bericht;
   private ImageView                 stuur, bijlagen, afbeeldingPreview, bestandIcoon, bijlagenVerwijderen;
   private ListView                  listView;
   private ProgressBar               progressBar;
   private TextView                  groepEnSubSelectie, onderwerp, bestandNaam, bestandGrootte, progressBarProgressText;
   private View                      bottomContainer, bestandContainer, progressBarContainer;


   /**
    * Filled in setData from resources. Each string is used as both the label and the tag of a
    * popup button, so the popup listeners compare view tags against these values to find out which
    * button was pressed.
    */
   private String
         annulerenString, afbeeldingCameraString, afbeeldingBibliotheekString, bestandString, berichtVerwijderen, jaString;


   private View.OnClickListener
         stuurClickListener        = view -> verstuurBericht(),
         bijlagenClickListener     = view ->
   {
      KnoppenOverlay alertView = getAlertView();

      if( alertView != null )
      {
         alertView.setTitelAndTekstUseingAppTekstID( 35 );

         // The cancel button's tag matches no branch in bijlagenPopupClickListener, so choosing it
         // starts no picker.
         alertView.addButton( afbeeldingCameraString, afbeeldingCameraString );
         alertView.addButton( afbeeldingBibliotheekString, afbeeldingBibliotheekString );
         alertView.addButton( bestandString, bestandString );
         alertView.addButton( annulerenString, annulerenString );

         alertView.setButtonClickListener( this.bijlagenPopupClickListener );
         alertView.onOpenSluitActie();
      }
   },
         bijlagenVerwijderenClickListener = view ->
         {
            // Ignores taps unless the remove icon is VISIBLE.
            if( view != null && view.getVisibility() == View.VISIBLE )
               bijlagenVerwijderen();
         };


   private View.OnClickListener bijlagenPopupClickListener = new View.OnClickListener()
   {
      @Override
      public void onClick( View view )
      {
         if( view != null && view.getTag() != null )
         {
            // Tags are compared with equals against the loaded label strings, so they must be
            // loaded before the popup opens.
            if( view.getTag().equals( afbeeldingCameraString ) )
               getImageFromCamera();
            else if( view.getTag().equals( afbeeldingBibliotheekString ) )
               getImageFromLibrary();
            else if( view.getTag().equals( bestandString ) )
               getFileFromDevice();
         }
      }
   };


   private Runnable
         chatGesprekBerichtenRunnable = new Runnable()
         {
            @Override
            public void run()
            {
               // Once onDestroyView nulls the handler, a run that still executes does nothing and
               // does not post itself again, which ends the loop.
               if( chatGesprekBerichtHandler != null )
               {
                  // Each tick fetches from the server and, while pollingAlowedToRun is true, posts
                  // itself again 30 seconds later. startRunnable schedules the first tick.
                  chatGesprekBerichtHandler.getDataFromTheServer( true );

                  if( pollingAlowedToRun)
                  {
                     SchoolPraatModel.postDelayed( this, 30 * 1000 );
                  }
               }
            }
         },
         progressRunnable             = new Runnable()
         {
            @Override
            public void run()
            {
               setProgressBarProgress();
               // Clearing the flag after the update lets the next progress callback queue a new
               // update. Callbacks that come in while this run is pending only add to
               // totalProgress, and this run shows that sum.
               runnableIsWaitingToRun = false;
            }
         };

   private UploadListener uploadListener = new UploadListener()
   {
      @Override
      public void uploadAboutToBegin( Upload upload, int fileSize ) {}


      @Override
      public void fileRegisterdToBeUploaded( Upload upload ) {}


      @Override
      public void uploadProgress( Upload upload, int writtenBytesToOutputStream )
      {
         // Only counts progress for the upload whose identifier equals the pending message's file
         // path, set by verstuurBericht from selectedFile or selectedImage. Other uploads are
         // ignored.
         if( upload != null && nieuwChatGesprekBericht != null && upload.getIdentifier().equals( nieuwChatGesprekBericht.getBestandApp() ) )
               processUploadProgress( upload, writtenBytesToOutputStream );
      }


      @Override
      public void uploadSuccesful( Upload upload )
      {
         // Success and failure both zero and hide the bar on the UI thread. The result of the
         // message itself is handled in handlerListener.
         runOnUiThread( () -> resetProgressBarProgress() );
      }


      @Override
      public void uploadFailure( Upload upload, float progress )
      {
         runOnUiThread( () -> resetProgressBarProgress() );
      }
   };

   private View.OnClickListener berichtActieClickListener = view ->
   {
      // Any string-tagged button, including cancel, clears the held message. Only the delete
      // button sends a delete request to the server.
      if( view != null && view.getTag() instanceof String && longPressChatGesprekBericht != null )
      {
         if( view.getTag().equals( berichtVerwijderen ) && chatGesprekBerichtHandler != null )
            chatGesprekBerichtHandler.deleteObjectFromTheServer( longPressChatGesprekBericht );

         longPressChatGesprekBericht = null;
      }
   };

   private AdapterView.OnItemLongClickListener berichtLongClickListener = new AdapterView.OnItemLongClickListener()
   {
      @Override
      public boolean onItemLongClick( AdapterView<?> adapterView, View view, int position, long l )
      {
         if( adapter != null )
         {
            SchoolPraatModel.log( "onItemLongClick" );

            longPressChatGesprekBericht = ( ChatGesprekBericht ) adapter.getItem( position );

            // Offers delete only for a message that is not already deleted, was sent by the
            // current account (sender id equals scholenAccounts.getVeldid()) and has sender type
            // "Deelnemer". Returning true only when the popup opens consumes the long press;
            // otherwise false is returned and the list handles it as usual.
            if( longPressChatGesprekBericht != null && scholenAccounts != null && !longPressChatGesprekBericht.isVerwijderd() && longPressChatGesprekBericht.getVerstuurd_door_id() == scholenAccounts.getVeldid() && longPressChatGesprekBericht
                  .getVerstuurd_door_soort().equals( "Deelnemer" ) )
            {
               KnoppenOverlay alertView = getAlertView();

               if( alertView != null )
               {
                  alertView.setTitelAndTekstUseingAppTekstID( 36 );

                  // Replaces the title from the app text with the sender's name.
                  alertView.setTitel( longPressChatGesprekBericht.getVerstuurd_door_naam() );

                  alertView.addButton( berichtVerwijderen, berichtVerwijderen );
                  alertView.addButton( annulerenString, annulerenString );

                  alertView.setButtonClickListener( berichtActieClickListener );
                  alertView.onOpenSluitActie();

                  return true;
               }
            }
         }

         return false;
      }
   };

   private Runnable                              hoogteDoorloopNummerRunnable            = () -> updateHoogsteDoorloopNummerGezien();
   /**
    * Saves the reported sequence number locally. When that save returns true, the badge is updated
    * and a server update is scheduled 15 seconds later unless one is already queued. For example,
    * numbers 10, 12 and 15 reported within 15 seconds save three times but cause one server call,
    * made with chatGesprek after all three saves.
    */
   private HoogsteDoorloopnummerGezienListener   hoogsteDoorloopnummerGezienListener     = doorloopnummer ->
   {
      if( chatGesprek != null && chatGesprek.setHoogste_doorloopnummer_gezienEnSave( doorloopnummer ) )
      {
         if( activity != null )
            ( ( SchoolActivity ) activity ).updateBadge();

         if( !hoogsteDoorloopNummerRunnableIsWaitingToRun )
         {
            hoogsteDoorloopNummerRunnableIsWaitingToRun = true;
            SchoolPraatModel.postDelayed( hoogteDoorloopNummerRunnable, 15 * 1000 );
         }
      }
   };
   private HandlerListener                       handlerListener                         = new HandlerListener()
   {
      @Override
      public void onActionCompleted( String actionName, String message, boolean success, Object object )
      {
         switch( actionName )
         {
            case "CREATE_CHAT_GESPREK_BERICHT":
            case "GET_CHAT_GESPREK_BERICHTEN":
            case "DELETE_CHAT_GESPREK_BERICHT":
               // Set for all three actions whether or not they succeed, so setAdapterData can hide
               // the loader after the first reply even if the conversation has no messages.
               serverCallHappend = true;

               if( actionName.equals( "CREATE_CHAT_GESPREK_BERICHT" ) )
               {
                  // Frees verstuurBericht for another send once the create request has an answer.
                  isCallActive = false;
               }

               if( success )
               {
                  // The list refresh and the input reset are posted through runOnUiThread because
                  // they touch views.
                  runOnUiThread( () -> setAdapterData() );

                  if( actionName.equals( "CREATE_CHAT_GESPREK_BERICHT" ) )
                  {
                     runOnUiThread( () -> resetBerichtData() );
                     runOnUiThread( () -> scrollToBottom() );
                     runOnUiThread( () -> bijlagenVerwijderen() );
                  }
               }
               else
               {
                  // On failure the server's message is shown and the list is not refreshed.
                  SchoolPraatModel.makeAlertViewWithOnlyAnOKButtonForServerNotification( message );
               }
               break;
            case "ACTION_VERLAAT_CHAT_GESPREK":

               if( success )
               {
                  // The conversation was left on the server, so the fragment navigates back.
                  backActionThreadSafe();
               }
               else
               {
                  SchoolPraatModel.makeAlertViewWithOnlyAnOKButtonForServerNotification( message );
               }
         }
      }


      @Override
      public void noInternetConnection( String actionName )
      {
         // Only a send resets isCallActive so the user can retry. Other actions without internet
         // are ignored here.
         if( actionName.equals( "CREATE_CHAT_GESPREK_BERICHT" ) )
         {
            isCallActive = false;
         }
      }
   };
   private BroadcastReceiver                     registrationBroadcastReceiver           = new BroadcastReceiver()
   {
      @Override
      public void onReceive( Context context, Intent intent )
      {
         // A push-notification broadcast triggers an immediate fetch. It is registered only
         // between onResume and onPause.
         startCalls();
      }
   };
   private View.OnClickListener                  gesprekVerlatenClickListener            = view ->
   {
      // Leaves only when the "ja" button was pressed. The cancel button does nothing.
      if( view != null && view.getTag() instanceof String && chatGesprek != null && chatGesprekHandler != null && view.getTag().equals( jaString ) )
         chatGesprekHandler.verlaatGesprek( chatGesprek );
   };


   @Override
   public boolean backButtonPressedActivity()
   {
      // Undoes the true that onResume sets, then hands off to the normal back handling.
      if( activity != null )
         activity.setStopTheFinishOfAnActiviy( false );

      return super.backButtonPressedActivity();
   }


   @Override
   public void onActivityCreated( @Nullable Bundle savedInstanceState )
   {
      super.onActivityCreated( savedInstanceState );

      // setData must run before setListeners, because setListeners attaches handlerListener to
      // chatGesprekHandler only if setData created it. The list is filled by a background thread
      // started in setData, so a second scroll after 250 ms catches items that arrive after the
      // first one.
      if( rootView != null )
      {
         stuur = findViewById( R.id.fragmentChatOverzichtBerichtenButtonStuur );
         bericht = findViewById( R.id.fragmentChatOverzichtBerichtenEditTextBericht );
         bijlagen = findViewById( R.id.fragmentChatOverzichtBerichtenImageViewBijlagen );
         afbeeldingPreview = findViewById( R.id.fragmentChatOverzichtBerichtenImageViewAfbeeldingPreview );
         bestandIcoon = findViewById( R.id.fragmentChatOverzichtBerichtenImageViewBestandIcoon );
         bijlagenVerwijderen = findViewById( R.id.fragmentChatOverzichtBerichtenImageViewBijlagenVerwijderen );
         listView = findViewById( R.id.fragmentChatOverzichtBerichtenListView );
         progressBar = findViewById( R.id.fragmentChatOverzichtBerichtenProgressBar );
         bottomContainer = findViewById( R.id.fragmentChatOverzichtBerichtenRelativeLayoutBottom );
         bestandContainer = findViewById( R.id.fragmentChatOverzichtBerichtenLinearLayoutBestandMainContainer );
         progressBarContainer = findViewById( R.id.fragmentChatOverzichtBerichtenProgressBarContainer );
         groepEnSubSelectie = findViewById( R.id.fragmentChatOverzichtBerichtenTextViewGroepEnSubSelectie );
         onderwerp = findViewById( R.id.fragmentChatOverzichtBerichtenTextViewOnderwerp );
         bestandNaam = findViewById( R.id.fragmentChatOverzichtBerichtenTextViewBestandNaam );
         bestandGrootte = findViewById( R.id.fragmentChatOverzichtBerichtenTextViewBestandGrootte );
         progressBarProgressText = findViewById( R.id.fragmentChatOverzichtBerichtenProgressBarProgressText );

         setData();
         setListeners();
         scrollToBottom();
         SchoolPraatModel.postDelayed( () -> scrollToBottom(), 250 );
      }
   }


   @Nullable
   @Override
   public View onCreateView( @NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState )
   {
      return super.createView( R.layout.fragment_actieveschool_chat_overzicht_berichten, inflater, container );
   }


   @Override
   public void onDestroyView()
   {
      // Teardown order: first detach the server callbacks, polling and upload listener so no late
      // result touches views that are being nulled. A pending seen update is cancelled and sent at
      // once so the last seen number is not lost. This must happen before chatGesprek and
      // chatGesprekHandler are cleared below, because updateHoogsteDoorloopNummerGezien needs
      // both.
      if( chatGesprekBerichtHandler != null )
      {
         chatGesprekBerichtHandler.removeHandlerListener( handlerListener );
         chatGesprekBerichtHandler = null;
      }

      if( chatGesprekBerichtenRunnable != null )
      {
         SchoolPraatModel.removeCallbacks( chatGesprekBerichtenRunnable );
         chatGesprekBerichtenRunnable = null;
      }

      if( uploadListener != null )
      {
         UploadHandler.removeUploadListener( uploadListener );
         uploadListener = null;
      }

      if( nieuwChatGesprekBericht != null )
      {
         nieuwChatGesprekBericht.objectIsBeingRemoved( true );
         nieuwChatGesprekBericht = null;
      }

      if( hoogsteDoorloopNummerRunnableIsWaitingToRun )
      {
         SchoolPraatModel.removeCallbacks( hoogteDoorloopNummerRunnable );
         updateHoogsteDoorloopNummerGezien();
      }

      if( adapter != null )
      {
         adapter.viewHasBeenDestroyed();
         adapter = null;
      }

      if( chatGesprekHandler != null )
      {
         chatGesprekHandler.removeHandlerListener( handlerListener );
         chatGesprekHandler = null;
      }

      // Drops references to views, strings and listeners tied to this view.
      chatGesprek = null;
      stuur = null;
      bijlagen = null;
      afbeeldingPreview = null;
      bestandIcoon = null;
      bijlagenVerwijderen = null;
      listView = null;
      progressBar = null;
      bottomContainer = null;
      bestandContainer = null;
      progressBarContainer = null;
      bericht = null;
      groepEnSubSelectie = null;
      onderwerp = null;
      bestandNaam = null;
      bestandGrootte = null;
      progressBarProgressText = null;
      annulerenString = null;
      bestandString = null;
      afbeeldingCameraString = null;
      afbeeldingBibliotheekString = null;
      berichtVerwijderen = null;
      jaString = null;
      handlerListener = null;
      stuurClickListener = null;
      bijlagenClickListener = null;
      bijlagenVerwijderenClickListener = null;
      bijlagenPopupClickListener = null;
      progressRunnable = null;
      berichtLongClickListener = null;
      longPressChatGesprekBericht = null;
      berichtActieClickListener = null;
      hoogteDoorloopNummerRunnable = null;
      hoogsteDoorloopnummerGezienListener = null;
      broadcastManager = null;
      registrationBroadcastReceiver = null;
      gesprekVerlatenClickListener = null;

      super.onDestroyView();
   }


   @Override
   public void onPause()
   {
      super.onPause();
      // Push refreshes are only received while the fragment is resumed.
      unregisterPushNotificationReceiver();
   }


   @Override
   public void onResume()
   {
      super.onResume();

      if( activity != null )
         activity.setStopTheFinishOfAnActiviy( true );

      // Once setAdapterData has hidden the loading indicator, it is hidden again each time the
      // fragment resumes.
      if( setLoaderInvisible )
         SchoolPraatModel.setViewInvisibleWithGone( R.id.fragmentChatOverzichtBerichtenProgressBarLaden );

      registerPushNotificationReceiver();
   }


   public void rechtsBovenClick()
   {
      // Asks for confirmation before leaving the conversation. gesprekVerlatenClickListener acts
      // only on the "ja" button.
      KnoppenOverlay alertView = getAlertView();

      if( alertView != null )
      {
         alertView.setTitelAndTekstUseingAppTekstID( 31 );

         alertView.addButton( jaString, jaString );
         alertView.addButton( annulerenString, annulerenString );
         alertView.setButtonClickListener( gesprekVerlatenClickListener );
         alertView.onOpenSluitActie();
      }
   }


   @Override
   protected void fileSelected()
   {
      // A newly picked file replaces any earlier image, so the image is deleted and its preview
      // hidden first.
      if( isSelectedFile() )
      {
         deleteSelectedImage();
         SchoolPraatModel.setViewInvisibleWithGone( afbeeldingPreview );

         if( isImageFileExtension() )
         {
            // Picked files with an image extension are moved to the image fields and the file
            // fields are cleared, then they go through the image path.
            selectedImage = selectedFile;
            selectedFile = null;
            selectedFileName = null;
            selectedFileExtension = null;

            imageSelected();
         }
         else if( isAllowedFileExtension() )
         {
            // The length is cast to int. The limit 10485760 is 10 × 1024 × 1024 bytes: a file of
            // exactly 10485760 bytes is rejected with alert 28, and one of 10485759 bytes is
            // accepted.
            int fileSize = ( int ) new File( selectedFile ).length();

            if( fileSize >= 10485760 )  //10mb
            {
               deleteSelectedFile();
               SchoolPraatModel.makeAlertViewWithOnlyAnOKButton( 28 );
            }
            else
            {
               SchoolPraatModel.setViewVisible( bijlagenVerwijderen );
               SchoolPraatModel.setViewVisible( bestandContainer );

               if( bestandNaam != null )
                  bestandNaam.setText( selectedFileName );

               if( bestandGrootte != null )
                  bestandGrootte.setText( SchoolPraatModel.getBestandGrooteTekstueel( fileSize ) );

               if( bestandIcoon != null )
               {
                  // selectedFileExtension is non-null here because isAllowedFileExtension checked
                  // it. Each of the seven allowed extensions has a case.
                  switch( selectedFileExtension)
                  {
                     case "doc":
                     case "docx":
                        bestandIcoon.setImageDrawable( ImageManager.fetchDrawableResource( R.drawable.fileicon_word ) );
                        break;
                     case "pdf":
                        bestandIcoon.setImageDrawable( ImageManager.fetchDrawableResource( R.drawable.fileicon_pdf ) );
                        break;
                     case "ppt":
                     case "pptx":
                        bestandIcoon.setImageDrawable( ImageManager.fetchDrawableResource( R.drawable.fileicon_powerpoint ) );
                        break;
                     case "xls":
                     case "xlsx":
                        bestandIcoon.setImageDrawable( ImageManager.fetchDrawableResource( R.drawable.fileicon_excel ) );
                        break;
                  }
               }
            }
         }
         else
         {
            // Any extension that is neither an image nor an allowed document is deleted and alert
            // 37 is shown.
            deleteSelectedFile();
            SchoolPraatModel.makeAlertViewWithOnlyAnOKButton( 37 );
         }
      }
   }


   @Override
   protected void imageSelected()
   {
      if( isSelectedImage() )
      {
         // An image replaces any earlier file: the file is deleted and the file container is
         // hidden. The preview is loaded scaled to afbeeldingBreedte × afbeeldingHoogte.
         deleteSelectedFile();

         SchoolPraatModel.setViewVisible( bijlagenVerwijderen );
         SchoolPraatModel.setViewVisible( afbeeldingPreview );
         SchoolPraatModel.setViewInvisibleWithGone( bestandContainer );
         ImageManager.fetchBitmapScaledThreaded( selectedImage, afbeeldingBreedte, afbeeldingHoogte, false, afbeeldingPreview );
      }
   }


   @Override
   protected void setActivtyDataGoed()
   {
      setNormaleNavigatieActie( false );
      setNormaleOptieActie( false );

      // Shows the delete icon in the header instead of the normal option action.
      if( activity != null )
         ( ( SchoolActivity ) activity ).setChatOptie( R.drawable.icon_header_delete );
   }


   private void bijlagenVerwijderen()
   {
      // The file is checked first, then the image. The remove icon is hidden in every case, even
      // when nothing was selected.
      if( isSelectedFile() )
      {
         deleteSelectedFile();
         SchoolPraatModel.setViewInvisibleWithGone( bestandContainer );
      }
      else if( isSelectedImage() )
      {
         deleteSelectedImage();
         SchoolPraatModel.setViewInvisibleWithGone( afbeeldingPreview );

         if( nieuwChatGesprekBericht != null )
            nieuwChatGesprekBericht.objectIsBeingRemoved( true );
      }

      SchoolPraatModel.setViewInvisibleWithGone( bijlagenVerwijderen );
   }


   private boolean isAllowedFileExtension()
   {
      // Matching is case-sensitive, so "PDF" or "Docx" is not allowed and fileSelected rejects it.
      // The same holds for the image list below.
      return selectedFileExtension != null && !selectedFileExtension.isEmpty() && (
            selectedFileExtension.equals( "pdf" ) ||
            selectedFileExtension.equals( "doc" ) ||
            selectedFileExtension.equals( "docx" ) ||
            selectedFileExtension.equals( "xls" ) ||
            selectedFileExtension.equals( "xlsx" )||
            selectedFileExtension.equals( "ppt" ) ||
            selectedFileExtension.equals( "pptx" )
      );
   }


   private boolean isImageFileExtension()
   {
      return selectedFileExtension != null && !selectedFileExtension.isEmpty() && (
            selectedFileExtension.equals( "png" ) ||
            selectedFileExtension.equals( "jpg" ) ||
            selectedFileExtension.equals( "jpeg" ) ||
            selectedFileExtension.equals( "gif" )
      );
   }


   private void processUploadProgress( Upload upload, int writtenBytesToOutputStream )
   {
      if( upload != null )
      {
         // Treats each callback value as new bytes and adds its share of the whole file. The cast
         // to float comes before the division, so nothing is cut off. For example, a 200000-byte
         // file sent in four 50000-byte chunks adds 25 each time and reaches 100.
         totalProgress += ( float ) ( writtenBytesToOutputStream ) / upload.getFileSize() * 100;
         startProgressRunnable();
      }
   }


   private void registerPushNotificationReceiver()
   {
      // Requires broadcastManager, which setData creates only when the conversation was found.
      // Without it nothing is registered and the flag stays false.
      if( !isReceiverRegistered )
      {
         if( broadcastManager != null )
         {
            broadcastManager.registerReceiver( registrationBroadcastReceiver, new IntentFilter( "PUSH_NOTIFICATION_RECEIVED" ) );
            isReceiverRegistered = true;
         }
      }
   }


   private void unregisterPushNotificationReceiver()
   {
      if( isReceiverRegistered )
      {
         if( broadcastManager != null )
         {
            broadcastManager.unregisterReceiver( registrationBroadcastReceiver );
            isReceiverRegistered = false;
         }
      }
   }


   private void resetBerichtData()
   {
      if( bericht != null )
         bericht.setText( "" );
   }


   private void resetProgressBarProgress()
   {
      // totalProgress is zeroed only when both views exist. Otherwise the earlier sum carries over
      // into the next upload.
      if( progressBar != null && progressBarProgressText != null )
      {
         totalProgress = 0;

         progressBar.setProgress( 0 );
         progressBarProgressText.setText( SchoolPraatModel.getStringFromResources( R.string.upload_percentage, 0 ) );
         SchoolPraatModel.setViewInvisibleWithGone( progressBarContainer );
      }
   }


   private void scrollToBottom()
   {
      if( listView != null && adapter != null )
      {
         // Jumps to index 0 and then to the last index. With an empty adapter the second call gets
         // -1.
         listView.setSelection( 0 );
         listView.setSelection( adapter.getCount() - 1 );
      }
   }


   private void setAdapterData()
   {
      if( chatGesprekBerichtHandler != null && adapter != null && listView != null )
      {
         int adapterCount      = adapter.getCount();
         // Follows new messages only if the list was empty or the last item was visible. For
         // example, with 20 items and last visible position 19 it scrolls after the refresh; at
         // position 12 the user's place is kept.
         boolean goToTheBottom = adapterCount == 0 || listView.getLastVisiblePosition() == adapterCount - 1;

         adapter.setObjects( chatGesprekBerichtHandler.getAllObjectsVoorWeergaven() );

         if( goToTheBottom )
            scrollToBottom();

         // Hides the loader the first time the list goes from empty to filled, or when a server
         // reply has arrived even if the list is still empty. setLoaderInvisible remembers this
         // for onResume.
         if( adapterCount == 0 && ( adapter.getCount() != 0 || serverCallHappend ) )
         {
            setLoaderInvisible = true;
            SchoolPraatModel.setViewInvisibleWithGone( R.id.fragmentChatOverzichtBerichtenProgressBarLaden );
         }
      }
   }


   private void setData()
   {
      if( bericht != null )
         bericht.setEllipsize( null );

      // Needs a school and a positive "chat_gesprek_id" argument (default 0). If either is
      // missing, the code falls through to backAction. If the id is positive but no conversation
      // is found, the method returns without going back and nothing is set up.
      if( school != null )
      {
         Bundle args = getArguments();

         if( args != null )
         {
            int chatGesprekID = args.getInt( "chat_gesprek_id", 0 );

            if( chatGesprekID > 0 )
            {
               chatGesprekHandler = Factory.getChatGesprekHandler( school.getVeldid() );

               chatGesprek = ( ChatGesprek ) chatGesprekHandler.getObjectByID( chatGesprekID );

               if( chatGesprek != null )
               {
                  if( activity != null )
                     broadcastManager = LocalBroadcastManager.getInstance( activity );

                  afbeeldingBreedte = afbeeldingHoogte = SchoolPraatModel.dpToPx( 150 );
                  afbeeldingCameraString = SchoolPraatModel.getStringFromResources( R.string.afbeeldingCamera );
                  afbeeldingBibliotheekString = SchoolPraatModel.getStringFromResources( R.string.afbeeldingBibliotheek );
                  bestandString = SchoolPraatModel.getStringFromResources( R.string.bestand );
                  annulerenString = SchoolPraatModel.getStringFromResources( R.string.annuleren );
                  berichtVerwijderen = SchoolPraatModel.getStringFromResources( R.string.chat_bericht_verwijderen );
                  jaString = SchoolPraatModel.getStringFromResources( R.string.ja );

                  // A closed conversation hides the input area, so nothing can be sent.
                  if( chatGesprek.isAfgesloten() )
                     SchoolPraatModel.setViewInvisibleWithGone( bottomContainer );

                  if( chatGesprek.getOnderwerp() != null && !chatGesprek.getOnderwerp().isEmpty() )
                  {
                     if( onderwerp != null )
                        onderwerp.setText( chatGesprek.getOnderwerp() );
                  }
                  else
                     SchoolPraatModel.setViewInvisibleWithGone( onderwerp );

                  if( groepEnSubSelectie != null )
                  {
                     String groepEnSubSelectieNaam = school != null ? chatGesprek.getGroepNaamMetNiveau( school ) : chatGesprek.getGroepNaam();
                     SpannableString spannableString = new SpannableString( groepEnSubSelectieNaam + " - " + chatGesprek.getSub_selectieVisueel() );
                     // The grey colour starts at the name length plus 3, right after " - ", so
                     // only the sub-selection is grey. For example, "Groep 5" has length 7, so the
                     // span runs from 10 to the end.
                     spannableString.setSpan( new ForegroundColorSpan( SchoolPraatModel.getColorFromResources( R.color.appGrijsDonker ) ), groepEnSubSelectieNaam.length() + 3, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );

                     groepEnSubSelectie.setText( spannableString );
                  }

                  // The adapter gets the seen-number listener and the school id.
                  adapter = new OverzichtBerichtenAdapter( hoogsteDoorloopnummerGezienListener, school.getVeldid() );

                  if( listView != null )
                     listView.setAdapter( adapter );

                  // Creating the message handler and the first load run off the UI thread, in
                  // setDataChatGesprekBerichten.
                  new Thread( () -> setDataChatGesprekBerichten() ).start();
               }
               return;
            }
         }
      }

      backAction();
   }


   private void setDataChatGesprekBerichten()
   {
      if( chatGesprek != null && school != null )
      {
         // Runs on the background thread from setData. handlerListener is attached before
         // startCalls so the first fetch result is delivered. Adapter work is posted to the UI
         // thread.
         chatGesprekBerichtHandler = Factory.getChatGesprekBerichtHandler( chatGesprek.getVeldid(), school.getVeldid() );
         chatGesprekBerichtHandler.setHandlerListener( handlerListener );

         runOnUiThread( () ->
                        {
                           setAdapterData();
                           scrollToBottom();
                        } );
         startCalls();
         startRunnable();
      }
   }


   private void setListeners()
   {
      setOnClickListener( stuur, stuurClickListener );
      setOnClickListener( bijlagen, bijlagenClickListener );
      setOnClickListener( bijlagenVerwijderen, bijlagenVerwijderenClickListener );

      // A listener on UploadHandler; onDestroyView removes it again.
      UploadHandler.addUploadListener( uploadListener );

      if( listView != null )
         listView.setOnItemLongClickListener( berichtLongClickListener );

      // Delivers the result of the leave-conversation request to handlerListener.
      if( chatGesprekHandler != null )
         chatGesprekHandler.setHandlerListener( handlerListener );
   }


   private void setProgressBarProgress()
   {
      if( progressBar != null && progressBarProgressText != null )
      {
         progressBar.setProgress( ( int ) totalProgress );
         // The bar takes totalProgress cut down to an int, and the text shows progress relative to
         // the bar's maximum. With a maximum of 100, 37.8 shows as 37%; with a maximum of 200, a
         // progress of 37 gives Math.round(18.5) = 19%.
         progressBarProgressText.setText( SchoolPraatModel.getStringFromResources( R.string.upload_percentage, Math.round( ( float ) progressBar.getProgress() / progressBar.getMax() * 100 ) ) );
      }
   }


   private void startCalls()
   {
      if( chatGesprekBerichtHandler != null )
         chatGesprekBerichtHandler.getDataFromTheServer( true );
   }


   /**
    * Synchronized so the check and set of runnableIsWaitingToRun happen as one step for every
    * caller. At most one progressRunnable is pending at a time.
    */
   private synchronized void startProgressRunnable()
   {
      if( !runnableIsWaitingToRun )
      {
         runnableIsWaitingToRun = true;
         runOnUiThread( progressRunnable );
      }
   }


   private void startRunnable()
   {
      // The first poll comes 30 seconds after the initial fetch.
      if( chatGesprekBerichtHandler != null )
         SchoolPraatModel.postDelayed( chatGesprekBerichtenRunnable, 30 * 1000 );
   }


   private void updateHoogsteDoorloopNummerGezien()
   {
      if( chatGesprek != null && chatGesprekHandler != null )
         chatGesprekHandler.setChatGesprekBerichtAlsHoogsteGezienOpDeServer( chatGesprek );

      // The flag is cleared even when nothing was sent, so a later seen number can schedule a new
      // update.
      hoogsteDoorloopNummerRunnableIsWaitingToRun = false;
   }


   private void verstuurBericht()
   {
      // The keyboard is closed on every tap, even when the send is ignored.
      SchoolPraatModel.closeOnScreenKeyboard();

      // isCallActive blocks a second send until handlerListener gets the create result or
      // no-internet callback, or until the check below fails.
      if( !isCallActive && bericht != null && chatGesprekBerichtHandler != null )
      {
         isCallActive = true;

         StringBuilder missendeVelden = new StringBuilder();
         // An empty result from the check means the text field has a value. Otherwise the result
         // lists the missing field for the alert.
         missendeVelden.append( SchoolPraatModel.checkEditTextIfItHasAValue( bericht, R.string.bericht ) );

         // Sends when there is text or an attachment. A message with only text takes the final
         // else branch. With an attachment, the file is checked before the image, and the text is
         // sent with it.
         if( missendeVelden.length() == 0 || isSelectedFile() || isSelectedImage() )
         {
            nieuwChatGesprekBericht = chatGesprekBerichtHandler.createNewChatGesprekBericht( bericht.getText().toString() );

            if( isSelectedFile() || isSelectedImage() || missendeVelden.length() != 0 )
            {
               if( isSelectedFile() )
               {
                  // The file path becomes the upload identifier that uploadListener compares
                  // against.
                  nieuwChatGesprekBericht.setBestandApp( selectedFile );
                  nieuwChatGesprekBericht.setBestand_extensie( selectedFileExtension );
                  nieuwChatGesprekBericht.setBestand_naam( selectedFileName );
                  nieuwChatGesprekBericht.setBestand_typeViaExtension();

                  // Shows the bar with the current totalProgress, which is 0 after a reset, before
                  // the upload starts.
                  SchoolPraatModel.setViewVisible( progressBarContainer );
                  setProgressBarProgress();

                  chatGesprekBerichtHandler.createChatGesprekBerichtOnServer( nieuwChatGesprekBericht );

                  // Hides the remove icon while sending. Its click listener ignores taps unless it
                  // is VISIBLE.
                  SchoolPraatModel.setViewInvisible( bijlagenVerwijderen );
               }
               else if( isSelectedImage() )
               {
                  nieuwChatGesprekBericht.setBestandApp( selectedImage );
                  // Images get the fixed type "afbeelding" instead of a type derived from the
                  // extension.
                  nieuwChatGesprekBericht.setBestand_type( "afbeelding" );
                  nieuwChatGesprekBericht.setBestand_naam( selectedImageName );

                  SchoolPraatModel.setViewVisible( progressBarContainer );
                  setProgressBarProgress();

                  chatGesprekBerichtHandler.createChatGesprekBerichtOnServer( nieuwChatGesprekBericht );

                  SchoolPraatModel.setViewInvisible( bijlagenVerwijderen );
               }
            }
            else
            {
               chatGesprekBerichtHandler.createChatGesprekBerichtOnServer( nieuwChatGesprekBericht );
            }
         }
         else
         {
            // Validation failed: the flag is released so the user can try again, and the missing
            // fields are shown.
            isCallActive = false;
            SchoolPraatModel.makeAlertViewWithOnlyAnOKButtonForFrogottenFields( missendeVelden.toString() );
         }
      }
   }


   /**
    * Callback type handed to OverzichtBerichtenAdapter; hoogsteDoorloopnummerGezienListener
    * implements it to save the seen number and update the server after a delay.
    */
   public interface HoogsteDoorloopnummerGezienListener
   {
      void setHoogsteDoorloopnummerGezien( int doorloopnummer );
   }
}
