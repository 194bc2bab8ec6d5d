/*
 * Lets the user write the subject and first message of a new chat conversation for the chat group
 * named in the fragment arguments, optionally with one image or document attached, and sends both
 * to the server. onActivityCreated finds the views, loads strings, drawables and the group, then
 * registers the click, text, handler and upload listeners. The send button checks the input and
 * builds a ChatGesprek and a ChatGesprekBericht for the ChatGesprekHandler. The attachment popup
 * fills the inherited selection fields, and fileSelected and imageSelected redraw the preview and
 * the add/remove button from them. Upload callbacks for the message's attachment are summed into a
 * percentage and drawn on the UI thread, while isCallActive blocks a second send during a running
 * one.
 */
package com.elrerel.schoolpraatayundo.fragments.actieveSchool.chat;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elrerel.defaultClasses.Factory;
import com.elrerel.image.ImageManager;
import com.elrerel.listeners.HandlerListener;
import com.elrerel.listeners.UploadListener;
import com.elrerel.overlay.KnoppenOverlay;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.dataClasses.ChatGesprek;
import com.elrerel.schoolpraatayundo.dataClasses.ChatGesprekBericht;
import com.elrerel.schoolpraatayundo.dataClasses.PushGroepen;
import com.elrerel.schoolpraatayundo.handlers.ChatGesprekHandler;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatFragmentOAuth;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;
import com.elrerel.upload.Upload;
import com.elrerel.upload.UploadHandler;

import java.io.File;

/**
 * Een Fragment waardoor de gebruiker een onderwerp en bericht kan verzenden naar een chatgroep
 */
public class AanmakenOnderwerpEnBericht extends SchoolPraatFragmentOAuth {

    private ChatGesprekHandler chatGesprekHandler;
    private ChatGesprekBericht chatGesprekBericht;
    private ImageView bijlageToevoegenVerwijderen, verstuurChat, afbeeldingPreview, bestandIcoon;
    private EditText bericht, onderwerp;
    private ProgressBar progressBar;
    private TextView aan, bestandNaam, bestandGrootte, progressBarProgressText, onderwerpKaraktersOver;
    private View bestandMainContainer, progressBarContainer;
    /**
     * Running upload percentage: each progress callback adds its chunk as a share of the file
     * size, for example 250 bytes of a 1000-byte file adds 25.
     */
    private float totalProgress;
    private int chatGroepid;
    /**
     * Labels for the attachment popup; each is also used as its button's tag, so
     * bijlagenPopupClickListener recognises the choice by comparing the tag with these strings.
     */
    private String annulerenString, afbeeldingCameraString, afbeeldingBibliotheekString, bestandString;
    /**
     * Upper bound on the subject length, enforced by textWatcher and shown as a countdown by
     * setAantalKarakters.
     */
    private final int maxAantalKarakters = 60;
    /**
     * True while progressRunnable is queued on the UI thread; set inside the synchronized
     * startProgressRunnable and cleared by the runnable itself after drawing.
     */
    private boolean runnableIsWaitingToRun;
    private View.OnClickListener bijlagenClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // With nothing attached the button opens a chooser; with an image or file attached the
            // same button removes it instead.
            if (!isSelectedImage() && !isSelectedFile()) {
                KnoppenOverlay alertView = getAlertView();
                if (alertView != null) {
                    alertView.setTitelAndTekstUseingAppTekstID(35);
                    alertView.addButton(afbeeldingCameraString, afbeeldingCameraString);
                    alertView.addButton(afbeeldingBibliotheekString, afbeeldingBibliotheekString);
                    alertView.addButton(bestandString, bestandString);
                    alertView.addButton(annulerenString, annulerenString);
                    // The cancel button's tag matches none of the checks in
                    // bijlagenPopupClickListener, so choosing it starts no picker.
                    alertView.setButtonClickListener(bijlagenPopupClickListener);
                    alertView.onOpenSluitActie();
                }
            } else {
                if (isSelectedImage()) {
                    // After the selection is cleared, imageSelected or fileSelected runs its empty
                    // branch and hides the preview or file block.
                    deleteSelectedImage();
                    imageSelected();
                } else if (isSelectedFile()) {
                    deleteSelectedFile();
                    fileSelected();
                }

                if (bijlageToevoegenVerwijderen != null)
                    bijlageToevoegenVerwijderen.setImageDrawable(bijlagenToevoegen);
            }
        }
    };
    private View.OnClickListener bijlagenPopupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Tags are compared with the popup labels loaded in setData; a view without a tag is
            // ignored.
            if (view != null && view.getTag() != null) {
                if(view.getTag().equals(afbeeldingCameraString))
                    getImageFromCamera();
                else if (view.getTag().equals(afbeeldingBibliotheekString))
                    getImageFromLibrary();
                else if (view.getTag().equals(bestandString))
                    getFileFromDevice();
            }
        }
    };
    private View.OnClickListener verstuurChatClickListener = view -> checkIndividueelChatAanmaken();
    private HandlerListener handlerListener = new HandlerListener() {
        @Override
        public void onActionCompleted(String action, String message, boolean completedCorrectly, Object object) {
            // Only the conversation-create action is handled; other actions reported to this
            // listener are ignored.
            if (action.equals("CREATE_CHAT_GESPREK")) {
                if (completedCorrectly) {
                    // On success the navigation runs on the UI thread, calling
                    // removeStoredFragmentsUntilFirstOccurenceOfFragment with OverzichtGesprekken
                    // before backAction; isCallActive stays true on this path.
                    runOnUiThread(() -> {
                        removeStoredFragmentsUntilFirstOccurenceOfFragment(AanmakenOnderwerpEnBericht.this, OverzichtGesprekken.class);
                        backAction();
                    });
                } else {
                    // Cleared so the user can tap send again after reading the server message.
                    isCallActive = false;
                    SchoolPraatModel.makeAlertViewWithOnlyAnOKButtonForServerNotification(message);
                }
            }
        }

        // Without a connection only the in-flight flag is cleared, allowing another send attempt;
        // no alert is shown here.
        @Override
        public void noInternetConnection(String action) { if (action.equals("CREATE_CHAT_GESPREK")) isCallActive = false; }
    };
    private UploadListener uploadListener = new UploadListener() {
        @Override
        public void fileRegisterdToBeUploaded(Upload upload) { }

        @Override
        public void uploadProgress(Upload upload, int progress) {
            // Progress from other uploads is ignored: the upload's identifier must equal the local
            // path stored in the message through setBestandApp in createChatGesprek.
            if (upload != null && chatGesprekBericht != null && upload.getIdentifier().equals(chatGesprekBericht.getBestandApp()))
                processUploadProgress(upload, progress);
        }

        @Override
        public void uploadFailure(Upload upload, float p) {}

        @Override
        public void uploadSuccesful(Upload upload) {}

        @Override
        public void uploadAboutToBegin(Upload uploadInProgress, int totalFileSize){}
    };
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Clearing the flag after drawing lets the next progress callback queue a fresh
            // update.
            setProgressBarProgress();
            runnableIsWaitingToRun = false;
        }
    };
    private Drawable bijlagenToevoegen, bijlagenVerwijderen;
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            // Text beyond 60 characters, typed or pasted, is cut off; the delete makes Android
            // call afterTextChanged again, now at length 60, so the trim does not repeat.
            if (s.length() > maxAantalKarakters)
                s.delete(maxAantalKarakters, s.length());

            setAantalKarakters(s.length());
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.createView(R.layout.fragment_actieveschool_chat_aanmaken_onderwerp_en_bericht, inflater, container);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (rootView != null) {
            bijlageToevoegenVerwijderen = (ImageView) findViewById(R.id.fragmentChatAanmakenOnderwerpEnBerichtBijlageToevoegen);
            verstuurChat = (ImageView) findViewById(R.id.fragmentChatAanmakenOnderwerpEnBerichtVerstuurChat);
            bericht = (EditText) findViewById(R.id.fragmentChatAanmakenOnderwerpEnBerichtBericht);
            onderwerp = (EditText) findViewById(R.id.fragmentChatAanmakenOnderwerpEnBerichtOnderwerp);
            afbeeldingPreview = (ImageView) findViewById(R.id.fragmentChatAanmakenOnderwerpEnBerichtAfbeeldingPreview);
            bestandIcoon = (ImageView) findViewById(R.id.fragmentChatAanmakenOnderwerpEnBerichtBestandIcoon);
            progressBar = (ProgressBar) findViewById(R.id.fragmentChatAanmakenOnderwerpEnBerichtProgressBar);
            aan = (TextView) findViewById(R.id.fragmentChatAanmakenOnderwerpEnBerichtAan);
            bestandNaam = (TextView) findViewById(R.id.fragmentChatAanmakenOnderwerpEnBerichtBestandNaam);
            bestandGrootte = (TextView) findViewById(R.id.fragmentChatAanmakenOnderwerpEnBerichtBestandGrootte);
            progressBarProgressText = (TextView) findViewById(R.id.fragmentChatAanmakenOnderwerpEnBerichtProgressBarProgressText);
            onderwerpKaraktersOver = (TextView) findViewById(R.id.fragmentChatAanmakenOnderwerpEnBerichtOnderwerpKaraktersOver);
            bestandMainContainer = findViewById(R.id.fragmentChatAanmakenOnderwerpEnBerichtBestandMainContainer);
            progressBarContainer = findViewById(R.id.fragmentChatAanmakenOnderwerpEnBerichtProgressBarContainer);

            // Order matters: setData creates chatGesprekHandler, which setListeners needs to
            // register handlerListener, and the counter is drawn once the watcher is attached.
            setData();
            setListeners();
            startCalls();
            // Initialises the countdown for any subject already present, so an empty field shows
            // 60 characters left.
            setAantalKarakters(onderwerp != null ? onderwerp.getText().toString().length() : 0);
        }
    }

    @Override
    protected void fileSelected() {
        if (bijlageToevoegenVerwijderen != null) {
            if (isSelectedFile()) {
                // Files with an image extension are handed to the image path; other files need an
                // allowed document extension and a size below the limit.
                if (!isImageFileExtension()) {
                    if (isAllowedFileExtension()) {
                        // The file length is read from the path in selectedFile and narrowed to
                        // int before the size check.
                        int fileSize = (int) new File(selectedFile).length();
                        // Maximaal 10 MB per bijlage
                        if (fileSize < 10485760) {
                            SchoolPraatModel.setViewVisible(bestandMainContainer);
                            if (bestandNaam != null) bestandNaam.setText(selectedFileName);
                            if (bestandGrootte != null)
                                bestandGrootte.setText(SchoolPraatModel.getBestandGrooteTekstueel(fileSize));
                            if (bestandIcoon != null) {
                                // The cases cover exactly the extensions accepted by
                                // isAllowedFileExtension, so each accepted document gets an icon.
                                switch (selectedFileExtension) {
                                    case "pdf":
                                        bestandIcoon.setImageDrawable(ImageManager.fetchDrawableResource(R.drawable.fileicon_pdf));
                                        break;
                                    case "doc":
                                    case "docx":
                                        bestandIcoon.setImageDrawable(ImageManager.fetchDrawableResource(R.drawable.fileicon_word));
                                        break;
                                    case "xls":
                                    case "xlsx":
                                        bestandIcoon.setImageDrawable(ImageManager.fetchDrawableResource(R.drawable.fileicon_excel));
                                        break;
                                    case "ppt":
                                    case "pptx":
                                        bestandIcoon.setImageDrawable(ImageManager.fetchDrawableResource(R.drawable.fileicon_powerpoint));
                                        break;
                                }
                            }

                            bijlageToevoegenVerwijderen.setImageDrawable(bijlagenVerwijderen);
                        } else {
                            // An oversized file is dropped and the alert for app text 28 is shown;
                            // the file block is hidden and the button returns to its add icon.
                            deleteSelectedFile();
                            SchoolPraatModel.makeAlertViewWithOnlyAnOKButton(28);
                            SchoolPraatModel.setViewInvisibleWithGone(bestandMainContainer);
                            bijlageToevoegenVerwijderen.setImageDrawable(bijlagenToevoegen);
                        }
                    } else {
                        // A disallowed extension is dropped the same way, with the alert for app
                        // text 37.
                        deleteSelectedFile();
                        SchoolPraatModel.makeAlertViewWithOnlyAnOKButton(37);
                        SchoolPraatModel.setViewInvisibleWithGone(bestandMainContainer);
                        bijlageToevoegenVerwijderen.setImageDrawable(bijlagenToevoegen);
                    }
                } else {
                    // Moves the path from the file fields to selectedImage and clears the file
                    // fields, so isSelectedFile no longer holds and the image preview takes over.
                    selectedImage = selectedFile;
                    selectedFile = null;
                    selectedFileName = null;
                    selectedFileExtension = null;
                    imageSelected();
                }
            } else {
                // No file selected: hide the file block and show the add icon.
                SchoolPraatModel.setViewInvisibleWithGone(bestandMainContainer);
                bijlageToevoegenVerwijderen.setImageDrawable(bijlagenToevoegen);
            }
        }
    }

    @Override
    protected void imageSelected() {
        // bericht is required because the preview width is taken from the message field's current
        // width.
        if (bijlageToevoegenVerwijderen != null && bericht != null) {
            if (isSelectedImage()) {
                SchoolPraatModel.setViewVisible(afbeeldingPreview);
                int imageWidth = bericht.getWidth();
                int imageHeight = (imageWidth * 0) / 1280;
                ImageManager.fetchBitmapScaledThreaded(selectedImage, imageWidth, imageHeight, false, afbeeldingPreview);
                bijlageToevoegenVerwijderen.setImageDrawable(bijlagenVerwijderen);
            } else {
                if (afbeeldingPreview != null) {
                    SchoolPraatModel.setViewInvisibleWithGone(afbeeldingPreview);
                    // Clears the previous preview so it does not reappear when the view is shown
                    // again.
                    afbeeldingPreview.setImageDrawable(null);
                }

                bijlageToevoegenVerwijderen.setImageDrawable(bijlagenToevoegen);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Listeners are removed from the handler and UploadHandler before the references are
        // nulled, so no callback reaches this fragment after its views are gone.
        if (chatGesprekHandler != null) {
            chatGesprekHandler.removeHandlerListener(handlerListener);
            chatGesprekHandler = null;
        }

        if (uploadListener != null) {
            UploadHandler.removeUploadListener(uploadListener);
            uploadListener = null;
        }

        if (chatGesprekBericht != null) {
            // Tells the pending message object it is being removed before the reference is
            // dropped.
            chatGesprekBericht.objectIsBeingRemoved(true);
            chatGesprekBericht = null;
        }

        if (onderwerp != null) {
            onderwerp.removeTextChangedListener(textWatcher);
            onderwerp = null;
        }


        bijlageToevoegenVerwijderen = verstuurChat = null;
        bericht = null;
        afbeeldingPreview = bestandIcoon = null;
        progressBar = null;
        aan = bestandNaam = bestandGrootte = progressBarProgressText = onderwerpKaraktersOver = null;
        bestandMainContainer = progressBarContainer = null;
        annulerenString = bestandString = afbeeldingCameraString = afbeeldingBibliotheekString = null;
        bijlagenClickListener = verstuurChatClickListener = null;
        handlerListener = null;
        bijlagenPopupClickListener = null;
        progressRunnable = null;
        textWatcher = null;
        bijlagenToevoegen = bijlagenVerwijderen = null;
        super.onDestroyView();
    }

    private void checkIndividueelChatAanmaken() {
        SchoolPraatModel.closeOnScreenKeyboard();
        // isCallActive guards against double taps: it is set before validation and cleared again
        // on a validation failure, a server failure or a missing connection.
        if (!isCallActive && bericht != null && onderwerp != null) {
            isCallActive = true;
            StringBuilder errorMessage = new StringBuilder();

            // Each check appends its error text; an empty builder after all checks means the input
            // is complete.
            errorMessage.append(SchoolPraatModel.checkEditTextIfItHasAValue(bericht, R.string.bericht));

            // 0 is also what Bundle.getInt returns for a missing "chat_groep_id", so a missing
            // group is caught here.
            if (chatGroepid == 0)
                errorMessage.append("- ").append(SchoolPraatModel.getStringFromResources(R.string.groep));

            if (errorMessage.length() == 0) createChatGesprek();
            else {
                isCallActive = false;
                SchoolPraatModel.makeAlertViewWithOnlyAnOKButtonForFrogottenFields(errorMessage.toString());
            }
        }
    }

    /**
     * Methode waardoor een nieuw gesprek aangemaakt kan worden
     */
    private void createChatGesprek() {
        if (chatGesprekHandler != null && bericht != null && onderwerp != null && school != null) {
            ChatGesprek chatGesprek = chatGesprekHandler.createNewChatGesprek();
            // The message handler is fetched with id 0 for the current school; the message text
            // comes from bericht, while the subject is set on the conversation.
            chatGesprekBericht = Factory.getChatGesprekBerichtHandler(0, school.getVeldid()).createNewChatGesprekBericht(bericht.getText().toString());
            chatGesprek.setOnderwerp(onderwerp.getText().toString());
            chatGesprek.setGroep_id(chatGroepid);

            // A document takes precedence over an image, so only one is attached; either case
            // shows the progress bar starting from the current totalProgress.
            if (isSelectedFile()) {
                chatGesprekBericht.setBestandApp(selectedFile);
                chatGesprekBericht.setBestand_extensie(selectedFileExtension);
                chatGesprekBericht.setBestand_naam(selectedFileName);
                // The type is derived from the extension set just above, so the extension must be
                // set first.
                chatGesprekBericht.setBestand_typeViaExtension();

                SchoolPraatModel.setViewVisible(progressBarContainer);
                setProgressBarProgress();
            } else if (isSelectedImage()) {
                chatGesprekBericht.setBestandApp(selectedImage);
                chatGesprekBericht.setBestand_type("afbeelding");
                chatGesprekBericht.setBestand_naam(selectedImageName);

                SchoolPraatModel.setViewVisible(progressBarContainer);
                setProgressBarProgress();
            }

            // The outcome arrives in handlerListener under the action CREATE_CHAT_GESPREK.
            chatGesprekHandler.createChatGesprekOnServer(chatGesprek, chatGesprekBericht);
        }
    }

    /**
     * Checked of het bestand dat momenteel geselecteerd is een ondersteunde bestandextensie heeft
     *
     * @return Boolean die aangeeft wat het resultaat is van de controle
     */
    private boolean isAllowedFileExtension() {
        // Matching is exact and case-sensitive, so "PDF" or an empty extension is rejected.
        return selectedFileExtension != null && !selectedFileExtension.isEmpty() && (selectedFileExtension.equals("pdf") || selectedFileExtension.equals("doc") || selectedFileExtension.equals("docx") || selectedFileExtension.equals("xls") || selectedFileExtension.equals("xlsx") || selectedFileExtension.equals("ppt") || selectedFileExtension.equals("pptx"));
    }

    /**
     * Checked of het bestand dat momenteel geselecteerd is een image bestand extensie heeft
     *
     * @return Boolean die aangeeft wat het resultaat is van de controle
     */
    private boolean isImageFileExtension() {
        // Same exact match for images; a "JPG" extension fails here and then fails the document
        // list too, so the file is rejected.
        return selectedFileExtension != null && !selectedFileExtension.isEmpty() && (selectedFileExtension.equals("png") || selectedFileExtension.equals("jpg") || selectedFileExtension.equals("jpeg") || selectedFileExtension.equals("gif"));
    }

    private void processUploadProgress(Upload uploadInProgress, int bytesRead) {
        if (uploadInProgress != null) {
            // Each callback's count is taken as new bytes and added as a percentage of the file
            // size; a 2000-byte file reported in chunks of 500 reaches 25, 50, 75 and 100.
            totalProgress += (((float)bytesRead / uploadInProgress.getFileSize()) * 100f);
            // Drawing is handed to the UI thread instead of being done in the callback.
            startProgressRunnable();
        }
    }

    /**
     * Methode waardoor de aan-tekst ingevuld word met de naam van de chatgroep
     *
     * @param chatGroepNaam De String die in de aan-tekst gebruikt zal worden
     */
    private void setAanData(String chatGroepNaam) {
        // Prefixes the group name with the localized "aan_chat" label, separated by a space.
        if (aan != null) aan.setText(SchoolPraatModel.getStringFromResources(R.string.aan_chat) + " " + chatGroepNaam);
    }

    private void setAantalKarakters(int aantalKarakters) {
        if (onderwerpKaraktersOver != null) {
            // Remaining characters: 45 typed leaves 15, 59 typed gives the singular text and 60
            // the maximum-length text.
            int karakters = maxAantalKarakters - aantalKarakters;
            if (karakters <= 0) onderwerpKaraktersOver.setText(SchoolPraatModel.getStringFromResources(R.string.maximale_lengte));
            else if (karakters == 1) onderwerpKaraktersOver.setText(SchoolPraatModel.getStringFromResources(R.string.een_karakter_over));
            else onderwerpKaraktersOver.setText(SchoolPraatModel.getStringFromResources(R.string.x_karakters_over, karakters));
        }
    }

    /**
     * Methode waardoor de data gehaald kan worden dat benodigd is voor het aanmaken van dit Fragment
     */
    private void setData() {
        // Without arguments or a school the fragment leaves at once; the handler, strings and
        // drawables then stay null, which the later null checks allow for.
        Bundle bundle = getArguments();
        if (bundle != null && school != null) {
            chatGesprekHandler = Factory.getChatGesprekHandler(school.getVeldid());
            afbeeldingCameraString = SchoolPraatModel.getStringFromResources(R.string.afbeeldingCamera);
            afbeeldingBibliotheekString = SchoolPraatModel.getStringFromResources(R.string.afbeeldingBibliotheek);
            bestandString = SchoolPraatModel.getStringFromResources(R.string.bestand);
            annulerenString = SchoolPraatModel.getStringFromResources(R.string.annuleren);

            bijlagenToevoegen = ImageManager.fetchDrawableResource(R.drawable.knop_bijlage_toevoegen);
            bijlagenVerwijderen = ImageManager.fetchDrawableResource(R.drawable.knop_bijlage_verwijderen);

            setDataIndividueleChat(bundle);
        } else backAction();
    }

    /**
     * Methode waardoor de data gehaald kan worden dat benodigd is voor het aanmaken van dit Fragment
     *
     * @param bundle De data die opgehaald kan worden
     */
    private void setDataIndividueleChat(Bundle bundle) {
        if (bundle != null && school != null) {
            chatGroepid = bundle.getInt("chat_groep_id");
            // If no group with this id is found, the "aan" text stays unset but the id is still
            // sent with the conversation.
            PushGroepen chatGroep = (PushGroepen) Factory.getPushGroepenHandlerInstance(school.getVeldid()).getObjectByID(chatGroepid);
            if (chatGroep != null) setAanData(chatGroep.getNaam());
        }
    }

    /**
     * Methode waardoor de listeners ingesteld kunnen worden
     */
    private void setListeners() {
        setOnClickListener(bijlageToevoegenVerwijderen, bijlagenClickListener);
        setOnClickListener(verstuurChat, verstuurChatClickListener);
        if (chatGesprekHandler != null) chatGesprekHandler.setHandlerListener(handlerListener);
        if(onderwerp != null) onderwerp.addTextChangedListener(textWatcher);
        // Registered on every view creation and removed again in onDestroyView.
        UploadHandler.addUploadListener(uploadListener);
    }

    private void setProgressBarProgress() {
        if (progressBar != null && progressBarProgressText != null) {
            progressBar.setProgress((int)totalProgress);
            // The label shows progress against the bar's maximum, e.g. 40 on a maximum of 100
            // reads 40 percent; the int cast truncates totalProgress, so 39.9 shows as 39.
            progressBarProgressText.setText(SchoolPraatModel.getStringFromResources(R.string.upload_percentage, Math.round(((float)progressBar.getProgress() / progressBar.getMax()) * 100)));
        }
    }

    /**
     * Being synchronized, together with the flag, makes a burst of progress callbacks queue at
     * most one pending runnable.
     */
    private synchronized void startProgressRunnable() {
        if (!runnableIsWaitingToRun) {
            runnableIsWaitingToRun = true;
            runOnUiThread(progressRunnable);
        }
    }

    private void startCalls() {
    }
}
