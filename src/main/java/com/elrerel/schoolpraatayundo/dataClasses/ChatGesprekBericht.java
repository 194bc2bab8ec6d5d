/*
 * Represents one chat message, which may carry text and an attached file, and moves that file
 * between the server and local storage. After loading from a cursor or JSON, getDownloadBestand
 * builds a download only when the server name bestand is set and no local path bestandApp exists.
 * handleDownloadedFile then records the local path and saves the row. Uploads are matched on
 * bestandApp instead, and local files are deleted on removal or once the retention age passes;
 * messages sort by doorloopnummer.
 */
package com.elrerel.schoolpraatayundo.dataClasses;

import android.database.Cursor;

import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.download.Download;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;
import com.elrerel.upload.Upload;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

public class ChatGesprekBericht extends BaseObject
{
    protected int aangemaakt_epoch;
    protected String bericht;
    /**
     * Server-side file name; it is sent as the download's bestand parameter and is the identifier
     * handleDownloadedFile matches against.
     */
    protected String bestand;
    protected String appId;
    /**
     * Absolute path of the local copy of the attachment; null or empty means there is no local
     * file, which is the case in which getDownloadBestand creates a download.
     */
    protected String bestandApp;
    protected String bestand_extensie;
    protected String bestand_grootte;
    protected String bestand_map;
    protected String bestand_naam;
    protected String bestand_type;
    protected int doorloopnummer;
    /**
     * Kept as a boolean but exposed both as a boolean through isExternOpgeslagen and as 1 or 0
     * through getExternOpgeslagen.
     */
    protected boolean externOpgeslagen;
    protected int verstuurd_door_id;
    protected String verstuurd_door_naam;
    protected String verstuurd_door_soort;
    /**
     * Deletion flag: only the exact value "j" makes isVerwijderd true, and null or any other value
     * counts as not deleted.
     */
    protected String verwijderd;
    /**
     * Static, so all instances share one map of reflectively found methods, reached by the
     * inherited lookup through addMethodToCache and getMethodViaCache.
     */
    private static final HashMap<String, Method> methodCache = new HashMap<>(78);

    public ChatGesprekBericht()
    {
        // Uses veldid as the id column when none is given.
        super("veldid");
    }

    public ChatGesprekBericht(final String columnToLookForId)
    {
        super(columnToLookForId);
    }

    public ChatGesprekBericht(final Cursor cursor)
    {
        super(cursor);
    }

    public ChatGesprekBericht(final Cursor cursor, final String columnToLookForId)
    {
        super(cursor, columnToLookForId);
    }

    public ChatGesprekBericht(final JSONObject jsonObject)
    {
        super(jsonObject);
    }

    public ChatGesprekBericht(final JSONObject jsonObject, final String columnToLookForId)
    {
        super(jsonObject, columnToLookForId);
    }

    public ChatGesprekBericht(final Object objectToConvert, final boolean removeAfterCreation)
    {
        super(objectToConvert, removeAfterCreation);
    }

    public ChatGesprekBericht(final Object objectToConvert, final String columnToLookForId, final boolean removeAfterCreation)
    {
        super(objectToConvert, columnToLookForId, removeAfterCreation);
    }

    // =================================================================================================================
    // =================================================================================================================
    // =================================================================================================================
    // === Interface implementeren
    // =================================================================================================================
    // =================================================================================================================
    // =================================================================================================================


    @Override
    public int compareTo(final BaseObject baseObject)
    {
        // Ascending by doorloopnummer: 3 against 7 gives -4, so message 3 sorts first. The other
        // object must be a ChatGesprekBericht or the cast throws ClassCastException.
        return doorloopnummer - ((ChatGesprekBericht)baseObject).getDoorloopnummer();
    }

    /**
     * Gives this message its own copy of another message's local file, at the base model's
     * absolute path joined with this message's default file name; with removeOld the file is moved
     * by renaming, otherwise its bytes are copied.
     */
    public void copyFileFromChatGesprekBericht(final ChatGesprekBericht chatGesprekBericht, final boolean removeOld)
    {
        if(chatGesprekBericht != null)
        {
            final File oldFileObject = new File(chatGesprekBericht.getBestandApp());
            final File newFileObject = new File(BaseModel.getAbsolutePath() + "/" + getDefaultFileName());
            // When a file already exists at the target nothing is moved or copied and bestandApp
            // keeps its current value.
            if(!newFileObject.exists())
            {
                if(removeOld)
                {
                    // renameTo reports failure by returning false, so bestandApp points at the new
                    // path only when the move really happened.
                    if(oldFileObject.renameTo(newFileObject))
                    {
                        setBestandApp(newFileObject.getAbsolutePath());
                    }
                }
                else
                {
                    // Try-with-resources closes both streams even when reading or writing throws.
                    try(final InputStream inputStream = new FileInputStream(oldFileObject); final OutputStream outputStream = new FileOutputStream(newFileObject))
                    {
                        // Transfer bytes from in to out
                        final byte[] buffer = new byte[1024];
                        int length;
                        // Copies in 1024-byte chunks until read returns no more bytes; a 2500-byte
                        // file goes across as 1024, 1024 and 452.
                        while((length = inputStream.read(buffer)) > 0)
                        {
                            outputStream.write(buffer, 0, length);
                        }
                        // Reached only after the whole loop finishes, so an IOException skips it
                        // and bestandApp stays unchanged.
                        setBestandApp(newFileObject.getAbsolutePath());
                    }
                    catch(final IOException ignored)
                    { }
                }
            }
        }
    }

    public String getAppId()
    {
        return appId;
    }

    public void setAppId(final String appId)
    {
        this.appId = appId;
    }

    public int getAangemaakt_epoch()
    {
        return aangemaakt_epoch;
    }

    public String getBericht()
    {
        return bericht;
    }

    public String getBestand()
    {
        return bestand;
    }

    public String getBestandApp()
    {
        return bestandApp;
    }

    public String getBestand_extensie()
    {
        return bestand_extensie;
    }

    public String getBestand_grootte()
    {
        return bestand_grootte;
    }

    /**
     * Maps bestand_type to a drawable and returns 0 for any other type; switching on a null String
     * throws NullPointerException, so bestand_type must be set first.
     */
    public int getBestandIcoon()
    {
        int resource = 0;
        switch(bestand_type)
        {
            case "afbeelding":
                resource = R.drawable.fileicon_image;
                break;
            case "word":
                resource = R.drawable.fileicon_word;
                break;
            case "pdf":
                resource = R.drawable.fileicon_pdf;
                break;
            case "excel":
                resource = R.drawable.fileicon_excel;
                break;
            case "power_point":
                resource = R.drawable.fileicon_powerpoint;
                break;
        }
        return resource;
    }

    public String getBestand_map()
    {
        return bestand_map;
    }

    public String getBestand_naam()
    {
        // Falls back to a generic name when none is stored: an image gets Afbeelding.jpg, and a
        // document type gets Bestand plus its extension, so type pdf with extension pdf gives
        // Bestand.pdf. Other types return the stored null or empty value.
        if(bestand_naam == null || bestand_naam.isEmpty())
        {
            if(isAfbeelding())
            {
                return "Afbeelding.jpg";
            }
            if(isBestand())
            {
                return "Bestand." + bestand_extensie;
            }
        }
        return bestand_naam;
    }

    public String getBestand_type()
    {
        return bestand_type;
    }

    /**
     * Chooses a label from the age in seconds between currentEpochInSeconds and aangemaakt_epoch.
     */
    public String getDatumVisueel(final int currentEpochInSeconds)
    {
        final int verschil = currentEpochInSeconds - aangemaakt_epoch;
        String datumVisueel;
        if(verschil <= 0)
        {
            // A zero or negative difference, such as a creation time ahead of the given time, uses
            // the vandaag resource.
            datumVisueel = SchoolPraatModel.getStringFromResources(R.string.vandaag);
        }
        else if(verschil < 86400)
        {
            // Any positive difference under 86400 seconds uses the gisteren resource; a difference
            // of 1000 seconds lands here.
            datumVisueel = SchoolPraatModel.getStringFromResources(R.string.gisteren);
        }
        else if(verschil < 86400 * 6)
        {
            // From 86400 to 518399 seconds the weekday of aangemaakt_epoch is shown; a difference
            // of 200000 seconds lands here.
            datumVisueel = SchoolPraatModel.getDagVanEpoch(aangemaakt_epoch);
        }
        else
        {
            // Six days or more shows day and date, with a comma passed as the separator.
            datumVisueel = SchoolPraatModel.getDagEnDatumVanDatumString(aangemaakt_epoch, ",");
        }
        return datumVisueel;
    }

    public int getDoorloopnummer()
    {
        return doorloopnummer;
    }

    /**
     * Returns null when there is nothing to fetch, meaning no server file name or a local path
     * already known. Otherwise the request carries the folder, the file name, the conversation id
     * from getKindid, the message id from getVeldid and the school id, and this object itself is
     * passed to the download.
     */
    public Download getDownloadBestand(final int schoolId)
    {
        Download download = null;
        if(bestand != null && !bestand.isEmpty() && (bestandApp == null || bestandApp.isEmpty()))
        {
            final HashMap<String, Object> parameterMap = new HashMap<>(5);
            parameterMap.put("map", bestand_map);
            parameterMap.put("bestand", bestand);
            parameterMap.put("gesprek_id", getKindid());
            parameterMap.put("bericht_id", getVeldid());
            parameterMap.put("schoolid", schoolId);
            download = new Download(getDefaultFileName(), getClass().toString(), "GET_CHAT_GESPREK_BERICHT_BESTAND", parameterMap, bestand, this, true);
        }
        return download;
    }

    public int getExternOpgeslagen()
    {
        return externOpgeslagen ? 1 : 0;
    }

    public String getTijdstip()
    {
        return SchoolPraatModel.getHIDatumVanEpoch(aangemaakt_epoch);
    }

    public int getVerstuurd_door_id()
    {
        return verstuurd_door_id;
    }

    public String getVerstuurd_door_naam()
    {
        return verstuurd_door_naam;
    }

    public String getVerstuurd_door_soort()
    {
        return verstuurd_door_soort;
    }

    public String getVerwijderd()
    {
        return verwijderd;
    }

    @Override public void handleDownloadedFile(final Download downloadedFile)
    {
        // Only a download whose identifier equals bestand belongs to this message. Its path is
        // stored and the row saved, after which getDownloadBestand returns null because bestandApp
        // is set.
        if(downloadedFile != null && downloadedFile.getIdentifier().equals(bestand))
        {
            bestandApp = downloadedFile.getFileNameAndDirectory();
            saveDataToDatabase();
        }
    }

    @Override
    public void handleUploadedFile(final Upload uploadedFile)
    {
        // Matches on bestandApp and replaces it with the absolute path of the upload's file;
        // unlike the download handler this does not call saveDataToDatabase.
        if(uploadedFile != null && uploadedFile.getIdentifier().equals(bestandApp))
        {
            bestandApp = uploadedFile.getFileToBeUploaded().getAbsolutePath();
        }
    }

    public boolean isAfbeelding()
    {
        return bestand_type != null && bestand_type.equals("afbeelding");
    }

    public boolean isBestand()
    {
        // Exactly the four types setBestand_typeViaExtension can produce; afbeelding is checked
        // separately by isAfbeelding.
        return bestand_type != null && (bestand_type.equals("excel") || bestand_type.equals("pdf") ||
                bestand_type.equals("power_point") || bestand_type.equals("word"));
    }

    public boolean isExternOpgeslagen()
    {
        return externOpgeslagen;
    }

    public boolean isFileAvailable()
    {
        // True only when a local path is set and names an existing regular file, so a path whose
        // file was deleted counts as unavailable.
        return bestandApp != null && !bestandApp.isEmpty() && new File(bestandApp).isFile();
    }

    public boolean isVerwijderd()
    {
        return verwijderd != null && verwijderd.equals("j");
    }

    @Override
    public void objectIsBeingRemoved(final boolean processRequired)
    {
        // Local files are deleted only when processing is required, and before the superclass
        // handles the removal.
        if(processRequired)
        {
            removeFiles();
        }
        super.objectIsBeingRemoved(processRequired);
    }

    @Override
    public void processFileBeforeUpload(final Upload fileBeingUploaded)
    {
        // Only images are processed before upload; for every other file type this does nothing.
        if(fileBeingUploaded != null && fileBeingUploaded.getIdentifier().equals(bestandApp))
        {
            if(bestand_type != null && !bestand_type.isEmpty() && bestand_type.equals("afbeelding"))
            {
                processFileBeforeUpload(fileBeingUploaded, bestandApp, "", 1280, 0, false);
            }
        }
    }

    @Override
    public void removeFilesThatHitTheRetentionLimit()
    {
        super.removeFilesThatHitTheRetentionLimit();
        // Files are kept for 90 days
        if(System.currentTimeMillis() - epoch * 1000L >= 90 * 86400000L)
        {
            // The inherited epoch is treated as seconds and scaled to milliseconds, and the L
            // suffix keeps 90 * 86400000, which is 7,776,000,000 and too large for an int, in long
            // arithmetic. The changed path is saved afterwards.
            removeFiles();
            saveDataToDatabase();
        }
    }

    public void setAangemaakt_epoch(final int aangemaakt_epoch)
    {
        this.aangemaakt_epoch = aangemaakt_epoch;
    }

    public void setBericht(final String bericht)
    {
        this.bericht = bericht;
    }

    public void setBestand(final String bestand)
    {
        this.bestand = bestand;
    }

    public void setBestandApp(final String bestandApp)
    {
        this.bestandApp = bestandApp;
    }

    public void setBestand_extensie(final String bestand_extensie)
    {
        this.bestand_extensie = bestand_extensie;
    }

    public void setBestand_grootte(final String bestand_grootte)
    {
        this.bestand_grootte = bestand_grootte;
    }

    public void setBestand_map(final String bestand_map)
    {
        this.bestand_map = bestand_map;
    }

    public void setBestand_naam(final String bestand_naam)
    {
        this.bestand_naam = bestand_naam;
    }

    public void setBestand_type(final String bestand_type)
    {
        this.bestand_type = bestand_type;
    }

    public void setBestand_typeViaExtension()
    {
        // Extensions match exactly, so DOCX or an unlisted one such as jpg leaves bestand_type
        // unchanged, while docx sets word.
        if(bestand_extensie != null && !bestand_extensie.isEmpty())
        {
            switch(bestand_extensie)
            {
                case "doc":
                case "docx":
                    setBestand_type("word");
                    break;
                case "pdf":
                    setBestand_type("pdf");
                    break;
                case "ppt":
                case "pptx":
                    setBestand_type("power_point");
                    break;
                case "xls":
                case "xlsx":
                    setBestand_type("excel");
                    break;
            }
        }
    }

    public void setDoorloopnummer(final int doorloopnummer)
    {
        this.doorloopnummer = doorloopnummer;
    }

    public void setExternOpgeslagen(final boolean externOpgeslagen)
    {
        this.externOpgeslagen = externOpgeslagen;
    }

    public void setVerstuurd_door_id(final int verstuurd_door_id)
    {
        this.verstuurd_door_id = verstuurd_door_id;
    }

    public void setVerstuurd_door_naam(final String verstuurd_door_naam)
    {
        this.verstuurd_door_naam = verstuurd_door_naam;
    }

    public void setVerstuurd_door_soort(final String verstuurd_door_soort)
    {
        this.verstuurd_door_soort = verstuurd_door_soort;
    }

    public void setVerwijderd(final String verwijderd)
    {
        this.verwijderd = verwijderd;
    }

    // =================================================================================================================
    // =================================================================================================================
    // =================================================================================================================
    // === Helper methoden
    // =================================================================================================================
    // =================================================================================================================
    // =================================================================================================================

    @Override protected void loadDataWithJSONObject(final JSONObject jsonObject)
    {
        // Fills the fields declared on the runtime class and on its direct superclass from the
        // JSON by reflection, then runs the superclass's own loading.
        for(final Field field : getClass().getDeclaredFields())
        {
            setValueInFieldFromJSONObject(jsonObject, field);
        }
        for(final Field field : getClass().getSuperclass().getDeclaredFields())
        {
            setValueInFieldFromJSONObject(jsonObject, field);
        }
        super.loadDataWithJSONObject(jsonObject);
    }

    @Override
    protected void addMethodToCache(final String methodName, final Method method)
    {
        if(methodCache != null)
        {
            methodCache.put(methodName, method);
        }
    }

    @Override
    protected Method getMethodViaCache(final String methodName)
    {
        return methodCache != null ? methodCache.get(methodName) : null;
    }

    private void removeFiles()
    {
        // bestandApp takes removeFile's return value, which isFileAvailable and getDownloadBestand
        // then test.
        bestandApp = removeFile(bestandApp);
    }
}
