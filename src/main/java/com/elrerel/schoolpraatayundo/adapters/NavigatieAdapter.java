package com.elrerel.schoolpraatayundo.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrerel.defaultClasses.BaseAdapterEigen;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.image.ImageManager;
import com.elrerel.oAuth.OAuthHandler;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.dataClasses.Menu;
import com.elrerel.schoolpraatayundo.dataClasses.School;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;

/**
 * Custom adapter voor de NavigatieDrawer.
 * 
 */
public class NavigatieAdapter extends BaseAdapterEigen {
	
    private NavigatieItem item;
    /**
     * Starts at 1 because position 0 is a non-clickable header row; see isEnabled.
     */
    private int gekozenMenuPositie = 1;
    private School school;
    private OAuthHandler oAuthHandler;

    private int textColorInactief, textColorActief, backgroundColorInactief, backgroundColorActief, badgeExtraMargin;

    public NavigatieAdapter()
    {
        super();

        this.school = Factory.getSchoolHandlerInstance().getActieveSchool();
        oAuthHandler = Factory.getoAuthHandler();
        setColorData();
    }

    public NavigatieAdapter(School school_att)
    {
        super();

        this.school = school_att;
        oAuthHandler = Factory.getoAuthHandler();
        setColorData();
    }

    private void setColorData() {

        // Extra gap between the menu name and its badge, in pixels, added to the measured text
        // width.
        badgeExtraMargin = (int)SchoolPraatModel.getDimensionFromResource(R.dimen.px2);

        if(school != null)
        {
            //Instellen van kleuren
            if(school.getMenu_nietactief_bg() != null && !school.getMenu_nietactief_bg().equals(""))
            {
                backgroundColorInactief = SchoolPraatModel.getColorIntegerFromRGBString(school.getMenu_nietactief_bg());
            }
            else
            {
                backgroundColorInactief = SchoolPraatModel.getColorFromResources(R.color.transparant);
            }
            if(school.getMenu_actief_bg() != null && !school.getMenu_actief_bg().equals(""))
            {
                backgroundColorActief = SchoolPraatModel.getColorIntegerFromRGBString(school.getMenu_actief_bg());
            }
            else
            {
                backgroundColorActief = SchoolPraatModel.getColorFromResources(R.color.white);
            }
            if(school.getMenu_actief_tekst() != null && !school.getMenu_actief_tekst().equals(""))
            {
                textColorActief = SchoolPraatModel.getColorIntegerFromRGBString(school.getMenu_actief_tekst());
            }
            else
            {
                textColorActief = SchoolPraatModel.getColorFromResources(R.color.white);
            }
            if(school.getMenu_nietactief_tekst() != null && !school.getMenu_nietactief_tekst().equals(""))
            {
                textColorInactief = SchoolPraatModel.getColorIntegerFromRGBString(school.getMenu_nietactief_tekst());
            }
            else
            {
                textColorInactief = SchoolPraatModel.getColorFromResources(R.color.black);
            }
        }
    }

    @Override
    public void viewHasBeenDestroyed()
    {
        school = null;
        super.viewHasBeenDestroyed();
    }
    
    /**
     * Returns the list index of the menu with this id. When no menu matches, it returns 0, the
     * header position, so callers cannot tell "not found" apart from the first row.
     */
    public int getPositionViaMenuId(int id)
    {
        int iter = 0;
        
        if(objects != null)
        {
            for(BaseObject b : objects)
            {
                if(b.getVeldid() == id)
                {
                    return iter;
                }
                iter++;
            }
        }
        
        return 0;
    }
    
    @Override
    public View getView( int position, View convertView, ViewGroup parent ) {

        View vi = convertView;
        Menu m = (Menu)this.getItem(position);
        
        boolean toonSlotje = false;
        int afbeeldingId = R.drawable.icon_slot;
        
        //Convertview is null
        if ( vi == null ) {

            vi = inflater.inflate( R.layout.listview_navigatie_item, parent, false );

            item = new NavigatieItem();
            item.navigatieNaam = ( TextView )vi.findViewById( R.id.navigatieNaam );
            item.navigatieBadge = ( TextView )vi.findViewById( R.id.navigatieBadge );
            item.navigatieSlotje = ( ImageView )vi.findViewById( R.id.navigatieSlotje );
            item.navigatieAchtergrond = ( RelativeLayout )vi.findViewById( R.id.navigatieAchtergrond );


            vi.setTag( item );

        }

        // Always read from the tag, so item refers to the holder of the row that is being
        // recycled.
        item = (NavigatieItem) vi.getTag();
        
        //Geef achtergrond en tekst de juiste kleuren mee, het eerste element krijgt een eigen opmaak.
        if(position == 0)
        {
            // The header row ignores the school colours for its background and always uses the
            // white lock icon.
            item.navigatieAchtergrond.setBackgroundResource(R.color.wit25Transparant);
            item.navigatieNaam.setTextColor(textColorInactief);
            afbeeldingId = R.drawable.icon_slot_wit;
        }
        else if(position > 0 && position == gekozenMenuPositie)
        {
            item.navigatieAchtergrond.setBackgroundColor(backgroundColorActief);
            item.navigatieNaam.setTextColor(textColorActief);

            // When the text colour is exactly "57,57,57", the dark default lock icon is kept; any
            // other value switches to the white icon. This check reads school directly, unlike the
            // later null check.
            if(school.getMenu_actief_tekst() != null && school.getMenu_actief_tekst().equals("57,57,57")) {}
            else
                afbeeldingId = R.drawable.icon_slot_wit;

        }
        else
        {
            item.navigatieAchtergrond.setBackgroundColor(backgroundColorInactief);
            item.navigatieNaam.setTextColor(textColorInactief);

            if(school.getMenu_nietactief_tekst() != null && school.getMenu_nietactief_tekst().equals("57,57,57")) {}
            else
                afbeeldingId = R.drawable.icon_slot_wit;
        }



        if(school != null)
        {
            // Only these three values of getAfgesloten mark a locked menu. Any other value, or
            // null, clears the lock icon.
            if(m.getAfgesloten() != null && (m.getAfgesloten().equals("Ja") || m.getAfgesloten().equals("Ouders") || m.getAfgesloten().equals("Docenten")))
            {

                // "Ja" locks the menu unless the user is logged in as a teacher or a parent. On a
                // whitelist school, being logged in through OAuth also unlocks it. When
                // oAuthHandler is null, no lock is shown.
                if(m.getAfgesloten() != null && m.getAfgesloten().equals("Ja") && !school.isIngelogdDocent() && !school.isIngelogdOuder())
                {
                    //Check nog of de school gebruik maakt van een witte lijst met personen, als de persoon zich hiervoor ook heeft aangemeld,
                    //dan niet laten zien.
                    if(!school.usesWhitelist())
                    {
                        toonSlotje = true;
                    }
                    if(school.usesWhitelist())
                    {
                        if(oAuthHandler != null && !oAuthHandler.isLoggedIn())
                        {
                            toonSlotje = true;
                        }
                    }
                }
                else if(m.getAfgesloten() != null && m.getAfgesloten().equals("Ouders") && !school.isIngelogdOuder())
                {
                    if(school.usesWhitelist())
                    {
                        if(oAuthHandler != null && !oAuthHandler.isLoggedIn())
                        {
                            toonSlotje = true;
                        }
                    }
                    else
                        toonSlotje = true;
                }
                else if(m.getAfgesloten() != null && m.getAfgesloten().equals("Docenten") && !school.isIngelogdDocent())
                {
                    // "Docenten" has no whitelist exception, so only a teacher login unlocks it.
                    toonSlotje = true;
                }
                
                if(toonSlotje)
                {
                    // Cleared explicitly in the other branches, because a recycled row could still
                    // show the lock from a previous menu.
                    item.navigatieSlotje.setImageDrawable(ImageManager.fetchDrawableResource(afbeeldingId));
                }
                else
                {
                    item.navigatieSlotje.setImageDrawable(null);
                }
            }
            else
            {
                item.navigatieSlotje.setImageDrawable(null);
            }
        }
        
        item.navigatieNaam.setText(m.getNaam());
        if(m.hasBadge())
        {
            //Hier badge ophalen die bij menu hoort en in veld zetten
            if(item.navigatieBadge != null)
            {
                SchoolPraatModel.setViewVisible(item.navigatieBadge);

                RelativeLayout.LayoutParams rll = (RelativeLayout.LayoutParams)item.navigatieBadge.getLayoutParams();
                if(rll != null)
                {
                    if(item.navigatieNaam.getPaint() != null)
                    {
                        // Places the badge just after the drawn name: left padding +
                        // badgeExtraMargin + text width. For example, 10 padding + 2 margin + 80
                        // text width gives 92.
                        rll.leftMargin = item.navigatieNaam.getPaddingLeft() + badgeExtraMargin + (int)item.navigatieNaam.getPaint().measureText(m.getNaam());
                    }
                    else
                    {
                        rll.leftMargin = item.navigatieNaam.getPaddingLeft();
                    }
                    item.navigatieBadge.setLayoutParams(rll);
                }
                if(m.isChatModule() && school != null)
                {
                    // The badge shows a number only for the chat module, with the unread count for
                    // this school. A count of 0, or any other module, hides it.
                    int aantalOngelezen = Factory.getChatGesprekHandler(school.getVeldid()).getNumberOfOngelezenBerichten();

                    if(aantalOngelezen > 0)
                    {
                        item.navigatieBadge.setText(String.valueOf(aantalOngelezen));
                    }
                    else
                    {
                        SchoolPraatModel.setViewInvisibleWithGone(item.navigatieBadge);
                    }
                }
                else
                {
                    SchoolPraatModel.setViewInvisibleWithGone(item.navigatieBadge);
                }
            }
        }
        else
        {
            SchoolPraatModel.setViewInvisibleWithGone(item.navigatieBadge);
        }

        return vi;
    }

    @Override
    public boolean isEnabled(int position)
    {
        // Position 0 is the header and can never be selected.
        if(position == 0)
        {
            return false;
        }
        return super.isEnabled(position);
    }

    public void setGekozenMenuPositie(int positie)
    {
        this.gekozenMenuPositie = positie;
        // Every row is redrawn, so the previous selection loses its active colours.
        notifyDataSetChangedThreadSafe();
    }

    /**
     * View holder stored as the row tag, so findViewById runs only when a row is inflated.
     */
    private static final class NavigatieItem
    {
        public TextView navigatieNaam;
        public TextView navigatieBadge;
        public ImageView navigatieSlotje;
        public RelativeLayout navigatieAchtergrond;
    }

}
