/*
 * Hands out shared handler objects so that callers asking for the same kind of data get the same
 * instance. Five handlers have one static instance each, created on first request. The others are
 * cached in one map under a key built from the handler's class name and its constructor IDs. Some
 * getters also register one download listener and one upload listener, which pass finished
 * transfers back to the object that started them. AppIsClosed tells every cached handler it is
 * being terminated, then drops all references and unregisters the listeners, so the next getter
 * call starts fresh.
 */
package com.elrerel.defaultClasses;

import com.elrerel.download.Download;
import com.elrerel.download.DownloadHandler;
import com.elrerel.listeners.DownloadListener;
import com.elrerel.listeners.UploadListener;
import com.elrerel.oAuth.OAuthHandler;
import com.elrerel.schoolpraatayundo.handlers.AgendaHandler;
import com.elrerel.schoolpraatayundo.handlers.BlogBerichtBestandHandler;
import com.elrerel.schoolpraatayundo.handlers.BlogBerichtHandler;
import com.elrerel.schoolpraatayundo.handlers.BlogBerichtMediaItemHandler;
import com.elrerel.schoolpraatayundo.handlers.ChatGesprekBerichtHandler;
import com.elrerel.schoolpraatayundo.handlers.ChatGesprekHandler;
import com.elrerel.schoolpraatayundo.handlers.GroepNiveauHandler;
import com.elrerel.schoolpraatayundo.handlers.InformatieHSHandler;
import com.elrerel.schoolpraatayundo.handlers.MediaAlbumHandler;
import com.elrerel.schoolpraatayundo.handlers.MediaItemHandler;
import com.elrerel.schoolpraatayundo.handlers.MenuHandler;
import com.elrerel.schoolpraatayundo.handlers.NieuwsHandler;
import com.elrerel.schoolpraatayundo.handlers.PushBerichtenHandler;
import com.elrerel.schoolpraatayundo.handlers.PushGroepenHandler;
import com.elrerel.schoolpraatayundo.handlers.ScholenAccountsHandler;
import com.elrerel.schoolpraatayundo.handlers.ScholenAccountsValuesHandler;
import com.elrerel.schoolpraatayundo.handlers.SchoolHandler;
import com.elrerel.schoolpraatayundo.handlers.TeamHandler;
import com.elrerel.schoolpraatayundo.handlers.TekstenHandler;
import com.elrerel.schoolpraatayundo.handlers.VacaturesHandler;
import com.elrerel.upload.Upload;
import com.elrerel.upload.UploadHandler;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

// === Handler === //

public class Factory
{

	// ------------------- //
	// --- Attribuutjes --- //
	// ------------------- //

	private static boolean listenerSet = false;
	/**
	 * The five single-instance handlers are created lazily by their getters and set back to null
	 * by AppIsClosed, so a getter after shutdown builds a new one.
	 */
	private static OAuthHandler oAuthHandler = null;
	private static SchoolHandler schoolHandler = null;
	private static ScholenAccountsHandler scholenAccountsHandler = null;
	private static TekstenHandler tekstenHandler = null;
	private static ChatGesprekHandler chatGesprekHandler = null;
    /**
     * Per-ID handlers keyed by getChildHandlerKey, e.g. "MenuHandler_7", so a MenuHandler and a
     * NieuwsHandler with ID 7 get separate entries; the synchronized wrapper locks each single
     * call but not a containsKey followed by put.
     */
    private static final Map<String,BaseHandler> childHandlers = Collections.synchronizedMap(new HashMap<String,BaseHandler>());

    /**
     * Added to DownloadHandler once by setListener and removed again in AppIsClosed.
     */
    private static DownloadListener downloadListener = new DownloadListener()
    {
        @Override
        public void fileRegisterdToBeDownloaded(Download file)
        {
        }

        @Override
        public boolean fileDownloaded(Download file)
        {
            // Dispatches only when the download's instance is exactly a BaseObject or a direct
            // subclass of it; a class two levels below BaseObject fails both checks and is
            // skipped. Returns true in every case, including a null instance.
            if (file.getInstance()!=null && (file.getInstance().getClass().equals(BaseObject.class) || file.getInstance().getClass().getSuperclass().equals(BaseObject.class))) ((BaseObject) file.getInstance()).handleDownloadedFile(file);
            return true;
        }
        @Override
        public void fileDownloadedButAlreadyHandled(Download file) {}
        @Override
        public void downloadProgress(Download file, int downloadProgress)
        {
        }
    };

    private static UploadListener uploadListener = new UploadListener()
    {
        @Override
        public void fileRegisterdToBeUploaded(Upload file)
        {
        }

        @Override
        public void uploadSuccesful(Upload file)
        {
        	// Same class test as for downloads: only a BaseObject or its direct subclass receives
        	// the finished upload.
        	if (file.getInstance()!=null && (file.getInstance().getClass().equals(BaseObject.class) || file.getInstance().getClass().getSuperclass().equals(BaseObject.class))) ((BaseObject) file.getInstance()).handleUploadedFile(file);
        }
        @Override
        public void uploadFailure(Upload file, float downloadProgress)
        {
        	
        }

        @Override
        public void uploadProgress(Upload file, int uploadProgress)
        {
        }

		@Override
		public void uploadAboutToBegin(Upload file, int totalExpectedBytes) {
			
			
		}
    };
    
	// ---------------------------- //
	// --- Parent of childHandler --- //
	// ---------------------------- //

	public static void AppIsClosed()
	{
		// Algemene classes 
		terminateInstances();
		// Handlers were already notified by terminateInstances above; clearing the fields here
		// makes each getter build a new instance later.
		chatGesprekHandler = null;
		tekstenHandler = null;
		schoolHandler = null;
		scholenAccountsHandler = null;
		oAuthHandler = null;
		// Unregistering and resetting listenerSet below must go together, or setListener would
		// never add the listeners again.
		DownloadHandler.removeDownloadListener(downloadListener);
		UploadHandler.removeUploadListener(uploadListener);
		
		if (childHandlers != null)
			childHandlers.clear();
		
		
		// Lets the next setListener call register the listeners again after a close.
		listenerSet = false;
		
	}
	
	// ---------------- //
	// --- Handlers --- //
	// ---------------- //
 
    public static AgendaHandler getAgendaHandlerInstance(int agendaID)
    {   
    	// Only this getter and the OAuth, ScholenAccounts and School getters register the transfer
    	// listeners; the other getters rely on one of these having run first.
    	setListener();
    	
    	// For agendaID 5 the key is "AgendaHandler_5".
    	String handlerKey = getChildHandlerKey(AgendaHandler.class, agendaID);

    	if (!childHandlers.containsKey(handlerKey))
    		childHandlers.put(handlerKey, new AgendaHandler(agendaID));
    	
        return (AgendaHandler)childHandlers.get(handlerKey);
    }
    
    /**
     * Synchronized on the Factory class, so two threads cannot both find the key missing and
     * create two handlers for the same conversation.
     */
    public static synchronized ChatGesprekBerichtHandler getChatGesprekBerichtHandler(int schoolID, int chatGesprekID)
    {
    	// Two IDs are joined in order, e.g. school 3 and chat 12 give
    	// "ChatGesprekBerichtHandler_3_12", so swapping the arguments yields a different handler.
    	String handlerKey = getChildHandlerKey(ChatGesprekBerichtHandler.class, schoolID, chatGesprekID);
    	
    	if (!childHandlers.containsKey(handlerKey))
    		childHandlers.put(handlerKey, new ChatGesprekBerichtHandler(schoolID, chatGesprekID));
        
        return (ChatGesprekBerichtHandler)childHandlers.get(handlerKey);
    }
    
    public static BlogBerichtMediaItemHandler getBlogBerichtMediaItemHandler(int blogBerichtID)
    {
    	String handlerKey = getChildHandlerKey(BlogBerichtMediaItemHandler.class, blogBerichtID);
    	
    	if (!childHandlers.containsKey(handlerKey))
    		childHandlers.put(handlerKey, new BlogBerichtMediaItemHandler(blogBerichtID));
    	
    	
        return (BlogBerichtMediaItemHandler)childHandlers.get(handlerKey);
    }
    
    public static BlogBerichtHandler getBlogBerichtHandler(int berichtID)
    {
    	String handlerKey = getChildHandlerKey(BlogBerichtHandler.class, berichtID);
    	
    	if (!childHandlers.containsKey(handlerKey))
    		childHandlers.put(handlerKey, new BlogBerichtHandler(berichtID));
    	
    	
        return (BlogBerichtHandler)childHandlers.get(handlerKey);
    }
    
    public static BlogBerichtBestandHandler getBlogBerichtBestandHandler(int blogBerichtID)
    {
    	String handlerKey = getChildHandlerKey(BlogBerichtBestandHandler.class, blogBerichtID);
    	
    	if (!childHandlers.containsKey(handlerKey))
    		childHandlers.put(handlerKey, new BlogBerichtBestandHandler(blogBerichtID));
    	
        return (BlogBerichtBestandHandler)childHandlers.get(handlerKey);
    }
    
    /**
     * One shared handler serves every school: each call overwrites its school ID, so an earlier
     * caller's reference now points at the school passed last.
     */
    public static synchronized ChatGesprekHandler getChatGesprekHandler(int schoolID)
    {        
    	if (chatGesprekHandler == null)
    		chatGesprekHandler = new ChatGesprekHandler();
    	
    	chatGesprekHandler.setSchoolId(schoolID);
    	
        return chatGesprekHandler;
    }
   
    public static GroepNiveauHandler getGroepNiveauHandler(int groepNiveauID)
    {
    	String handlerKey = getChildHandlerKey(GroepNiveauHandler.class, groepNiveauID);
    	if (!childHandlers.containsKey(handlerKey))
    		childHandlers.put(handlerKey, new GroepNiveauHandler(groepNiveauID));
    	
    	
        return (GroepNiveauHandler)childHandlers.get(handlerKey);
    }
    
    public static InformatieHSHandler getInformatieHSHandlerInstance(int informatieHSID)
    {
    	String handlerKey = getChildHandlerKey(InformatieHSHandler.class, informatieHSID);
    	if (!childHandlers.containsKey(handlerKey))
    		childHandlers.put(handlerKey, new InformatieHSHandler(informatieHSID));
    	
    	
        return (InformatieHSHandler)childHandlers.get(handlerKey);
    }
    
    public static MediaAlbumHandler getMediaAlbumHandlerInstance(int albumID)
    {
    	String handlerKey = getChildHandlerKey(MediaAlbumHandler.class, albumID);
    	if (!childHandlers.containsKey(handlerKey))
    		childHandlers.put(handlerKey, new MediaAlbumHandler(albumID));
    	
    	
        return (MediaAlbumHandler)childHandlers.get(handlerKey);
    }
    
    public static MediaItemHandler getMediaItemHandlerInstance(int albumMediaID)
    {
    	String handlerKey = getChildHandlerKey(MediaItemHandler.class, albumMediaID);
    	
    	if (!childHandlers.containsKey(handlerKey))
    		childHandlers.put(handlerKey, new MediaItemHandler(albumMediaID));
    	
    	
        return (MediaItemHandler)childHandlers.get(handlerKey);
    }

    public static MenuHandler getMenuHandlerInstance(int menuID)
    {
    	String handlerKey = getChildHandlerKey(MenuHandler.class, menuID);
    	if (!childHandlers.containsKey(handlerKey))
    		childHandlers.put(handlerKey, new MenuHandler(menuID));
    	
    	
        return (MenuHandler)childHandlers.get(handlerKey);
    }
    
    public static NieuwsHandler getNieuwsHandlerInstance(int nieuwsID)
    {
    	String handlerKey = getChildHandlerKey(NieuwsHandler.class, nieuwsID);
    	if (!childHandlers.containsKey(handlerKey))
    		childHandlers.put(handlerKey, new NieuwsHandler(nieuwsID));
    	
    	
        return (NieuwsHandler)childHandlers.get(handlerKey);
    }

    /**
     * Synchronized so only one OAuthHandler is created even when threads call this at the same
     * time.
     */
    public static synchronized OAuthHandler getoAuthHandler()
    {
    	setListener();
    	
    	if (oAuthHandler == null)
        	oAuthHandler = new OAuthHandler();
    	
        return oAuthHandler;
    }

    public static PushGroepenHandler getPushGroepenHandlerInstance(int pushGroepenID)
    {
    	String handlerKey = getChildHandlerKey(PushGroepenHandler.class, pushGroepenID);
    	if (!childHandlers.containsKey(handlerKey))
    		childHandlers.put(handlerKey, new PushGroepenHandler(pushGroepenID));
    	
    	
        return (PushGroepenHandler)childHandlers.get(handlerKey);
    }

    public static PushBerichtenHandler getPushBerichtenHandlerInstance(int pushBerichtenID)
    {
    	String handlerKey = getChildHandlerKey(PushBerichtenHandler.class, pushBerichtenID);
    	if (!childHandlers.containsKey(handlerKey))
    		childHandlers.put(handlerKey, new PushBerichtenHandler(pushBerichtenID));
    	
    	
        return (PushBerichtenHandler)childHandlers.get(handlerKey);
    }
    
    public static ScholenAccountsHandler getScholenAccountsHandler()
    {
    	setListener();
       
    	// Created once and reused until AppIsClosed clears the field.
    	if (scholenAccountsHandler == null)
        	scholenAccountsHandler = new ScholenAccountsHandler();
       
    	return scholenAccountsHandler;
    }
    
    public static ScholenAccountsValuesHandler getScholenAccountsValuesHandler(int sAV)
    {
    	// The sAV argument is both the constructor value and the key suffix, e.g.
    	// "ScholenAccountsValuesHandler_4".
    	String handlerKey = getChildHandlerKey(ScholenAccountsValuesHandler.class, sAV);
    	if (!childHandlers.containsKey(handlerKey))
    		childHandlers.put(handlerKey, new ScholenAccountsValuesHandler(sAV));
    	
    	
        return (ScholenAccountsValuesHandler)childHandlers.get(handlerKey);
    }
    
    public static SchoolHandler getSchoolHandlerInstance()
    {
    	setListener();
        
    	// Lazy creation here is not synchronized.
    	if (schoolHandler == null)
    		schoolHandler = new SchoolHandler();
    	
        return schoolHandler;
    }
    
    public static TeamHandler getTeamHandlerInstance(int teamID)
    {
        String handlerKey = getChildHandlerKey(TeamHandler.class, teamID);
        if (!childHandlers.containsKey(handlerKey))
            childHandlers.put(handlerKey, new TeamHandler(teamID));
        
        return (TeamHandler)childHandlers.get(handlerKey);
    }

    public static TekstenHandler getTekstenHandlerInstance()
    {
    	// Unlike the other single-instance getters, this one does not call setListener.
    	if (tekstenHandler == null)
    		tekstenHandler = new TekstenHandler();
       
    	return tekstenHandler;
    }
   
    public static VacaturesHandler getVacaturesHandlerInstance(int vacatureID)
    {
    	String handlerKey = getChildHandlerKey(VacaturesHandler.class, vacatureID);
    	if (!childHandlers.containsKey(handlerKey))
    		childHandlers.put(handlerKey, new VacaturesHandler(vacatureID));
    	
    	
        return (VacaturesHandler)childHandlers.get(handlerKey);
    }
 
    
    // ---------------------------- //
	// --- Private functies --- //
	// ---------------------------- //
    
    private static String getChildHandlerKey(Class<?> fromClass, Object... params)
    {
    	// Starts empty, so a null class gives a key made of the parameters alone, e.g. "_5".
    	String childHandlerKey = "";
    	
    	if (fromClass!=null) childHandlerKey = fromClass.getSimpleName();
    	
    	// Each parameter is added through string concatenation, so a null parameter adds "_null";
    	// a null params array leaves only the class name.
    	if (params!=null) for (Object param : params) childHandlerKey += "_" + param;
    	
    	return childHandlerKey;
    }
    
    /**
     * The flag keeps repeated getter calls from adding the same listeners more than once.
     */
    private static void setListener()
    {
    	if (!listenerSet)
    	{
    		listenerSet = true;
    		DownloadHandler.addDownloadListener(downloadListener);
    		UploadHandler.addUploadListener(uploadListener);
    	}
    }
    
    private static void terminateInstance(BaseHandler baseHandler)
    {
    	// Skips handlers that were never created, because every single-instance field starts as
    	// null.
    	if (baseHandler != null) baseHandler.instanceWillBeTerminated();
    }
    
    private static void terminateInstances()
    {
    	// The single-instance handlers are notified before AppIsClosed sets their fields to null,
    	// because afterwards there would be nothing left to notify.
    	terminateInstance(schoolHandler);
		terminateInstance(scholenAccountsHandler);
		terminateInstance(tekstenHandler);
		terminateInstance(chatGesprekHandler);
		terminateInstance(oAuthHandler);

    	if (childHandlers != null)
    	{
    		// A synchronized map must be locked by hand while its key set is iterated; the lock
    		// also keeps a concurrent put from disturbing the loop.
    		synchronized (childHandlers)
    		{
	    		for (String key : childHandlers.keySet())
	    		{
	    			// Each cached handler is only notified here; removing the entries is left to
	    			// AppIsClosed, which clears the map afterwards.
	    			terminateInstance(childHandlers.get(key));
	    		}
    		}
    	}
    }
}
