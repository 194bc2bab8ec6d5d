/*
 * Hosts one child fragment in its own frame, chosen from this fragment's menu. getFragment returns
 * the class mapped from the menu's soort when isIngelogdOfHeeftGeenInlog allows access, and
 * otherwise LoginFragment. In that case the mapped class's canonical name is put in the arguments,
 * so LoginFragment can open it after a successful login. getFragmentViaMenu maps each soort string
 * to a Start class, with the three blog kinds depending on whether the active school uses a
 * whitelist. rechtsBovenClick is passed on only to the chat overviews.
 */
package com.elrerel.schoolpraatayundo.fragments.actieveSchool;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elrerel.defaultClasses.BaseFragment;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.dataClasses.Menu;
import com.elrerel.schoolpraatayundo.dataClasses.School;
import com.elrerel.schoolpraatayundo.fragments.actieveSchool.blogBerichten.StartAlgemeen;
import com.elrerel.schoolpraatayundo.fragments.actieveSchool.blogBerichten.StartGecombineerd;
import com.elrerel.schoolpraatayundo.fragments.actieveSchool.blogBerichten.StartGroepen;
import com.elrerel.schoolpraatayundo.fragments.actieveSchool.chat.OverzichtBerichten;
import com.elrerel.schoolpraatayundo.fragments.actieveSchool.chat.OverzichtGesprekken;
import com.elrerel.schoolpraatayundo.fragments.actieveSchool.informatie.LeesVerder;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatFragment;

import java.util.ArrayList;

/*
In dit fragment wordt er eigenlijk gewoon een ander fragment ingeladen, afhankelijk van het menu wat hij krijgt.
Dit fragment heeft niet per se veel 'intelligence'
 */
public class MainLoadFragment extends SchoolPraatFragment {

    public MainLoadFragment(){
    }

    /**
     * This override and setActivtyDataGoed below have empty bodies and do not call super, so the
     * base class's work for these hooks is skipped for this container.
     */
    @Override
    protected void shouldForceLogout() {}

    @Override
    protected void setActivtyDataGoed() {}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Names the frame for child fragments before loadFragment runs.
        setContentFrameID(R.id.fragmentActieveSchoolMainLoadFragmentFrameLayout);
        Class klasse = getFragment(); // Vraag het FRAGMENT op wat we willen laden
        Bundle arguments = getArguments();
        // The target class goes into the arguments only when the login screen is chosen.
        // getFragmentViaLoadedMenu may also add Directnaar extras to the same Bundle, which
        // loadFragment then passes on.
        if(arguments != null && klasse != null && klasse.equals(LoginFragment.class)){
            Class<?> klasseZelf = getFragmentViaLoadedMenu();
            if(klasseZelf != null) {
                arguments.putString("fragmentToLoadAfterLogin", klasseZelf.getCanonicalName());// Als de gebruiker nog niet is ingelogd, dan moet dit fragment geladen worden na login.
            }
        }
        // With no menu, getFragment returns null and no child is loaded, so the frame stays empty.
        if(klasse != null) {
            loadFragment(arguments, klasse);
        }
    }
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return super.createView(R.layout.fragment_actieveschool_main_load_fragment,inflater, container);
    }
    /**
     * Forwards the top-right action only to OverzichtGesprekken or OverzichtBerichten; with any
     * other child loaded, or none, it does nothing.
     */
    public void rechtsBovenClick(){
        BaseFragment currentFragment = getCurrentlyLoadedFragment();
        if(currentFragment instanceof OverzichtGesprekken){
            ((OverzichtGesprekken) currentFragment).rechtsBovenClick();
        }
        else if(currentFragment instanceof OverzichtBerichten){
            ((OverzichtBerichten) currentFragment).rechtsBovenClick();
        }
    }
    /*
    Geeft het deel wat getoond moet worden van het te laden object
     */
    private Class getFragment(){
        Class teLadenFragment = null;
        if(menu != null) {
            if(isIngelogdOfHeeftGeenInlog()) {
                teLadenFragment = getFragmentViaLoadedMenu();
            }
            else {
                teLadenFragment = LoginFragment.class;
            }
        }
        return teLadenFragment;
    }
    /**
     * Matches soort by exact, case-sensitive comparison: "Agenda" gives agenda.Start, an unlisted
     * value such as "agenda" gives nietBeschikbaar.Start, and a null menu or null soort gives
     * null. Being static, it reads the whitelist setting from the school handler's active school,
     * not from a fragment's school field.
     */
    public static Class<?> getFragmentViaMenu(Menu menuForFragment){
        Class<?> teLadenFragment = null;
        if(menuForFragment != null) {
            String soort = menuForFragment.getSoort();
            if(soort != null) {
                if (soort.equals("Agenda")) {
                    teLadenFragment = com.elrerel.schoolpraatayundo.fragments.actieveSchool.agenda.Start.class;
                } else if (soort.equals("Informatie")) {
                    teLadenFragment = com.elrerel.schoolpraatayundo.fragments.actieveSchool.informatie.Start.class;
                } else if (soort.equals("Nieuws")) {
                    teLadenFragment = com.elrerel.schoolpraatayundo.fragments.actieveSchool.nieuws.Start.class;
                } else if (soort.equals("Media")) {
                    teLadenFragment = com.elrerel.schoolpraatayundo.fragments.actieveSchool.media.Start.class;
                } else if (soort.equals("Vacatures")) {
                    teLadenFragment = com.elrerel.schoolpraatayundo.fragments.actieveSchool.vacature.Start.class;
                } else if (soort.equals("Team")) {
                    teLadenFragment = com.elrerel.schoolpraatayundo.fragments.actieveSchool.team.Start.class;
                } else if (soort.equals("Gesprekken")) {
                    teLadenFragment = com.elrerel.schoolpraatayundo.fragments.actieveSchool.gesprekken.Start.class;
                } else if (soort.equals("Inschrijvingen")) {
                    teLadenFragment = com.elrerel.schoolpraatayundo.fragments.actieveSchool.inschrijvingen.Start.class;
                } else if (soort.equals("Externe URL")) {
                    teLadenFragment = com.elrerel.schoolpraatayundo.fragments.actieveSchool.externeUrl.Start.class;
                } else if (soort.equals("Directnaar")) {
                    // Directnaar opens LeesVerder directly, carrying the chapter extras that
                    // getFragmentViaLoadedMenu writes into the arguments.
                    teLadenFragment = LeesVerder.class;
                } else if (soort.equals("Overblijven")) {
                    teLadenFragment = com.elrerel.schoolpraatayundo.fragments.actieveSchool.overblijven.Start.class;
                } else if (soort.equals("AanmeldenNieuwsbrief")) {
                    teLadenFragment = com.elrerel.schoolpraatayundo.fragments.actieveSchool.aanmeldenNieuwsbrief.Start.class;
                } else if (soort.equals("Afmelden")) {
                    teLadenFragment = com.elrerel.schoolpraatayundo.fragments.actieveSchool.afmelden.Start.class;
                } else if (soort.equals("Pushberichten")) {
                    teLadenFragment = com.elrerel.schoolpraatayundo.fragments.actieveSchool.pushBerichten.Start.class;
                } else if (soort.equals("Tevredenheidsmeting")) {
                    teLadenFragment = com.elrerel.schoolpraatayundo.fragments.actieveSchool.tevredeheidsmeting.Start.class;
                } else if (soort.equals("Blog")) {
                    // For "Blog", "GroepsBlog" and "AlgemeenBlog" a whitelist school always gets
                    // blogBerichten.Start. Other schools, or no active school, get
                    // StartGecombineerd, StartGroepen or StartAlgemeen respectively.
                    School school = Factory.getSchoolHandlerInstance().getActieveSchool();
                    if (school != null && school.usesWhitelist()) { //Is dit een whitelist school? Dan doen we blogs anders
                        teLadenFragment = com.elrerel.schoolpraatayundo.fragments.actieveSchool.blogBerichten.Start.class;
                    } else { //Geen whitelist school? Dan het gecombineerde blog
                        teLadenFragment = StartGecombineerd.class;
                    }
                } else if (soort.equals("GroepsBlog")) {
                    School school = Factory.getSchoolHandlerInstance().getActieveSchool();
                    if (school != null && school.usesWhitelist()) { //Is dit een whitelist school? Dan doen we blogs anders
                        teLadenFragment = com.elrerel.schoolpraatayundo.fragments.actieveSchool.blogBerichten.Start.class;
                    } else { //Geen whitelist school? Dan het groepsblog
                        teLadenFragment = StartGroepen.class;
                    }
                } else if (soort.equals("AlgemeenBlog")) {
                    School school = Factory.getSchoolHandlerInstance().getActieveSchool();
                    if (school != null && school.usesWhitelist()) { //Is dit een whitelist school? Dan doen we blogs anders
                        teLadenFragment = com.elrerel.schoolpraatayundo.fragments.actieveSchool.blogBerichten.Start.class;
                    } else { //Geen whitelist school? Dan het algemene blog
                        teLadenFragment = StartAlgemeen.class;
                    }
                } else if (soort.equals("Verlofregistratie")) {
                    teLadenFragment = com.elrerel.schoolpraatayundo.fragments.actieveSchool.verlofregistratie.Start.class;
                } else if (soort.equals("Enquete")) {
                    teLadenFragment = com.elrerel.schoolpraatayundo.fragments.actieveSchool.enquete.Start.class;
                } else if (soort.equals("Chat")) {
                    teLadenFragment = com.elrerel.schoolpraatayundo.fragments.actieveSchool.chat.Start.class;
                } else if (soort.equals("Formulieren")) {
                    teLadenFragment = com.elrerel.schoolpraatayundo.fragments.actieveSchool.formulieren.Start.class;
                } else {
                    teLadenFragment = com.elrerel.schoolpraatayundo.fragments.actieveSchool.nietBeschikbaar.Start.class;
                }
            }
        }

        return teLadenFragment;
    }
    /*
    De string weergave van dit object
     */
    public String toString(){
        // Appends the menu name, for example the base string plus " Agenda" for a menu named
        // Agenda.
        String returnString = super.toString();
        if(menu != null){
            returnString += " " + menu.getNaam();
        }
        return returnString;
    }

    /*
     Geeft het deel wat getoond moet worden van het te laden object
      */
    private Class getFragmentViaLoadedMenu(){
        Class teLadenFragment = null;
        if(menu != null) {
            String soort = menu.getSoort();
            if(soort != null) {
                Bundle argumentsEigen = getArguments();
                teLadenFragment = getFragmentViaMenu(menu);
                // For Directnaar the first chapter's ID is stored as "informatiehsid"; with no
                // chapters that key is not set, but "directnaarmenusoort" is still set to true.
                // Without arguments nothing is written.
                if(soort.equals("Directnaar") && argumentsEigen != null){
                    ArrayList<BaseObject> hoofdstukKeuze = Factory.getInformatieHSHandlerInstance(school.getID()).getAlleHoodstukkenVoorMenu(menu);
                    if(hoofdstukKeuze != null && hoofdstukKeuze.size() >= 1){
                        BaseObject hoofdstukEerste = hoofdstukKeuze.get(0);
                        if(hoofdstukEerste != null){
                            argumentsEigen.putInt("informatiehsid", hoofdstukEerste.getID());
                        }
                    }
                    argumentsEigen.putBoolean("directnaarmenusoort", true);//Geeft aan dat er geen hoofdstukkeuze nodig is
                }
            }
        }
        return teLadenFragment;
    }
    /*
    Controleert of de gebruiker is ingelogd of dit onnodig is omdat dit fragment niet beveiligd is
     */
    private boolean isIngelogdOfHeeftGeenInlog(){
        if(menu != null) {
            School schoolActief = Factory.getSchoolHandlerInstance().getActieveSchool();
            if (schoolActief != null) {
                if(menu.getAfgesloten() != null && menu.getAfgesloten().equals("Ja") && !schoolActief.isIngelogdDocent() && !schoolActief.isIngelogdOuder()){
                    return schoolActief.usesWhitelist() && Factory.getoAuthHandler().isLoggedIn(); // Whitelist-scholen met oAuth-login hebben wel toegang
                }
                else if(menu.getAfgesloten() != null && menu.getAfgesloten().equals("Ouders") && !schoolActief.isIngelogdOuder()){
                    return schoolActief.usesWhitelist() && Factory.getoAuthHandler().isLoggedIn(); // Whitelist-scholen met oAuth-login hebben wel toegang
                }
                else {
                    // Also reached when the required login is present, for example "Ja" with a
                    // parent login, which returns true because the value is not "Docenten".
                    return menu.getAfgesloten() == null || !menu.getAfgesloten().equals("Docenten") || schoolActief.isIngelogdDocent();
                }
            }
        }
        return false;
    }
}
