/*
 * Static helpers built on BaseModel turn "r,g,b" strings into color ints, read the push groups
 * saved for a group, and show alerts with a single OK button. An alert passes from a server
 * notification code to a text ID, then to a Teksten object fetched through Factory's handler. Its
 * title and text then go to the four-argument makeAlertViewWithOnlyAnOKButton from the parent
 * model. openBestandBuitenApp hands a file to another app through a content URI whose first
 * segment carries the encoded path.
 */
package com.elrerel.schoolpraatayundo.mainClasses;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;

import com.elrerel.defaultClasses.BaseActivity;
import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.schoolpraatayundo.dataClasses.Teksten;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SchoolPraatModel extends BaseModel
{	
    /**
     * Returns a fixed constant; nothing in this class derives or stores it.
     */
    public static int getSchoolID()
    {
    	return 172;
    }
    
    /****************************************/
    /************Other functions*************/
    /****************************************/
    public static int getColorIntegerFromRGBString(String kleurString)
    {
    	// Stays 0 when the string has fewer than three parts; as a color int, 0 is fully
    	// transparent black.
    	int returnInt = 0;
    	
    	// Parts beyond the third are ignored, e.g. "255,128,0,9" gives Color.rgb(255, 128, 0);
    	// kleurString must not be null.
    	String[] kleur = kleurString.split(",");
    	if (kleur.length >= 3)
    	{
    		// parseInt does not trim, so "255, 128, 0" throws NumberFormatException on the second
    		// part.
    		int rood = Integer.parseInt(kleur[0]);
    		int groen = Integer.parseInt(kleur[1]);
    		int blauw = Integer.parseInt(kleur[2]);
    		
    		returnInt = Color.rgb(rood, groen, blauw);
    	}
    	
    	return returnInt;
    }
    
    public static List<String> getGekozenPushGroepen(int groepID)
    {
    	// The choices are stored as one comma-separated string under "pushgroepen_" followed by
    	// the group ID.
    	SharedPreferences prefs = getSharedPreferences();
    	if (prefs != null)
    	{
    		// A stored "3,7" yields ["3", "7"]; a missing key yields a one-element list holding
    		// "", not an empty list, and Arrays.asList makes the list fixed-size.
    		return Arrays.asList(prefs.getString("pushgroepen_" + groepID, "").split(","));
    	}
    	
    	// The result is empty only when there are no preferences, and this list can be modified.
    	return new ArrayList<>();
    }
    
    /****************************************************/
    /***********Methods for notifications etc************/
    /****************************************************/
    public static void makeAlertViewWithOnlyAnOKButtonForServerNotification(String nok)
    {
    	makeAlertViewWithOnlyAnOKButtonForServerNotification(nok, null);
    }
    
    
    public static void makeAlertViewWithOnlyAnOKButtonForServerNotification(String nok, DialogInterface.OnClickListener listener)
    {
    	// Null or empty codes show nothing; any other code reaches the lookup, and an unrecognised
    	// one becomes text ID 0.
    	if (nok != null && !nok.isEmpty())
    	{
    		int appTextID = getAppTextForNotificationOrError(nok);
    		makeAlertViewWithOnlyAnOKButton(appTextID, listener);
    	}
    }
    
    public static int getAppTextForNotificationOrError(String notification)
    {
    	// Null, empty and unrecognised codes all leave this at 0.
    	int notificationTextID = 0;

    	if (notification != null && !notification.isEmpty())
    	{
    		switch (notification)
    		{
    			case "NOTIFICATION_VERPLICHTE_VELDEN_LEEG":
    				notificationTextID = 10;
    				break;
    			case "NOTIFICATION_OBJECT_NIET_GEVONDEN":
    			// The generic "nok" reply shares text 11 with the object-not-found code.
    			case "nok":
    				notificationTextID = 11;
    				break;
    			case "NOTIFICATION_GEEN_DEELNEMER_GESPREK":
    				notificationTextID = 12;
    				break;
    			case "NOTIFICATION_DEELNEMER_MUTED":
    				notificationTextID = 13;
    				break;
    			case "NOTIFICATION_GESPREK_NIET_GEVONDEN":
    				notificationTextID = 14;
    				break;
    	        case "NOTIFICATION_GESPREK_AFGESLOTEN":
    	        	notificationTextID = 15;
    	        	break;
    	        case "NOTIFICATION_GEEN_BEHEERDER_VAN_GROEP":
    	        	notificationTextID = 16;
    	        	break;
				case "NOTIFICATION_EMAILADRES_BESTAAT_AL":
					notificationTextID = 20;
					break;
    		}
    	}
    	return notificationTextID;
    }
    
    
    public static void makeAlertViewWithOnlyAnOKButton(int tekstID)
    {
        // The cast selects the listener overload for the null argument.
        makeAlertViewWithOnlyAnOKButton(tekstID, (DialogInterface.OnClickListener)null);
    }
    
    public static void makeAlertViewWithOnlyAnOKButton(int tekstID, DialogInterface.OnClickListener listener)
    {
    	// If the handler has no Teksten for this ID, no dialog is shown.
    	Teksten dialogtekst = (Teksten) Factory.getTekstenHandlerInstance().getObjectByID(tekstID);
    	if (dialogtekst != null)
    	{
    		// null fills the extra-text slot that the forgotten-fields variant uses for its list
    		// of fields.
    		makeAlertViewWithOnlyAnOKButton(dialogtekst.getTitel(), dialogtekst.getTekst(), null, listener);
    	}
    }
    
    public static void makeAlertViewWithOnlyAnOKButtonForFrogottenFields(String verplichteVelden)
    {
    	// Defaults to text ID 10, the same ID that the empty-required-fields server code maps to.
    	makeAlertViewWithOnlyAnOKButtonForFrogottenFields(10, verplichteVelden);
    }
    
    public static void makeAlertViewWithOnlyAnOKButtonForFrogottenFields(int tekstID, String verplichteVelden)
    {
    	makeAlertViewWithOnlyAnOKButtonForFrogottenFields(tekstID, verplichteVelden, null);
    }
    
    public static void makeAlertViewWithOnlyAnOKButtonForFrogottenFields(int tekstID, String verplichteVelden, DialogInterface.OnClickListener listener)
    {
    	// As with plain alerts, a missing Teksten object means no dialog.
    	Teksten dialogtekst = (Teksten) Factory.getTekstenHandlerInstance().getObjectByID(tekstID);
    	if (dialogtekst != null)
    	{
    		makeAlertViewWithOnlyAnOKButtonForFrogottenFields(dialogtekst.getTitel(), dialogtekst.getTekst(), verplichteVelden, listener);
    	}
    }
    
    public static void makeAlertViewWithOnlyAnOKButtonForFrogottenFields(String titel, String tekst, String verplichteVelden)
    {
    	makeAlertViewWithOnlyAnOKButtonForFrogottenFields(titel, tekst, verplichteVelden, null);
    }
    
    public static void makeAlertViewWithOnlyAnOKButtonForFrogottenFields(String titel, String tekst, String verplichteVelden, DialogInterface.OnClickListener listener)
    {    	
    	// A forgotten-fields alert is an ordinary OK alert with the field list passed as the extra
    	// text.
    	makeAlertViewWithOnlyAnOKButton(titel, tekst, verplichteVelden, listener);
    }
    
    /***********External File Related************/
    public static void openBestandBuitenApp(String filename, String nameOfFolder)
    {
    	BaseActivity activity = BaseModel.getActivity();
    	// Does nothing unless both names are non-empty and an activity exists.
    	if (filename != null && nameOfFolder != null && !filename.isEmpty() && !nameOfFolder.isEmpty() && activity != null)
    	{
    		String encodedName = base64EncodeString(nameOfFolder);
    		encodedName = encodedName.replace("/", "-"); //Keeps the encoded name a single path segment of the uri.
    		
    		Uri uri = Uri.parse("content://" + activity.getApplicationContext().getPackageName() + "/" + encodedName + "/" + filename);
    		String type = activity.getContentResolver().getType(uri);    		
    		
    		Intent viewFileIntent = new Intent();
	    	viewFileIntent.setAction(Intent.ACTION_VIEW);
	    	viewFileIntent.setDataAndType(uri, type);
	    	// The receiving viewer gets read access to this URI through the intent.
	    	viewFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	    	activity.setStopTheFinishOfAnActiviy(true);
	    	
	    	activity.startActivity(viewFileIntent);
    	}
    }
}
