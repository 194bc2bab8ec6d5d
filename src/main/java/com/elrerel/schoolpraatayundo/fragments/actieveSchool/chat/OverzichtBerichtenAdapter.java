/*
 * Binds a chat conversation list in which each row is a message, a sender-name line or a header
 * item. getView works out the row's item, gets a fitting layout through getConvertView, and then
 * fills it through setBericht, setBerichtNaam or setHeaderItemData. The current item and holder
 * sit in instance fields that getView resets on every call and that the private methods read, so
 * these methods only work in that order, one row at a time. Own and other people's messages get
 * separate layouts and holder subclasses, so a recycled row can be told apart by its tag.
 * Attachments either show the local file or queue a download, and two click listeners save, open
 * or download the file of the message in the clicked view's tag.
 */
package com.elrerel.schoolpraatayundo.fragments.actieveSchool.chat;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrerel.defaultClasses.BaseAdapterEigen;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.image.ImageManager;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.dataClasses.ChatGesprekBericht;
import com.elrerel.schoolpraatayundo.dataClasses.ChatGesprekBerichtNaam;
import com.elrerel.schoolpraatayundo.dataClasses.HeaderItem;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;
import com.elrerel.schoolpraatayundo.viewClasses.ChatProgressBar;

public class OverzichtBerichtenAdapter extends BaseAdapterEigen{
    /**
     * Id of the signed-in user, read once from the OAuth handler and compared with each message's
     * sender id to choose the own-message layout.
     */
    private int eigenId;
    private int schoolId;
    /**
     * Scratch state for the row being bound in the current getView call. getView clears it at the
     * start of every call, so a value from the previous row never carries into this one.
     */
    private ChatGesprekBericht chatGesprekBericht;
    private ChatGesprekBerichtNaam chatGesprekBerichtNaam;
    private HeaderItem.HeaderItemHolder headerHolder;
    /**
     * Both are 150dp converted by dpToPx, so attachment images are fetched scaled into a square
     * bound.
     */
    private int afbeeldingHoogte, afbeeldingBreedte;
    private OverzichtBerichten.HoogsteDoorloopnummerGezienListener hoogsteDoorloopnummerGezienListener;
    /**
     * Loaded once so that the very same instances are set on the file button in setBericht and
     * later compared by reference in bestandActieClickListener.
     */
    private Drawable downloadBestand, openBestand;
    private ChatGesprekBerichtNaamHolder berichtNaamHolder;
    private ChatGesprekBerichtHolder berichtHolder;

    public OverzichtBerichtenAdapter(OverzichtBerichten.HoogsteDoorloopnummerGezienListener hoogsteDoorloopnummerGezienListener, int schoolId){
        eigenId = Factory.getoAuthHandler().getAccessTokenUserId();

        this.schoolId = schoolId;
        afbeeldingBreedte = afbeeldingHoogte = SchoolPraatModel.dpToPx(150);

        this.hoogsteDoorloopnummerGezienListener = hoogsteDoorloopnummerGezienListener;

        downloadBestand = ImageManager.fetchDrawableResource(R.drawable.knop_download_bestand);
        openBestand = ImageManager.fetchDrawableResource(R.drawable.knop_bekijk_bestand);
    }

    /**
     * Acts only when the tag is exactly a ChatGesprekBericht, which setBericht sets only once the
     * image file is available.
     */
    private View.OnClickListener afbeeldingClickListener = (View v) -> {
        if(v !=null && v.getTag() != null && v.getTag().getClass().equals(ChatGesprekBericht.class)){
            if(!((ChatGesprekBericht)v.getTag()).isExternOpgeslagen()){
                // Only a successful gallery copy marks the message as stored externally, saves
                // that flag to the database and opens the file. On failure nothing opens and the
                // flag stays false, so the next tap tries the save again.
                if(SchoolPraatModel.saveFileToDeviceGallery(((ChatGesprekBericht)v.getTag()).getBestandApp())){
                    ((ChatGesprekBericht)v.getTag()).setExternOpgeslagen(true);
                    ((ChatGesprekBericht)v.getTag()).saveDataToDatabase();
                    SchoolPraatModel.openBestandBuitenApp(((ChatGesprekBericht)v.getTag()).getBestand_naam(), ((ChatGesprekBericht)v.getTag()).getBestandApp());
                }
            } else {
                SchoolPraatModel.openBestandBuitenApp(((ChatGesprekBericht)v.getTag()).getBestand_naam(), ((ChatGesprekBericht)v.getTag()).getBestandApp());
            }
        }
    };

    /**
     * The button's drawable is its state: it must be the downloadBestand or openBestand instance
     * itself, compared with ==, or the tap does nothing. The view's class must also be exactly
     * ImageView.
     */
    private View.OnClickListener bestandActieClickListener = (View v) -> {
        if(v !=null && v.getClass().equals(ImageView.class) && v.getTag() != null && v.getTag().getClass().equals(ChatGesprekBericht.class)){
            if(((ImageView)v).getDrawable() == downloadBestand){
                // The button keeps the download drawable after this; it only switches to open when
                // the row is bound again with the file available.
                addDownload(((ChatGesprekBericht)v.getTag()).getDownloadBestand(schoolId));

            } else if(((ImageView)v).getDrawable() == openBestand){
                SchoolPraatModel.openBestandBuitenApp(((ChatGesprekBericht)v.getTag()).getBestand_naam(), ((ChatGesprekBericht)v.getTag()).getBestandApp());
            }
        }
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        // This result is only a starting point, because getConvertView may still replace it when
        // its tag does not fit the item.
        View convertViewNew = super.getView(position, convertView, parent);
        BaseObject bo = this.getItem(position);

        // All six fields are cleared first, so at most one item field and one holder field end up
        // set for this row.
        headerItem = null;
        chatGesprekBericht = null;
        chatGesprekBerichtNaam = null;
        berichtHolder = null;
        berichtNaamHolder = null;
        headerHolder = null;

        if(bo != null){
            // Exact class comparisons: an item of any other class, including a subclass, leaves
            // all item fields null and the row unfilled.
            if(bo.getClass().equals(ChatGesprekBericht.class)){
                chatGesprekBericht = (ChatGesprekBericht)bo;

            } else if(bo.getClass().equals(ChatGesprekBerichtNaam.class)){
                chatGesprekBerichtNaam = (ChatGesprekBerichtNaam)bo;

            } else if(bo.getClass().equals(HeaderItem.class)){
                headerItem = (HeaderItem)bo;

            }
        }

        // Decides the layout from the item fields set just above, so it must run after them.
        convertViewNew = getConvertView(convertViewNew, parent);

        if(convertViewNew != null){
            Object holderObject = convertViewNew.getTag();

            if(holderObject != null){
                // Message holders are only created as the Eigen or Ander subclass, so this
                // superclass test matches either side.
                if(holderObject.getClass().getSuperclass().equals(ChatGesprekBerichtHolder.class)){
                    berichtHolder = (ChatGesprekBerichtHolder)holderObject;

                } else if(holderObject.getClass().equals(ChatGesprekBerichtNaamHolder.class)){
                    berichtNaamHolder = (ChatGesprekBerichtNaamHolder)holderObject;

                } else if(holderObject.getClass().equals(HeaderItem.HeaderItemHolder.class)){
                    headerHolder = (HeaderItem.HeaderItemHolder)holderObject;

                }
            }

            // Data is written only when the item type and holder type agree; for example, a
            // message item with a name holder returns the row without touching it.
            if(holderObject != null){
                if(chatGesprekBericht != null && berichtHolder != null){
                    setBericht();

                } else if(chatGesprekBerichtNaam != null && berichtNaamHolder != null){
                    setBerichtNaam();

                } else if(headerItem != null && headerHolder != null){
                    setHeaderItemData(headerHolder);

                }
            }
        }

        return convertViewNew;
    }

    @Override
    public void viewHasBeenDestroyed(){
        chatGesprekBericht = null;
        chatGesprekBerichtNaam = null;

        berichtHolder = null;
        berichtNaamHolder = null;
        headerHolder = null;

        afbeeldingClickListener = null;
        bestandActieClickListener = null;
        hoogsteDoorloopnummerGezienListener = null;

        downloadBestand = null;
        openBestand = null;

        super.viewHasBeenDestroyed();
    }

    /**
     * Fills a message row. Every part is either shown with this message's data or hidden, because
     * the row may be recycled from a message with different attachments or state.
     */
    private void setBericht(){
        if(chatGesprekBericht != null && berichtHolder != null){
            if(hoogsteDoorloopnummerGezienListener != null){
                // Called for every message row that gets bound, passing its doorloopnummer to the
                // listener.
                hoogsteDoorloopnummerGezienListener.setHoogsteDoorloopnummerGezien(chatGesprekBericht.getDoorloopnummer());
            }

            if(berichtHolder.bericht != null){
                if(!this.chatGesprekBericht.isVerwijderd()) {
                    SchoolPraatModel.setViewVisible(berichtHolder.bericht);
                    berichtHolder.bericht.setText(this.chatGesprekBericht.getBericht());
                } else {
                    SchoolPraatModel.setViewInvisibleWithGone(berichtHolder.bericht);
                }
            }

            if(berichtHolder.tijdstip != null){
                berichtHolder.tijdstip.setText(this.chatGesprekBericht.getTijdstip());
            }

            // The one-argument call runs for every message. The three-argument overload below is
            // only reached when a file still has to be downloaded.
            if(berichtHolder.progressBar != null){
                berichtHolder.progressBar.setDownloadIdentifier(berichtHolder.progressContainer);
            }

            //Bijlage
            if(this.chatGesprekBericht.isAfbeelding() && !chatGesprekBericht.isVerwijderd()){
                if (berichtHolder.afbeeldingClick != null && berichtHolder.afbeelding != null){
                    SchoolPraatModel.setViewVisible(berichtHolder.afbeelding);
                    SchoolPraatModel.setViewVisible(berichtHolder.afbeeldingClick);

                    // Clearing the tag and bitmap first stops a recycled row from showing or
                    // opening the previous message's image while this one loads or downloads.
                    berichtHolder.afbeeldingClick.setTag(null);
                    berichtHolder.afbeelding.setImageBitmap(null);

                    if (this.chatGesprekBericht.isFileAvailable()) {
                        // Loads the local file scaled to the 150dp bound on a background thread,
                        // straight into the image view. The tag is set only here, so tapping works
                        // only once the file exists.
                        ImageManager.fetchBitmapScaledThreaded(this.chatGesprekBericht.getBestandApp(), afbeeldingBreedte, afbeeldingHoogte, false, berichtHolder.afbeelding);
                        berichtHolder.afbeeldingClick.setTag(this.chatGesprekBericht);
                    } else {
                        // Without the file, the download is queued and the tag stays null, so
                        // tapping the placeholder does nothing.
                        addDownload(this.chatGesprekBericht.getDownloadBestand(schoolId));
                    }
                }
            }else{
                // Reached for messages without an image and for deleted ones, because the
                // condition above needs both isAfbeelding and not isVerwijderd.
                SchoolPraatModel.setViewInvisibleWithGone(berichtHolder.afbeelding);
                SchoolPraatModel.setViewInvisibleWithGone(berichtHolder.afbeeldingClick);
            }

            //Bestand
            if(this.chatGesprekBericht.isBestand() && !chatGesprekBericht.isVerwijderd()){
                if(berichtHolder.bestandActie != null){
                    // The click listener reads the message from this tag, so it is set on every
                    // bind and always matches the current row.
                    berichtHolder.bestandActie.setTag(chatGesprekBericht);
                    SchoolPraatModel.setViewVisible(berichtHolder.bestandContainer);
                    SchoolPraatModel.setViewVisible(berichtHolder.bestandActie);

                    if(berichtHolder.bestandActie != null){
                        // The drawable set here is what the click listener later compares against
                        // to choose between opening and downloading.
                        if(this.chatGesprekBericht.isFileAvailable()){
                            berichtHolder.bestandActie.setImageDrawable(openBestand);

                        } else {
                            berichtHolder.bestandActie.setImageDrawable(downloadBestand);

                            if(berichtHolder.progressBar != null){
                                berichtHolder.progressBar.setDownloadIdentifier(this.chatGesprekBericht.getBestand(), berichtHolder.progressText, berichtHolder.progressContainer);
                            }
                        }
                    }

                    if(berichtHolder.bestandNaam != null){
                        berichtHolder.bestandNaam.setText(this.chatGesprekBericht.getBestand_naam());
                    }

                    if(berichtHolder.bestandGrootte != null){
                        berichtHolder.bestandGrootte.setText(this.chatGesprekBericht.getBestand_grootte());
                    }

                    if(berichtHolder.bestandIcoon != null){
                        berichtHolder.bestandIcoon.setImageDrawable(ImageManager.fetchDrawableResource(this.chatGesprekBericht.getBestandIcoon()));
                    }
                }
            }else{
                // The progress container is hidden only in this branch; for file messages its
                // state is left to the progress bar calls.
                SchoolPraatModel.setViewInvisibleWithGone(berichtHolder.bestandContainer);
                SchoolPraatModel.setViewInvisibleWithGone(berichtHolder.progressContainer);
                SchoolPraatModel.setViewInvisibleWithGone(berichtHolder.bestandActie);
            }

            //Verwijderd
            if(this.chatGesprekBericht.isVerwijderd()) {
                // A deleted message shows only this notice and its time, since the text, image and
                // file sections were all hidden above.
                SchoolPraatModel.setViewVisible(berichtHolder.verwijderd);
            } else {
                SchoolPraatModel.setViewInvisibleWithGone(berichtHolder.verwijderd);
            }
        }
    }

    /**
     * Sets the sender name only when the holder, item and its name view all exist; otherwise the
     * recycled text stays as it was.
     */
    private void setBerichtNaam(){
        if(berichtNaamHolder != null && chatGesprekBerichtNaam != null && berichtNaamHolder.naam != null){
            berichtNaamHolder.naam.setText(chatGesprekBerichtNaam.getNaam());
        }
    }

    private View getChatGesprekBerichtNaamView(View convertView, ViewGroup parent){
        if(convertView != null){
            // The dropped view loses its holder tag, so if it comes back through recycling it
            // fails the tag check and is inflated again.
            convertView.setTag(null);
        }

        ChatGesprekBerichtNaamHolder holder = new ChatGesprekBerichtNaamHolder();
        View view = inflater.inflate(R.layout.listview_chat_gesprek_bericht_naam_item, parent, false);

        holder.naam = (TextView)view.findViewById(R.id.listViewChatGesprekBerichtNaam);
        view.setTag(holder);

        return view;
    }

    /**
     * Inflates the own-message layout. The Eigen holder class is what getConvertView later uses to
     * recognise this row for reuse.
     */
    private View getChatGesprekBerichtViewEigen(View convertView, ViewGroup parent){
        if(convertView != null){
            convertView.setTag(null);
        }

        ChatGesprekBerichtEigenHolder chatGesprekBerichtHolder = new ChatGesprekBerichtEigenHolder();
        View view = inflater.inflate(R.layout.listview_chat_gesprek_bericht_eigen_item, parent, false);

        setChatGesprekBerichtHolderItems(chatGesprekBerichtHolder, view);
        view.setTag(chatGesprekBerichtHolder);

        return view;
    }

    /**
     * Inflates the layout for messages from others, tagged with the Ander holder for later
     * recognition.
     */
    private View getChatGesprekBerichtViewAnder(View convertView, ViewGroup parent){
        if(convertView != null){
            convertView.setTag(null);
        }

        ChatGesprekBerichtAnderHolder chatGesprekBerichtHolder = new ChatGesprekBerichtAnderHolder();
        View view = inflater.inflate(R.layout.listview_chat_gesprek_bericht_ander_item, parent, false);

        setChatGesprekBerichtHolderItems(chatGesprekBerichtHolder, view);
        view.setTag(chatGesprekBerichtHolder);

        return view;
    }

    /**
     * Both message layouts are read with the same view ids, so one method fills either holder. An
     * id missing from a layout leaves that field null.
     */
    private void setChatGesprekBerichtHolderItems(ChatGesprekBerichtHolder chatGesprekBerichtHolder, View view){
        if(chatGesprekBerichtHolder != null && view != null){
            chatGesprekBerichtHolder.bestandActie = (ImageView)view.findViewById(R.id.listviewChatGesprekBerichtItemButtonBestandActie);
            chatGesprekBerichtHolder.afbeelding = (ImageView)view.findViewById(R.id.listviewChatGesprekBerichtItemImageView);
            chatGesprekBerichtHolder.bestandIcoon = (ImageView)view.findViewById(R.id.listviewChatGesprekBerichtItemImageViewBestandIcoon);

            chatGesprekBerichtHolder.progressBar = (ChatProgressBar)view.findViewById(R.id.listviewChatGesprekBerichtItemProgressBar);

            chatGesprekBerichtHolder.bericht = (TextView)view.findViewById(R.id.listviewChatGesprekBerichtItemTextViewBericht);
            chatGesprekBerichtHolder.bestandNaam = (TextView)view.findViewById(R.id.listviewChatGesprekBerichtItemTextViewBestandNaam);
            chatGesprekBerichtHolder.bestandGrootte = (TextView)view.findViewById(R.id.listviewChatGesprekBerichtItemTextViewBestandGrootte);

            chatGesprekBerichtHolder.progressText = (TextView)view.findViewById(R.id.listviewChatGesprekBerichtItemTextViewBarProgressText);
            chatGesprekBerichtHolder.tijdstip = (TextView)view.findViewById(R.id.listviewChatGesprekBerichtItemTextViewTijdstip);
            chatGesprekBerichtHolder.verwijderd = (TextView)view.findViewById(R.id.listviewChatGesprekBerichtItemTextViewVerwijderd);

            chatGesprekBerichtHolder.afbeeldingClick = view.findViewById(R.id.listviewChatGesprekBerichtItemViewAfbeeldingClick);
            chatGesprekBerichtHolder.bestandContainer = view.findViewById(R.id.listviewChatGesprekBerichtItemLinearLayoutBestandMainContainer);
            chatGesprekBerichtHolder.progressContainer = view.findViewById(R.id.listviewChatGesprekBerichtItemLinearLayoutProgressBarContainer);

            // Listeners are attached only at inflation. Reused rows keep them, and they find the
            // current message through the tag set in setBericht.
            if(chatGesprekBerichtHolder.bestandActie != null){
                chatGesprekBerichtHolder.bestandActie.setOnClickListener(bestandActieClickListener);
            }
            if(chatGesprekBerichtHolder.afbeeldingClick != null){
                chatGesprekBerichtHolder.afbeeldingClick.setOnClickListener(afbeeldingClickListener);
            }
        }
    }

    /**
     * With no recyclable view or no tag, a fresh layout is inflated for the current item.
     * Otherwise a layout is inflated only when the tag's holder class does not fit the item. If no
     * item field is set, the view comes back unchanged.
     */
    private View getConvertView(View convertView, ViewGroup parent){
        if(convertView == null || convertView.getTag() == null){
            if(chatGesprekBericht != null){
                // A message counts as your own only when the sender id equals eigenId and the
                // sender type is "Deelnemer"; the same id with another sender type gets the other
                // layout.
                if(chatGesprekBericht.getVerstuurd_door_id() == eigenId &&  chatGesprekBericht.getVerstuurd_door_soort().equals("Deelnemer")) {
                    convertView = getChatGesprekBerichtViewEigen(convertView, parent);

                } else{
                    convertView = getChatGesprekBerichtViewAnder(convertView, parent);

                }

            } else if(chatGesprekBerichtNaam != null){
                convertView = getChatGesprekBerichtNaamView(convertView, parent);

            } else if(headerItem != null){
                convertView = getHeaderItemView(convertView, parent);
            }

        } else {
            Object holderObject = convertView.getTag();

            if(chatGesprekBericht != null && !holderObject.getClass().equals(ChatGesprekBerichtHolder.class)){
                // Example: a recycled row tagged ChatGesprekBerichtEigenHolder receives a message
                // from another user. The first test fails on the sender id, the second passes, and
                // the Ander layout is inflated. A row whose holder already fits is kept as is.
                if(chatGesprekBericht.getVerstuurd_door_id() == eigenId && chatGesprekBericht.getVerstuurd_door_soort().equals("Deelnemer") && !holderObject.getClass().equals(ChatGesprekBerichtEigenHolder.class)){
                    convertView = getChatGesprekBerichtViewEigen(convertView, parent);

                } else if((chatGesprekBericht.getVerstuurd_door_id() != eigenId || !chatGesprekBericht.getVerstuurd_door_soort().equals("Deelnemer")) && !holderObject.getClass().equals(ChatGesprekBerichtAnderHolder.class)){
                    convertView = getChatGesprekBerichtViewAnder(convertView, parent);
                }

            } else if(chatGesprekBerichtNaam != null && !holderObject.getClass().equals(ChatGesprekBerichtNaamHolder.class)){
                convertView = getChatGesprekBerichtNaamView(convertView, parent);

            } else if(headerItem != null && !holderObject.getClass().equals(HeaderItem.HeaderItemHolder.class)){
                convertView = getHeaderItemView(convertView, parent);

            }
        }

        return convertView;
    }

    /**
     * Caches one message row's views so rebinding needs no findViewById calls. It is only ever
     * created through its two subclasses.
     */
    private class ChatGesprekBerichtHolder {
        public TextView bericht;
        public TextView bestandNaam;
        public TextView bestandGrootte;
        public ImageView bestandActie;
        public ImageView bestandIcoon;
        public ChatProgressBar progressBar;
        public TextView progressText;
        public TextView tijdstip;
        public TextView verwijderd;

        public ImageView afbeelding;

        public View afbeeldingClick;
        public View bestandContainer;
        public View progressContainer;
    }

    /**
     * An empty subclass used as a type marker, so a row's tag shows whether its layout is the
     * own-message one.
     */
    private class ChatGesprekBerichtEigenHolder extends ChatGesprekBerichtHolder{

    }

    /**
     * The marker for rows inflated with the layout for messages from others.
     */
    private class ChatGesprekBerichtAnderHolder extends ChatGesprekBerichtHolder{

    }

    /**
     * Holder for a sender-name row, which has just one text view.
     */
    private class ChatGesprekBerichtNaamHolder {
        public TextView naam;
    }
}
